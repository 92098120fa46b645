// Stand-in for Google Play services (auth): the sign-in client; a silent sign-in succeeds with the device account (GoogleSignIn.account) unless it was signed out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

	private final Activity activity;
	private final GoogleSignInOptions options;

	GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
		this.activity = activity;
		this.options = options;
	}

	/** The sign-in screen is absent: a run or test answers it (see GoogleSignInApi). */
	public Intent getSignInIntent() {
		return new Intent(ACTION_SIGN_IN);
	}

	public Task<GoogleSignInAccount> silentSignIn() {
		if (GoogleSignIn.account == null || GoogleSignIn.signedOut)
			return Tasks.forException(new Exception("Sign-in required"));
		return Tasks.forResult(GoogleSignIn.account);
	}

	public Task<Void> signOut() {
		GoogleSignIn.signedOut = true;
		return Tasks.forResult(null);
	}
}
