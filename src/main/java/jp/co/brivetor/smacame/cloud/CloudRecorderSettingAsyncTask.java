/*
 * AsyncTask that keeps the given Context; its background step does no work and yields null.
 */
package jp.co.brivetor.smacame.cloud;

import android.content.Context;
import android.os.AsyncTask;

public class CloudRecorderSettingAsyncTask extends AsyncTask<Void,Integer,Integer> {
    Context mContext;

    public CloudRecorderSettingAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        return null;
    }
}
