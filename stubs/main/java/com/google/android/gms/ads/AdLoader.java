// Stand-in for Google Play services (ads): the loader of native ads; it serves placeholder ads (adstandin.PlaceholderAds), its two formats in turn.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.Collections;
import java.util.List;

import adstandin.PlaceholderAds;

public class AdLoader {
	private static int served = 0;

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
		PlaceholderAds.load("native", adUnitId, request, new Runnable() {
			@Override
			public void run() {
				// Unlike the SDK, where the served ad sets the format, the format is picked here.
				// With no content listener the ad is app-install, and with no app-install listener
				// it is content. With both, a static count shared by all loaders alternates them,
				// advancing only on such loads: counts 0, 2, 4 give app-install and 1, 3 give
				// content.
				boolean appInstall = contentListener == null || (appInstallListener != null && served++ % 2 == 0);
				if (appInstall)
					appInstallListener.onAppInstallAdLoaded(new PlaceholderAppInstallAd());
				else
					contentListener.onContentAdLoaded(new PlaceholderContentAd());
			}
		}, new Runnable() {
			@Override
			public void run() {
				// Every failure reports no fill, while the SDK also reports other error codes.
				if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	private static final class PlaceholderImage extends NativeAd.Image {
		private final int color;

		PlaceholderImage(int color) {
			this.color = color;
		}

		@Override
		public Drawable getDrawable() {
			return new ColorDrawable(color);
		}
	}

	private static final class PlaceholderAppInstallAd extends NativeAppInstallAd {
		public CharSequence getHeadline() { return "Placeholder app"; }
		public CharSequence getBody() { return "An app-install ad served by the stand-in."; }
		public CharSequence getCallToAction() { return "Install"; }
		public CharSequence getPrice() { return "Free"; }
		public CharSequence getStore() { return "Store"; }
		public Image getIcon() { return new PlaceholderImage(0xffef6c00); }
		public List<Image> getImages() { return Collections.<Image>singletonList(new PlaceholderImage(0xff00838f)); }
		public Double getStarRating() { return 4.5; }
	}

	private static final class PlaceholderContentAd extends NativeContentAd {
		public CharSequence getHeadline() { return "Placeholder content"; }
		public CharSequence getBody() { return "A content ad served by the stand-in."; }
		public CharSequence getCallToAction() { return "Open"; }
		public CharSequence getAdvertiser() { return "Advertiser"; }
		public List<Image> getImages() { return Collections.<Image>singletonList(new PlaceholderImage(0xff5d4037)); }
		public Image getLogo() { return new PlaceholderImage(0xffad1457); }
	}

	public static class Builder {
		final String adUnitId;
		NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
		NativeContentAd.OnContentAdLoadedListener contentListener;
		AdListener adListener;

		/**
		 * The context is not kept.
		 */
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
