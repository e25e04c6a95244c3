/*
 * Lets the user pick, from the access points a camera reports, the home WiFi network the camera
 * should join, then sends those settings to the camera and records it in the device database.
 * onCreate takes the camera held by ManageCsqrWifiActivity, connects channel 0 if needed,
 * registers as its IOTC listener and sends a list-AP request. receiveIOCtrlData passes each reply
 * to the main-thread handler, which fills m_wifiList and the spinner's ssidList in matching order.
 * OK starts AddCsqrAsyncTask, which polls the static smaceme_set_wifi flag that the handler sets,
 * then returns the saved device's details with RESULT_OK.
 */
package jp.co.brivetor.smacame;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * スマーとセット追加処理
 */
public class AddCsqrActivity extends BaseCompatActivity implements IRegisterIOTCListener {

	/**
	 * Values for wifi_sw, set by the connectivity receiver: SMACAME when the phone's current SSID
	 * equals sel_ssid, HOME when it equals home_network_ssid, otherwise left unchanged.
	 */
	private static final int WIFI_SW_INIT = 0;
	private static final int WIFI_SW_SMACAME = 1;
	private static final int WIFI_SW_HOME = 2;
	private int wifi_sw = WIFI_SW_INIT;

	private BroadcastReceiver connectivityActionReceiver;
	private WifiManager wifiManager;
	/**
	 * Set to true each time a list-AP request is sent, both from onCreate and from the rescan
	 * button.
	 */
	private boolean isReScanAP = false;

	private Spinner spinWiFiSSID;
	private EditText edtWiFiPassword;
	private ProgressBar progressBar = null;
	private Button btnOK;
	private Button btnCancel;

	private static final String TAG = "SmaCame";

	/**
	 * Both come from the launching intent's "ssid" and "bssid" extras; the receiver compares
	 * sel_ssid with the phone's current SSID.
	 */
	private String sel_ssid = null;
	private String sel_bssid = null;

	private String mDev_uid;
	private String mDev_nickname;
	private String mView_pwd;
	/**
	 * Account passed to Camera.start together with mView_pwd whenever channel 0 has to be started
	 * from this activity.
	 */
	private String view_acc = "admin";

	private MyCamera mCamera;
	private DeviceInfo mDevice;

	private ImageView btnReScanAP;
	private CheckBox chk_disp_password;

	/**
	 * Bundle.getInt returns 0 for a missing key, so the -1 defaults here and below hold only until
	 * onCreate reads the extras. reConnectHomeAP re-enables this network once the settings have
	 * been sent.
	 */
	private int home_networkId = -1;
	private String home_network_ssid;
	/**
	 * onPostExecute removes this saved network when it is at least 0 and smacame_ap_already_exists
	 * is false.
	 */
	private int smacame_networkId = -1;

	/**
	 * Both lists are static and kept index-aligned: spinner position i shows ssidList.get(i),
	 * which is built from m_wifiList.get(i). The OK handler and the task index m_wifiList by that
	 * spinner position.
	 */
	private static List<String> ssidList;
	private static List<AVIOCTRLDEFs.SWifiAp> m_wifiList = new ArrayList<AVIOCTRLDEFs.SWifiAp>();

	/**
	 * receiveChannelInfo stores every result code for mCamera here; receiveSessionInfo stores only
	 * CONNECTED.
	 */
	private static int smacame_connection_state;
	/**
	 * Both are set to true by the list reply for any AP whose status is 1 to 4.
	 */
	private boolean changeStatus = false;
	boolean stopCheck = true;
	/**
	 * Written on the main thread by the handler (true on a set-WiFi result of 0), and reset and
	 * read by doInBackground on the worker thread. Being static, it is shared by every instance of
	 * this activity.
	 */
	private static boolean smaceme_set_wifi=false;
	/**
	 * Read from the extras; when true, the camera's saved AP configuration is kept after setup.
	 */
	private static boolean smacame_ap_already_exists  = false;
	/**
	 * Decides in onPostExecute whether the device row is updated or inserted.
	 */
	private static boolean smacame_uid_already_exists = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 設定中またはデバイス情報確認中はバックライトオン維持
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.add_csqr);

		Debug.d(TAG, "AddCsqrActivity-onCreate");
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_launcher);
        toolbar.setTitle(R.string.dialog_AddCamera);
		// The launching intent must carry extras. getExtras returns null when there are none, and
		// the getString calls below would then throw.
		Bundle bundle = this.getIntent().getExtras();

		sel_ssid = bundle.getString("ssid");
		sel_bssid = bundle.getString("bssid");

		mDev_uid = bundle.getString("dev_uid");
		mDev_nickname = bundle.getString("dev_nickname");
		mView_pwd = bundle.getString("view_pwd");

		home_networkId = bundle.getInt("home_networkId");
		home_network_ssid = bundle.getString("home_network_ssid");

		smacame_networkId = bundle.getInt("smacame_networkId");
		smacame_ap_already_exists = bundle.getBoolean("smacame_ap_already_exists");

		Debug.d("ssid=" + sel_ssid + ", dev_nickname=" + mDev_nickname);

		toolbar.setBackgroundColor(0xFFDDDDDD);
		setSupportActionBar(toolbar);

		spinWiFiSSID = findViewById(R.id.spinWiFiSSID);
		edtWiFiPassword = findViewById(R.id.edtWiFiPassword);
		btnReScanAP = findViewById(R.id.btnReScanAP);
		btnOK = findViewById(R.id.btnOK);
		btnCancel = findViewById(R.id.btnCancel);
		btnOK.setOnClickListener(btnOKOnClickListener);
		btnCancel.setOnClickListener(btnCancelOnClickListener);

		chk_disp_password = findViewById(R.id.chbShowHiddenPassword);
		// PASSWORD is 0x80 and VISIBLE_PASSWORD is 0x90, so ORing them gives 0x90 and the field
		// shows its text; unchecked, it keeps 0x80 and masks the text.
		chk_disp_password.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int mode = InputType.TYPE_TEXT_VARIATION_PASSWORD;
				CheckBox chb = (CheckBox) v;
				if (chb.isChecked()) {
					mode |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
				}

				edtWiFiPassword.setInputType(InputType.TYPE_CLASS_TEXT | mode);
			}
		});

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		progressBar = findViewById(R.id.progress);

		isReScanAP = false;

		// This placeholder fills the spinner until the handler replaces the whole list with the
		// camera's reply.
		ssidList = new ArrayList<String>();
		ssidList.add(getString(R.string.tips_wifi_retrieving));

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ssidList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinWiFiSSID.setAdapter(adapter);

		spinWiFiSSID.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// A rescan disables OK and rescan and shows the progress bar; the list reply re-enables
		// them. If channel 0 has dropped, it is restarted first, and the request is sent right
		// after without waiting for the connection.
		btnReScanAP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCamera != null) {
					isReScanAP = true;

					btnOK.setEnabled(false);
					btnReScanAP.setEnabled(false);
					if (progressBar != null) {
						progressBar.setVisibility(ProgressBar.VISIBLE);
					}
					if (!mCamera.isChannelConnected(0)) {
						startupCamera(mCamera, mDev_uid, view_acc, mView_pwd);
					}

					Debug.d(TAG, "sendIOCtrl(IOTYPE_USER_IPCAM_LISTWIFIAP_REQ)");
					mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ,
							AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
				}
			}
		});

		// The camera comes from a static field of ManageCsqrWifiActivity, so that activity must
		// have set it before this one starts. When it is null, no listener is registered and no
		// list request is sent.
		mCamera = ManageCsqrWifiActivity.mCamera;
		checkConnectStatus("mCamera = ManageCsqrWifiActivity.mCamera");
		if (mCamera != null) {
			checkConnectStatus("before isChannelConnected");
			if (!mCamera.isChannelConnected(0)) {
				startupCamera(mCamera, mDev_uid, view_acc, mView_pwd);
			}
			checkConnectStatus("after isChannelConnected");
			// Registered before the list request is sent, so that the reply reaches
			// receiveIOCtrlData.
			mCamera.registerIOTCListener(this);
			mCamera.debugDispmIOTCListeners("AddCsqrActivity-onCreate");

			Debug.d(TAG, "start sleep(1000)");
			// Blocks the main thread for one second between registering the listener and sending
			// the list request.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Debug.d(TAG, "end sleep(1000)");

			isReScanAP = true;

			btnOK.setEnabled(false);
			btnReScanAP.setEnabled(false);
			if (progressBar != null) {
				progressBar.setVisibility(ProgressBar.VISIBLE);
			}
			Debug.d(TAG, "sendIOCtrl(IOTYPE_USER_IPCAM_LISTWIFIAP_REQ)");
			checkConnectStatus("sendIOCtrl(IOTYPE_USER_IPCAM_LISTWIFIAP_REQ)");
			mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
		} else {
			// Without a camera there is no access point list to choose from.
			btnOK.setEnabled(false);
		}

		// Runs on each CONNECTIVITY_ACTION broadcast while there is an active network, and reads
		// the SSID from WifiManager rather than from the broadcast.
		connectivityActionReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "connectivityActionReceiver::" + intent.getAction());

				ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = conMgr.getActiveNetworkInfo();

				if (wifi != null) {
					WifiInfo winfo = wifiManager.getConnectionInfo();
					if (winfo != null) {
						String cssid = winfo.getSSID();

						// WifiInfo reports a UTF-8 SSID wrapped in double quotes; "\"HomeNet\"" (9
						// characters) becomes substring(1, 8), which is HomeNet.
						if (cssid.startsWith("\"") && cssid.endsWith("\"")) {
							cssid = cssid.substring(1, cssid.length() - 1);
						}

						Log.i(TAG, "[Wifi]State.CONNECTED::ssid=" + cssid);
						if ((sel_ssid != null) && sel_ssid.equals(cssid)) {
							wifi_sw = WIFI_SW_SMACAME;
						} else if ((home_network_ssid != null) && home_network_ssid.equals(cssid)) {
							wifi_sw = WIFI_SW_HOME;
						}
					}
				}
			}
		};

		// Registered here and unregistered in onDestroy, so it lives for the whole activity.
		registerReceiver(connectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "registerReceiver");
		}

	}

	@Override
	protected void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException, a RuntimeException, for a receiver
		// that is not registered, so the catch keeps onDestroy reaching super.onDestroy.
		try {
			this.unregisterReceiver(connectivityActionReceiver);
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "unregisterReceiver::connectivityActionReceiver");
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "unregisterReceiver error", e);
		}
		super.onDestroy();
	}

	/**
	 * The body is empty, so calling this has no effect; the cancel button is wired in onCreate.
	 */
	public void setBtnCancel(Button btnCancel) {

	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mCamera != null) {
			// While paused no IOCTRL replies reach this activity, so a list or set-WiFi reply
			// arriving then is lost; onResume registers it again.
			mCamera.unregisterIOTCListener(this);
			mCamera.unregisterIOTCListener();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mCamera != null) {
			mCamera.registerIOTCListener(this);
		}
	}

	/**
	 * The session is connected by UID before AV channel 0 is started with acc and pwd; start
	 * depends on connect having been called first.
	 */
	private void startupCamera(MyCamera c, String uid, String acc, String pwd) {
		Log.d(TAG, "startupCamera(" + c.getName() + "," + c.getAccount() + ")");
		c.connect(uid);
		c.start(0, acc, pwd);
	}

	/**
	 * Sends the _64 set-WiFi request with the SSID, mode and enctype exactly as the camera
	 * reported them, and the password as UTF-8 bytes. The reply comes back through the handler. On
	 * an encoding exception nothing is sent, so the task waits out its full timeout.
	 */
	private void setSmaCameWLAN(MyCamera c, AVIOCTRLDEFs.SWifiAp ap, String pwd) {
		try {
			// 32768: 64バイトパスワード対応の無線LAN設定要求
			c.sendIOCtrl(0, PCI_IOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ_64,
					PCI_IOCTRLDEFs.SMsgAVIoctrlSetWifiReq64.parseContent(ap.ssid, pwd.getBytes("UTF-8"), ap.mode, ap.enctype));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * enableNetwork with disableOthers = true leaves the home network as the only enabled one, so
	 * the phone moves off the camera AP; the boolean only says whether the request was accepted.
	 */
	private boolean reConnectHomeAP(int networkID, String home_ssid) {
		Debug.d(TAG, "enableNetwork::(" + home_ssid + ")=" + networkID);
		return wifiManager.enableNetwork(networkID, true);
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		Log.d(TAG, "AddCsqrActivity:receiveChannelInfo:{camera.getMSID=" + camera.getMSID() + ", avChannel=" + avChannel + ", status=" + resultCode + "}");
		if (mCamera == camera) {
			smacame_connection_state = resultCode;
			switch (resultCode) {
			case Camera.CONNECTION_STATE_CONNECTING:
				Log.d(TAG, "receiveChannelInfo:CONNECTION_STATE_CONNECTING");
				break;

			case Camera.CONNECTION_STATE_CONNECTED:
				Log.d(TAG, "receiveChannelInfo:CONNECTION_STATE_CONNECTED");
				break;

			case Camera.CONNECTION_STATE_DISCONNECTED:
				Log.d(TAG, "receiveChannelInfo:CONNECTION_STATE_DISCONNECTED");
				break;

			case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
				Log.d(TAG, "receiveChannelInfo:CONNECTION_STATE_UNKNOWN_DEVICE");
				break;

			case Camera.CONNECTION_STATE_UNSUPPORTED:
				Log.d(TAG, "receiveChannelInfo:CONNECTION_STATE_UNSUPPORTED");
				break;

			case Camera.CONNECTION_STATE_CONNECT_FAILED:
				Log.d(TAG, "receiveChannelInfo:CONNECTION_STATE_CONNECT_FAILED");
				break;

			case Camera.CONNECTION_STATE_WRONG_PASSWORD:
				Log.d(TAG, "receiveChannelInfo:CONNECTION_STATE_WRONG_PASSWORD");
				break;

			case Camera.CONNECTION_STATE_TIMEOUT:
				Log.d(TAG, "receiveChannelInfo-CONNECTION_STATE_TIMEOUT");
				break;

			case Camera.CONNECTION_STATE_NONE:
				Log.d(TAG, "receiveChannelInfo:CONNECTION_STATE_NONE");
				break;

			case Camera.CONNECTION_STATE_UNKNOWN_LICENSE:
				Log.d(TAG, "receiveChannelInfo:CONNECTION_STATE_UNKNOWN_LICENSE");
				break;

			default:
				break;

			}
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		Log.d(TAG, "AddCsqrActivity:receiveFrameData:{camera.getMSID=" + camera.getMSID() + ", avChannel=" + avChannel + "}");
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
		Log.d(TAG, "AddCsqrActivity:receiveFrameInfo:{camera.getMSID=" + camera.getMSID() + ", avChannel=" + avChannel + "}");
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		Log.d(TAG, "AddCsqrActivity:receiveSessionInfo:{camera.getMSID=" + camera.getMSID() + ", statue=" + resultCode + "}");
		if (mCamera == camera) {
			switch (resultCode) {
			case Camera.CONNECTION_STATE_CONNECTING:
				Log.d(TAG, "receiveSessionInfo-CONNECTION_STATE_CONNECTING");
				break;

			case Camera.CONNECTION_STATE_CONNECTED:
				Log.d(TAG, "receiveSessionInfo-CONNECTION_STATE_CONNECTED");
				smacame_connection_state = resultCode;
				break;

			case Camera.CONNECTION_STATE_DISCONNECTED:
				Log.d(TAG, "receiveSessionInfo-CONNECTION_STATE_DISCONNECTED");
				break;

			case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
				Log.d(TAG, "receiveSessionInfo-CONNECTION_STATE_UNKNOWN_DEVICE");
				break;

			case Camera.CONNECTION_STATE_UNSUPPORTED:
				Log.d(TAG, "receiveSessionInfo-CONNECTION_STATE_UNSUPPORTED");
				break;

			case Camera.CONNECTION_STATE_CONNECT_FAILED:
				Log.d(TAG, "receiveSessionInfo-CONNECTION_STATE_CONNECT_FAILED");
				break;

			case Camera.CONNECTION_STATE_WRONG_PASSWORD:
				Log.d(TAG, "receiveSessionInfo-CONNECTION_STATE_WRONG_PASSWORD");
				break;

			case Camera.CONNECTION_STATE_TIMEOUT:
				Log.d(TAG, "receiveSessionInfo-CONNECTION_STATE_TIMEOUT");
				if (mCamera != null) {
					mCamera.stop(0);
					mCamera.disconnect();
					startupCamera(mCamera, mCamera.getUID(), mCamera.getAccount(), mCamera.getPassword());
				}
				break;

			case Camera.CONNECTION_STATE_NONE:
				Log.d(TAG, "receiveSessionInfo-CONNECTION_STATE_NONE");
				break;

			case Camera.CONNECTION_STATE_UNKNOWN_LICENSE:
				Log.d(TAG, "receiveSessionInfo-CONNECTION_STATE_UNKNOWN_LICENSE");
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		Log.d(TAG, "AddCsqrActivity:receiveIOCtrlData:{camera.getMSID=" + camera.getMSID() + "}");
		if (mCamera == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", avChannel);
			bundle.putByteArray("data", data);
			bundle.putString("requestDevice", mCamera.getUUID());

			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	// デバッグ用
	private void checkConnectStatus(String msg) {
		Debug.w(TAG, "checkConnectStatus[" + msg + "] ssid=" + wifiManager.getConnectionInfo().getSSID() + (mCamera == null ? ", mCamera == null" : ", isSessionConnected=" + mCamera.isSessionConnected()
				+ ", isChannelConnected=" + mCamera.isChannelConnected(0)));

	}

	/**
	 * Backs the spinner with ssidList; the handler calls notifyDataSetChanged after rewriting that
	 * list.
	 */
	private ArrayAdapter<String> adapter = null;

	/**
	 * The selected spinner position must be valid in m_wifiList, which holds because the handler
	 * builds ssidList from m_wifiList. A password is required unless the AP's enctype is NONE;
	 * otherwise an alert is shown and the field is focused with its text selected.
	 */
	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AVIOCTRLDEFs.SWifiAp cameraAp;
			Log.d(TAG, "spinWiFiSSID.getSelectedItemPosition()=" + spinWiFiSSID.getSelectedItemPosition());
			String ap = ssidList.get(spinWiFiSSID.getSelectedItemPosition());
			cameraAp = m_wifiList.get(spinWiFiSSID.getSelectedItemPosition());// 位置
			Debug.d(TAG, "cameraAp=" + getString(cameraAp.ssid) + ", enctype=" + cameraAp.enctype);

			String apPassword = edtWiFiPassword.getText().toString();

			if ((cameraAp.enctype != AVIOCTRLDEFs.AVIOTC_WIFIAPENC_NONE) && (apPassword.length() == 0)) {
				showAlert(AddCsqrActivity.this, getText(R.string.tips_warning),
						getText(R.string.tips_home_wifi_pwd), getText(R.string.ok));
				edtWiFiPassword.requestFocus();
				edtWiFiPassword.selectAll();
			} else {


				// The task receives the spinner position rather than the AP itself and looks the
				// AP up again in m_wifiList.
				new AddCsqrAsyncTask(AddCsqrActivity.this, mDev_nickname, mDev_uid, mView_pwd, spinWiFiSSID.getSelectedItemPosition(), apPassword).execute();

			} // end if
		}
	};

	/**
	 * Returns RESULT_CANCELED with an empty intent and closes the screen.
	 */
	private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			AddCsqrActivity.this.setResult(RESULT_CANCELED, intent);
			finish();
		}
	};

	/**
	 * Dispatches on the IOCTRL type that receiveIOCtrlData put in msg.what. The list reply
	 * rebuilds the spinner, and the set-WiFi replies set the flag polled by the task.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			byte[] data = bd.getByteArray("data"); // ■■ここでIOCTRLデータが入っている
			bd.getString("requestDevice");

			switch (msg.what) {
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP: {
					// The reply begins with a little-endian AP count, followed by records of
					// elsize bytes. Each record has 32 SSID bytes at 4 + elsize*i, then mode,
					// enctype, signal and status at offsets 36 to 39 past elsize*i.
					int cnt = Packet.byteArrayToInt_Little(data, 0);
					int elsize = AVIOCTRLDEFs.SWifiAp.getTotalSize();
					int realSel = 0;

					m_wifiList.clear();

					// 接続されているアクセスポイントリスト取得
					Debug.d(TAG, "IOTYPE_USER_IPCAM_LISTWIFIAP_RESP:: cnt=" + cnt + ", data.length=" + data.length);
					// A count of 0 or less, or fewer than 40 bytes (the header plus one record's
					// fields), leaves m_wifiList empty. Otherwise the count is capped at the
					// number of whole records the data holds, so a reply claiming 10 APs with room
					// for only 3 records is read as 3.
					if ((cnt > 0) && (data.length >= 40)) {
						int cnt_max = (data.length - 4) / elsize;
						if (cnt_max > cnt) {
							Debug.d(TAG, "cnt=" + cnt + ", data.length=" + data.length+ ", cnt_max="+cnt);
						} else {
							Debug.d(TAG, "cnt=" + cnt + ", data.length=" + data.length+ ", cnt_max="+cnt_max);
							cnt = cnt_max;
						}

						for (int i = 0; i < cnt; i++) {
							byte[] ssid = new byte[32];

							System.arraycopy(data, 4 + elsize * i, ssid, 0, ssid.length);

							byte mode = data[36 + elsize * i];
							byte enctype = data[37 + elsize * i];
							byte signal = data[38 + elsize * i];
							byte status = data[39 + elsize * i];

							String ssidText = getString(ssid);

							Log.d(TAG, "AP[" + i + "], ssid=" + ssidText + ", mode=" + mode + ", enctype=" + enctype + ", signal=" + signal + ", status=" + status);

							m_wifiList.add(new AVIOCTRLDEFs.SWifiAp(ssid, mode, enctype, signal, status));

							// 状態 1～4 のいずれかなら状態変化あり
							if (status == 1) {
								changeStatus = true;
								stopCheck = true;
							} else if (status == 2) {
								changeStatus = true;
								stopCheck = true;
							} else if (status == 3) {
								changeStatus = true;
								stopCheck = true;
							} else if (status == 4) {
								changeStatus = true;
								stopCheck = true;
							}

							// The match is by prefix, so a home SSID of Home also matches Home-5G.
							// The last match wins, and 0 is selected when nothing matches.
							// home_network_ssid must be non-null here, or startsWith throws.
							if (ssidText.startsWith(home_network_ssid)) {
								realSel = i;
							}
						} // end if
					}

					// WiFi リスト编集
					ssidList.clear();
					// Rebuilt from m_wifiList, so both lists have the same order and length; an
					// empty reply leaves the spinner empty, without the placeholder.
					for (int i = 0; i < m_wifiList.size(); ++i) {
						ssidList.add(getString(m_wifiList.get(i).ssid));
					}
					adapter.notifyDataSetChanged();

					// WiFi 列表更新
					spinWiFiSSID.setSelection(realSel, true);

					// パスワード类初期化
					edtWiFiPassword.setText("");// 清空密码
					chk_disp_password.setChecked(false);

					// OK and rescan stay disabled from the moment the request is sent until this
					// reply arrives, and OK stays so for an empty list. Without that, the spinner
					// position could point past the end of m_wifiList.
					btnOK.setEnabled(!m_wifiList.isEmpty());
					btnReScanAP.setEnabled(true);
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
				}
				break;

			// This code is handled the same as IOTYPE_USER_IPCAM_SETWIFI_RESP. A result of 0 ends
			// the wait for the reply in setSmaCameWLAN; 1 shows the failure dialog.
			case PCI_IOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP_64:
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP:
			{
				// The first little-endian int is the result. 0 sets the flag polled by
				// doInBackground, 1 shows the failure dialog, and any other value does nothing.
				int seq = Packet.byteArrayToInt_Little(data, 0);
				if (seq == 0) smaceme_set_wifi = true;
				if (seq != 0) {
					if (seq == 1) {
						new AlertDialog.Builder(AddCsqrActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(getText(R.string.tips_warning))
								.setMessage(getText(R.string.tips_wifi_set_failed))
								.setPositiveButton(getText(R.string.ok), new
										DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int whichButton) {
											} // end onClick
										} // end OnClickListener()
								).show();

					}
				} // end if
			}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isSupportWaterMark, int codecId) {

	}

	/**
	 * Runs the camera WiFi setup in the background. It sends the home AP settings, waits for the
	 * reply, stops the camera, rejoins the home network, then waits for the camera to reboot. A
	 * camera that accepted the settings is registered in the database.
	 */
	private class AddCsqrAsyncTask extends AsyncTask<Integer, Bundle, Integer> {

		/**
		 * doInBackground returns STS_ADD_OK only when the set-WiFi reply with result 0 arrived
		 * during the run.
		 */
		private static final int STS_ADD_OK = 0;
		private static final int STS_ERR_SET_WIFI = 1;

		/**
		 * Both are in seconds, so the progress bar spans 150 steps: 0 to 29 while waiting for the
		 * reply, then 30 to 149 while waiting for the reboot.
		 */
		private static final int TM_REBOOT = 120;
		private static final int TM_RecvIOCtrl = 30;

		private Context mContext;
		private ProgressDialog mProgressDialog;

		/**
		 * When non-null, onPostExecute puts mCamera at this index of LiveViewActivity.CameraList.
		 */
		private Integer mCameraExistIndex = null; // 取得したカメラリスト位置
		String dev_nickname = "";
		String dev_uid = "";

		/**
		 * Stays -1 until addDevice returns an id or a DeviceList entry supplies one; it is
		 * returned to the caller under "db_id".
		 */
		long db_id = -1;

		final int video_quality = 0;
		String view_pwd;

		int spinWiFiSSIDPosition;
		String home_wifi_pwd;

		public AddCsqrAsyncTask(Context context, String nickname, String uid, String view_pwd, int spinWiFiSSIDPosition, String home_wifi_pwd) {
			mContext = context;
			this.dev_nickname = nickname;
			this.dev_uid = uid;
			this.view_pwd = view_pwd;
			this.spinWiFiSSIDPosition = spinWiFiSSIDPosition;
			this.home_wifi_pwd = home_wifi_pwd;
		}

		@Override
		protected Integer doInBackground(Integer... integers) {
			// The maximum is published first, so the later progress values fit within it.
			setProgressMax(TM_RecvIOCtrl + TM_REBOOT);

			{
				// Only logs whether home_networkId is among the saved configurations; the result
				// does not change what follows.
				List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
				for (int j = 0; j < list.size(); ++j) {
					WifiConfiguration w_conf = list.get(j);

					if (w_conf.networkId == home_networkId) {
						Log.d(TAG, "found w_conf="+ w_conf);
						break;
					}
					Log.d(TAG, "w_conf=null");
				} // end for
			}

			{
				Debug.d(TAG, "-- 1.無線LAN設定::mSID=" + mCamera.getMSID());
				// Cleared before sending, so a true left over from an earlier run cannot end this
				// wait early.
				smaceme_set_wifi = false;
				Log.w(TAG, "setSmaCameWLAN");
				// 無線LAN設定
				setProgressMessage(mContext.getString(R.string.msg_SettingWlan));
				{
					AVIOCTRLDEFs.SWifiAp cameraAp = m_wifiList.get(spinWiFiSSIDPosition);

					Debug.d(TAG, "setSmaCameWLAN(" + getString(cameraAp.ssid) + ")");
					setSmaCameWLAN(mCamera, cameraAp, home_wifi_pwd);
				}

				Debug.d(TAG, "-- 2.無線LAN設定待ち::mSID=" + mCamera.getMSID() + ":" + TM_RecvIOCtrl + "sec");
				setProgress(0);
				// The flag is checked only when i % 5 == 4, that is after 5, 10 and so on up to 30
				// seconds. A reply at 2 s still ends the wait at 5 s, and with no reply the loop
				// runs all 30 s.
				for (int i = 0; i < TM_RecvIOCtrl; ++i) {
					Debug.d(TAG, "waiting　" + i + "/" + (TM_REBOOT + TM_RecvIOCtrl));
					setProgress(i);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.w(TAG, "sleep error", e);
					}
					if (((i % 5)==4) && smaceme_set_wifi) {
						Log.d(TAG, "setSmaCameWLAN::smaceme_set_wifi"+smaceme_set_wifi);
						break;
					}
				} // end for
			}

			{
				Debug.d(TAG, "-- 3.元APに接続::mSID=" + mCamera.getMSID());
				Log.w(TAG, "reConnectHomeAP");
				setProgressMessage(mContext.getString(R.string.msg_waiting_reboot));
				setProgress(TM_RecvIOCtrl);
				Debug.d(TAG, "-- 4.再起動待ち::mSID=" + mCamera.getMSID() + ":" + TM_REBOOT + "sec");
				Debug.d(TAG, "-- 4a.カメラ停止::mSID=" + mCamera.getMSID());
				// The camera channel and session are closed before the phone switches networks,
				// then 120 one-second sleeps follow with progress 30 to 149. An interrupt is
				// logged and the loop continues.
				mCamera.stop(0);
				mCamera.disconnect();
				Debug.d(TAG, "-- 4b.カメラ停止::mSID=" + mCamera.getMSID());
				reConnectHomeAP(home_networkId, home_network_ssid);
				for (int i = TM_RecvIOCtrl; i < (TM_REBOOT + TM_RecvIOCtrl); ++i) {
					Debug.d(TAG, "waiting　" + i + "/" + (TM_REBOOT + TM_RecvIOCtrl));
					setProgress(i);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.w(TAG, "sleep error", e);
					}
				} // end for
			}

			// Only a camera that accepted the WiFi settings is registered by onPostExecute.
			return smaceme_set_wifi ? STS_ADD_OK : STS_ERR_SET_WIFI;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog cannot be dismissed with the back key; it stays up until onPostExecute.
			mProgressDialog = new ProgressDialog(new ContextThemeWrapper(mContext, R.style.HoloAlertDialog));
			mProgressDialog.setTitle(R.string.dialog_AddCsqr);
			mProgressDialog.setMessage("");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setIndeterminate(false);// 设置进度条是否为不明确
			mProgressDialog.setCancelable(false);// 设置进度条是否可以按退回键取消
			mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}

			// This runs whatever the result, removing the camera AP's saved network and persisting
			// the change with saveConfiguration.
			if (smacame_networkId >= 0 && !smacame_ap_already_exists) {
				Debug.d(TAG, "-- 5.カメラAP削除::mSID=" + mCamera.getMSID());
				Log.i(TAG, "Removing old smacame AP for network ");
				wifiManager.removeNetwork(smacame_networkId);
				wifiManager.saveConfiguration();
			} // end if
			// 成功の場合、リストに追加
			if (result == STS_ADD_OK) {
				Debug.d(TAG, "-- 6.DB登録::mSID=" + mCamera.getMSID());
				Log.w(TAG, "manager.addDevice");
				DatabaseManager manager = new DatabaseManager(AddCsqrActivity.this);

				// For an existing UID, the row id comes from the first LiveViewActivity.DeviceList
				// entry whose UID matches ignoring case. If none matches, db_id keeps -1 for the
				// update.
				smacame_uid_already_exists = manager.isExistDeviceUIDt(dev_uid);
				Debug.i(TAG, "smacame_uid_already_exists="+smacame_uid_already_exists);
				if (smacame_uid_already_exists) {
					for (DeviceInfo dv : LiveViewActivity.DeviceList) {
						if (dev_uid.equalsIgnoreCase(dv.UID)) {
							db_id = dv.DBID;
							break;
						}
					}
					Debug.d(TAG, "updateDeviceInfoByDBID:dev_uid="+dev_uid+" ,dev_nickname="+dev_nickname);
					manager.updateDeviceInfoByDBID(db_id, dev_uid, dev_nickname, "", "", "admin", view_pwd, 3, 0);
				} else {
					Debug.d(TAG, "addDevice:dev_uid="+dev_uid+" ,dev_nickname="+dev_nickname);
					db_id = manager.addDevice(dev_nickname, dev_uid, "", "", "admin", view_pwd, 3, 0);
				}

				if (mCameraExistIndex != null) {
					LiveViewActivity.CameraList.set(mCameraExistIndex.intValue(), mCamera);
					mDevice.NickName = mCamera.getName();
				}

			// Channel 0 is stopped again after the database step, before the user is asked to
			// confirm.
			if (mCamera != null) {
				Debug.d(TAG, "-- 7.カメラ停止::mSID=" + mCamera.getMSID());
				mCamera.stop(0);
				Debug.d(TAG, "-- 7b.カメラ停止::mSID=" + mCamera.getMSID());
			}

				// The dialog cannot be cancelled, so the activity finishes with RESULT_OK only
				// through its button.
				new AlertDialog.Builder(AddCsqrActivity.this)
						.setCancelable(false)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getText(R.string.tips_warning))
						.setMessage(getText(R.string.tips_change_factory_password_csqr))
						.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								Debug.d(TAG, "-- 8.スマートセットアップ①画面へ::mSID=" + mCamera.getMSID());
								// The keys set here are the ones the caller reads from the
								// RESULT_OK intent, with the account fixed at "admin" and channel
								// 0.
								Bundle bundle = new Bundle();
								bundle.putLong("db_id", db_id);
								bundle.putString("dev_nickname", dev_nickname);
								bundle.putString("dev_uid", mDev_uid);
								bundle.putString("dev_name", "");
								bundle.putString("dev_pwd", "");
								bundle.putString("view_acc", "admin");
								bundle.putString("view_pwd", view_pwd);
								bundle.putInt("video_quality", video_quality);
								bundle.putInt("camera_channel", 0);

								Intent intent = new Intent();
								intent.putExtras(bundle);

								AddCsqrActivity.this.setResult(RESULT_OK, intent);

								finish();
							}
						}).show();
			} // end if
		}

		@Override
		protected void onProgressUpdate(Bundle... values) {
			super.onProgressUpdate(values);

			// valuesはonProgressUpdate()に渡された引数を指します
			Bundle b = values[0];
			if (b.containsKey("Message")) {
				mProgressDialog.setMessage(b.getString("Message"));
			}
			if (b.containsKey("Max")) {
				mProgressDialog.setMax(b.getInt("Max"));
			}
			if (b.containsKey("Progress")) {
				mProgressDialog.setProgress(b.getInt("Progress"));
			}
		}

		/**
		 * Called from doInBackground; publishProgress hands the Bundle to onProgressUpdate on the
		 * main thread, where the dialog can be touched.
		 */
		public void setProgressMessage(String msg) {
			Bundle b = new Bundle();
			b.putString("Message", msg);
			publishProgress(b);
		}

		/**
		 * Sets the dialog's maximum through the same path; doInBackground calls it once, with 150.
		 */
		public void setProgressMax(int max) {
			Bundle b = new Bundle();
			b.putInt("Max", max);
			publishProgress(b);
		}

		/**
		 * Sets the bar position; values run from 0 to 149 across the two waits.
		 */
		public void setProgress(int value) {
			Bundle b = new Bundle();
			b.putInt("Progress", value);
			publishProgress(b);
		}
	}
}
