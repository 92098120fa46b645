/*
 * Tests the permission entry points against the three permissions in ASKED, reading the engine's
 * callbacks back as strings from Engine. JniRequestPermission first reports whether a confirmation
 * is essential, depending on whether a rationale is due, and goes straight on once everything is
 * held. JniRequestPermissionProgress makes the system request, and onRequestPermissionsResult then
 * reports next or refused. A refusal with no rationale due is also stored as "refusePermission" in
 * the "pref" preferences.
 */
package com.evvolia.s1945ii_gg;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import host.Engine;
import host.GameHost;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The engine asks whether the permissions are held, asks for them, and hears how the player answered. */
@RunWith(RobolectricTestRunner.class)
public class PermissionEntriesTest {
	/**
	 * The order matters: assertArrayEquals compares it element by element with the request, and
	 * the results arrays line up by index, so index 1 is READ_PHONE_STATE.
	 */
	private static final String[] ASKED = {GET_ACCOUNTS, READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE};

	@Test
	public void requestConfirmsFirstAsEssentialUnlessARationaleIsDueAndGoesOnWhenHeld() {
		Striker1945II act = GameHost.launch();
		// Drops the calls made during launch, so the final list holds only the three request
		// outcomes.
		Engine.clear();
		assertFalse(Striker1945II.JniIsPermission());
		Striker1945II.JniRequestPermission();
		// A rationale for READ_PHONE_STATE alone is enough to turn the confirm flag from true to
		// false.
		shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
		Striker1945II.JniRequestPermission();
		// With all three granted, JniIsPermission turns true and the next request reports
		// nativePermissionNext instead of a confirm.
		shadowOf(act.getApplication()).grantPermissions(ASKED);
		assertTrue(Striker1945II.JniIsPermission());
		Striker1945II.JniRequestPermission();
		assertEquals(Arrays.asList("Striker1945II.nativePermissionConfirm(true)", "Striker1945II.nativePermissionConfirm(false)",
				"Striker1945II.nativePermissionNext()"), Engine.calls());
	}

	@Test
	public void answerIsNextWhenGrantedElseRefusedAndRefusingForGoodIsRemembered() {
		Striker1945II act = GameHost.launch();
		Striker1945II.JniRequestPermissionProgress();
		PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
		assertArrayEquals(ASKED, request.requestedPermissions);

		// All three granted gives nativePermissionNext.
		answer(act, request.requestCode, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED}, "Striker1945II.nativePermissionNext()");
		// Refused, and the system would still ask again: refused for now.
		shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
		// The denied slot is READ_PHONE_STATE, the permission whose rationale is set, so the
		// refusal is only for now.
		answer(act, request.requestCode, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED}, "Striker1945II.nativePermissionRefused(true)");
		// A default of true that reads back false shows the key was written as false, not left
		// unset.
		assertFalse(act.getSharedPreferences("pref", 0).getBoolean("refusePermission", true));
		// Refused before with "don't ask again": no rationale any more, remembered.
		shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, false);
		answer(act, request.requestCode, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED}, "Striker1945II.nativePermissionRefused(false)");
		// Here the default is false, so reading true proves the refusal was stored.
		assertTrue(act.getSharedPreferences("pref", 0).getBoolean("refusePermission", false));
	}

	/**
	 * Clears first, so exactly one engine call is expected for each delivered result.
	 */
	private static void answer(Striker1945II act, int requestCode, int[] results, String expected) {
		Engine.clear();
		act.onRequestPermissionsResult(requestCode, ASKED, results);
		assertEquals(Collections.singletonList(expected), Engine.calls());
	}
}
