/*
 * Runs a Google sign-in inside a WebView and returns the access token and any refresh token to the
 * caller. onCreate reads the model extra and builds a WebViewGoogle20OAuthHelper around the
 * WebView, with a callback that hides it. It then registers this activity as the helper's token
 * listener and starts the flow. When the helper delivers a Token to onCompleted, the refresh token
 * is pulled from the raw response and both tokens are returned with RESULT_OK; the back button
 * returns RESULT_CANCELED.
 */
package jp.co.brivetor.smacame.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.brivetor.smacame.Debug;
import jp.co.brivetor.smacame.R;

import org.scribe.model.Token;
import org.scribe.utils.OAuthEncoder;

/**
 * googledriveのoauth2認証を行なうactivityです。<br>
 */
public class AuthGoogleDriveActivity extends AppCompatActivity
        implements TokenCompleteListener {

	private static final String TAG = "SmaCame";

    private WebView mWebView;
    private WebViewGoogle20OAuthHelper mOAuthHelper;
    private String mModel;

    //======================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_google_drive);

        // 呼び出し元からモデル名を受け取る。
        Bundle exFields = getIntent().getExtras();
        // getExtras() must not be null here; the model name is handed to the OAuth helper.
        String model = exFields.getString("model");

        Debug.i(TAG, "onCreate-1");

        mWebView = findViewById(R.id.web_view);
        mOAuthHelper = new WebViewGoogle20OAuthHelper
                (this, mWebView, model, new Runnable() {
                    @Override
                    public void run() {
                        onOAuthOk();
                    }
                });
        mOAuthHelper.setTokenCompleteListener( this );
        showWebView();

        startAuth();

        Debug.i(TAG, "onCreate-2");
    }

    //======================================================================
    /**
     * oauth2の認証処理を開始します。<br>
     */
    private void startAuth(){
        // Clears the helper before starting it, then shows the WebView again, since onOAuthOk
        // hides it once a flow finishes.
        mOAuthHelper.clear();
        mOAuthHelper.start();
        showWebView();
    }

    public void onBackButtonClick(View view) {
        Debug.v(TAG,"onBackButtonClick called");
        setResult(RESULT_CANCELED);    //Activityがfinishされたあとに呼び出し元でonActivityResultが呼ばれる
        finish();
    }

    private void onOAuthOk(){
        Debug.v(TAG,"onOAuthOk called");
        showResult();
    }

    private void showWebView(){
        mWebView.setVisibility( View.VISIBLE );
    }

    private void showResult(){
        mWebView.setVisibility( View.GONE );
    }

    @Override
    public void onCompleted(Token token){
        Debug.v(TAG, "accessToken@onComplete received");
        String refreshToken = null;
        // refreshtokenは毎回返ってくるとは限らない。
        Pattern pattern = Pattern.compile( "\"refresh_token\" *: *\"([^&\"]+)\"" );
        Matcher matcher = pattern.matcher( token.getRawResponse() );
        if( matcher.find()) {
            refreshToken = OAuthEncoder.decode(matcher.group(1));
            Debug.v(TAG, "refreshToken@onComplete received" );
        }
        showResult();
        quit( token.getToken(), refreshToken );
    }

    //======================================================================
    private void quit( String googletoken, String googlerefresh ){
        Intent data = new Intent();
        data.putExtra("googletoken", googletoken );
        data.putExtra("googlerefresh", googlerefresh );
        setResult(RESULT_OK, data);    //Activityがfinishされたあとに呼び出し元でonActivityResultが呼ばれる
        finish();
    }
}
