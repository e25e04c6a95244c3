package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the signed-in Firebase user (see FirebaseAuth). Its ID token is an unsigned JWT that names the user
 * and is valid for an hour from now.
 */
public class FirebaseUser {
	private final String uid;

	FirebaseUser(String uid) {
		this.uid = uid;
	}

	public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
		long now = System.currentTimeMillis() / 1000;
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		String header = "{\"alg\":\"none\",\"typ\":\"JWT\"}";
		String claims = "{\"sub\":\"" + uid + "\",\"iat\":" + now + ",\"exp\":" + (now + 3600) + "}";
		return Tasks.forResult(new GetTokenResult(b64.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
				+ b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + "."));
	}
}
