/*
 * Common contract shared by the in-feed, interstitial and fixed-size ad classes: loading, sound,
 * listener, state and slot queries.
 */
package com.elvovia.ad;

public interface FiveAdInterface {
    void enableSound(boolean enabled);

    String getAdParameter();

    FiveAdListener getListener();

    // getter for the corresponding `slotId` attribute
    String getSlotId();

    FiveAdState getState();

    boolean isSoundEnabled();

    void loadAd();

    void setListener(FiveAdListener listener);
}
