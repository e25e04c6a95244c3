/*
 * Shows a non-cancelable progress dialog that counts down a number of seconds passed to execute,
 * then notifies a listener. doInBackground reads the wait from the first parameter and sends the
 * message, the maximum and per-second progress as one-key Bundles, which onProgressUpdate applies
 * to the dialog. onPostExecute dismisses the dialog and calls rebooted(), so
 * registerRebootListener has to be called before the wait ends.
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

public class WaitRebootAsyncTask extends AsyncTask<Integer, Bundle, Void> {
	private final static String TAG = "SmaCame";

	private ProgressDialog mProgressDialog;
	private MyCamera mCamera = null;
	private Context mContext;
	private DeviceInfo mDevice = null;
	private int waitSec;

	private IWaitRebootListener mRebootListener;

	public WaitRebootAsyncTask(Context mContext) {
		this.mContext = mContext;
	}

	public void setCamera(MyCamera camera, DeviceInfo device) {
		this.mCamera = camera;
		this.mDevice = device;
	}

	@Override
	protected Void doInBackground(Integer... params) {

		// execute must receive at least one Integer: the wait in seconds, which is also the
		// maximum of the bar.
		waitSec = params[0];
		setProgressMessage(mContext.getString(R.string.msg_waiting_reboot));

		setProgressMax(waitSec);

		// For example, execute(20) shows 0 through 19 of 20, one step per second, then finishes.
		for (int i = 0; i < waitSec; i++) {
			setProgress(i);
			try {
				// An interrupt only cuts that second short, and the countdown goes on.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.w(TAG, "sleep error", e);
			}
		}

		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		mProgressDialog = new ProgressDialog(new ContextThemeWrapper(mContext,
				R.style.HoloAlertDialog));
		mProgressDialog.setTitle(R.string.dialog_CameraReboot);
		mProgressDialog.setMessage("");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// Runs on the UI thread after the dialog has closed.
		mRebootListener.rebooted();
	}

	@Override
	protected void onProgressUpdate(Bundle... values) {
		super.onProgressUpdate(values);

		// Each Bundle holds a single key, so only the matching dialog setting is updated.
		Bundle data = values[0];

		if (data.containsKey("Message")) {
			mProgressDialog.setMessage(data.getString("Message"));
		}
		if (data.containsKey("Max")) {
			mProgressDialog.setMax(data.getInt("Max"));
		}
		if (data.containsKey("Progress")) {
			mProgressDialog.setProgress(data.getInt("Progress"));
		}
	}

	public void setProgressMessage(String message) {
		Bundle data = new Bundle();
		data.putString("Message", message);
		publishProgress(data);
	}

	public void setProgressMax(int max) {
		Bundle data = new Bundle();
		data.putInt("Max", max);
		publishProgress(data);
	}

	public void setProgress(int progress) {
		Bundle data = new Bundle();
		data.putInt("Progress", progress);
		publishProgress(data);
	}

	/**
	 * Replaces any earlier listener and always returns true.
	 */
	public boolean registerRebootListener(IWaitRebootListener listener) {
		mRebootListener = listener;

		return true;
	}

}
