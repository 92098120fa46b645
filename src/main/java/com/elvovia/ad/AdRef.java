package com.elvovia.ad;

import android.support.annotation.Nullable;

final class AdRef {
    @Nullable
    SampleExtractor source;

    /**
     * Starts empty. Users must check for null before reading source.
     */
    AdRef() {
        this.source = null;
    }
}
