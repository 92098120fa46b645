/*
 * Builds a full-size WebView and loads a URL made of the configured base, the banner type, device
 * parameters from AdParamInfo and the subclass's extra parameters. It also tracks whether the user
 * pressed the view since it was last shown. The WebView and Chrome clients are given this view as
 * their AdViewInterface.
 */
package com.dorroren;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * A WebView ad of one banner type, laid out by its subclass. adShow makes it visible and loads
 * <base>?banner_type=N<params><addparam>; adClose blanks and hides it. A link opens only after a
 * touch on the view.
 */
public abstract class AdViewBase extends FrameLayout implements AdViewInterface {
	protected WebView wvCont = null;
	private boolean isTouched = false;

	public AdViewBase(Context context) {
		super(context);
		setLayout();
	}

	public AdViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayout();
	}

	public AdViewBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayout();
	}

	public abstract String getAddParam();

	public abstract String getBannerType();

	public abstract String getBannerTypeSt();

	/**
	 * Each constructor calls this, so wvCont is set before any other method runs; JavaScript and
	 * multiple windows are enabled for the ad page.
	 */
	private void setLayout() {
		wvCont = new WebView(getContext());
		wvCont.setVerticalScrollBarEnabled(false);
		wvCont.setHorizontalScrollBarEnabled(false);
		wvCont.setScrollContainer(false);
		wvCont.getSettings().setLoadWithOverviewMode(true);
		wvCont.getSettings().setJavaScriptEnabled(true);
		wvCont.getSettings().setDisplayZoomControls(false);
		wvCont.setWebViewClient(new AdViewClient(this));
		wvCont.getSettings().setSupportMultipleWindows(true);
		wvCont.setWebChromeClient(new AdChromeClient(this));
		addView(wvCont, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void loadAdToWebview() {
		String baseUrl = AdParamInfo.getInstance().getBaseUrl();
		// 광고 서버가 설정되지 않았으면 불러올 광고가 없다
		if (baseUrl.length() == 0) return;
		String addParam = getAddParam();
		// For example, banner type 2 gives <base>?banner_type=2&adid=…&pkg=…&os=android… and then
		// the getAddParam text as it is, so that text needs its own leading '&'; a null adds
		// nothing.
		String adUrl = baseUrl + "?banner_type=" + getBannerType()
				+ AdParamInfo.getInstance().getAddParamString(this) + (addParam == null ? "" : addParam);
		wvCont.loadUrl(adUrl);
		AdParamInfo.cslog(getBannerTypeSt(), adUrl);
	}

	@Override
	public void adLinkLaunched() {
		// 다음 링크는 새로 터치해야 열린다
		isTouched = false;
	}

	@Override
	public void adShow() {
		setVisibility(VISIBLE);
		// Without an ad id yet, an AdThread is started instead of loading.
		if (AdParamInfo.getInstance().canGo())
			loadAdToWebview();
		else
			new AdThread(getContext(), this);
		// A press made before the ad was shown does not count toward opening a link.
		isTouched = false;
	}

	@Override
	public boolean canLaunch() {
		return isShown() && !AdBrowser.isShowing;
	}

	@Override
	public void adClose() {
		wvCont.loadUrl("about:blank");
		setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only a press-down sets the flag, and returning the parent's result leaves the touch to
		// the WebView.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			isTouched = true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public WebView getWebView() {
		return wvCont;
	}

	@Override
	public boolean getTouched() {
		return isTouched;
	}
}
