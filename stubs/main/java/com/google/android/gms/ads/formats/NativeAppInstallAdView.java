// Stand-in for Google Play services (ads): the view holding a native app-install ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class NativeAppInstallAdView extends NativeAdView {
	public NativeAppInstallAdView(Context context) {
		super(context);
	}

	public NativeAppInstallAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIconView(View view) {
		setAsset("Icon", view);
	}

	public View getIconView() {
		return getAsset("Icon");
	}

	public void setPriceView(View view) {
		setAsset("Price", view);
	}

	public View getPriceView() {
		return getAsset("Price");
	}

	public void setStarRatingView(View view) {
		setAsset("StarRating", view);
	}

	public View getStarRatingView() {
		return getAsset("StarRating");
	}

	public void setStoreView(View view) {
		setAsset("Store", view);
	}

	public View getStoreView() {
		return getAsset("Store");
	}
}
