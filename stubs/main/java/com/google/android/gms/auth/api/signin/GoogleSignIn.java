// Stand-in for Google Play services (auth): makes sign-in clients.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public final class GoogleSignIn {
	private GoogleSignIn() {
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(activity, options);
	}
}
