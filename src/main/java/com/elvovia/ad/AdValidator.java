/*
 * Declares the checks applied to ads: whether an ad may play, or be shown, at a given time, and
 * whether an ad request for an app and format is acceptable.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

interface AdValidator {

    boolean canPlay(AdManifestState response, String adId, FiveAdFormat fiveAdFormat, long currentTime);

    boolean canShowAt(AdManifestState response, long currentTime);

    @Nullable
    MediaErrorType checkAdRequest(String appId, FiveAdFormat fiveAdFormat, @Nullable AdConfig request);
}
