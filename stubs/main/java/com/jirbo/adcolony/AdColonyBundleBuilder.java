// Stand-in for the AdColony mediation adapter's builder of network extras.
package com.jirbo.adcolony;

import android.os.Bundle;

public final class AdColonyBundleBuilder {
	private static String zoneId = null;

	private AdColonyBundleBuilder() {
	}

	public static void setZoneId(String zoneId) {
		AdColonyBundleBuilder.zoneId = zoneId;
	}

	public static Bundle build() {
		Bundle extras = new Bundle();
		extras.putString("zone_id", zoneId);
		return extras;
	}
}
