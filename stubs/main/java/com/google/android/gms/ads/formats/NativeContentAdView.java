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
