/*
 * Runs a camera firmware update as one background job behind a modal progress dialog. It checks
 * free external storage, downloads the image to a temporary file and compares its MD5 with the
 * expected checksum. It then probes the camera's web interface, uploads the file as a multipart
 * POST and counts down a fixed wait while the camera applies it. Each stage returns a status code
 * that onPostExecute turns into a listener callback or an alert, after deleting the temporary
 * file. Progress reaches the dialog as Bundles keyed Message, Max and Progress. setCamera and
 * registerRebootListener should be called before execute: the first lets onPreExecute disconnect
 * the camera, and the second receives the success callback.
 */
package jp.co.brivetor.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.co.brivetor.smacame.BaseActivity;
import jp.co.brivetor.smacame.DeviceInfo;
import jp.co.brivetor.smacame.MyCamera;
import jp.co.brivetor.smacame.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * ファームウェアアップデート用バックグランドタスク
 * 
 */
public class FirmUpAsyncTask extends AsyncTask<String, Bundle, Integer> {
	private static final String TAG = "SmaCame";
	/**
	 * These are created by connect and released by close, and download uses them between those two
	 * calls.
	 */
	private URL url;
	private HttpURLConnection urlConnection;
	private InputStream inputStream;
	private BufferedInputStream bufferedInputStream;
	private FileOutputStream fileOutputStream;

	private final int TIMEOUT_READ = 10000;
	private final int TIMEOUT_CONNECT = 30000;
	private final int BUFFER_SIZE = 1024;
	/**
	 * The free-space threshold is 6 × 1024 × 1024 = 6,291,456 bytes.
	 */
	private static final int FIRM_SIZE_MB = 6;

	/**
	 * totalByte is the length the server reports (-1 when it is unknown), and currentByte is the
	 * running count; both feed getLoadedBytePercent.
	 */
	private int totalByte = 0;
	private int currentByte = 0;
	private byte[] buffer = new byte[BUFFER_SIZE];

	private Context context;
	private ProgressDialog mProgressDialog;

	private String downloadUrl;
	private String tempFilename;

	private String deviceHostUrl;
	private String uploadUrl;
	private String postFilename;

	private MyCamera mCamera;
	private DeviceInfo mDevice;

	private IFirmUpListener mRebootListener;
	private String user;
	private String password;
	private String checksum;
	private int waitSec;

	// ファームウェアアップデート結果コード
	private static final int STATUS_SUCCESS = 0;
	/**
	 * doInBackground returns one of these codes, and onPostExecute maps each nonzero code to its
	 * own alert text.
	 */
	private static final int STATUS_DOWNLOAD_ERROR = 1;
	private static final int STATUS_UP_ERROR = 2;
	private static final int STATUS_STORAGE_FREE_SIZE_ERROR = 4;

	/**
	 * User and password come from stored preferences, falling back to string resources, and a
	 * non-null password argument then overrides the stored one. uploadUrl is plain concatenation,
	 * so deviceHostUrl and postUrl must agree on the separating slash.
	 */
	public FirmUpAsyncTask(Context context, String downloadUrl, String tempFilename, String deviceHostUrl, String postUrl, String postFilename,
			String checksum, int waitSec, String password) {
		this.context = context;
		this.downloadUrl = downloadUrl;
		this.tempFilename = tempFilename;
		this.deviceHostUrl = deviceHostUrl;
		this.uploadUrl = deviceHostUrl + postUrl;
		this.postFilename = postFilename;
		this.checksum = checksum;
		this.waitSec = waitSec;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		this.user = settings.getString(RebootCommandAsyncTask.PREF_WEB_USER, context.getString(R.string.camera_web_user));
		this.password = settings.getString(RebootCommandAsyncTask.PREF_WEB_PASSWORD, context.getString(R.string.camera_web_password));
		if (password != null) {
			this.password = password;
		}

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "downloadUrl=" + downloadUrl);
			Log.d(TAG, "tempFilename=" + tempFilename);
			Log.d(TAG, "uploadUrl=" + uploadUrl);
			Log.d(TAG, "postFilename=" + postFilename);
		}
	}

	public void setCamera(MyCamera camera, DeviceInfo devInfo) {
		mCamera = camera;
		mDevice = devInfo;
	}

	/**
	 * Returns false on a connection error, a non-200 status, a read error or a cancel seen right
	 * after connecting. A cancel during the copy only ends the loop; the file is then closed and
	 * true is returned.
	 */
	public boolean download() {
		Boolean result = false;
		try {
			connect();

			int responseCode = urlConnection.getResponseCode();
			if (Log.isLoggable(TAG, Log.DEBUG))
				Log.d(TAG, "download resCode=" + responseCode);
			if (responseCode != HttpURLConnection.HTTP_OK) {
				return false;
			}
		} catch (IOException e) {
			String error = "ConnectError:" + e.toString();
			Log.w(TAG, error);
			return result;
		}

		if (isCancelled()) {
			return result;
		}

		if (bufferedInputStream != null) {
			try {
				int readBytes = 0;
				// Copies in 1024-byte chunks, adding each chunk to currentByte so that
				// getLoadedBytePercent reflects the copy as it runs.
				while ((readBytes = bufferedInputStream.read(buffer)) != -1) {
					fileOutputStream.write(buffer, 0, readBytes);
					currentByte += readBytes;

					if (isCancelled()) {
						break;
					}
				}
			} catch (IOException e) {
				String error = e.toString();
				Log.w(TAG, error);
				return result;
			}
		} else {
			Log.w(TAG, "bufferedInputStream == null");
		}

		// A failure to close is only logged; the download still counts as successful.
		try {
			close();
		} catch (IOException e) {
			String error = "CloseError:" + e.toString();
			Log.w(TAG, error);
		}
		result = true;

		return result;
	}

	/**
	 * 通信チェック
	 */
	public boolean webuiCheck() {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(deviceHostUrl);

			String creden = user + ":" + password;
			// NO_WRAP keeps the Base64 text on one line, as a header value needs. For example,
			// "admin:pw" encodes to "YWRtaW46cHc=".
			String basic = "Basic " + Base64.encodeToString(creden.getBytes(), Base64.NO_WRAP);

			httpGet.setHeader("Authorization", basic);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse != null) {
				int resCode = httpResponse.getStatusLine().getStatusCode();
				if (Log.isLoggable(TAG, Log.DEBUG))
					Log.d(TAG, "webuiCheck resCode=" + resCode);
				if (resCode >= HttpStatus.SC_BAD_REQUEST) {
					return false;
				}
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * 
	 * 新しいファームウェアファイルをアップロードする。
	 */
	public boolean upload() {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(uploadUrl);

			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

			File file = new File(tempFilename);
			FileBody fileBody = new FileBody(file, "application/octet-stream");

			entity.addPart(postFilename, fileBody);

			String creden = user + ":" + password;
			String basic = "Basic " + Base64.encodeToString(creden.getBytes(), Base64.NO_WRAP);
			httpPost.setHeader("Authorization", basic);

			httpPost.setEntity(entity);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse != null) {
				int resCode = httpResponse.getStatusLine().getStatusCode();

				if (Log.isLoggable(TAG, Log.DEBUG))
					Log.d(TAG, "upload resCode=" + resCode);
				if (resCode >= HttpStatus.SC_BAD_REQUEST) {
					return false;
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * The stages run in a fixed order, and the first failure returns its code at once, skipping
	 * every later stage.
	 */
	@Override
	protected Integer doInBackground(String... params) {
		// ストレージ空き容量をチェック
		String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		StatFs statfs = new StatFs(externalStoragePath);
		long blockSize = statfs.getBlockSize();
		long availableBlocks = statfs.getAvailableBlocks();
		long blockCount = statfs.getBlockCount();
		long totalSize = blockSize * blockCount;
		// Example: 4096-byte blocks with 1536 available give exactly 6,291,456 bytes, which
		// passes, because only a strictly smaller value fails.
		long availableSize = blockSize * availableBlocks;

		if ((availableSize < FIRM_SIZE_MB * 1024 * 1024))

		{
			return STATUS_STORAGE_FREE_SIZE_ERROR;
		}

		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "availableBlocks=" + availableBlocks + ", blockCount=" + blockCount + ", blockSize=" + blockSize);
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "Total=" + totalSize + ", Free=" + availableSize);

		// ファームウェアをダウンロード
		Boolean success = false;
		setProgressMessage(context.getString(R.string.msg_FirmDownload));
		// The bar's maximum is waitSec, the same value the final countdown runs to, so the bar
		// fills as the wait ends.
		setProgressMax(waitSec);
		success = download();

		if (success == false) {
			return STATUS_DOWNLOAD_ERROR;
		}

		// ファイルのハッシュ値を取得
		String newHash = this.getFileHash();

		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "new_hash=" + newHash + ", checksum=" + checksum);

		// getFileHash returns lowercase hex, so the case-insensitive compare accepts a checksum
		// written in either case.
		if (newHash.equalsIgnoreCase(checksum) == false) {
			return STATUS_DOWNLOAD_ERROR;
		}

		// Camera通信チェック
		setProgressMessage(context.getString(R.string.msg_FirmUpload));

		success = webuiCheck();

		if (success == false) {
			return STATUS_UP_ERROR;
		}
		setProgress(10);

		try {
			// Waits two seconds between the reachability probe and the upload.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			Log.w(TAG, "sleep error", e);
		}

		// Firmアップロード
		success = upload();

		if (success == false) {
			return STATUS_UP_ERROR;
		}
		int progress = 20;
		setProgress(progress);
		setProgressMessage(context.getString(R.string.msg_FirmUpdate));
		// Progress starts at 20 and rises by one each second, so a waitSec of 60 waits about 40
		// seconds, and a waitSec of 20 or less skips the wait.
		while (progress < waitSec) {
			setProgress(progress);

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.w(TAG, "sleep error", e);
			}
			progress++;
		}

		return STATUS_SUCCESS;
	}

	@Override
	protected void onProgressUpdate(Bundle... progress) {
		super.onProgressUpdate(progress);
		Bundle bundle = progress[0];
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

	/**
	 * The three setters send one key each through publishProgress and are meant for use inside
	 * doInBackground.
	 */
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

	@Override
	protected void onPreExecute() {
		// The theme wrapper applies the given style to the dialog, and the dialog cannot be
		// cancelled, so it stays up until onPostExecute dismisses it.
		Context ctx = new ContextThemeWrapper(context, R.style.HoloAlertDialog);

		mProgressDialog = new ProgressDialog(ctx);
		mProgressDialog.setTitle(R.string.dialog_FirmUp);
		mProgressDialog.setMessage("");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		// クライアント接続処理の切断
		if (mCamera != null)
			mCamera.disconnect();
	}

	@Override
	protected void onPostExecute(Integer result) {
		// The temporary file is deleted for every result code, so a failed or rejected download
		// does not remain on storage.
		File tempFile = new File(tempFilename);
		if (tempFile.exists()) {
			tempFile.delete();
		}

		if (mProgressDialog != null)
			mProgressDialog.dismiss();

		if (result == STATUS_SUCCESS) {
			// Needs registerRebootListener to have been called before execute.
			mRebootListener.firmUpdated();
		} else if (result == STATUS_DOWNLOAD_ERROR) {
			BaseActivity.showAlert(context, context.getText(R.string.dialog_FirmUp), context.getText(R.string.tips_FirmDownload_error),
					context.getText(R.string.ok));
		} else if (result == STATUS_UP_ERROR) {
			BaseActivity.showAlert(context, context.getText(R.string.dialog_FirmUp), context.getText(R.string.tips_FirmUpload_error),
					context.getText(R.string.ok));
		} else if (result == STATUS_STORAGE_FREE_SIZE_ERROR) {
			BaseActivity.showAlert(context, context.getText(R.string.dialog_FirmUp), context.getText(R.string.tips_StorageFreeSize_error),
					context.getText(R.string.ok));
		}

	}

	/**
	 * getInputStream performs the request and throws for error statuses, which download reports as
	 * a connect error. The output file is created here, before download checks the status.
	 */
	private void connect() throws IOException {
		url = new URL(downloadUrl);
		urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setReadTimeout(TIMEOUT_READ);
		urlConnection.setConnectTimeout(TIMEOUT_CONNECT);

		inputStream = urlConnection.getInputStream();
		bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);

		fileOutputStream = new FileOutputStream(tempFilename);
		totalByte = urlConnection.getContentLength();
		currentByte = 0;
	}

	private void close() throws IOException {
		fileOutputStream.flush();
		fileOutputStream.close();
		bufferedInputStream.close();
	}

	/**
	 * Integer percentage of bytes received, or 0 when the length is unknown; for example, 512 of
	 * 2048 bytes gives 51200 / 2048 = 25.
	 */
	public int getLoadedBytePercent() {
		if (totalByte <= 0) {
			return 0;
		} else {
			return (int) Math.floor(currentByte * 100 / totalByte);
		}
	}

	/**
	 * Returns the MD5 of the temporary file as 32 lowercase hex digits. read returns -1 only at
	 * the end of the file, so the loop stops there.
	 */
	private String getFileHash() {
		// ファイルのハッシュ値を取得
		FileInputStream fis = null;
		MessageDigest md = null;

		try {
			fis = new FileInputStream(tempFilename);

			md = MessageDigest.getInstance("MD5");

			byte[] inarray = new byte[4096];
			int read = 0;
			while ((read = fis.read(inarray, 0, inarray.length)) >= 0) {
				md.update(inarray, 0, read);
			}
		} catch (IOException e) {
			Log.e(TAG, "IOException error", e);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "NoSuchAlgorithmException error", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		// 計算結果
		byte[] hash = md.digest();

		StringBuilder sb = new StringBuilder();
		for (byte b : hash) {
			// 16進数2桁に変換
			sb.append(String.format("%02x", b));
		}

		return sb.toString();
	}

	public boolean registerRebootListener(IFirmUpListener listener) {

		mRebootListener = listener;

		return true;
	}

}
