package com.google.android.gms.auth;

/** Stand-in (see {@link GoogleAuthUtil}); GoogleAccountCredential catches it. The stand-in never throws it. */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
	public GooglePlayServicesAvailabilityException(String message) {
		super(message);
	}

	public int getConnectionStatusCode() {
		return 0;
	}
}
