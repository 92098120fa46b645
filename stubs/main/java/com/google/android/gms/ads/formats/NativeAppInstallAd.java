// Stand-in for Google Play services (ads): a native app-install ad.
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class NativeAppInstallAd extends NativeAd {
	public interface OnAppInstallAdLoadedListener {
		void onAppInstallAdLoaded(NativeAppInstallAd ad);
	}

	public abstract CharSequence getHeadline();

	public abstract CharSequence getBody();

	public abstract CharSequence getCallToAction();

	public abstract CharSequence getPrice();

	public abstract CharSequence getStore();

	public abstract Image getIcon();

	public abstract List<Image> getImages();

	public abstract Double getStarRating();
}
