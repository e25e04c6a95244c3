/*
 * Lists one Dropbox folder off the main thread: doInBackground calls listFolder with the first
 * path given to execute and keeps any DbxException, then onPostExecute hands the callback either
 * that error or the result.
 */
package jp.co.brivetor.smacame.cloud;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

/**
 * Async task to list the items of one folder ("" is the root).
 */
class ListFolderTask extends AsyncTask<String, Void, ListFolderResult> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Set on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground finishes.
     */
    private Exception mException;

    /**
     * Both callbacks run on the main thread, from onPostExecute.
     */
    public interface Callback {
        void onDataLoaded(ListFolderResult result);
        void onError(Exception e);
    }

    ListFolderTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        super.onPostExecute(result);

        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDataLoaded(result);
        }
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        try {
            // execute must be given at least one path; any further ones are ignored.
            return mDbxClient.files().listFolder(params[0]);
        } catch (DbxException e) {
            mException = e;
        }
        // Reached only after a DbxException, so onDataLoaded never receives this null.
        return null;
    }
}
