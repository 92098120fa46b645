// Stand-in for Google Play services (ads): the SDK entry, holding the one rewarded video ad.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
	private static RewardedVideoAd rewardedVideoAd = null;

	private MobileAds() {
	}

	public static void initialize(Context context, String applicationCode) {
	}

	public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		if (rewardedVideoAd == null)
			rewardedVideoAd = new RewardedVideoAd();
		rewardedVideoAd.setContext(context);
		return rewardedVideoAd;
	}
}
