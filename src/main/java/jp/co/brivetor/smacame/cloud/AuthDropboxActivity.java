/*
 * Runs the Dropbox PKCE sign-in and returns its tokens to the caller through the activity result.
 * onCreate launches the sign-in flow, which leaves this activity. The status field then tells the
 * first onResume apart from the one that follows when the flow returns. Only that later resume
 * reads the access token and refresh token and finishes with RESULT_OK, while the back button
 * finishes with RESULT_CANCELED instead.
 */
package jp.co.brivetor.smacame.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;

import jp.co.brivetor.smacame.Debug;
import jp.co.brivetor.smacame.R;

/**
 * dropboxをoauth2認証するためのactivityです。<br>
 */
public class AuthDropboxActivity extends AppCompatActivity {
    private static final String TAG = "SmaCame";

    private static final int STATUS_init = 0;
    private static final int STATUS_onCreate = 1;
    private static final int STATUS_onResume = 2;

    /**
     * Set to STATUS_onCreate in onCreate and to STATUS_onResume at the end of every onResume, so
     * the check in onResume is true only from the second resume on.
     */
    private int status = STATUS_init;

    //======================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_dropbox);

        status = STATUS_onCreate;
        Debug.i(TAG, "onCreate-1");

        startAuth();

        Debug.i(TAG, "onCreate-2");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Debug.i(TAG, "onResume["+status+"]");
        String accessToken = Auth.getOAuth2Token();
        Debug.i(TAG, "onResume::accessToken="+(accessToken != null ? "(received)" : "null"));
        // The result is sent even when the token or credential is null; in that case the matching
        // extras hold null.
        if( status == STATUS_onResume ){
            // 2回目が呼ばれた
            DbxCredential credential = Auth.getDbxCredential();
            quit( accessToken, credential != null ? credential.getRefreshToken() : null);
        }
        status = STATUS_onResume;
    }

    //======================================================================
    private void quit( String dropboxtoken, String dropboxrefresh ){
        Intent data = new Intent();
        data.putExtra("dropboxtoken", dropboxtoken );
        data.putExtra("dropboxrefresh", dropboxrefresh );
        setResult(RESULT_OK, data);    //Activityがfinishされたあとに呼び出し元でonActivityResultが呼ばれる
        finish();
    }

    //======================================================================
    /**
     * oauth2の認証処理を開始します。<br>
     */
    private void startAuth(){
        Debug.i(TAG, "startOAuth2");
        String appKey = getString( R.string.DROPBOX_APP_KEY);

        DbxRequestConfig config = DbxRequestConfigFactory.getRequestConfig();

        // Uses the app key from string resources and the request config from
        // DbxRequestConfigFactory, and passes the remaining arguments as null.
        Auth.startOAuth2PKCE(getApplicationContext(), appKey, config, null, null, null);
    }

    public void onBackButtonClick(View view) {
        Debug.v(TAG,"onBackButtonClick called");
        setResult(RESULT_CANCELED);    //Activityがfinishされたあとに呼び出し元でonActivityResultが呼ばれる
        finish();
    }
}
