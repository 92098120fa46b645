package com.elvovia.ad;

import android.support.annotation.Nullable;

/**
 * A null result from checkAdRequest means no error was found.
 */
interface AdValidator {

    boolean canPlay(AdResponse response, String adId, FiveAdFormat fiveAdFormat, long currentTime);

    boolean canShowAt(AdResponse response, long currentTime);

    @Nullable
    MediaErrorType checkAdRequest(String appId, FiveAdFormat fiveAdFormat, @Nullable AdConfig request);
}
