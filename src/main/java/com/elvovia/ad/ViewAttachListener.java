package com.elvovia.ad;

/**
 * Receives a ImageAdView that ViewListenerHolder has just detached from its old parent.
 */
interface ViewAttachListener {
    void onViewAttached(ImageAdView view);
}
