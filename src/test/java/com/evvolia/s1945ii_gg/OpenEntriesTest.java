/*
 * Robolectric tests that call the game's static Jni entry points and check the Intent each one
 * starts: a web page, the game's store listing, a share chooser, the developer page, or another
 * game. The started helper runs one entry, drains pending main-looper work and takes the next
 * recorded start, so each entry is expected to start one activity. install registers a package
 * with a launcher activity in the shadow package manager, which turns a store-page fallback into a
 * direct launch. The second test also checks that a direct launch kills the process while a store
 * fallback does not.
 */
package com.evvolia.s1945ii_gg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Process;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

/** The engine opens a page, the store, the share sheet, or another game. */
@RunWith(RobolectricTestRunner.class)
public class OpenEntriesTest {
	/**
	 * GameHost.idle runs work the entry left on the main looper, so its start is recorded before
	 * it is read; getNextStartedActivity also removes that intent from the queue, so back-to-back
	 * calls see back-to-back starts.
	 */
	private static Intent started(Striker1945II act, Runnable entry) {
		entry.run();
		GameHost.idle();
		return shadowOf(act).getNextStartedActivity();
	}

	/**
	 * A bare PackageInfo has no launchable screen, so the MAIN/LAUNCHER filter on pkg + ".Main" is
	 * added to make the package resolve as launchable. For example, install(act,
	 * "com.apxsoft.gunbird_gg") yields the component
	 * com.apxsoft.gunbird_gg/com.apxsoft.gunbird_gg.Main that the banner launch is expected to
	 * start.
	 */
	private static void install(Striker1945II act, String pkg) {
		ShadowPackageManager pm = shadowOf(act.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		pm.installPackage(info);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName screen = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(screen);
		pm.addIntentFilterForActivity(screen, main);
	}

	@Test
	public void urlMarketReviewShareAndDeveloperPage() {
		Striker1945II act = GameHost.launch();
		Intent it = started(act, () -> Striker1945II.JniOpenUrl("https://example.org/notice"));
		// Action and data are joined into one string so a single assertion checks both.
		assertEquals(Intent.ACTION_VIEW + " https://example.org/notice", it.getAction() + " " + it.getDataString());
		// Market and review both open the game's own store listing.
		assertEquals("market://details?id=com.evvolia.s1945ii_gg", started(act, Striker1945II::JniOpenMarket).getDataString());
		assertEquals("market://details?id=com.evvolia.s1945ii_gg", started(act, Striker1945II::JniOpenReview).getDataString());

		// The share is wrapped in a chooser; the SEND intent with subject and text sits inside it
		// as EXTRA_INTENT.
		Intent share = started(act, Striker1945II::JniOpenShare);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(act.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.evvolia.s1945ii_gg"));

		String dev = "https://play.google.com/store/apps/dev?id=0000000000000000000";
		Intent page = started(act, Striker1945II::JniActEvvolia);
		assertEquals(dev, page.getDataString());
		// With no store package installed, the developer-page intent names no component and is
		// left for the system to resolve.
		assertEquals(null, page.getComponent());
		// The Play Store installed: the page opens in it.
		install(act, "com.android.vending");
		page = started(act, Striker1945II::JniActEvvolia);
		// Once the store package is installed, the same page intent is pinned to that package.
		assertEquals(dev + " com.android.vending", page.getDataString() + " " + page.getComponent().getPackageName());
	}

	@Test
	public void anInstalledGameIsLaunchedElseItsStorePage() {
		Striker1945II act = GameHost.launch();
		// Nothing is installed yet, so banner 2, a named package and an app URL all fall back to
		// store pages, and none of them kills the process.
		assertEquals("market://details?id=com.apxsoft.s1945ww", started(act, () -> Striker1945II.JniTouchBanner(2)).getDataString());
		assertEquals("market://details?id=com.example.other", started(act, () -> Striker1945II.JniActMarketApp("com.example.other")).getDataString());
		assertEquals("market://details?id=com.example.other", started(act, () -> Striker1945II.JniOpenAppUrl("com.example.other")).getDataString());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		install(act, "com.apxsoft.gunbird_gg");
		assertEquals(new ComponentName("com.apxsoft.gunbird_gg", "com.apxsoft.gunbird_gg.Main"),
				started(act, () -> Striker1945II.JniTouchBanner(1)).getComponent());
		// Launching an installed game kills the process; clearKilledProcesses resets that record
		// so the check after the second launch stands on its own.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowProcess.clearKilledProcesses();
		install(act, "com.example.other");
		assertEquals("com.example.other", started(act, () -> Striker1945II.JniOpenAppUrl("com.example.other")).getComponent().getPackageName());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// The queue is empty: each entry above started exactly one activity.
		assertEquals(null, shadowOf(act).getNextStartedActivity());
	}
}
