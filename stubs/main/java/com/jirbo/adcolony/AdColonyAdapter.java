// Stand-in for the AdColony mediation adapter of Google Play services ads, named as the key of its extras.
package com.jirbo.adcolony;

public final class AdColonyAdapter {
}
