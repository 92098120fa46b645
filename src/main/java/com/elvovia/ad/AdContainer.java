package com.elvovia.ad;

import android.support.annotation.Nullable;
import android.widget.FrameLayout;

/**
 * Lifecycle of an ad's container view: prepare, show, release.
 */
interface AdContainer {
    void show();

    void prepare();

    void release();

    /**
     * Callers must handle null, as the annotation allows it.
     */
    @Nullable
    FrameLayout getContainerView();
}
