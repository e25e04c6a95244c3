/*
 * Each onResume either restores the credential from the "dropbox-sample" preferences or takes one
 * from a just-finished PKCE flow. It then initializes DropboxClientFactory and calls the
 * subclass's loadData. Run startOAuth2Authentication first; the credential is picked up on the
 * next resume, when the auth screen returns.
 */
package jp.co.brivetor.smacame;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.android.Auth;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;

import java.util.Collection;

import jp.co.brivetor.smacame.cloud.DbxRequestConfigFactory;
import jp.co.brivetor.smacame.cloud.DropboxClientFactory;

/**
 * Base class for Activities that display Dropbox data.
 *
 * <p>On resume, a stored credential is used to load the data by calling {@link #loadData()}.
 * Without one, a credential returned by the Dropbox OAuth flow is saved and then used to load
 * the data.</p>
 */
public abstract class BaseDropboxActivity extends AppCompatActivity {
    private static final boolean USE_SLT = true;

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences("dropbox-sample", 0);
        String serializedCredential = prefs.getString("credential", null);

        // Auth.getDbxCredential is non-null only once an auth flow has completed; otherwise
        // loadData is not called on this resume.
        if (serializedCredential == null) {
            DbxCredential credential = Auth.getDbxCredential();
            if (credential != null) {
                // Saved before loading so that later resumes take the stored-credential branch.
                prefs.edit().putString("credential", credential.toString()).apply();
                initAndLoadData(credential);
            }
        } else {
            try {
                DbxCredential credential = DbxCredential.Reader.readFully(serializedCredential);
                initAndLoadData(credential);
            } catch (JsonReadException e) {
                // Rethrown unchecked, so onResume ends and loadData is not called.
                throw new IllegalStateException("Credential data corrupted: " + e.getMessage());
            }
        }

        String uid = Auth.getUid();
        String storedUid = prefs.getString("user-id", null);
        // Runs on both branches and writes the user id only when it differs from the stored one.
        if (uid != null && !uid.equals(storedUid)) {
            prefs.edit().putString("user-id", uid).apply();
        }
    }

    private void initAndLoadData(String accessToken) {
        DropboxClientFactory.init(accessToken);
        loadData();
    }

    private void initAndLoadData(DbxCredential credential) {
        DropboxClientFactory.init(credential);
        loadData();
    }

    /**
     * Checks only that a credential is stored, not that it is still valid.
     */
    protected boolean hasToken() {
        SharedPreferences prefs = getSharedPreferences("dropbox-sample", 0);
        String serializedCredential = prefs.getString("credential", null);
        return serializedCredential != null;
    }

    public static void startOAuth2Authentication(Context context, String app_key, Collection<String> scope) {
        Auth.startOAuth2PKCE(context, app_key, DbxRequestConfigFactory.getRequestConfig(), scope );
    }

    /**
     * Called from onResume once the client factory has been initialized with a credential.
     */
    protected abstract void loadData();
}
