package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication, a sign-in service that no registry here serves: only the members the app
 * calls (UserIdTokenInterceptor). Who is signed in is a setting: the system property "firebase.auth.user" holds the
 * signed-in user's id; without it nobody is signed in.
 */
public class FirebaseAuth {
	private static final FirebaseAuth INSTANCE = new FirebaseAuth();

	public static FirebaseAuth getInstance() {
		return INSTANCE;
	}

	/** @return the signed-in user, or null */
	public FirebaseUser getCurrentUser() {
		String uid = System.getProperty("firebase.auth.user", "");
		return uid.isEmpty() ? null : new FirebaseUser(uid);
	}
}
