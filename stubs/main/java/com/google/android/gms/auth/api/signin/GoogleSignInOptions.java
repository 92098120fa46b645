// Stand-in for Google Play services (auth): what a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GoogleSignInOptions {
	/**
	 * This asks for no scopes and no email, whereas the SDK's default sign-in requests the user's
	 * ID and basic profile.
	 */
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(Collections.<Scope>emptyList(), false);

	final List<Scope> scopes;
	final boolean email;

	GoogleSignInOptions(List<Scope> scopes, boolean email) {
		this.scopes = scopes;
		this.email = email;
	}

	public static final class Builder {
		private final List<Scope> scopes;
		private boolean email;

		public Builder(GoogleSignInOptions options) {
			scopes = new ArrayList<Scope>(options.scopes);
			email = options.email;
		}

		public Builder requestScopes(Scope scope, Scope... scopes) {
			this.scopes.add(scope);
			this.scopes.addAll(Arrays.asList(scopes));
			return this;
		}

		public Builder requestEmail() {
			email = true;
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(scopes, email);
		}
	}
}
