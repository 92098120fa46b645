// Stand-in for the Vungle mediation adapter of Google Play services ads, named as the key of its extras.
package com.vungle.mediation;

public final class VungleAdapter {
}
