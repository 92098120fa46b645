// Stand-in for Google Play services (ads): the view holding a native content ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class NativeContentAdView extends NativeAdView {
	public NativeContentAdView(Context context) {
		super(context);
	}

	public NativeContentAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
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

	public void setLogoView(View view) {
		setAsset("Logo", view);
	}

	public View getLogoView() {
		return getAsset("Logo");
	}

	public void setAdvertiserView(View view) {
		setAsset("Advertiser", view);
	}

	public View getAdvertiserView() {
		return getAsset("Advertiser");
	}
}
