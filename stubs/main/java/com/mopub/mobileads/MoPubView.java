// Stand-in for the MoPub SDK: a banner ad view; it loads a placeholder ad (adstandin.PlaceholderAds).
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import adstandin.PlaceholderAds;

/**
 * This stub never calls onBannerClicked, onBannerExpanded or onBannerCollapsed, unlike MoPub,
 * which reports taps and expansion.
 */
public class MoPubView extends FrameLayout {
	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);

		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

		void onBannerClicked(MoPubView banner);

		void onBannerExpanded(MoPubView banner);

		void onBannerCollapsed(MoPubView banner);
	}

	private String adUnitId = null;
	private BannerAdListener listener = null;

	public MoPubView(Context context) {
		super(context);
	}

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setBannerAdListener(BannerAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		PlaceholderAds.load("banner", adUnitId, null, new Runnable() {
			@Override
			public void run() {
				removeAllViews();
				addView(PlaceholderAds.view(getContext(), "Ad: " + adUnitId, 0xff1565c0));
				if (listener != null) listener.onBannerLoaded(MoPubView.this);
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
			}
		});
	}

	public void destroy() {
		removeAllViews();
	}
}
