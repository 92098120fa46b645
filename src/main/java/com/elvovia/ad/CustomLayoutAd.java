/*
 * Runs ads of the custom-layout format. loadAd fetches the ad through the repository's
 * asynchronous listener, while showAd asks the repository for a result at once. Both paths first
 * pass the controller's startLoad gate, check that the ad has a unit for this slot, and then call
 * startAd with wait set to true or false. Other methods read the title and advertiser text of the
 * current ad.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;

class CustomLayoutAd extends BaseAd {
    private static final FiveAdFormat FORMAT = FiveAdFormat.CUSTOM_LAYOUT;
    private static final String TAG = "com.elvovia.ad.ay";
    private final AdRepository repository;

    CustomLayoutAd(Context context, String slotId, CustomLayoutView fiveAdView,
                   AdSdkContainer sdkContainer) {
        super(context, slotId, fiveAdView, sdkContainer);

        repository = sdkContainer.adRequestHandler;
    }

    final void loadAd() {
        // When startLoad refuses, nothing is requested and no error is reported here.
        if (!adController.startLoad()) {
            return;
        }

        repository.loadAd(requester, FORMAT, getAdId(),
                new ResourceListener() {
                    @Override
                    public void onLoaded(@NonNull AdManifestState ad) {
                        AdResponse.Element adElement = AdUtil.findAdUnit(ad, getAdId());
                        // The ad is checked for null despite its annotation; either failure is
                        // reported as an assertion error naming the format and slot.
                        if (ad == null || adElement == null) {
                            adController.reportError(MediaErrorType.ASSERTION_ERROR, 0,
                                    TAG + ": selectToShow(" + FORMAT + ", " + getAdId() +
                                            ") chose ad" + ad + ", but config is corrupted.");
                            return;
                        }

                        // An asynchronous load passes wait as true to startAd.
                        startAd(CustomLayoutView.createAdSlot(cache, ad), true);
                    }

                    @Override
                    public void onError(MediaErrorType report) {
                        adController.reportError(report, 0,null);
                    }
                });
    }

    final void showAd() {
        if (!adController.startLoad()) {
            return;
        }

        // requestAd answers synchronously; a failed result carries the error that is reported.
        final Result<AdManifestState> result = repository.requestAd(FORMAT, getAdId());

        if (!result.success) {
            adController.reportError(result.error, 0,null);
            return;
        }

        AdManifestState ad = result.value;
        AdResponse.Element adElement = AdUtil.findAdUnit(ad, getAdId());
        if (ad == null || adElement == null) {
            adController.reportError(MediaErrorType.ASSERTION_ERROR, 0,
                    TAG + ": selectToShow(" + FORMAT + ", " + getAdId() + ") chose ad" +
                            ad + ", but config is corrupted.");
            return;
        }

        // The synchronous path passes wait as false.
        startAd(CustomLayoutView.createAdSlot(cache, ad), false);
    }

    @NonNull
    final String getAdInfoText() {
        return adController.getTitle();
    }

    @NonNull
    final String getAdvertiserName() {
        // Any missing link in the chain yields an empty string, so the method keeps its non-null
        // contract.
        if (adInfo == null || adInfo.ad == null || adInfo.ad.manifest == null ||
                adInfo.ad.manifest.description == null) {
            return "";
        }
        return adInfo.ad.manifest.description;
    }
}
