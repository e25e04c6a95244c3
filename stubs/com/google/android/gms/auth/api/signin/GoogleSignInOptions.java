package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

/** Stand-in for Google Sign-In's options (see {@link GoogleSignIn}): the scopes asked for. */
public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<String>());

	final ArrayList<String> scopes;

	private GoogleSignInOptions(ArrayList<String> scopes) {
		this.scopes = scopes;
	}

	public static final class Builder {
		private final ArrayList<String> scopes;

		public Builder(GoogleSignInOptions options) {
			scopes = new ArrayList<>(options.scopes);
		}

		/** The stand-in's account always carries its e-mail. */
		public Builder requestEmail() {
			return this;
		}

		public Builder requestScopes(Scope scope, Scope... more) {
			scopes.add(scope.getScopeUri());
			for (Scope s : more) scopes.add(s.getScopeUri());
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(scopes);
		}
	}
}
