package com.elvovia.ad;

import android.content.Context;

/**
 * Request endpoint, client, device and display values behind one interface.
 */
interface AdConfig2 {
    String getName();
    String getHost();
    String getPath();
    String getRegion();
    String getUserAgent();
    String getLocale();
    int getTimeout();

    CacheKey getSettings();

    int getWidth();
    int getHeight();
    double getDensity();
    float getScale();
    boolean isSupported(Context context);

    int getFlag(int flag);
}
