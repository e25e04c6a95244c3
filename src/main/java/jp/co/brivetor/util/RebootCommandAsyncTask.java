/*
 * Reboots the camera through its web interface and shows a blocking progress dialog while it waits
 * for the camera to come back. onPreExecute opens the dialog and disconnects the camera, if
 * setCamera supplied one. doInBackground posts the reboot command, then counts waitSec seconds,
 * sending message, maximum and progress to the dialog as one-key Bundles that onProgressUpdate
 * applies. onPostExecute closes the dialog and reconnects the camera from the stored device
 * details. For the disconnect and reconnect to happen, setCamera has to be called before execute.
 */
package jp.co.brivetor.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.brivetor.smacame.DeviceInfo;
import jp.co.brivetor.smacame.MyCamera;
import jp.co.brivetor.smacame.R;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Rebootコマンド実行クラス（カメラ切断→Reboot→待機→カメラ再接続）
 */
public class RebootCommandAsyncTask extends
		AsyncTask<Void, Bundle, Void> {
	private final static String TAG = "SmaCame";

	private ProgressDialog mProgressDialog;
	private MyCamera mCamera;
	private Context mContext;
	private DeviceInfo mDevice;
	private final String SYSTEM_COMMAND_URI = "/goform/SystemCommand";
	/**
	 * Full POST target: the device prefix given to the constructor plus the SystemCommand path.
	 */
	private String systemCommandUrl;
	/** Default-preference keys: the account of the camera's web server; unset, R.string.camera_web_user and camera_web_password. */
	public static final String PREF_WEB_USER = "camera_web_user", PREF_WEB_PASSWORD = "camera_web_password";
	/**
	 * Read once in the constructor, so a preference change after that does not affect this task.
	 */
	private String user;
	private String password;
	/**
	 * Seconds to wait after the command is sent; also the maximum of the progress bar.
	 */
	private int waitSec;

	/**
	 * RebootCommandAsyncTaskコンストラクタ
	 *
	 * @param context
	 * @param selectedDevice デバイスのホスト
	 * @param waitSec 待ち時間（秒）
	 */
	public RebootCommandAsyncTask(Context context, String selectedDevice, int waitSec) {
		this.mCamera = null;
		this.mDevice = null;

		this.mContext = context;
		this.waitSec = waitSec;

		// selectedDevice is put in front of the path exactly as given, so it must already form a
		// complete URL prefix.
		systemCommandUrl = selectedDevice + SYSTEM_COMMAND_URI;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		user = settings.getString(PREF_WEB_USER, context.getString(R.string.camera_web_user));
		password = settings.getString(PREF_WEB_PASSWORD, context.getString(R.string.camera_web_password));

	}

	/**
	 * Optional: without it the task only reboots and waits, touching no camera connection.
	 */
	public void setCamera(MyCamera camera, DeviceInfo device) {
		this.mCamera = camera;
		this.mDevice = device;
	}

	@Override
	protected Void doInBackground(Void... params) {
		setProgressMessage(mContext.getString(R.string.msg_waiting_reboot));

		setProgressMax(waitSec);

		// The boolean result is not checked, so the countdown runs in full even if the POST
		// failed.
		systemCommand("reboot");

		// One step per second from 0 to waitSec-1; with waitSec 30 the bar last shows 29 of 30,
		// about 30 seconds later the dialog closes.
		for (int i = 0; i < waitSec; i++) {
			setProgress(i);
			try {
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
		// Not cancelable, so the user cannot close it before the wait ends.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		// Runs on the UI thread before doInBackground, so the camera is disconnected before the
		// reboot command goes out.
		if (mCamera != null) {
			mCamera.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		// Reconnects in order: connect by UID, start channel 0 with the view account, then resume
		// video on the device's channel.
		if (mCamera != null) {
			mCamera.connect(mDevice.UID);
			mCamera.start(0, mDevice.View_Account, mDevice.View_Password);
			mCamera.startShow(mDevice.ChannelIndex, true);

			// 1: 受話中, 2: 送話中
			if( mCamera.LastAudioMode == 1 ){
				mCamera.startListening(mDevice.ChannelIndex);
			}
			if( mCamera.LastAudioMode == 2 ){
				mCamera.startSpeaking(mDevice.ChannelIndex);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Bundle... values) {
		super.onProgressUpdate(values);

		// Each publish carries one Bundle with a single key, so only the matching dialog setting
		// changes.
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

	/**
	 * Meant for doInBackground: publishProgress carries the Bundle to onProgressUpdate on the UI
	 * thread.
	 */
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
	 * システムコマンドを実行する。
	 *
	 * @param command パラメータ
	 * @return boolean
	 */
	public boolean systemCommand(String command) {

		// False only on a protocol or I/O error. BasicResponseHandler throws
		// HttpResponseException, a ClientProtocolException, for any status of 300 or above, so
		// that case also gives false.
		boolean result = true;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(systemCommandUrl);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("command", command));

			// The command goes as a form field, for example command=reboot. The header carries
			// HTTP Basic auth: user:password in Base64 with no line breaks.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			httpPost.setHeader("Authorization", "Basic "
					+ Base64.encodeToString((user + ":" + password).getBytes(),
							Base64.NO_WRAP));
			httpClient.execute(httpPost,
					responseHandler);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result = false;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		return result;

	}
	
}
