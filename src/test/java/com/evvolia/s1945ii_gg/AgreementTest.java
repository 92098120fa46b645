/*
 * Drives the game's consent flow through the engine entry Striker1945II.JniAgreeInfo and checks
 * what the engine hears back, as recorded by host.Engine. On a first run the personal-info dialog
 * shows, then the terms-of-use dialog, and the engine gets Striker1945II.nativeAgreed() only after
 * both are accepted; a later launch skips both dialogs. Back on the terms dialog finishes the
 * activity and exits, which is caught through a SecurityManager. The GDPR dialog's answer is what
 * Striker1945II.getAgreeGDPR returns, and the terms web view loads the URL from its intent.
 */
package com.evvolia.s1945ii_gg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import host.Engine;
import host.GameHost;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {
	/**
	 * The whole engine call list expected once consent is complete: this one call and nothing
	 * else.
	 */
	private static final List<String> AGREED = Arrays.asList("Striker1945II.nativeAgreed()");

	/**
	 * Takes the newest AlertDialog, checks that it is showing and that its TextView textId holds
	 * string resource text, so a test knows which of the two consent dialogs is up.
	 */
	private static AlertDialog shown(int textId, int text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(dialog.getContext().getString(text), ((TextView) dialog.findViewById(textId)).getText().toString());
		return dialog;
	}

	private static void agree(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted before checking that the dialog has closed.
		GameHost.idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void firstRunAsksBothThenALaterRunGoesStraightToTheGame() {
		GameHost.launch();
		Engine.clear();
		Striker1945II.JniAgreeInfo();
		GameHost.idle();
		AlertDialog person = shown(R.id.agreeText, R.string.agreeperon_cotent2);
		assertEquals(person.getContext().getString(R.string.agreeperon_title), shadowOf(person).getTitle().toString());
		agree(person);
		// Accepting only the first dialog tells the engine nothing.
		assertTrue(Engine.calls().isEmpty());
		agree(shown(R.id.agreeText2, R.string.agree_cotent2));
		assertEquals(AGREED, Engine.calls());

		GameHost.launch();
		Engine.clear();
		// Counted before the second run, so any new dialog would show up as a larger count.
		int dialogs = ShadowDialog.getShownDialogs().size();
		Striker1945II.JniAgreeInfo();
		GameHost.idle();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals(AGREED, Engine.calls());
	}

	/** Turns System.exit into an exception (Java 17 still allows a SecurityManager, with a warning). */
	@DoNotInstrument
	static class NoExit extends SecurityManager {
		/**
		 * Left empty so that installing this manager, and every other check, passes; only exits
		 * are stopped.
		 */
		@Override public void checkPermission(Permission perm) {
		}

		@Override public void checkExit(int status) {
			throw new SecurityException("exit " + status);
		}
	}

	@Test
	public void backOnTheTermsFinishesAndExits() {
		Striker1945II act = GameHost.launch();
		Striker1945II.JniAgreeInfo();
		GameHost.idle();
		agree(shown(R.id.agreeText, R.string.agreeperon_cotent2));
		AlertDialog use = shown(R.id.agreeText2, R.string.agree_cotent2);
		Engine.clear();
		// Installed only around the key press; the finally block removes it so that later tests
		// and the runner run without it.
		System.setSecurityManager(new NoExit());
		try {
			use.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// Reached only if Back did not call System.exit.
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		assertFalse(use.isShowing());
		assertTrue(act.isFinishing());
		// The personal-info consent given before Back stays recorded; the terms consent does not.
		assertTrue(AgreedPersonInfoSub.checkAgreed(act));
		assertFalse(AgreedUseInfoSub.checkAgreed(act));
		assertTrue(Engine.calls().isEmpty());
	}

	@Test
	public void gdprAnswerIsWhatTheAdRequestsRead() {
		Striker1945II act = GameHost.launch();
		assertFalse(Striker1945II.getAgreeGDPR());
		List<Boolean> answers = new ArrayList<>();
		AgreedGDPRInfo.openAgreedDialog(act, answers::add);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameHost.idle();
		assertTrue(Striker1945II.getAgreeGDPR());
		AgreedGDPRInfo.openAgreedDialog(act, answers::add);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		GameHost.idle();
		assertFalse(Striker1945II.getAgreeGDPR());
		// The callback gets each answer in the order given.
		assertEquals(Arrays.asList(true, false), answers);
	}

	@Test
	public void webViewShowsItsUrl() {
		String url = "https://example.com/terms";
		AgreeWebviewActivity act = Robolectric.buildActivity(AgreeWebviewActivity.class,
				new Intent().putExtra("URL", url)).setup().get();
		assertEquals(url, ((WebView) act.findViewById(R.id.agreeWebview)).getUrl());
	}
}
