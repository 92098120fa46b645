/*
 * Robolectric tests of the full-screen ad activity. Each static push starts a FullAdView, and open
 * builds it from the started intent and checks the banner type in the URL its WebView loads from
 * BASE. The close test drives the page's JavaScript bridge.
 */
package com.ixdetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorroren.AdParamInfo;
import com.dorroren.AdViews;

import host.GameHost;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FullAdViewTest {
	static final String BASE = "http://127.0.0.1:8080/ad";
	private final Application app = RuntimeEnvironment.getApplication();
	private int closed = 0;
	private final FullAdListener listener = () -> closed++;

	@Before
	public void setBase() {
		// Set before each test so ad requests go to BASE, and cleared after so the setting does
		// not reach other tests in the same JVM.
		System.setProperty(AdParamInfo.SETTING_BASE_URL, BASE);
	}

	@After
	public void clearBase() {
		System.clearProperty(AdParamInfo.SETTING_BASE_URL);
	}

	/** Opens the screen the last push asked for and waits for its ad. */
	private FullAdView open(String bannerType) throws Exception {
		Intent it = shadowOf(app).getNextStartedActivity();
		FullAdView ad = Robolectric.buildActivity(FullAdView.class, it).setup().get();
		String url = AdViews.awaitUrl(ad.getWebView(), BASE);
		assertTrue(url, url.startsWith(BASE + "?banner_type=" + bannerType + "&adid="));
		return ad;
	}

	@Test
	public void eachPushLoadsItsBannerTypeFullScreenOrInTheBox() throws Exception {
		FullAdView.pushFullAd(app, listener);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, open("1").getWebView().getLayoutParams().width);
		FullAdView.pushPopAd(app, listener);
		// The pop ad is 300 dp wide, which is 300 times the density in pixels, checked to within
		// one pixel.
		assertEquals(300 * app.getResources().getDisplayMetrics().density, open("3").getWebView().getLayoutParams().width, 1);
		FullAdView.pushFullAdBack(app, FullAdView.FULL);
		// Peek leaves the intent queued, so open still receives it.
		assertTrue((shadowOf(app).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		open("7");
		FullAdView.pushFullAdBack(app, FullAdView.POP);
		open("6");
	}

	@Test
	public void thePageClosesTheAdAndTheListenerHearsIt() throws Exception {
		FullAdView.pushPopAd(app, listener);
		FullAdView ad = open("3");
		WebView wv = ad.getWebView();
		Object js = shadowOf(wv).getJavascriptInterface("tpmn_android");
		Method setClose = js.getClass().getMethod("setClose", String.class);
		// getMethod returns only public methods, and setAccessible lets invoke run even if the
		// bridge's class is not accessible from here.
		setClose.setAccessible(true);
		setClose.invoke(js, "close");
		// Runs the work queued on the main looper, so the finish, the listener call and the blank
		// page are in place before the asserts.
		GameHost.idle();
		assertTrue(ad.isFinishing());
		assertEquals(1, closed);
		assertEquals("about:blank", shadowOf(wv).getLastLoadedUrl());
	}
}
