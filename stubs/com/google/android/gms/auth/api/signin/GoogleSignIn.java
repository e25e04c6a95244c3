package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In (play-services-auth), a sign-in service that is not rebuilt here. The sign-in
 * intent opens {@link SignInActivity}, which signs in the account that the setting google.account names.
 */
public final class GoogleSignIn {
	private GoogleSignIn() {
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(activity, options);
	}

	/** The account the sign-in screen answered with; a cancelled sign-in fails with RESULT_CANCELED. */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		String email = data == null ? null : data.getStringExtra(SignInActivity.EXTRA_ACCOUNT);
		if (email == null) return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
		return Tasks.forResult(new GoogleSignInAccount(email));
	}
}
