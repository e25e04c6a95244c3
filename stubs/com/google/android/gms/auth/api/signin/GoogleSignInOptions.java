package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for Google Sign-In's options (see {@link GoogleSignIn}): the scopes asked for and whether the e-mail is. */
public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<String>(), false);

	final ArrayList<String> scopes;
	final boolean email;

	private GoogleSignInOptions(ArrayList<String> scopes, boolean email) {
		this.scopes = scopes;
		this.email = email;
	}

	public static final class Builder {
		private final ArrayList<String> scopes;
		private boolean email;

		public Builder(GoogleSignInOptions options) {
			scopes = new ArrayList<>(options.scopes);
			email = options.email;
		}

		public Builder requestEmail() {
			email = true;
			return this;
		}

		public Builder requestScopes(Scope scope, Scope... more) {
			List<Scope> all = new ArrayList<>(Arrays.asList(more));
			all.add(0, scope);
			for (Scope s : all) scopes.add(s.getScopeUri());
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(scopes, email);
		}
	}
}
