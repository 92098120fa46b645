// Stand-in for Google Play services (ads): the view holding a native ad, with the sub-views that show its parts.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class NativeAdView extends FrameLayout {
	private final Map<String, View> assets = new HashMap<String, View>();
	private NativeAd nativeAd = null;

	public NativeAdView(Context context) {
		super(context);
	}

	public NativeAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setAsset(String name, View view) {
		assets.put(name, view);
	}

	View getAsset(String name) {
		return assets.get(name);
	}

	public void setHeadlineView(View view) {
		setAsset("Headline", view);
	}

	public View getHeadlineView() {
		return getAsset("Headline");
	}

	public void setImageView(View view) {
		setAsset("Image", view);
	}

	public View getImageView() {
		return getAsset("Image");
	}

	public void setBodyView(View view) {
		setAsset("Body", view);
	}

	public View getBodyView() {
		return getAsset("Body");
	}

	public void setCallToActionView(View view) {
		setAsset("CallToAction", view);
	}

	public View getCallToActionView() {
		return getAsset("CallToAction");
	}

	/**
	 * This only stores the ad, whereas the SDK's setNativeAd also registers the view so that the
	 * ad's impressions and clicks on its asset views are tracked.
	 */
	public void setNativeAd(NativeAd ad) {
		nativeAd = ad;
	}
}
