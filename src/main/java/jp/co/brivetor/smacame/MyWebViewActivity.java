/*
 * Shows a camera's web page in a WebView and answers its HTTP authentication challenges. onCreate
 * reads the url, ip and model extras, sets a language cookie for the ip host, installs the client
 * and loads the url. The client first answers a challenge with a saved or default pair, then falls
 * back to HttpAuthenticationDialog. The dialog's OK result is saved in the WebView and sent on.
 * onDestroy wipes the saved auth data and tears the WebView down.
 */
package jp.co.brivetor.smacame;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import androidx.appcompat.app.AppCompatActivity;

public class MyWebViewActivity extends AppCompatActivity {

    private static final String TAG = "SmaCame";

    WebView mWebView;
    private String mUrl;
    private String mIP;
    private String mModel;

    private final String USERNAME = "admin";
    private final String PASSWORD = "password";
    private HttpAuthenticationDialog mHttpAuthenticationDialog;

    MyWebViewActivity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);

        // The launching intent must carry extras. url is the page loaded, ip names the cookie host
        // and model is passed on to the dialog.
        Bundle extras = getIntent().getExtras();
        mUrl = extras.getString("url");
        mIP = extras.getString("ip");
        mModel = extras.getString("model");

        context = this;

        // mWebView is assigned inside this call, before it is used below. createInstance needs a
        // context, which is taken from the WebView.
        CookieSyncManager syncManager = CookieSyncManager.createInstance(
                (mWebView = findViewById(R.id.webview))
                        .getContext());
        // webViewにcookie件を設定する

        // cookieManagerのインスタンス取得
        CookieManager cookieManager = CookieManager.getInstance();
        // cookieを許可
        cookieManager.setAcceptCookie(true);
        // セッションクッキーを削除
        cookieManager.removeSessionCookie();
        // The cookie is set for the page's host, the "ip" extra.
        cookieManager.setCookie("http://" + mIP, "language=jp");
        // cookieを同期
        syncManager.sync();

        // The client is set before the load starts, so the first auth challenge already reaches
        // the handler below. The client field is built when the activity is constructed, so it is
        // non-null here.
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // 拡大/縮小のサポートを有効にします。
        mWebView.getSettings().setBuiltInZoomControls(true);

        // 開始
        startWebView(mWebView);
    }

    // WebViewClient
    private WebViewClient mWebViewClient = new WebViewClient() {
        // Set after the first automatic try and never cleared. Every later challenge in this
        // activity therefore goes to the dialog rather than to a silent retry.
        private BasicAuth mAuthedData = null;

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // With no saved pair, the defaults are tried once, then the dialog opens with them
            // prefilled. With a saved pair, it is tried once, then the saved store is cleared and
            // the dialog opens with that pair prefilled. A pair sent from the dialog has had its
            // try, so a refusal of it opens the dialog again.
            String[] previousAuthenticationData = view.getHttpAuthUsernamePassword(host, realm);
            if (previousAuthenticationData == null) {
                if (mAuthedData == null) {
                    mAuthedData = new BasicAuth(host, realm, USERNAME, PASSWORD);
                    handler.proceed(mAuthedData.username, mAuthedData.password);
                } else
                    showHttpAuthentication(handler, host, realm, USERNAME, PASSWORD);
            } else {
                String username = previousAuthenticationData[0];
                String password = previousAuthenticationData[1];
                if (mAuthedData == null) {
                    handler.proceed(username, password);
                    mAuthedData = new BasicAuth(host, realm, username, password);
                } else {
                    WebViewDatabase.getInstance(getApplicationContext()).clearHttpAuthUsernamePassword();
                    mAuthedData = new BasicAuth(host, realm, username, password);
                    showHttpAuthentication(handler, host, realm, username, password);
                }
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false lets the WebView load every link itself instead of handing it to
            // another app.
            return false;
        }
    };

    /**
     * Activity終了時、認証情報を破棄する。
     */
    @Override
    protected void onDestroy() {
        // Clears every saved HTTP auth pair in the app's WebView database, so a later visit starts
        // again from the default pair.
        WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();

        if (mWebView != null) {
            mWebView.stopLoading();
            // Clients are detached before destroy so that no callback reaches the finishing
            // activity. clearCache(false) drops only the in-memory cache, not the disk files.
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            mWebView.clearCache(false);
            mWebView.destroy();
            // Null makes setHttpAuthUsernamePassword a no-op if a dialog reports OK after
            // teardown.
            mWebView = null;
        }
        super.onDestroy();
    }

    /**
     * Web View開始
     */
    private void startWebView(WebView webView) {
        webView.loadUrl(mUrl);
    }

    /**
     * 認証Dialogを表示する。
     */
    void showHttpAuthentication(final HttpAuthHandler handler,
                                String host, String realm, String preUsername, String prePassword) {
        // Opens with the given pair prefilled. Only the latest dialog is kept in the field, so it
        // is replaced if another challenge arrives before this one closes.
        mHttpAuthenticationDialog = new HttpAuthenticationDialog(
                this, host, realm, mModel, preUsername, prePassword);

        // OK button
        mHttpAuthenticationDialog.setOkListener(new HttpAuthenticationDialog.OkListener() {
            @Override
            public void onOk(String host, String realm, String username, String password) {
                // Saving first means the next challenge for this host and realm finds this pair in
                // the WebView store.
                setHttpAuthUsernamePassword(host, realm, username, password);
                handler.proceed(username, password);
                mHttpAuthenticationDialog = null;
            }
        });

        // Cancel Listener
        mHttpAuthenticationDialog.setCancelListener(new HttpAuthenticationDialog.CancelListener() {
            @Override
            public void onCancel() {
                // Cancel aborts the request that raised the challenge.
                handler.cancel();
                mHttpAuthenticationDialog = null;
            }
        });

        // show
        mHttpAuthenticationDialog.show();

    }

    public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
        if (mWebView != null) {
            mWebView.setHttpAuthUsernamePassword(host, realm, username, password);
        }
    }

    /**
     * 認証情報(UserName, Password)保持用
     */
    private static class BasicAuth {
        /**
         * Host and realm are stored with the pair, while the client reads only the username and
         * password.
         */
        final String host;
        final String realm;
        final String username;
        final String password;

        public BasicAuth(String host, String realm, String username, String password) {
            this.host = host;
            this.realm = realm;
            this.username = username;
            this.password = password;
        }
    }

}
