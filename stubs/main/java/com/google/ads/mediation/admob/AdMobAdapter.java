// Stand-in for Google Play services (ads): the AdMob mediation adapter, named as the key of its extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
