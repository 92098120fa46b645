package com.elvovia.ad;

import android.support.annotation.NonNull;

/**
 * Container class of a ad slot
 */
final class AdSlotPair {
    /**
     * Both fields are marked non-null, so whoever builds a pair must set both.
     */
    @NonNull
    AdInfo adInfo;
    @NonNull
    Integer priority;
}
