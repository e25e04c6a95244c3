/*
 * Runs a Google OAuth 2.0 sign-in for Drive access inside a supplied WebView and exchanges the
 * returned code for an access token. start() is a resumable step sequence: it builds the service,
 * shows the login page if no verifier is held, and then exchanges the verifier on a background
 * task. Each step that must wait returns false, and the WebView callback or the exchange result
 * calls start() again. Stored verifier and token fields decide which step runs next, and success
 * is reported through the token listener.
 */
package jp.co.brivetor.smacame.cloud;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.brivetor.smacame.Debug;
import jp.co.brivetor.smacame.R;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.Google2Api;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class WebViewGoogle20OAuthHelper {
    private static final String USER_AGENT = "smacame";

    private static final String TAG = "SmaCame";
    private final Context mContext;
    // OAuth Setting
    private final Runnable mOkRunnable;
    private final String mApiKey;
    private final String mApiSecret;
    private final String mCallbackUrl;
    private final WebView mWebView;
    /**
     * Built on the first start() and reused afterwards; clear() does not reset it.
     */
    private OAuthService mService;
    private Token mAccessToken;
    /**
     * Null until the login page yields a code; while it is set, auth() skips the login page.
     */
    private String mOAuthVerifier;
    private TokenCompleteListener mTokenCompleteListener;

    public WebViewGoogle20OAuthHelper(Context context, WebView webView, String model, Runnable okRunnable) {
        this.mContext = context;
        this.mWebView = webView;
        this.mOkRunnable = okRunnable;
        // The model must be non-null; the "VR500-CR" model uses its own client key and secret, and
        // all other models share the default pair.
        if (model.equals("VR500-CR")) {
            mApiKey = context.getString(R.string.google_web_client_key_vr500_cr);
            mApiSecret = context.getString(R.string.google_web_client_secret_vr500_cr);
        } else {
            mApiKey = context.getString(R.string.google_web_client_key);
            mApiSecret = context.getString(R.string.google_web_client_secret);
        }
        this.mCallbackUrl = context.getString(R.string.google_web_redirect_url);
    }

    public void start() {
        Debug.w(TAG, "start called", new Throwable());

        Debug.v(TAG, "-----１．OAuthService オブジェクトを生成");
        createService();

        Debug.v(TAG, "-----２．ユーザに認証してもらう");
        // False means the login page is loading, and a later setOAuthVerifier call re-enters
        // start().
        if (!auth()) return;

        Debug.v(TAG, "-----３．アクセストークン（access Token）を取得");
        // False means the exchange is running, and onPostExecute either notifies the listener or
        // restarts the login.
        if (!getAccessToken()) return;

        Debug.v(TAG, "start end");
    }

    /**
     * Forces the next start() to show the login page and exchange a new code, keeping the built
     * service.
     */
    public void clear() {
        mOAuthVerifier = null;
        mAccessToken = null;
    }

    private void createService() {
        if (mService != null) return;

        Debug.v(TAG, "createService called");
        mService = new ServiceBuilder()
                .provider(Google2Api.class)
                .apiKey(mApiKey)
                .apiSecret(mApiSecret)
                .callback(mCallbackUrl)
                .scope("https://www.googleapis.com/auth/drive")
                .build();
        Debug.v(TAG, "OAuthServiceオブジェクトを生成しました。");
    }

    private boolean auth() {
        if (mOAuthVerifier != null) return true;

        Debug.v(TAG, "auth called");
        String authorizationUrl = mService.getAuthorizationUrl(null);
        Debug.v(TAG, "authUrl=" + authorizationUrl);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Debug.v(TAG, "setWebViewClient::url=" + url);
                // A redirect to the callback URL carries the code in its oauth_verifier query
                // parameter.
                if ((url != null) && (url.startsWith(mCallbackUrl))) {
                    setOAuthVerifier(Uri.parse(url));
                }
                Debug.v(TAG, "setWebViewClient::title=" + mWebView.getTitle() + ", url=" + url);
                // The approval page instead puts the code in the page title, so the title is read
                // after the page finishes loading.
                if ((url != null) && (url.startsWith(Google2Api.getRootUrl() + "/o/oauth2/approval"))) {
                    String title = mWebView.getTitle();
                    if ((title != null) && (title.startsWith("Success code="))) {
                        // For example, a title of "Success code=abc" stores "abc" as the verifier.
                        String oneTimePassword = title.substring("Success code=".length());
                        setOAuthVerifier(oneTimePassword);
                        Debug.v(TAG, "setWebViewClient::mOneTimePassword set");
                    }
                }
            }
        });
        Debug.v(TAG, "USER_AGENT::" + mWebView.getSettings().getUserAgentString());
        // The default user agent is replaced before the authorization URL is loaded.
        mWebView.getSettings().setUserAgentString(USER_AGENT);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(authorizationUrl);
        Debug.v(TAG, "USER_AGENT-2::" + mWebView.getSettings().getUserAgentString());
        return false; // 次のタイミングで再度呼ばれるのでここでは条件をかえす。
    }

    /**
     * Each setter stores the verifier and calls start(), which moves on to the token exchange.
     */
    public void setOAuthVerifier(Uri uri) {
        Debug.v(TAG, "setOAuthVerifier_1 called");
        uri.getQueryParameter("oauth_token");
        mOAuthVerifier = uri.getQueryParameter("oauth_verifier");
        Debug.d(TAG, "mOAuthVerifier_1 set=" + (mOAuthVerifier != null));
        start();
    }

    public void setOAuthVerifier(String oAuthVerifier) { // Verifier直接設定用
        Debug.v(TAG, "setOAuthVerifier_2 called");
        mOAuthVerifier = oAuthVerifier;
        Debug.d(TAG, "mOAuthVerifier_2 set=" + (mOAuthVerifier != null));
        start();
    }

    /**
     * Stops a second exchange from starting while one is running, for example when several page
     * loads each set a verifier; onPostExecute clears it.
     */
    boolean isGetAccessTokenDoing = false;

    private boolean getAccessToken() {
        if (mAccessToken != null) return true;

        Debug.w(TAG, "getAccessToken called", new Throwable());
        if (isGetAccessTokenDoing) {
            Debug.v(TAG, "getAccessToken return by isGetAccessTokenDoing==true");
            return false;
        }
        isGetAccessTokenDoing = true;
        new AsyncTask<Void, Void, Token>() {
            @Override
            protected Token doInBackground(Void... params) {

                Verifier verifier = new Verifier(mOAuthVerifier);
                try {
                    // A rejected code raises OAuthException, which leaves the token null so that
                    // onPostExecute restarts the login.
                    mAccessToken = mService.getAccessToken(null, verifier);
                } catch (OAuthException e) {
                    mAccessToken = null;
                }
                Debug.v(TAG, "mAccessToken@doInBackground set=" + (mAccessToken != null));
                return mAccessToken;
            }

            @Override
            protected void onPostExecute(Token result) {
                Debug.v(TAG, "mAccessToken@onPostExecute set=" + (mAccessToken != null));
                // The listener fires only on a successful exchange; a failure produces no
                // callback.
                if ((mAccessToken != null) && (mTokenCompleteListener != null)) {
                    mTokenCompleteListener.onCompleted(mAccessToken);
                }
                isGetAccessTokenDoing = false;
                // A refused or failed exchange drops its code and loads the login page again.
                if (mAccessToken == null) {
                    mOAuthVerifier = null;
                    start();
                }
            }
        }.execute();
        return false; // 次のタイミングで再度呼ばれるのでここでは条件をかえす。
    }

    /**
     * Valid only after the listener has fired, because mAccessToken stays null until an exchange
     * succeeds.
     */
    public String getResult() {
        return mAccessToken.getToken();
    }

    public void setTokenCompleteListener(TokenCompleteListener tokenCompleteListener) {
        this.mTokenCompleteListener = tokenCompleteListener;
    }
}
