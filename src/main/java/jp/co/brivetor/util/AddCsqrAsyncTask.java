/*
 * Shows a non-cancelable horizontal progress dialog while it waits a given number of seconds for a
 * camera to reboot, then dismisses the dialog and calls the registered reboot listener. The worker
 * thread counts the seconds and reports the message, the maximum and the progress as single-key
 * Bundles through publishProgress. onProgressUpdate applies those Bundles to the dialog on the UI
 * thread. registerRebootListener must be called before execute, because onPostExecute calls the
 * listener without a null check.
 */
package jp.co.brivetor.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;

import jp.co.brivetor.smacame.DeviceInfo;
import jp.co.brivetor.smacame.MyCamera;
import jp.co.brivetor.smacame.R;

public class AddCsqrAsyncTask extends AsyncTask<Integer, Bundle, Void> {
    private static final String TAG = "SmaCame";
    private Context mContext;
    private ProgressDialog mProgressDialog;
    private int waitSec;

    private MyCamera mCamera = null;
    private DeviceInfo mDevice = null;
    private IWaitRebootListener mRebootListener;

    public AddCsqrAsyncTask(Context context) {
        mContext = context;
    }

    public void setCamera(MyCamera camera, DeviceInfo device) {
        mCamera = camera;
        mDevice = device;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        // The first argument is the wait in seconds. With 0 or less, the loop is skipped and the
        // listener fires almost at once.
        waitSec = params[0];

        setProgressMessage(mContext.getString(R.string.msg_waiting_reboot));
        setProgressMax(waitSec);
        for (int i = 0; i < waitSec; i++) {
            // Progress runs from 0 to waitSec-1. For example, with 60 the bar shows 59 of 60 when
            // the dialog closes.
            setProgress(i);
            try {
                Thread.sleep(1 * 1000);
            } catch (InterruptedException e) {
                // An interrupt only cuts that one second short; the loop carries on with the next
                // count.
                Log.w(TAG, "sleep error", e);
            }
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // プログレスダイアログの生成
        // ダーク背景でもメッセージが読めるようにする
        mProgressDialog = new ProgressDialog(new ContextThemeWrapper(mContext, R.style.HoloAlertDialog));
        mProgressDialog.setTitle(R.string.dialog_CameraReboot);
        // デフォルトメッセージ
        mProgressDialog.setMessage("");
        // プログレスダイアログのスタイルを選択(円スタイル、横棒スタイル)
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // 進捗を確定表示にする
        mProgressDialog.setIndeterminate(false);
        // プログレスダイアログをキャンセル不可にする
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mRebootListener.rebooted();
    }

    @Override
    // 外部からセットする場合はsetProgressXxxx系のメソッドを使用
    protected void onProgressUpdate(Bundle... values) {
        super.onProgressUpdate(values);
        Bundle bundle = values[0];
        if (bundle.containsKey("Message")) {
            mProgressDialog.setMessage(bundle.getString("Message"));
        }
        if (bundle.containsKey("Max")) {
            mProgressDialog.setMax(bundle.getInt("Max"));
        }
        if (bundle.containsKey("Progress")) {
            mProgressDialog.setProgress(bundle.getInt("Progress"));
        }
    }

    ////////////////////////////////////////////////////////////////
    // 外部から呼び出すメソッド
    ////////////////////////////////////////////////////////////////
    public void setProgressMessage(String message) {
        Bundle bundle = new Bundle();
        bundle.putString("Message", message);
        publishProgress(bundle);
    }

    public void setProgressMax(int max) {
        Bundle bundle = new Bundle();
        bundle.putInt("Max", max);
        publishProgress(bundle);
    }

    public void setProgress(int progress) {
        Bundle bundle = new Bundle();
        bundle.putInt("Progress", progress);
        publishProgress(bundle);
    }

    /**
     * Keeps only the most recent listener and always returns true.
     */
    public boolean registerRebootListener(IWaitRebootListener listener) {
        this.mRebootListener = listener;
        return true;
    }
}
