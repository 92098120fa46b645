/*
 * Robolectric tests of the banner ad and its browser. Each test launches the game host with a test
 * ad base set as a system property, then posts message 1200 so the banner view exists. The tests
 * then drive the banner through UtilActivity's handler and check the URL its web view loads. They
 * also check how its WebViewClient routes links before and after a touch, the popup and alert
 * handling, and how AdBrowser sends store and intent links out.
 */
package com.dorroren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvolia.s1945ii_gg.Striker1945II;
import com.evvolia.utils.UtilActivity;

import host.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The regional banner (UtilActivity 1100/1101), its deferred first load, link routing and AdBrowser. */
@RunWith(RobolectricTestRunner.class)
public class AdBannerViewTest {
	static final String BASE = "http://127.0.0.1:8080/ad";
	private Striker1945II act;
	private AdBannerView banner;

	@Before
	public void initAds() {
		// Set before launching so the launched activity and its ads see the test base; clearBase
		// removes it so it does not carry over into other tests.
		System.setProperty(AdParamInfo.SETTING_BASE_URL, BASE);
		act = GameHost.launch();
		post(1200);
		// The banner is looked up only after message 1200 has been handled, and the first match in
		// the decor view is taken.
		banner = AdViews.find(act.getWindow().getDecorView(), AdBannerView.class).get(0);
	}

	@After
	public void clearBase() {
		System.clearProperty(AdParamInfo.SETTING_BASE_URL);
	}

	private static void post(int what) {
		UtilActivity.handlerUtil.sendEmptyMessage(what);
		// idle runs right after sending, so the message's effects can be asserted on the next
		// line.
		GameHost.idle();
	}

	private void touch() {
		// A down event at (10, 10) is the touch that link routing waits for before it opens links
		// outside the banner.
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	@Test
	public void showingTheBannerLoadsType2AndClosingBlanksIt() throws Exception {
		post(1100);
		// The prefix fixes banner type 2; the URL must also carry adid right after it and the
		// game's package name.
		String url = AdViews.awaitUrl(banner.getWebView(), BASE + "?banner_type=2&");
		assertTrue(url, url.startsWith(BASE + "?banner_type=2&adid=") && url.contains("&pkg=com.evvolia.s1945ii_gg"));
		assertEquals(View.VISIBLE, banner.getVisibility());
		post(1101);
		assertEquals(View.GONE, banner.getVisibility());
		// Hiding both sets the banner GONE and replaces its page with about:blank.
		assertEquals("about:blank", shadowOf(banner.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void adThreadLoadsTheAdOnTheThreadThatMadeIt() throws Exception {
		AdMiddleView middle = new AdMiddleView(act);
		// Constructing the AdThread is enough here: no start call follows, yet the middle view
		// still loads banner type 4.
		new AdThread(act, middle);
		assertTrue(AdViews.awaitUrl(middle.getWebView(), BASE).startsWith(BASE + "?banner_type=4&adid="));
	}

	@Test
	public void aTouchedLinkOpensAdBrowserAndBaseLinksLoadInPlace() throws Exception {
		post(1100);
		WebView wv = banner.getWebView();
		AdViews.awaitUrl(wv, BASE);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		client.shouldOverrideUrlLoading(wv, "http://ads.example/landing");
		// Before any touch, an outside link starts no activity.
		assertNull(shadowOf(act).getNextStartedActivity());
		touch();
		client.shouldOverrideUrlLoading(wv, "http://ads.example/landing");
		// After the touch, the same link starts AdBrowser with the link under url and the package
		// name under the extra key pakcage.
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(AdBrowser.class.getName(), it.getComponent().getClassName());
		assertEquals("http://ads.example/landing", it.getStringExtra("url"));
		assertEquals(act.getPackageName(), it.getStringExtra("pakcage"));
		// A link under the ad base loads in the banner itself instead of going out.
		client.shouldOverrideUrlLoading(wv, BASE + "?page=2");
		assertEquals(BASE + "?page=2", shadowOf(wv).getLastLoadedUrl());

		// window.open: the popup's first page goes the same way; an alert is answered
		touch();
		// The transport hands the test the popup web view that onCreateWindow makes, as a
		// window.open from the page would.
		WebView.WebViewTransport transport = wv.new WebViewTransport();
		shadowOf(wv).getWebChromeClient().onCreateWindow(wv, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
		WebView popup = transport.getWebView();
		// The popup's first page, a store link, starts a view intent carrying that link as its
		// data.
		shadowOf(popup).getWebViewClient().onPageStarted(popup, "market://details?id=com.example.game", null);
		assertEquals(Uri.parse("market://details?id=com.example.game"), shadowOf(act).getNextStartedActivity().getData());
		final boolean[] answered = {false};
		// The result's callback sets answered, showing that the alert got a reply and was not left
		// waiting.
		shadowOf(wv).getWebChromeClient().onJsAlert(wv, BASE, "hi", new JsResult(r -> answered[0] = true));
		assertTrue(answered[0]);
	}

	@Test
	public void adBrowserLoadsTheLinkAndRoutesMarketAndAppLinksOutside() {
		// setup runs AdBrowser through create, start and resume, with the link in its url extra.
		ActivityController<AdBrowser> c = Robolectric.buildActivity(AdBrowser.class,
				new Intent(act, AdBrowser.class).putExtra("url", "http://ads.example/landing")).setup();
		AdBrowser browser = c.get();
		WebView wv = AdViews.find(browser.getWindow().getDecorView(), WebView.class).get(0);
		assertEquals("http://ads.example/landing", shadowOf(wv).getLastLoadedUrl());
		// isShowing is a static flag: true once setup returns, false after the pause at the end.
		assertTrue(AdBrowser.isShowing);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// Ordinary web links stay inside the browser, which keeps running.
		client.shouldOverrideUrlLoading(wv, "http://ads.example/next");
		assertEquals("http://ads.example/next", shadowOf(wv).getLastLoadedUrl());
		assertFalse(browser.isFinishing());

		client.shouldOverrideUrlLoading(wv, "market://details?id=com.example.game");
		Intent market = shadowOf(browser).getNextStartedActivity();
		assertEquals("market://details?id=com.example.game", market.getDataString());
		assertTrue(market.hasCategory(Intent.CATEGORY_BROWSABLE));
		// A store link leaves as a browsable view intent and finishes the browser.
		assertTrue(browser.isFinishing());
		// an app link to an app not installed: its fallback page, else the app's store page
		client.shouldOverrideUrlLoading(wv, "intent://open#Intent;scheme=game;package=com.example.game;S.browser_fallback_url=http%3A%2F%2Fads.example%2Fapp;end");
		// The fallback is opened decoded, with %3A and %2F turned back into a colon and slashes.
		assertEquals("http://ads.example/app", shadowOf(browser).getNextStartedActivity().getDataString());
		client.shouldOverrideUrlLoading(wv, "intent://open#Intent;scheme=game;package=com.example.game;end");
		// Without a fallback, the intent's package gives the store link for that package.
		assertEquals("market://details?id=com.example.game", shadowOf(browser).getNextStartedActivity().getDataString());
		c.pause();
		assertFalse(AdBrowser.isShowing);
	}
}
