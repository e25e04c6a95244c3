/*
 * Lists several Dropbox folders on a background thread and returns all their entries as one list
 * through a callback. doInBackground lists each folder path in order and concatenates the entries.
 * onPostExecute, on the main thread, calls onError if a DbxException was recorded and onDataLoaded
 * otherwise.
 */
package jp.co.brivetor.smacame.cloud;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Async task to list items in a folder
 * ListFolderTask2:フォルダ内の複数のフォルダを複数掘って探索してファイル一覧を取得する
 * ListFolderTask : フォルダ１つ階層を掘って探索してフォルダ一覧を取得する
 */
public class ListFolderTask2 extends AsyncTask<List, Void, List<Metadata>> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    public interface Callback {
        void onDataLoaded(List<Metadata> result);
        void onError(Exception e);
    }

    public ListFolderTask2(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(List<Metadata> result) {
        super.onPostExecute(result);

        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDataLoaded(result);
        }
    }

    // 非同期処理でフォルダを探索する。
    // メタデータをリストで持って返す
    @Override
    protected List<Metadata> doInBackground(List... params) {
        // The first execute argument must be a List of folder paths; each element is read as a
        // String path.
        List<String> folderlist = params[0];
        List<Metadata> items = new ArrayList<>();

        try {
            for(String name : folderlist) {
                items.addAll(mDbxClient.files().listFolder(name).getEntries());
            }
        } catch (DbxException e) {
            // The first failing folder stops the loop; entries gathered so far are still returned,
            // but onPostExecute reports only the error.
            mException = e;
        }
        // Empty when nothing was found: ListFileDropbox iterates the result.
        return items;
    }

}
