/*
 * Tests the game's own rewarded video, native ad and analytics calls as the engine makes them.
 * Before each test it launches and clears Engine and ShadowLog, so each test sees only its own
 * engine calls and log lines. Results are read from the flags sent to the engine, the dialogs
 * shown, and the log lines written under the "Ads" and "GoogleAnalytics" tags.
 */
package com.evvolia.s1945ii_gg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import host.Engine;
import host.GameHost;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Striker1945II's own ads (rewarded video, native ad) and analytics, played as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class Striker1945IIAdsTest {
	private Striker1945II act;

	@Before
	public void launch() {
		act = GameHost.launch();
		Engine.clear();
		ShadowLog.clear();
	}

	@Test
	public void videoAdLoadsWithAdColonyAndVungleExtrasThenPlaysAndRewards() {
		Striker1945II.JniVideoAdLoad();
		GameHost.idle();
		// The first "Ads" line is the load request, naming the unit and the extras for each
		// mediation adapter.
		String load = ShadowLog.getLogsForTag("Ads").get(0).msg;
		assertTrue(load, load.startsWith("load rewarded ADMOB_AD_UNIT_ID extras {"));
		assertTrue(load, load.contains("AdColonyAdapter{zone_id=ADCOLONY_ZONE_ID}") && load.contains("VungleAdapter{_noRefresh=true}"));
		Striker1945II.JniVideoAdPlay();
		GameHost.idle();
		// Dismissing the latest dialog stands in for the player closing the video; the flags then
		// run 2, 3, 3, reward, 4.
		ShadowDialog.getLatestDialog().dismiss();
		GameHost.idle();
		assertEquals(Arrays.asList("Striker1945II.nativeVideoAdFlag(2)", "Striker1945II.nativeVideoAdFlag(3)", "Striker1945II.nativeVideoAdFlag(3)",
				"Striker1945II.nativeVideoAdReward()", "Striker1945II.nativeVideoAdFlag(4)"), Engine.calls());
	}

	@Test
	public void nativeAdShowsEachFormatInADialogClosedByItsButton() {
		// Two rounds because a load can come back in either format; the i-th engine call tells
		// which, flag 0 meaning the app-install layout and anything else the content layout.
		for (int i = 0; i < 2; i++) {
			Striker1945II.JniNativeAdLoad();
			GameHost.idle();
			Dialog dlg = ShadowDialog.getLatestDialog();
			assertTrue(dlg.isShowing());
			boolean appInstall = Engine.calls().get(i).equals("Striker1945II.nativeNativeAdFlag(0)");
			TextView headline = dlg.findViewById(appInstall ? R.id.appinstall_headline : R.id.contentad_headline1);
			assertEquals(appInstall ? "Placeholder app" : "Placeholder content", headline.getText().toString());
			dlg.findViewById(appInstall ? R.id.appinstall_close : R.id.contentad_close).performClick();
			GameHost.idle();
			assertFalse(dlg.isShowing());
		}
		// Comparing as sets requires both formats across the two rounds, in either order.
		assertEquals(new HashSet<>(Arrays.asList("Striker1945II.nativeNativeAdFlag(0)", "Striker1945II.nativeNativeAdFlag(1)")),
				new HashSet<>(Engine.calls()));
	}

	@Test
	public void analyticsSendsAScreenViewAndAnEvent() {
		// Empty strings and 0 fill the unused arguments; only the screen name is checked in the
		// hit.
		act.sendEasyTracker("title", "", "", "", "", 0);
		act.sendEasyCategory("stage", "clear", "boss", 3);
		List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("GoogleAnalytics");
		assertEquals(2, hits.size());
		assertTrue(hits.get(0).msg, hits.get(0).msg.contains("&cd=title") && hits.get(0).msg.contains("&t=screenview"));
		assertTrue(hits.get(1).msg, hits.get(1).msg.contains("&t=event") && hits.get(1).msg.contains("&ec=stage")
				&& hits.get(1).msg.contains("&ea=clear") && hits.get(1).msg.contains("&el=boss") && hits.get(1).msg.contains("&ev=3"));
	}

	@Test
	public void aLoadWithNoFillReachesTheFailureFlags() {
		// The property names the unit that returns no fill; clearing it in finally keeps the other
		// tests loading normally. The native ad then reports -1 and the video 0.
		System.setProperty("ads.nofill", "ADMOB_AD_UNIT_ID");
		try {
			Striker1945II.JniNativeAdLoad();
			Striker1945II.JniVideoAdLoad();
			GameHost.idle();
		} finally {
			System.clearProperty("ads.nofill");
		}
		assertEquals(Arrays.asList("Striker1945II.nativeNativeAdFlag(-1)", "Striker1945II.nativeVideoAdFlag(0)"), Engine.calls());
	}
}
