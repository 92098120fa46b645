// Stand-in for Google Play services (auth): reads the result the sign-in screen returns. No sign-in screen exists here, so any result is a canceled sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		return new GoogleSignInResult(null, new Status(GoogleSignInResult.SIGN_IN_CANCELLED, "Sign-in canceled"));
	}
}
