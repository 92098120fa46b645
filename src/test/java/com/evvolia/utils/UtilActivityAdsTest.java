/*
 * Tests the ad codes the engine posts to UtilActivity.handlerUtil: banners, the interstitial and
 * the rewarded ad. Before each test it launches, clears the logs, posts 1200 to set the ads up,
 * and takes the two MoPubView banners in the order AdViews.find returns them, bottom first and
 * then middle. post sends a code and idles, so the handler's work is done before the assertions
 * run. closeFullScreenAd dismisses the latest dialog, standing in for the player closing a
 * full-screen ad.
 */
package com.evvolia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;
import android.view.View;

import com.dorroren.AdBannerView;
import com.dorroren.AdViews;
import com.evvolia.s1945ii_gg.Striker1945II;
import com.mopub.mobileads.MoPubView;

import host.Engine;
import host.GameHost;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The engine's ad codes to UtilActivity.handlerUtil: banners, interstitial, rewarded ad (the regional banner: AdBannerViewTest). */
@RunWith(RobolectricTestRunner.class)
public class UtilActivityAdsTest {
	private Striker1945II act;
	/**
	 * The tests rely on find's order: the first banner is the bottom one and the second is the
	 * middle one.
	 */
	private MoPubView bottom, middle;

	@Before
	public void initAds() {
		act = GameHost.launch();
		Engine.clear();
		ShadowLog.clear();
		post(1200);
		List<MoPubView> banners = AdViews.find(act.getWindow().getDecorView(), MoPubView.class);
		bottom = banners.get(0);
		middle = banners.get(1);
	}

	static void post(int what) {
		UtilActivity.handlerUtil.sendEmptyMessage(what);
		GameHost.idle();
	}

	private static void closeFullScreenAd() {
		ShadowDialog.getLatestDialog().dismiss();
		GameHost.idle();
	}

	@Test
	public void initLoadsTheAdsOnceConsentIsSetAndAddsTheRegionalBannerClosed() {
		// Setup reports both the interstitial and the video as loaded (flag 2); each banner gets
		// one child but stays hidden, and the regional banner starts GONE.
		assertEquals(Arrays.asList("UtilActivity.nativeInterstitialAdFlag(2)", "UtilActivity.nativeVideoAdFlag(2)"), Engine.calls());
		assertEquals(1, bottom.getChildCount());
		assertEquals(1, middle.getChildCount());
		assertEquals(View.GONE, bottom.getVisibility());
		assertEquals(View.GONE, middle.getVisibility());
		AdBannerView regional = AdViews.find(act.getWindow().getDecorView(), AdBannerView.class).get(0);
		assertEquals(View.GONE, regional.getVisibility());
	}

	@Test
	public void bannersShowAndHide() {
		// 1310 shows the bottom banner and 1311 hides it.
		post(1310);
		assertEquals(View.VISIBLE, bottom.getVisibility());
		post(1311);
		assertEquals(View.GONE, bottom.getVisibility());
		// dispatchMessage handles the code on the spot without idling, so the check sees the
		// middle banner right after it is shown, with its animation still attached; 1003 hides it.
		UtilActivity.handlerUtil.dispatchMessage(Message.obtain(null, 1002));
		assertEquals(View.VISIBLE, middle.getVisibility());
		assertNotNull(middle.getAnimation());
		post(1003);
		assertEquals(View.GONE, middle.getVisibility());
	}

	@Test
	public void interstitialLoadsShowsAndReportsItsDismissal() {
		// Drops setup's flags so that 1004's load report comes first in the list.
		Engine.clear();
		post(1004);
		// 1005 shows the loaded interstitial; closing it reports the leave and then flag 4.
		post(1005);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		closeFullScreenAd();
		assertEquals(Arrays.asList("UtilActivity.nativeInterstitialAdFlag(2)", "UtilActivity.nativeInterstitialAdFlag(3)",
				"UtilActivity.nativeLeaveInterstitial()", "UtilActivity.nativeInterstitialAdFlag(4)"), Engine.calls());
	}

	@Test
	public void rewardedAdAsksForNonPersonalisedAdsWithoutConsentAndRewardsTheWatchedVideo() {
		assertFalse(Striker1945II.getAgreeGDPR());
		// With no GDPR consent, the rewarded request carries npa=1; it is the fourth "Ads" line
		// written during setup.
		assertEquals("load rewarded ADX_UNIT_REWARD_ID extras {AdMobAdapter{npa=1}}", ShadowLog.getLogsForTag("Ads").get(3).msg);
		Engine.clear();
		// 1301 plays the rewarded ad, and 1300 afterwards loads a new one, which adds the final
		// flag 2.
		post(1301);
		closeFullScreenAd();
		post(1300);
		assertEquals(Arrays.asList("UtilActivity.nativeVideoAdFlag(3)", "UtilActivity.nativeVideoAdFlag(3)",
				"UtilActivity.nativeVideoAdReward()", "UtilActivity.nativeVideoAdFlag(4)", "UtilActivity.nativeVideoAdFlag(2)"), Engine.calls());
	}

	@Test
	public void reloadLoadsTheMiddleBannerAndTheInterstitialAgain() {
		// Clearing makes index 0 the reload's first log line, the middle-banner load; the reload's
		// interstitial load then reports flag 2.
		ShadowLog.clear();
		Engine.clear();
		post(1201);
		assertEquals("load banner ADX_UNIT_MIDDLE_ID", ShadowLog.getLogsForTag("Ads").get(0).msg);
		assertEquals(Arrays.asList("UtilActivity.nativeInterstitialAdFlag(2)"), Engine.calls());
	}
}
