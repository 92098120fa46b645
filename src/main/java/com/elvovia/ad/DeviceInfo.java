package com.elvovia.ad;

import android.content.Context;

/**
 * Device, app, network and display values sent with the requests.
 */
interface DeviceInfo {
    String getModel();
    String getOsVersion();
    String getCarrierName();
    String getLocale();
    String getNetworkType();
    String getAppVersion();
    int getOrientation();

    AdIdInfo getAdIdInfo();

    int getWidth();
    int getHeight();
    double getVolume();
    float getDensity();
    boolean isConnected(Context context);

    int dpToPx(int dp);
}
