package com.google.android.gms.auth;

/** Stand-in (see {@link GoogleAuthUtil}): the OAuth server refused a token. */
public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
