// Stand-in for Google Play services (auth): reads the result of the sign-in screen. The screen is absent: a run or test answers it with any intent, which signs in the device account (GoogleSignIn.account); no answer or no account is a canceled sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		if (data == null || GoogleSignIn.account == null)
			return new GoogleSignInResult(null, new Status(GoogleSignInResult.SIGN_IN_CANCELLED, "Sign-in canceled"));
		GoogleSignIn.signedOut = false;
		return new GoogleSignInResult(GoogleSignIn.account, new Status(0, null));
	}
}
