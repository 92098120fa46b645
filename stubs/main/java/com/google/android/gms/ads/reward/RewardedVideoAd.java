// Stand-in for Google Play services (ads): the rewarded video ad, one for the app; it loads a placeholder ad (adstandin.PlaceholderAds) that plays to its end and rewards when closed.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.content.DialogInterface;

import com.google.android.gms.ads.AdRequest;

import adstandin.PlaceholderAds;

public class RewardedVideoAd {
	private Context context;
	private RewardedVideoAdListener listener = null;
	private boolean loaded = false;

	/** The context that shows the ad: the latest one handed to MobileAds. */
	public void setContext(Context context) {
		this.context = context;
	}

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	public void loadAd(String adUnitId, AdRequest request) {
		PlaceholderAds.load("rewarded", adUnitId, request, new Runnable() {
			@Override
			public void run() {
				loaded = true;
				if (listener != null) listener.onRewardedVideoAdLoaded();
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) return;
		loaded = false;
		final RewardedVideoAdListener l = listener;
		PlaceholderAds.showFullScreen(context, "Rewarded video ad", 0xff2e7d32, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				l.onRewardedVideoCompleted();
				l.onRewarded(new RewardItem() {
					@Override
					public String getType() {
						return "reward";
					}

					@Override
					public int getAmount() {
						return 1;
					}
				});
				l.onRewardedVideoAdClosed();
			}
		});
		l.onRewardedVideoAdOpened();
		l.onRewardedVideoStarted();
	}

	public void pause(Context context) {
	}

	public void resume(Context context) {
	}

	public void destroy(Context context) {
	}
}
