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
