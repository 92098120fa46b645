package com.elvovia.ad;

/**
 * The screen the full-screen ad is shown on.
 */
interface ScreenInfo {
    /**
     * The orientation: Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE, else 0.
     */
    int getOrientation();

    int getWidth();

    int getHeight();

    /**
     * dp converted to px.
     */
    int dpToPx(int dp);
}
