/*
 * Unlike Google Play services, which issues tokens for the device's accounts, this stub gets the
 * access token over HTTP from the server named by google.oauth.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Google's account token service (play-services-auth-base), which GoogleAccountCredential calls for
 * an access token. It asks the OAuth server that the setting google.oauth names (system property, default
 * https://accounts.google.com) for one through the authorization-code flow, as an installed app would.
 */
public final class GoogleAuthUtil {
	private static final String OOB = "urn:ietf:wg:oauth:2.0:oob";

	private GoogleAuthUtil() {
	}

	/** @param scope "oauth2:" and the scopes, space-separated */
	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		String root = System.getProperty("google.oauth", "https://accounts.google.com");
		String clientId = context.getPackageName();
		Uri auth = Uri.parse(root + "/o/oauth2/auth").buildUpon().appendQueryParameter("response_type", "code")
				.appendQueryParameter("client_id", clientId).appendQueryParameter("redirect_uri", OOB)
				.appendQueryParameter("login_hint", accountName).appendQueryParameter("scope", scope.replaceFirst("^oauth2:", "")).build();
		HttpURLConnection c = (HttpURLConnection) new URL(auth.toString()).openConnection();
		c.setInstanceFollowRedirects(false);
		String location = c.getHeaderField("Location");
		String code = location == null ? null : Uri.parse(location).getQueryParameter("code");
		if (code == null) throw new GoogleAuthException("no authorization code: HTTP " + c.getResponseCode());

		c = (HttpURLConnection) new URL(root + "/o/oauth2/token").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(new Uri.Builder().appendQueryParameter("grant_type", "authorization_code").appendQueryParameter("code", code)
					.appendQueryParameter("client_id", clientId).appendQueryParameter("redirect_uri", OOB)
					.build().getEncodedQuery().getBytes(StandardCharsets.UTF_8));
		}
		if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new GoogleAuthException("token refused: HTTP " + c.getResponseCode());
		try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(in).getAsJsonObject().get("access_token").getAsString();
		}
	}

	/**
	 * Does nothing in this stub, whereas Google Play services removes the token from its local
	 * cache so that a later getToken fetches a new one.
	 */
	public static void clearToken(Context context, String token) {
	}
}
