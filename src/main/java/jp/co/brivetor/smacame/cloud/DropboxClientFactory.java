package jp.co.brivetor.smacame.cloud;

import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the Dropbox client of the signed-in account.
 */
public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    public static void init(String accessToken) {
        sDbxClient = new DbxClientV2(DbxRequestConfigFactory.getRequestConfig(), accessToken);
    }

    /**
     * The client refreshes the credential's access token when it is about to expire.
     */
    public static void init(DbxCredential credential) {
        sDbxClient = new DbxClientV2(DbxRequestConfigFactory.getRequestConfig(), credential);
    }

    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }
}
