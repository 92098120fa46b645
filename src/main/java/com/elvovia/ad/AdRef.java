package com.elvovia.ad;

import android.support.annotation.Nullable;

final class AdRef {
    @Nullable
    SampleExtractor ad;

    /**
     * Starts empty. Users must check for null before reading ad.
     */
    AdRef() {
        this.ad = null;
    }
}
