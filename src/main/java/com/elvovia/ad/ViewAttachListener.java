package com.elvovia.ad;

/**
 * Receives a VideoPlayer that ViewListenerHolder has just detached from its old parent.
 */
interface ViewAttachListener {
    void onViewAttached(VideoPlayer view);
}
