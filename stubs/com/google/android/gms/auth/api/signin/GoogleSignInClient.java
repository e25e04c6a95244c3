package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

/** Stand-in for Google Sign-In's client (see {@link GoogleSignIn}): its intent opens {@link SignInActivity}. */
public class GoogleSignInClient {
	private final Activity activity;
	private final GoogleSignInOptions options;

	GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
		this.activity = activity;
		this.options = options;
	}

	public Intent getSignInIntent() {
		return new Intent(activity, SignInActivity.class).putStringArrayListExtra(SignInActivity.EXTRA_SCOPES, options.scopes);
	}
}
