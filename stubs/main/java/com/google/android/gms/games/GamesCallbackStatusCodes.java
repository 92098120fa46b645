// Stand-in for Google Play services (games): status codes of the multiplayer callbacks.
package com.google.android.gms.games;

public final class GamesCallbackStatusCodes {
	public static final int OK = 0;

	private GamesCallbackStatusCodes() {
	}
}
