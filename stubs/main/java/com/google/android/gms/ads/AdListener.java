// Stand-in for Google Play services (ads): the listener of an ad's load.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdFailedToLoad(int errorCode) {
	}
}
