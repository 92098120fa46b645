// Stand-in for the AdColony SDK: its configuration entry.
package com.jirbo.adcolony;

import android.app.Activity;

public final class AdColony {
	private AdColony() {
	}

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
	}
}
