package com.elvovia.ad;

/**
 * The screen the full-screen ad is shown on.
 */
interface ScreenInfo {
    /**
     * The orientation: TrackKind.VIDEO for portrait, TrackKind.AUDIO for landscape, else 0.
     */
    int getTimeout();

    int getWidth();

    int getHeight();

    /**
     * dp converted to px.
     */
    int getFlag(int dp);
}
