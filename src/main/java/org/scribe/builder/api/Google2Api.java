/*
 * Plugs Google's OAuth 2.0 into scribe. The API builds the consent URL and names the token
 * endpoint, POST and the JSON extractor; createService wraps it in a service that trades the
 * returned code for a token and signs requests with it. The order is getAuthorizationUrl, then the
 * browser redirect brings back a code, then getAccessToken with that code as the verifier, then
 * signRequest. Both URLs read the root on each call, so a changed property applies to the next
 * request.
 */
package org.scribe.builder.api;

import org.scribe.exceptions.OAuthException;
import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.extractors.JsonTokenExtractor;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthConstants;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;

/**
 * Google's OAuth 2.0 for scribe: the authorization-code flow with offline access, so that the token response
 * also carries a refresh token. The server is the setting google.oauth (system property), Google's by default.
 */
public class Google2Api extends DefaultApi20 {

	/** The OAuth server's root URL, without a trailing slash. */
	public static String getRootUrl() {
		// Without the property the root is Google's accounts server; setting it moves both the
		// consent and token endpoints together.
		return System.getProperty("google.oauth", "https://accounts.google.com");
	}

	@Override
	public String getAccessTokenEndpoint() {
		return getRootUrl() + "/o/oauth2/token";
	}

	@Override
	public String getAuthorizationUrl(OAuthConfig config) {
		// Key and callback are URL-encoded so a redirect URI's ':' and '/' stay inside one query
		// parameter.
		String url = getRootUrl() + "/o/oauth2/auth?response_type=code&access_type=offline&client_id="
				+ OAuthEncoder.encode(config.getApiKey()) + "&redirect_uri=" + OAuthEncoder.encode(config.getCallback());
		// The scope parameter is added only when the config has one.
		return config.hasScope() ? url + "&scope=" + OAuthEncoder.encode(config.getScope()) : url;
	}

	@Override
	public Verb getAccessTokenVerb() {
		return Verb.POST;
	}

	@Override
	public AccessTokenExtractor getAccessTokenExtractor() {
		return new JsonTokenExtractor();
	}

	@Override
	public OAuthService createService(OAuthConfig config) {
		return new Google2Service(this, config);
	}

	/** Posts the code to the token endpoint in the request body, as Google asks. */
	private static class Google2Service implements OAuthService {
		private final Google2Api api;
		private final OAuthConfig config;

		Google2Service(Google2Api api, OAuthConfig config) {
			this.api = api;
			this.config = config;
		}

		@Override
		public Token getAccessToken(Token requestToken, Verifier verifier) {
			// requestToken is ignored; the verifier's code is all the token endpoint needs.
			OAuthRequest request = new OAuthRequest(api.getAccessTokenVerb(), api.getAccessTokenEndpoint());
			request.addBodyParameter(OAuthConstants.CODE, verifier.getValue());
			request.addBodyParameter(OAuthConstants.CLIENT_ID, config.getApiKey());
			request.addBodyParameter(OAuthConstants.CLIENT_SECRET, config.getApiSecret());
			request.addBodyParameter(OAuthConstants.REDIRECT_URI, config.getCallback());
			request.addBodyParameter("grant_type", "authorization_code");
			Response response = request.send();
			// A non-success status fails here with the status and body, so an error page never
			// reaches the JSON extractor.
			if (!response.isSuccessful()) throw new OAuthException("token endpoint answered " + response.getCode() + ": " + response.getBody());
			return api.getAccessTokenExtractor().extract(response.getBody());
		}

		@Override
		public Token getRequestToken() {
			// Callers must start from the authorization URL, since this always throws.
			throw new UnsupportedOperationException("OAuth 2.0 has no request token");
		}

		@Override
		public void signRequest(Token accessToken, OAuthRequest request) {
			// The access token goes in a bearer Authorization header, not in the query.
			request.addHeader("Authorization", "Bearer " + accessToken.getToken());
		}

		@Override
		public String getVersion() {
			return "2.0";
		}

		@Override
		public String getAuthorizationUrl(Token requestToken) {
			return api.getAuthorizationUrl(config);
		}
	}
}
