// Stand-in for Google Play services (auth): makes sign-in clients, and holds the device's Google account that a run or test sets (none by default).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public final class GoogleSignIn {
	/** The Google account on this device; null (the default): none, so every sign-in fails. */
	public static GoogleSignInAccount account = null;
	/** Set by a sign-out: silent sign-in then fails until the sign-in screen is passed again. */
	public static boolean signedOut = false;

	private GoogleSignIn() {
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(activity, options);
	}
}
