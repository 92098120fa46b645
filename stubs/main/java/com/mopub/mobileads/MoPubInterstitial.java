// Stand-in for the MoPub SDK: an interstitial ad; it loads a placeholder ad (adstandin.PlaceholderAds) and shows it full screen until closed.
package com.mopub.mobileads;

import android.app.Activity;
import android.content.DialogInterface;

import adstandin.PlaceholderAds;

/**
 * This stub never calls onInterstitialClicked, since the placeholder offers no click, unlike
 * MoPub, which reports taps on the ad.
 */
public class MoPubInterstitial {
	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialClicked(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	private final Activity activity;
	private final String adUnitId;
	private InterstitialAdListener listener = null;
	private boolean ready = false;

	public MoPubInterstitial(Activity activity, String adUnitId) {
		this.activity = activity;
		this.adUnitId = adUnitId;
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		PlaceholderAds.load("interstitial", adUnitId, null, new Runnable() {
			@Override
			public void run() {
				ready = true;
				if (listener != null) listener.onInterstitialLoaded(MoPubInterstitial.this);
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
			}
		});
	}

	/** Shows the loaded ad; false if none is loaded. */
	public boolean show() {
		if (!ready) return false;
		ready = false;
		PlaceholderAds.showFullScreen(activity, "Interstitial ad: " + adUnitId, 0xff6a1b9a, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (listener != null) listener.onInterstitialDismissed(MoPubInterstitial.this);
			}
		});
		if (listener != null) listener.onInterstitialShown(this);
		return true;
	}

	/**
	 * Only the listener is dropped, so a dialog that is still showing stays up but reports
	 * nothing.
	 */
	public void destroy() {
		listener = null;
	}
}
