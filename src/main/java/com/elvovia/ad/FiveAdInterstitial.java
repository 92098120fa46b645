package com.elvovia.ad;

import android.app.Activity;
import android.support.annotation.NonNull;

/**
 * Interstitial format with no view of its own; every call is delegated to the RewardAdLauncher
 * created in the constructor.
 */
public class FiveAdInterstitial implements FiveAdInterface {
    /**
     * A proxy to all the rest functionality
     */
    @NonNull
    private final RewardAdLauncher core;

    /**
     * Listener object for the ad session
     */
    private FiveAdListener listener;

    /**
     * @return the slot ID given to the constructor
     */
    @Override
    public String getSlotId() {
        return this.core.adSession.slotId;
    }

    /**
     * @return {@code true} when the ad's sound is on, {@code false} otherwise
     */
    @Override
    public boolean isSoundEnabled() {
        return this.core.adSession.soundEnabled.get();
    }

    /**
     * @return the current state of this session
     */
    @Override
    public FiveAdState getState() {
        return this.core.adSession.getState();
    }

    /**
     * @return  the ad request parameter
     */
    @Override
    public String getAdParameter() {
        return this.core.adSession.getAdParameter();
    }

    /**
     * Initialize an interstitial ad slot.
     * @param activity  the host activity
     * @param slotId the slot ID
     */
    public FiveAdInterstitial(@NonNull Activity activity, String slotId) {
        this.core = new RewardAdLauncher(activity, slotId);
    }

    /**
     * Set audio mode for the ad.
     *
     * @param enabled - {@code true} if the audio should be turned "on", {@code false} otherwise.
     */
    @Override
    public void enableSound(boolean enabled) {
        // Unlike the view formats, calls here are not caught and reported through ErrorReporter,
        // so exceptions propagate directly.
        this.core.setSoundEnabled(enabled);
    }

    /**
     * Retrieve the current listener that is assigned by the {@link #setListener} method.
     * @return  the current listener object
     */
    @Override
    public FiveAdListener getListener() {
        return this.listener;
    }

    @Override
    public void loadAd() {
        // Delegates to tryShow(); displaying the ad is the separate call show().
        this.core.tryShow();
    }

    /**
     * Register the listener object for the ad session.
     * @param listener  the object implementing the "listener interface"
     */
    @Override
    public void setListener(FiveAdListener listener) {
        // The raw listener is kept for getListener(), and the launcher receives it wrapped
        // together with this object.
        this.listener = listener;
        this.core.setCallback(new AdListenerDispatcher(this, this.listener));
    }

    /**
     * Make the ad appear on the screen.
     * @return if the ad started to show
     */
    public boolean show() {
        return this.core.showIfLoaded();
    }
}
