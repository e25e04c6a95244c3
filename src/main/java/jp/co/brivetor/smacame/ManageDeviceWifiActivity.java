/*
 * Lets the user pick a Wi-Fi access point for a camera and returns the chosen SSID bytes,
 * password, mode and encryption type to the caller as an activity result. onCreate builds the list
 * from the access points passed in the intent, or asks the camera for a list when none were
 * passed. The camera's replies arrive in receiveIOCtrlData, go through handler, and rebuild the
 * list there. m_wifiList and ssidList are kept index-aligned so one spinner position indexes both,
 * and setSWifiAp shows the details of whichever entry is current.
 */
package jp.co.brivetor.smacame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.AVIOCTRLDEFs.SWifiAp;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ManageDeviceWifiActivity extends BaseCompatActivity implements IRegisterIOTCListener {

	private String TAG = "SmaCame";

	/**
	 * Static, so the list is shared by every instance of the activity; entry i describes spinner
	 * row i, and both onCreate and the handler clear it before refilling.
	 */
	private static List<SWifiAp> m_wifiList = new ArrayList<SWifiAp>();
	/**
	 * Backing list of the spinner adapter, cleared and refilled in place so the adapter, which
	 * holds this same list, shows the new rows after notifyDataSetChanged.
	 */
	private static List<String> ssidList;

	private boolean isReScanAP = false;

	private ProgressBar progressBar = null;
	private boolean changeStatus = false;
	boolean stopCheck = true;

	private DeviceInfo mDevice;
	private MyCamera mCamera;

	private ArrayAdapter<String> adapter = null;

	private Spinner spinWiFiSSID;
	private TextView txtWiFiSignal;
	private TextView txtWiFiSecurity;
	private EditText edtWiFiPassword;
	private CheckBox checkBox;
	private Button btnOK;
	private Button btnCancel;
	private ImageView btnReScanAP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the screen on for as long as this activity's window is shown.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.manage_device_wifi);

		Toolbar toolBar = findViewById(R.id.toolbar);
		toolBar.setLogo(R.drawable.ic_launcher);

		Bundle bundle = this.getIntent().getExtras();
		String UUID = bundle.getString("dev_uuid");
		String UID = bundle.getString("dev_uid");
		// The extras must carry dev_uuid, dev_uid and deviceWifiApList; a missing bundle or list
		// throws a NullPointerException further down.
		ArrayList<DeviceWifiAp> deviceWifiApList = bundle.getParcelableArrayList("deviceWifiApList");

		// Both UUID and UID must match, ignoring case. The activity must find its camera here,
		// because mCamera is used below without a null check. Registering makes receiveIOCtrlData
		// see this camera's responses until onDestroy.
		for (MyCamera camera : LiveViewActivity.CameraList) {
			if (UUID.equalsIgnoreCase(camera.getUUID()) && UID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				mCamera.registerIOTCListener(ManageDeviceWifiActivity.this);
				break;
			}
		}

		// mDevice stays null if no DeviceInfo matches; nothing else in this class reads it.
		for (DeviceInfo deviceInfo : LiveViewActivity.DeviceList) {
			if (UUID.equalsIgnoreCase(deviceInfo.UUID) && UID.equalsIgnoreCase(deviceInfo.UID)) {
				mDevice = deviceInfo;
				break;
			}
		}

		toolBar.setTitle(mCamera.getName());
		toolBar.setBackgroundColor(0xFFDDDDDD);
		setSupportActionBar(toolBar);

		spinWiFiSSID = findViewById(R.id.spinWiFiSSID);
		txtWiFiSignal = findViewById(R.id.txtWiFiSignal);
		txtWiFiSecurity = findViewById(R.id.txtWiFiSecurity);
		edtWiFiPassword = findViewById(R.id.edtWiFiPassword);
		checkBox = findViewById(R.id.chbShowHiddenPassword);
		btnOK = findViewById(R.id.btnOK);
		btnCancel = findViewById(R.id.btnCancel);
		btnReScanAP = findViewById(R.id.btnReScanAP);
		progressBar = findViewById(R.id.progress);
		isReScanAP = false;

		// Ends as the index of the last AP whose status is above zero, or 0 when none is.
		int selectedIndex = 0;
		ssidList = new ArrayList<String>();
		m_wifiList.clear();
		for (int i = 0; i < deviceWifiApList.size(); i++) {
			ssidList.add(getString(deviceWifiApList.get(i).ssid));
			SWifiAp wifiData = new SWifiAp(deviceWifiApList.get(i).ssid,
					deviceWifiApList.get(i).mode, deviceWifiApList.get(i).enctype,
					deviceWifiApList.get(i).signal, deviceWifiApList.get(i).status);
			m_wifiList.add(wifiData);
			if (wifiData.status > 0) {
				selectedIndex = i;
			}
		}

		// Replaces each ssid with the UTF-8 bytes of its display string, so the bytes returned by
		// OK match the text shown rather than the bytes received in the intent.
		if (ssidList.size() > 0) {
			for (int i = 0; i < ssidList.size(); i++) {
				try {
					m_wifiList.get(i).ssid = ssidList.get(i).getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "AP list api error", e);
				}
			}
		}

		// With an empty list these controls stay disabled until a scan response fills the list.
		if (m_wifiList.size() == 0) {
			spinWiFiSSID.setEnabled(false);
			btnOK.setEnabled(false);
			checkBox.setEnabled(false);
			edtWiFiPassword.setEnabled(false);
		}

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ssidList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinWiFiSSID.setAdapter(adapter);
		spinWiFiSSID.setSelection(selectedIndex, true);
		// selectedIndex is below the size whenever the list has entries, so the request to the
		// camera is sent only when the intent brought an empty list; its answer is processed in
		// handler.
		if (selectedIndex < m_wifiList.size()) {
			SWifiAp wifiData = m_wifiList.get(selectedIndex);
			setSWifiAp(wifiData);
		} else {
			mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
		}

		spinWiFiSSID.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SWifiAp wifiData = m_wifiList.get(position);
				setSWifiAp(wifiData);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		float density = this.getResources().getDisplayMetrics().density;
		// Adds 5 dp of left padding converted to pixels; at density 2.0 that is 10 px.
		checkBox.setPadding(checkBox.getPaddingLeft() + (int) (5.0f * density), checkBox.getPaddingTop(),
				checkBox.getPaddingRight(), checkBox.getPaddingBottom());
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					edtWiFiPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				} else {
					edtWiFiPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
			}
		});

		btnOK.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = edtWiFiPassword.getText().toString();
				SWifiAp wifi = m_wifiList.get(spinWiFiSSID.getSelectedItemPosition());
				// Any encryption type other than the none value needs a password; an empty one
				// shows a hint and keeps the activity open.
				if (wifi.enctype != AVIOCTRLDEFs.AVIOTC_WIFIAPENC_NONE && password.length() == 0) {
					Toast.makeText(ManageDeviceWifiActivity.this, getText(R.string.tips_dev_security_code).toString(),
							Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent();
				// ssid is the stored byte array, UTF-8 encoded when it came from the intent; mode
				// and enctype are the bytes reported for that AP.
				intent.putExtra("ssid", wifi.ssid);
				intent.putExtra("pwd", password);
				intent.putExtra("mode", wifi.mode);
				intent.putExtra("enctype", wifi.enctype);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		btnCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});

		// Disables OK and rescan and shows the progress bar until the handler processes the list
		// response, which enables them again.
		btnReScanAP.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCamera != null) {
					isReScanAP = true;
					btnOK.setEnabled(false);
					btnReScanAP.setEnabled(false);
					if (progressBar != null) {
						progressBar.setVisibility(View.VISIBLE);
					}
					mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ,
							AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops camera callbacks into this activity; pairs with the registration in onCreate.
		if (mCamera != null)
			mCamera.unregisterIOTCListener(this);
	}

	/**
	 * Created while the activity is constructed, so it runs its messages on that thread's looper,
	 * where the views can be changed. Only the list-AP response is acted on; other message types
	 * fall through.
	 */
	private Handler handler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			String requestDevice = bundle.getString("requestDevice");

			switch (msg.what) {
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP: {
				// The first four bytes hold the AP count, read little-endian; data that is null or
				// shorter counts as zero APs.
				int wifiNumber = (data != null && data.length >= 4) ? Packet.byteArrayToInt_Little(data, 0) : 0;
				int SWifiApLength = SWifiAp.getTotalSize();

				m_wifiList.clear();

				int selectedIndex = 0;
				// Records of SWifiApLength bytes follow the count; at least one 36-byte record
				// prefix (32 ssid bytes, then mode, enctype, signal and status) must fit after it,
				// hence 40.
				if (wifiNumber > 0 && data.length >= 40) {
					for (int i = 0; i < wifiNumber; i++) {
						// Stops when record i's first 36 bytes would run past the data; for i = 1
						// that needs 4 + SWifiApLength + 36 bytes, so a count larger than the
						// records present is cut short.
						if (4 + SWifiApLength * i + 36 > data.length) {
							break;
						}
						byte ssid[] = new byte[32];
						System.arraycopy(data, 4 + SWifiApLength * i, ssid, 0, 32);
						byte mode = data[4 + SWifiApLength * i + 32];
						byte enctype = data[5 + SWifiApLength * i + 32];
						byte signal = data[6 + SWifiApLength * i + 32];
						byte status = data[7 + SWifiApLength * i + 32];

						// Records whose ssid starts with a zero byte are logged but not listed, so
						// the one to select is taken by its position in m_wifiList, not by i.
						if (ssid[0] == 0x00) {
							Debug.d(TAG, "AP[" + i + "]" + ", ssid len0=" + new String(ssid) + ", mode=" + mode + ", enctype="
									+ enctype + ", signal=" + signal + ", status=" + status);

						} else {
							Debug.d(TAG, "AP[" + i + "]" + ", ssid=" + new String(ssid) + ", mode=" + mode
									+ ", enctype=" + enctype + ", signal=" + signal + ", status=" + status);
							SWifiAp wifiData = new SWifiAp(ssid, mode, enctype, signal, status);
							m_wifiList.add(wifiData);
							// A status from 1 to 4 marks the entry to select; when several do, the
							// last one wins.
							if (status == 0x01) {
								changeStatus = true;
								stopCheck = true;
								selectedIndex = m_wifiList.size() - 1;

							} else if (status == 0x02) {
								changeStatus = true;
								stopCheck = true;
								selectedIndex = m_wifiList.size() - 1;

							} else if (status == 0x03) {
								changeStatus = true;
								stopCheck = true;
								selectedIndex = m_wifiList.size() - 1;

							} else if (status == 0x04) {
								changeStatus = true;
								stopCheck = true;
								selectedIndex = m_wifiList.size() - 1;

							}
						}
					}
				} else {
					selectedIndex = 0;
				}

				// Rebuilt from m_wifiList in the same order so the two lists stay aligned.
				ssidList.clear();
				for (int i = 0; i < m_wifiList.size(); i++) {
					ssidList.add(getString(m_wifiList.get(i).ssid));
				}
				adapter.notifyDataSetChanged();

				// Moves the selection away first, where there is a second entry, so the next
				// setSelection registers as a change.
				if (spinWiFiSSID.getCount() > 1) {
					spinWiFiSSID.setSelection(1, true);
				}

				spinWiFiSSID.invalidate();
				spinWiFiSSID.setSelection(selectedIndex, true);

				// If the response left no APs, the list controls keep their previous enabled
				// state; only rescan is enabled again and the progress bar hidden.
				if (m_wifiList.size() > 0) {
					SWifiAp wifiData = m_wifiList.get(selectedIndex);
					setSWifiAp(wifiData);

					spinWiFiSSID.setEnabled(true);
					edtWiFiPassword.setText("");
					checkBox.setChecked(false);
					btnOK.setEnabled(true);
				}

				btnReScanAP.setEnabled(true);

				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
				break;
			default:
				break;
			}

		}
	};

	@Override
	public void receiveChannelInfo(final Camera camera, int sessionChannel, int resultCode) {
	}

	@Override
	public void receiveFrameInfo(final Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
			int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(final Camera camera, int resultCode) {
	}

	@Override
	public void receiveIOCtrlData(final Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Compares by reference, so only this activity's camera is forwarded; the payload is
		// packed into a Message so the UI changes run on handler's thread.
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

	@Override
	public void receiveFrameDataForMediaCodec(final Camera camera, int avChannel, byte[] buf, int length, int pFrmNo,
			byte[] pFrmInfoBuf, boolean isIframe, int codecId) {
	}

	@Override
	public void receiveFrameData(final Camera camera, int avChannel, Bitmap bmp) {
	}

	/**
	 * Maps enctype values 0 to 10 to a label, shows Unknown for anything else, and prints the
	 * signal value followed by a percent sign.
	 */
	private void setSWifiAp(SWifiAp wifi) {
		String enctype = "Unknown";
		if (wifi.enctype == 0) {
			enctype = "Invalid";
		} else if (wifi.enctype == 1) {
			enctype = "None";
		} else if (wifi.enctype == 2) {
			enctype = "WEP";
		} else if (wifi.enctype == 3) {
			enctype = "WPA TKIP";
		} else if (wifi.enctype == 4) {
			enctype = "WPA AES";
		} else if (wifi.enctype == 5) {
			enctype = "WPA2 TKIP";
		} else if (wifi.enctype == 6) {
			enctype = "WPA2 AES";
		} else if (wifi.enctype == 7) {
			enctype = "WPA PSK TKIP";
		} else if (wifi.enctype == 8) {
			enctype = "WPA PSK AES";
		} else if (wifi.enctype == 9) {
			enctype = "WPA2 PSK TKIP";
		} else if (wifi.enctype == 10) {
			enctype = "WPA2 PSK AES";
		}
		txtWiFiSecurity.setText(enctype);
		txtWiFiSignal.setText(wifi.signal + " %");
	}

}
