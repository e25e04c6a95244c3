package com.google.android.gms.auth;

import android.content.Intent;

/** Stand-in (see {@link GoogleAuthUtil}); GoogleAccountCredential catches it. The stand-in never throws it. */
public class UserRecoverableAuthException extends GoogleAuthException {
	public UserRecoverableAuthException(String message) {
		super(message);
	}

	public Intent getIntent() {
		return null;
	}
}
