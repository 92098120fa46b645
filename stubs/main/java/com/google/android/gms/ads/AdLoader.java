// Stand-in for Google Play services (ads): the loader of native ads.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdLoader {
	final String adUnitId;
	final NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
	final NativeContentAd.OnContentAdLoadedListener contentListener;
	final AdListener adListener;

	AdLoader(Builder b) {
		adUnitId = b.adUnitId;
		appInstallListener = b.appInstallListener;
		contentListener = b.contentListener;
		adListener = b.adListener;
	}

	public void loadAd(AdRequest request) {
	}

	public static class Builder {
		final String adUnitId;
		NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
		NativeContentAd.OnContentAdLoadedListener contentListener;
		AdListener adListener;

		public Builder(Context context, String adUnitId) {
			this.adUnitId = adUnitId;
		}

		public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
			appInstallListener = listener;
			return this;
		}

		public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
			contentListener = listener;
			return this;
		}

		public Builder withAdListener(AdListener listener) {
			adListener = listener;
			return this;
		}

		public AdLoader build() {
			return new AdLoader(this);
		}
	}
}
