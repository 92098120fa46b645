package com.elvovia.ad;

import android.support.annotation.Nullable;

final class SourceRef {
    @Nullable
    SampleExtractor source;

    /**
     * Starts empty. Users must check for null before reading source.
     */
    SourceRef() {
        this.source = null;
    }
}
