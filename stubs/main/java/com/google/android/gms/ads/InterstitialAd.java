// Stand-in for Google Play services (ads): an interstitial ad (the app only declares one).
package com.google.android.gms.ads;

public final class InterstitialAd {
}
