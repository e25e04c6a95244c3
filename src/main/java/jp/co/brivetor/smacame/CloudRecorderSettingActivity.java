/*
 * Lets the user attach the camera identified by the launching intent's UID to a cloud recorder on
 * the local network, choose Dropbox or Google Drive as storage, set the recording and
 * download-alert switches, and send that configuration to the recorder. onCreate reads the intent
 * extras and the per-UID values saved in preferences, then starts a SearchLANAsyncTask. When that
 * search finds a recorder already registered for this UID, it fills the screen from that recorder.
 * Otherwise it fills deviceList and shows a picker, and choosing a row builds mRecorder. The cloud
 * chooser launches an auth activity whose tokens come back in onActivityResult. OK runs quit,
 * which pushes everything through Recorder, and postExecute closes the screen when the
 * REQUEST_SET_CONFIG call reports back.
 */
package jp.co.brivetor.smacame;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.brivetor.smacame.cloud.AuthDropboxActivity;
import jp.co.brivetor.smacame.cloud.AuthGoogleDriveActivity;
import jp.co.brivetor.util.Recorder;

public class CloudRecorderSettingActivity extends BaseCompatActivity implements
		CompoundButton.OnCheckedChangeListener, RecorderSettingCallback {

	/**
	 * Cloud identifiers stored in preferences under "CLOUD_" plus the UID and compared with the
	 * CLOUD field a recorder reports.
	 */
	public static final String CLOUD_DROPBOX = "dropbox";
	public static final String CLOUD_GOOGLE = "google";
	/**
	 * Values of a recorder's RECORD field: "1" and "2" both turn the recording switch on, and
	 * anything else turns it off.
	 */
	public static final String STATUS_RECORDING_DROPBOX = "2";
	public static final String STATUS_RECORDING_GOOGLE = "1";
	public static final String STATUS_RECORDING_STOP = "0";

	private static final String TAG = "SmaCame";

	/**
	 * Adapter over deviceList for whichever search dialog is open; it is rebuilt each time a
	 * search or picker dialog is created.
	 */
	SearchResultListAdapter adapter_recorder;

	/**
	 * An AsyncTask can run only once, so each search or refresh puts a new instance here; the
	 * refresh buttons check its status so that only one search runs at a time.
	 */
	SearchLANAsyncTask mSearchLANAsyncTask;

	/**
	 * Most recently created dialog (search list, cloud chooser or picker); other steps dismiss it
	 * through this field.
	 */
	AlertDialog dlg;

	/**
	 * Set once a recorder is chosen or found; quit refuses to send anything while it is null.
	 */
	Recorder mRecorder = null;
	/**
	 * Created lazily on the background thread and reused by later searches for LAN discovery.
	 */
	Recorder mRecorderSearch = null;
	/**
	 * Holds the recorder being reset, because the reset handler nulls mRecorder and mIP before
	 * resetConfig runs 5 s later.
	 */
	Recorder mResetRecorder = null;

	/**
	 * Delay between confirming a reset and sending resetConfig to the recorder.
	 */
	private static final int ON_OFF_DELAY = 5000; // ON/OFF control's delay in 5
													// seconds
	private static final int SETCONFIG_DELAY = 10000;	// 10秒
	/**
	 * How long the switches stay locked and OK stays disabled after Dropbox is chosen with a
	 * cached token: 15000 ms, or 15 s.
	 */
	private static final int SETCONFIG_DELAY_2 = 15000;	// 15秒

	/**
	 * Request codes handed to Recorder calls and returned through postExecute; only
	 * REQUEST_SET_CONFIG closes the activity.
	 */
	private final static int REQUEST_SET_CONFIG = 1;
	private final static int REQUEST_RESET_CONFIG = 2;
	private final static int REQUEST_SET_CONFIG_2 = 3;

	/**
	 * Request codes for startActivityForResult. They share numbers with the Recorder codes above,
	 * but those come back through postExecute, not onActivityResult.
	 */
	private static final int REQUEST_CODE_AUTH_GOOGLE_DRIVE = 0;
	private static final int REQUEST_CODE_AUTH_DROPBOX = 1;
	private static final int REQUEST_CODE_WEBVIEW = 2;

	/**
	 * mUID and mPwd come from the intent; mUID is also the suffix of every per-camera preference
	 * key.
	 */
	private String mUID;
	private String mPwd;
	/**
	 * Recorder address and MAC: read from preferences in onCreate, then replaced by whatever the
	 * search finds or the user picks.
	 */
	private String mIP, mMAC;
	private String mNickname;
	/**
	 * mRecordMode holds a recorder's RECORD_MODE ("0" or "1" select a spinner row), or the spinner
	 * position as text when quit runs on a CS-QV40B.
	 */
	private String mModel,mSmacameModel, mRecordMode;

	/**
	 * CLOUD_DROPBOX, CLOUD_GOOGLE or null; quit warns and stops while this is null.
	 */
	private String mSelectedCloud;
	/**
	 * OAuth tokens returned by the auth activities or cached in preferences; quit passes all four
	 * to the recorder, and a reset nulls them.
	 */
	private String mDropboxtoken;
	private String mDropboxrefresh;

	private String mGoogletoken;
	private String mGooglerefresh;

	/**
	 * True for a recorder that serves several cameras; such recorders report free slots in
	 * remain_num and are matched through SearchLANRecorderCamera.
	 */
	private boolean mIsMulti;
	boolean isRecording;		// 録画する、しないの選択フラグ

	// Widget
	private TextView txtRecorderModel;
	private TextView txtRecorderIP;
	private TextView txtRecorderMac;
	private TextView txtCloudStorage;
	private Spinner spinRecordingMode;
	private Button btnSearch;
	private Switch swRecording;
	private Switch swDownAlert;
	private Button btnCancel;
	private Button btnOK;
	private Button btnCloudStorage;
	private Button btnReset;
	private ProgressBar mProgressBar;
	private ViewGroup pnlRecordSetting;
	private ImageView lineRecordSetting;

	/**
	 * Private preferences file "cloud_recording"; per-camera keys are MODEL_, IP_, MAC_ and CLOUD_
	 * followed by the UID.
	 */
	private SharedPreferences prefs_recorder;

	/**
	 * Set by showView once a model is shown; while true, a list refresh leaves this camera's own
	 * recorder out of deviceList.
	 */
	private boolean isSetUid = false;
	/**
	 * Change flags handed to setConfigRecordingDownAlert so that the recorder is sent only the
	 * parts that changed; a reset clears all three.
	 */
	private boolean isCloudRecoderChanged = false;
	private boolean isDownAlertChanged = false;
	private boolean isRecordingChanged = false;

	/**
	 * Used once this camera's recorder is known: quit checks that a recorder and a cloud are
	 * chosen, then sends the config.
	 */
	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			quit(true);
		}
	};

    /**
     * Swapped in by the search when this UID is not registered; OK then only closes the screen.
     */
    private View.OnClickListener btnOKUnregisteredOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

	private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			{
				Debug.i(TAG, "btnCancelOnClickListener::" + "mModel="+mModel + ", mIP="+mIP + ", mMAC="+mMAC + " , mSelectedCloud="+mSelectedCloud);
				Debug.d(TAG, "btnCancelOnClickListener::" + "isCloudRecoderChanged="+isCloudRecoderChanged + ", isDownAlertChanged="+isDownAlertChanged + ", isRecordingChanged="+isRecordingChanged + "::btnOK.setEnabled(true)");

				// Cancel still keeps the cloud chosen in this session: it is written to
				// preferences when it differs from the stored value or none is stored.
				if (mSelectedCloud!=null && mUID!=null) {
					String lastSelectedCloud = prefs_recorder.getString("CLOUD_"+mUID, null);
					if (lastSelectedCloud==null || (!lastSelectedCloud.equals(mSelectedCloud))) {
						SharedPreferences.Editor editor = prefs_recorder.edit();
						editor.putString("CLOUD_"+mUID, mSelectedCloud);
						editor.apply();
					}
				} 

				finish();
			}
		}
	};

	/**
	 * Written by the search task's onPostExecute on the UI thread and read by
	 * SearchResultListAdapter and both item-click handlers by position.
	 */
	private List<Recorder.RecorderDeviceInfo> deviceList = new ArrayList<Recorder.RecorderDeviceInfo>();
	/**
	 * Opens a dialog listing recorders on the LAN and starts a fresh search into it; picking a row
	 * makes that recorder the target.
	 */
	private View.OnClickListener btnSearchOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CloudRecorderSettingActivity.this);

			dlg = builder.create();
            dlg.setTitle(getText(R.string.dialog_LanSearchRecorder));
            dlg.setIcon(android.R.drawable.ic_menu_more);
			LayoutInflater inflater = dlg.getLayoutInflater();
			View view = inflater.inflate(R.layout.search_device, null);
			dlg.setView(view);
			ListView listView = view.findViewById(R.id.lstSearchResult);
			final Button btnRefresh = view.findViewById(R.id.btnRefresh);
			final ProgressBar progress = view
					.findViewById(R.id.progress2);
			progress.setVisibility(View.VISIBLE);
			/*
			 * set adapter here
			 */
			deviceList.clear();

			// A new adapter is bound to this dialog's list, so notifyDataSetChanged in
			// onPostExecute updates the dialog that is open.
			adapter_recorder = new SearchResultListAdapter(dlg.getLayoutInflater());
			listView.setAdapter(adapter_recorder);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The click position indexes deviceList directly, so the list must not change
					// between drawing the dialog and the click.
					Recorder.RecorderDeviceInfo _item = deviceList.get(position);
					// 登録数が上限に達しているレコーダはWeb画面へ誘導する
					if (_item.isMulti()) {
						// A multi-camera recorder with no free slots (remain_num 0) can still be
						// picked when it already lists this UID; any other full recorder sends the
						// user to its web page.
						if ((_item.remain_num == 0) && (!mUID.equals(_item.UID))) {
							dlg.dismiss();
							recorder_webView(_item.IP, _item.MODEL, "btnSearchOnClickListener");
							return;
						}
					}
					Debug.d(TAG, "FWVER=" + _item.FWVER);
					// A DB-WRT01-CR without H.265 support only gets a firmware-update notice, and
					// nothing is selected.
					if (_item.MODEL.equals("DB-WRT01-CR") && _item.isH265() == false) {
						// バージョンエラー
						String msg = String.format(getText(
								R.string.tipsRecorderFirmUpdate).toString(),
								_item.MODEL);

						Debug.d(TAG, "FWVER=" + _item.FWVER + " " + msg);

						new AlertDialog.Builder(CloudRecorderSettingActivity.this)
								.setTitle(R.string.txtRecorderSettings)
								.setMessage(msg)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												/* nothing */
											}
										}).show();

						dlg.dismiss();
						return;
					} else {
						// Picking a recorder marks all three settings as changed, so quit sends
						// the full configuration to the new target.
						swRecording.setEnabled(true);
						swDownAlert.setEnabled(true);

						Debug.d(TAG, "btnOK.setEnabled(true)@onItemClick");
						btnOK.setEnabled(true);
						isCloudRecoderChanged = true;
						isDownAlertChanged = true;
						isRecordingChanged = true;

						btnReset.setEnabled(true);
						btnCloudStorage.setEnabled(true);

	                    // 記録画質設定が可能なバージョンの場合のみ表示する
	                    if (check40B(mSmacameModel, _item.FWVER)) {
	                        lineRecordSetting.setVisibility(View.VISIBLE);
	                        pnlRecordSetting.setVisibility(View.VISIBLE);
	                    }

	                    mIP = _item.IP;
						mModel = _item.MODEL;
						mIsMulti = _item.isMulti();
						mRecordMode = _item.RECORD_MODE;

						// Binds this camera's UID and password to the picked recorder's address;
						// quit and the cloud chooser go through this object.
						mRecorder = new Recorder(mUID, mPwd, _item.IP, mModel,
								mIsMulti);
						mMAC = _item.MAC;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

                        // cloud is passed as null, so the storage label reads "unselected" until a
                        // cloud is chosen.
                        showView(_item.MODEL, _item.IP, _item.MAC, true, null, _item.RECORD_MODE);

						isSetRecoder = true;
						setButton();

	                    // --------------------------------------
	                    // ボタン状態設定
	                    // --------------------------------------
	                    if (_item.RECORD.equals(STATUS_RECORDING_GOOGLE)) {
	                        swRecording.setChecked(true);
	                    }
	                    else
	                    	if (_item.RECORD.equals(STATUS_RECORDING_DROPBOX)) {
	                        	swRecording.setChecked(true);
	                    	}
	                    	else {
	                    		swRecording.setChecked(false);
	                    	}
	                    //
	                    if (_item.ALERT.equals("1")) {
	                        swDownAlert.setChecked(true);
	                    }
	                    else {
	                        swDownAlert.setChecked(false);
	                    }

						// ﾎﾟｯﾌﾟｱｯﾌﾟを閉じる
						dlg.dismiss();
					}
				}
			});
			// A PENDING or FINISHED task is replaced and run again; a RUNNING one is left alone,
			// so taps during a search do nothing.
			btnRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					switch (mSearchLANAsyncTask.getStatus()) {
					case PENDING:
						Debug.d(TAG, "mSearchLANAsyncTask.State=PENDING");
						mSearchLANAsyncTask = new SearchLANAsyncTask(mUID,
								progress);
						mSearchLANAsyncTask.execute();
						break;
					case RUNNING:
						Debug.d(TAG, "mSearchLANAsyncTask.State=RUNNING");
						break;
					case FINISHED:
						Debug.d(TAG, "mSearchLANAsyncTask.State=FINISHED");
						mSearchLANAsyncTask = new SearchLANAsyncTask(mUID,
								progress);
						mSearchLANAsyncTask.execute();
						break;
					}
				}
			});
			dlg.show();

			Debug.d(TAG, "btnSearch.setEnabled(true);");

				btnSearch.setEnabled(true);
			MyHandler mHandler = new MyHandler(CloudRecorderSettingActivity.this);

			// The two-argument constructor lets the task apply a registered recorder automatically
			// only when no model, IP or MAC was saved for this UID.
			mSearchLANAsyncTask = new SearchLANAsyncTask(mUID, progress);
			mSearchLANAsyncTask.execute();
		}
	};

	/**
	 * Cloud chooser for a registered recorder: Dropbox reuses a cached token or starts Dropbox
	 * auth, and Google Drive always starts Google auth.
	 */
	private View.OnClickListener btnCloudStorageOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			CharSequence[] items = { //
			getText(R.string.txtCloudDropbox), //
					getText(R.string.txtCloudGoogleDrive), //
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CloudRecorderSettingActivity.this)
					.setTitle(R.string.select_cloud)
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// A recorder known only from preferences gets a Recorder built from
							// the saved IP and model here.
							if (mRecorder == null) {
								mRecorder = new Recorder(mUID, mPwd, mIP,
										mModel, mIsMulti);
							}
							isRecording = swRecording.isChecked();
							// When recording is on and was changed in this session, setRecording
							// is sent to the recorder before the storage switches.
							if (isRecording && isRecordingChanged)  {
							    mRecorder.setRecording(0L, false, "", null, 3);
							}

							switch (which) {
							case 0:
								isCloudRecoderChanged = true;

								// A cached Dropbox token lets this branch skip the auth screen
								// completely.
								mDropboxtoken = prefs_recorder.getString(
										"dropboxtoken", null);
								mDropboxrefresh = prefs_recorder.getString(
										"dropboxrefresh", null);

								// ------------------------------------
								// already auth at above
								// ------------------------------------
								if (mDropboxtoken != null) {

									mProgressBar.setVisibility(View.VISIBLE);

									// Listeners are detached first so that the setChecked(true)
									// below does not count as a user change; the delayed runnable
									// attaches them again.
									swRecording
											.setOnCheckedChangeListener(null);
									swDownAlert
											.setOnCheckedChangeListener(null);

									// 録画、Download通知、の操作ロック
									swRecording.setEnabled(false);
									swDownAlert.setEnabled(false);

									mSelectedCloud = CLOUD_DROPBOX;
									swRecording.setChecked(true);

									txtCloudStorage.setText(R.string.txtCloudDropbox);

									// 15秒間だけ録画、Download通知の操作をロック
									new Handler().postDelayed(new Runnable() {
										public void run() {

											swRecording
													.setOnCheckedChangeListener(CloudRecorderSettingActivity.this);
											swDownAlert
													.setOnCheckedChangeListener(CloudRecorderSettingActivity.this);

											// 録画、Download通知、の操作解除
											swRecording.setEnabled(true);
											swDownAlert.setEnabled(true);

											mProgressBar
													.setVisibility(View.GONE);
											btnOK.setEnabled(true);
										}
									}, SETCONFIG_DELAY_2);

									// Saved at once, so the Dropbox choice stays even if the user
									// leaves without pressing OK.
									SharedPreferences.Editor editor = prefs_recorder.edit();
									editor.putString("CLOUD_"+mUID, mSelectedCloud);
									editor.apply();

								} else {
									// With no cached token, AuthDropboxActivity is started;
									// onActivityResult stores its tokens and selects Dropbox.
									Intent intent = new Intent();
									intent.setClass(
											CloudRecorderSettingActivity.this,
											AuthDropboxActivity.class);
									startActivityForResult(intent,
											REQUEST_CODE_AUTH_DROPBOX);
								}
								break;
							// Choosing Google leaves recording and download alert off and
							// disabled until its auth screen hands back the tokens.
							case 1:
								isCloudRecoderChanged = true;

								swRecording.setEnabled(false);
								swDownAlert.setEnabled(false);

								swRecording.setChecked(false);
								swDownAlert.setChecked(false);

								mSelectedCloud = CLOUD_GOOGLE;
								txtCloudStorage
										.setText(R.string.txtCloudGoogleDrive);

								// Written before auth finishes, so Google stays the stored choice
								// even when the auth screen is cancelled.
								SharedPreferences.Editor editor = prefs_recorder.edit();
								editor.putString("CLOUD_"+mUID, mSelectedCloud);
								editor.apply();

								// The model goes to the auth screen; onActivityResult also uses
								// mModel to pick where the Google tokens are saved.
								Intent intent = new Intent(CloudRecorderSettingActivity.this, AuthGoogleDriveActivity.class);
								intent.putExtra("model", mModel);
								startActivityForResult(intent, REQUEST_CODE_AUTH_GOOGLE_DRIVE);

								break;
							}
						}
					});
			dlg = builder.create();
			dlg.show();
		}
	};

	// btnCloudStorageUnregisteredOnClickListenerは未登録の場合だけ使用される．
	private View.OnClickListener btnCloudStorageUnregisteredOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			CharSequence[] items = { //
			getText(R.string.txtCloudGoogleDrive), //
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CloudRecorderSettingActivity.this)
					.setTitle(R.string.select_cloud)
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// No auth screen is started for an unregistered camera: only the
								// choice is saved, and OK (the unregistered listener at this
								// point) just closes.
								isCloudRecoderChanged = true;

								btnOK.setEnabled(true);

								swRecording.setEnabled(false);
								swDownAlert.setEnabled(false);

								swRecording.setChecked(false);
								swDownAlert.setChecked(false);

								mSelectedCloud = CLOUD_GOOGLE;
								txtCloudStorage.setText(R.string.txtCloudGoogleDrive);

								SharedPreferences.Editor editor = prefs_recorder.edit();
								editor.putString("CLOUD_"+mUID, mSelectedCloud);
								editor.apply();

								break;
							}
						}
					});
			dlg = builder.create();
			dlg.show();
		}
	};

	private boolean isSetRecoder = false;
	private boolean isSetCloud = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_recorder_setting);

		// Every per-camera value read and written by this screen lives in this file.
		prefs_recorder = getSharedPreferences("cloud_recording",
				Context.MODE_PRIVATE);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// getExtras must not be null: the launching intent has to carry dev_uid, view_pwd,
		// nickname and smacame_model.
		mUID = extras.getString("dev_uid");
		mPwd = extras.getString("view_pwd");
		mNickname = extras.getString("nickname");
		mSmacameModel = extras.getString("smacame_model");

	    Toolbar toolbar = findViewById(R.id.toolbar);
	    toolbar.setLogo(R.drawable.ic_launcher);
	    toolbar.setTitle(mNickname);
	    toolbar.setBackgroundColor(0xffdddddd);
	    setSupportActionBar(toolbar);

		mProgressBar = findViewById(R.id.progress);

		btnOK = findViewById(R.id.btnOK);
		btnCancel = findViewById(R.id.btnCancel);
		btnOK.setOnClickListener(btnOKOnClickListener);
		btnCancel.setOnClickListener(btnCancelOnClickListener);
		// OK stays disabled until a recorder is picked, a switch changes or a cloud is chosen.
		btnOK.setEnabled(false);

		btnSearch = findViewById(R.id.btnSearchRecorder);
		btnSearch.setOnClickListener(btnSearchOnClickListener);

		txtRecorderModel = findViewById(R.id.txtRecorderModel);
		txtRecorderIP = findViewById(R.id.txtRecorderIP);
		txtRecorderMac = findViewById(R.id.txtRecorderMac);
		txtCloudStorage = findViewById(R.id.txtCloudStorage);

		btnCloudStorage = findViewById(R.id.btnCloudStorage);
		btnCloudStorage.setEnabled(false);

        spinRecordingMode = findViewById( R.id.spinRecordingMode );
        pnlRecordSetting = findViewById(R.id.panelRecordSetting);
        lineRecordSetting = findViewById(R.id.lineRecordSetting);
        // The recording-quality row stays hidden until check40B accepts a found or picked
        // recorder's firmware.
        lineRecordSetting.setVisibility(View.GONE);
        pnlRecordSetting.setVisibility(View.GONE);

        // CS-QV40Bの場合は記録画質の選択肢を設定する
        if (mSmacameModel != null && mSmacameModel.equals("CS-QV40B")) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    this, R.array.recording_mode_cloud, android.R.layout.simple_spinner_item );
            adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
            spinRecordingMode.setAdapter( adapter );

            // コールバック設定
            spinRecordingMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

		// Values from earlier sessions show which recorder this camera was last bound to; the
		// search below may replace them.
		mModel = prefs_recorder.getString("MODEL_"+mUID, null);
		mIP = prefs_recorder.getString("IP_"+mUID, null);
		mMAC = prefs_recorder.getString("MAC_"+mUID, null);
		mSelectedCloud = prefs_recorder.getString("CLOUD_"+mUID, null);
		Debug.i(TAG, "onCreate::" + "mModel="+mModel + ", mIP="+mIP + ", mMAC="+mMAC + " , mSelectedCloud="+mSelectedCloud);

		// Passing true makes the first search either apply the registered recorder or open the
		// picker. onPostExecute runs on the UI thread after onCreate returns, so the switches
		// found below are ready by then.
		mSearchLANAsyncTask = new SearchLANAsyncTask(true, mUID, mProgressBar);
		mSearchLANAsyncTask.execute();

		swRecording = findViewById(R.id.swRecording);
		swRecording.setOnCheckedChangeListener(this);
		swDownAlert = findViewById(R.id.swDownAlert);
		swDownAlert.setOnCheckedChangeListener(this);
		// Both switches stay locked until a recorder is known.
		swRecording.setEnabled(false);
		swDownAlert.setEnabled(false);

		btnCloudStorage.setOnClickListener(btnCloudStorageOnClickListener);

		btnReset = findViewById(R.id.btnReset);
		btnReset.setEnabled(false);

		// Reset asks first; on OK it wipes saved state, clears the screen and, 5 s later, tells
		// the recorder to reset.
		btnReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strMsg = String.format(getText(
						R.string.tipsRecorderReset).toString(), mNickname,
						mModel);

				new AlertDialog.Builder(CloudRecorderSettingActivity.this)
						.setTitle(R.string.txtRecorderReset)
						.setMessage(strMsg)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										mProgressBar.setVisibility(View.VISIBLE);

										// clear() removes every key in the file, including other
										// UIDs' entries and the cached tokens; commit writes it at
										// once.
										prefs_recorder.edit().clear().commit();

										mDropboxtoken = null;
										mDropboxrefresh = null;
										mGoogletoken = null;
										mGooglerefresh = null;

										// Without a known IP, only the preferences and tokens are
										// cleared; the screen and the recorder are left as they
										// are.
										if (mIP != null) {
											mResetRecorder = new Recorder(mUID,
													mPwd, mIP,
													mModel, mIsMulti );
											mRecorder = null;

											mIP = null;
											mModel = null;
											mIsMulti = false;

											isSetUid = false;

											mRecordMode = null;
											mMAC = null;

											txtRecorderModel.setText("");
											txtRecorderIP.setText("");
											txtRecorderMac.setText("");
											txtCloudStorage.setText("");

											swRecording.setEnabled(false);
											swDownAlert.setEnabled(false);

											swRecording.setChecked(false);
											swDownAlert.setChecked(false);

											btnReset.setEnabled(false);
											btnCloudStorage.setEnabled(false);

											btnOK.setEnabled(false);

											isCloudRecoderChanged = false;
											isDownAlertChanged = false;
											isRecordingChanged = false;

											// resetConfig reports through preExecute/postExecute
											// with REQUEST_RESET_CONFIG, which hides the progress
											// bar but keeps the screen open.
											new Handler()
													.postDelayed(
															new Runnable() {
																public void run() {
																	mResetRecorder
																			.resetConfig(CloudRecorderSettingActivity.this,
																					REQUEST_RESET_CONFIG);
																}
															}, ON_OFF_DELAY);
										}
									}
								}).setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										/* nothing */
									}
								}).show();
			}
		});

	}

	/**
	 * Saves the recorder and cloud under this UID's keys; quit calls it right after starting the
	 * config request, before the recorder answers.
	 */
	private void savePref(String model, String ip, String mac, String cloud) {
		// ----------------------------------------------------------------
		// レコーダ情報とクラウドの選択を保存する
		// ----------------------------------------------------------------
		SharedPreferences.Editor editor = prefs_recorder.edit();
		editor.putString("MODEL_"+mUID, model);
		editor.putString("IP_"+mUID, ip);
		editor.putString("MAC_"+mUID, mac);
		editor.putString("CLOUD_"+mUID, cloud);
		editor.apply();
	}

	/**
	 * 無事に登録済みクラウドレコーダが見つかったとき、または、クラウドレコーダへの接続が終わって ユーザ操作する準備が完了したとき、に呼ばれる．
	 */
	private void showView(String model, String ip, String mac, boolean on_off, String cloud, String record_mode) {

		// A shown model marks this UID as bound; the search uses that to leave its own entry out
		// of the list.
		if (model != null) {
			txtRecorderModel.setText(model);
			isSetUid = true;
		}
		if (ip != null) {
			txtRecorderIP.setText(ip);
		}
		if (mac != null) {
			txtRecorderMac.setText(mac);
		}

	    // "0" and "1" select the first and second spinner rows; any other value leaves the spinner
	    // unchanged.
	    if (record_mode != null) {
	            if (record_mode.equals("0")) {
	                spinRecordingMode.setSelection(0);
	            }
	            else {
	                if (record_mode.equals("1")) {
	                    spinRecordingMode.setSelection(1);
	                }
	            }
	    }
		

		// on_off sets whether the switches are enabled, but a non-empty cloud label below enables
		// them anyway.
		swRecording.setEnabled(on_off);
		swDownAlert.setEnabled(on_off);

		if (cloud == null || cloud.length() == 0) {
			txtCloudStorage.setText(R.string.txtCloudUnselected);
		} else {
			txtCloudStorage.setText(cloud);
			swRecording.setEnabled(true);
			swDownAlert.setEnabled(true);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back does what Cancel does: it keeps a changed cloud choice, then closes and consumes
		// the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			{
				// フラグによりOKボタン押下された状態と判断して、クラウドだけ設定しておく．
				Debug.i(TAG, "btnCancelOnClickListener::" + "mModel="+mModel + ", mIP="+mIP + ", mMAC="+mMAC + " , mSelectedCloud="+mSelectedCloud);
				
				if (mSelectedCloud!=null && mUID!=null) {
					String lastSelectedCloud = prefs_recorder.getString("CLOUD_"+mUID, null);
					if (lastSelectedCloud==null || (!lastSelectedCloud.equals(mSelectedCloud))) {
						SharedPreferences.Editor editor = prefs_recorder.edit();
						editor.putString("CLOUD_"+mUID, mSelectedCloud);
						editor.apply();
					}
				} 
				finish();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Checks that a recorder and a cloud are chosen, then sends all settings in one Recorder call;
	 * the screen closes in postExecute, not here.
	 */
	private void quit(boolean quitNow) {
		if (mRecorder == null) {

			//スマートクラウドレコーダが選択されていない場合
			showAlert(this, getText(R.string.tips_warning),
					getText(R.string.tips_select_recorder),
					getText(R.string.ok));
			return;
		}

		if (mSelectedCloud == null) {

			//クラウドストレージが選択されていない場合
			showAlert(this, getText(R.string.tips_warning),
					getText(R.string.tips_select_cloud),
					getText(R.string.ok));
			return;
		}

		//record mode
        mRecordMode = null;
        // mSmacameModel must be non-null here; on a CS-QV40B the spinner position becomes the
        // mode, so the second row gives "1".
        if (mSmacameModel.equals("CS-QV40B")) {
            mRecordMode = spinRecordingMode.getSelectedItemPosition() + "";
        }

		// クラウドストレージ、録画、アラート、の設定をクラウドレコーダとやり取りしている．
		boolean isCheckSwRecording = swRecording.isChecked();
		boolean isCheckSwAlert = swDownAlert.isChecked();
		// Sends the three change flags with both token pairs and the switch states;
		// REQUEST_SET_CONFIG makes postExecute finish the activity.
		mRecorder.setConfigRecordingDownAlert(
				isCloudRecoderChanged, isDownAlertChanged, isRecordingChanged,
				mGoogletoken,
				mGooglerefresh,
				mDropboxtoken,
				mDropboxrefresh,
				isCheckSwRecording,
				mSelectedCloud, 
				mRecordMode, isCheckSwAlert, this, REQUEST_SET_CONFIG);

		savePref(mModel, mIP, mMAC, mSelectedCloud);
		Debug.i(TAG, "quit::" + "mModel="+mModel + ", mIP="+mIP + ", mMAC="+mMAC + " , mSelectedCloud="+mSelectedCloud);
	}

	@Override
	public void preExecute(int request) {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void postExecute(int request, String json) {
		mProgressBar.setVisibility(View.GONE);
    	if (request == REQUEST_SET_CONFIG) { // finish this actviity
	        finish();
		}
	}

	/* スマートクラウドレコーダの設定を行う */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is handled; a cancelled auth leaves the switches as the chooser set them,
		// which after choosing Google is off and disabled.
		if (resultCode == RESULT_OK) {
			Bundle extra = data.getExtras();
			SharedPreferences.Editor editor = prefs_recorder.edit();

			if (requestCode == REQUEST_CODE_AUTH_DROPBOX) {// クラウドストレージの接続状態の更新
				mDropboxtoken = extra.getString("dropboxtoken");
				mDropboxrefresh = extra.getString("dropboxrefresh");
				Debug.d(TAG,
						"dropboxtoken@onActivityResult:dropboxtoken="
								+ (mDropboxtoken != null ? "(set)" : null) + ", dropboxrefresh="
								+ (mDropboxrefresh != null ? "(set)" : null));

				// Dropbox returned no token: the switches are unlocked and the method returns
				// before apply, so nothing here is saved.
				if (mDropboxtoken == null) {
					swRecording.setEnabled(true);
					swDownAlert.setEnabled(true);
					return;
				}

				editor.putString("dropboxtoken", mDropboxtoken);
				editor.putString("dropboxrefresh", mDropboxrefresh);

				txtCloudStorage.setText(R.string.txtCloudDropbox);

				isSetCloud = true;
				setButton();

				btnOK.setEnabled(true);

			} else if (requestCode == REQUEST_CODE_AUTH_GOOGLE_DRIVE) {
				mGoogletoken = extra.getString("googletoken");
				mGooglerefresh = extra.getString("googlerefresh");

				// VR500-CR の場合は別のgoogletokenとgooglerefreshを使う
				if (mModel.equals("VR500-CR")) {
					Debug.d(TAG, "prefs_recorder.putString::VR500-CR");
					editor.putString("googletoken_vr500_cr", mGoogletoken);
					editor.putString("googlerefresh_vr500_cr", mGooglerefresh);
				} else {
					Debug.d(TAG, "prefs_recorder.putString::DB-WRT01-CR");
					editor.putString("googletoken", mGoogletoken);
					editor.putString("googlerefresh", mGooglerefresh);
				}

				Debug.d(TAG, "googletoken@onActivityResult:" + (mGoogletoken != null ? "(set)" : null));
				Debug.d(TAG, "googlerefresh@onActivityResult:" + (mGooglerefresh != null ? "(set)" : null));

				txtCloudStorage.setText(R.string.txtCloudGoogleDrive);

				isSetCloud = true;

				btnOK.setEnabled(true);
				setButton();
			} else if (requestCode == REQUEST_CODE_WEBVIEW) {
				Toast.makeText(CloudRecorderSettingActivity.this, "callback recorder_webView", Toast.LENGTH_LONG).show();
			}

			// The storage choice follows the auth that returned; a web-view result leaves
			// mSelectedCloud as it was but still writes it.
			if (requestCode == REQUEST_CODE_AUTH_DROPBOX) {
				mSelectedCloud = CLOUD_DROPBOX;
			} else if (requestCode == REQUEST_CODE_AUTH_GOOGLE_DRIVE) {
				mSelectedCloud = CLOUD_GOOGLE;
			}

			editor.putString("CLOUD_"+mUID, mSelectedCloud);
			editor.apply();

			// Turning recording on here runs onCheckedChanged, which marks recording as changed
			// and enables OK.
			if (mRecorder != null) {
				swRecording.setChecked(true);
			}
		}
	}

	// 録画/Download通知の切換
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.swDownAlert:
			isDownAlertChanged = true;
			{
				Debug.d(TAG, "btnOK.setEnabled(true)@R.id.swDownAlert");
				btnOK.setEnabled(true);
			}
			break;
		case R.id.swRecording:
			isRecordingChanged = true;
			{
				Debug.d(TAG, "btnOK.setEnabled(true)@R.id.swRecording");
				btnOK.setEnabled(true);
			}
			break;

		}
	}

	/**
	 * Runs LAN discovery off the UI thread and, on the UI thread, either applies this UID's
	 * registered recorder or refreshes deviceList for the dialogs.
	 */
	class SearchLANAsyncTask extends
			AsyncTask<Integer, Bundle, List<Recorder.RecorderDeviceInfo>> {
		String search_uid = null;
		boolean b_found = false;
		ProgressBar progressBar = null;
		/**
		 * When true, onPostExecute applies a registered recorder or opens the picker; when false,
		 * it only refreshes the list in the open dialog.
		 */
		boolean isAuthenticatedCloudLisAdd = false;

		/**
		 * The flag is true only when model, IP and MAC were all missing from preferences, so a
		 * camera with a saved recorder just refreshes the list.
		 */
		public SearchLANAsyncTask(String uid, final ProgressBar progressBar) {
			if (mIP == null && mModel == null && mMAC == null) {
				isAuthenticatedCloudLisAdd = true;
			}
			this.search_uid = uid;
			this.progressBar = progressBar;
		}

		public SearchLANAsyncTask(boolean isAuthenticatedCloudLisAdd,
				String uid, final ProgressBar progressBar) {
			this.isAuthenticatedCloudLisAdd = isAuthenticatedCloudLisAdd;
			this.search_uid = uid;
			this.progressBar = progressBar;
		}

		@Override
		protected List<Recorder.RecorderDeviceInfo> doInBackground(Integer... arg0) {
			if (mRecorderSearch == null) {
				mRecorderSearch = new Recorder();
			}
			List<Recorder.RecorderDeviceInfo> recorderList = mRecorderSearch.SearchLANRecorder();
			// A null result is treated as an empty list, so the loops below and onPostExecute can
			// iterate it.
			if (recorderList == null) {
				recorderList = new ArrayList<Recorder.RecorderDeviceInfo>();
			}
			if (search_uid != null) {
				for (Recorder.RecorderDeviceInfo item : recorderList) {
					if (item != null) {
						// A multi-camera recorder is asked for its camera list, and this UID's
						// entry is attached to the item; continue skips the direct UID check that
						// single recorders get.
						if (item.isMulti()) {
							List<Recorder.RecorderDeviceInfo> camera_list = mRecorderSearch.SearchLANRecorderCamera(mUID);
							for (Recorder.RecorderDeviceInfo citem : camera_list) {
								if (mUID.equals(citem.UID)) {
									b_found = true;
									item.setCameraInfo(citem);
									Debug.d(TAG, "found::" + item.MODEL + "::" + mUID);
								}
							}
							continue;
						}

						if (mUID.equals(item.UID)) {
							b_found = true;
							Debug.d(TAG, "found::" + item.MODEL + "::" + mUID);
						}
					}
				}
			}
			return recorderList;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(List<Recorder.RecorderDeviceInfo> deviceInfolist) {
			super.onPostExecute(deviceInfolist);
			// Whether this UID is registered decides which Cloud and OK listeners apply from now
			// on.
			if (b_found) {
				btnCloudStorage.setOnClickListener(btnCloudStorageOnClickListener);
				btnOK.setOnClickListener(btnOKOnClickListener);
			}
			else {
				// Unregistered: the cloud button offers only Google, and OK just closes.
				btnCloudStorage.setEnabled(true);
				btnCloudStorage.setOnClickListener(btnCloudStorageUnregisteredOnClickListener);
                btnOK.setOnClickListener(btnOKUnregisteredOnClickListener);
			}
			progressBar.setVisibility(View.GONE);

			if (search_uid != null && isAuthenticatedCloudLisAdd) {
				if (b_found) {
					boolean isRecording = false;
					for (Recorder.RecorderDeviceInfo item : deviceInfolist) {
						if (item == null) {
							continue;
						}
						// Only the entry whose UID matches is applied; each match dismisses any
						// open dialog and rebuilds mRecorder.
						if (search_uid.equals(item.UID)) {
							if (dlg != null) {
								dlg.dismiss();
							}

							Debug.i(TAG, "Found regist recorder.!");

							btnReset.setEnabled(true);
							btnCloudStorage.setEnabled(true);

							// Listeners are detached while the recorder's state is copied, so the
							// copy is not counted as a user change.
							swRecording.setOnCheckedChangeListener(null);
							// RECORD "1" or "2" means the recorder is recording; isRecording then
							// also enables the switches through showView.
							if (item.RECORD.equals("1")) {
								swRecording.setChecked(true);
								isRecording = true;
							} else if (!item.RECORD.equals("2")) {
								swRecording.setChecked(false);
							}
							else {
								swRecording.setChecked(true);
								isRecording = true;
							}

							swRecording.setOnCheckedChangeListener(CloudRecorderSettingActivity.this);
							swDownAlert.setOnCheckedChangeListener(null);
							if (item.ALERT.equals("1")) {
								swDownAlert.setChecked(true);
							} else {
								swDownAlert.setChecked(false);
							}
							swDownAlert.setOnCheckedChangeListener(CloudRecorderSettingActivity.this);

							// The recorder's own CLOUD value overrides the choice loaded from
							// preferences; unknown values leave it unchanged and the label
							// "unselected".
							String cloud = null;
							if (item.CLOUD != null) {
								if (item.CLOUD.equals(CLOUD_DROPBOX)) {
									cloud = getString(R.string.txtCloudDropbox);
									mSelectedCloud = CLOUD_DROPBOX;
								} else if (item.CLOUD.equals(CLOUD_GOOGLE)) {
									cloud = getString(R.string.txtCloudGoogleDrive);
									mSelectedCloud = CLOUD_GOOGLE;
								}
							}

							mIP = item.IP;
							mModel = item.MODEL;
							mIsMulti = item.isMulti();
							mRecordMode = item.RECORD_MODE;
							mMAC = item.MAC;
							
							Debug.i(TAG, "Found regist recorder.!::" + "mModel="+mModel + ", mIP="+mIP + ", mMAC="+mMAC + " , mSelectedCloud="+mSelectedCloud);

							mRecorder = new Recorder(mUID, mPwd, item.IP,
									mModel, mIsMulti);

                            // 記録画質設定が可能なバージョンの場合のみ表示する
                            if (mSmacameModel!=null) {
								if (check40B(mSmacameModel, item.FWVER)) {
	                            	lineRecordSetting.setVisibility(View.VISIBLE);
	                                pnlRecordSetting.setVisibility(View.VISIBLE);
	                            }
                            }
							showView(item.MODEL, item.IP, item.MAC, isRecording, cloud, mRecordMode);
						}
					}

				} else 
				{
					// Not registered: null entries are dropped, and the picker opens only when at
					// least one recorder answered.
					deviceList.clear();
					for (Recorder.RecorderDeviceInfo item : deviceInfolist) {
						if (item == null) {
							continue;
						}
						deviceList.add(item);
					}

					// clear adapter data
					if (adapter_recorder != null) {
						adapter_recorder.notifyDataSetChanged();
						Debug.w(TAG, "adapter_recorder.notifyDataSetChanged-1");
					}

					if (deviceList.size() > 0) {
						showRecorderPicker(isAuthenticatedCloudLisAdd, search_uid);
					}
				}

			} else {

				// Refresh for an open dialog: once this UID is bound, its own recorder is left out
				// so it can't be picked again.
				deviceList.clear();
				for (Recorder.RecorderDeviceInfo item : deviceInfolist) {
					if (item != null) {
						if (mUID.equals(item.UID) && isSetUid) {
							// item.UID == uid is not add at deviceList
							Debug.d(TAG, "found mUID::" + item.UID);
						}
						else {
							deviceList.add(item);
						}
					}
				}
				adapter_recorder.notifyDataSetChanged();
				Debug.w(TAG, "adapter_recorder.notifyDataSetChanged-2");
			}
		}

	}

	/**
	 * Picker opened after a search finds recorders but none registered to this UID; unlike the
	 * search dialog it saves the pick's model, IP and MAC at once.
	 */
	private void showRecorderPicker(final boolean isAuthenticatedCloudLisAdd, final String searchUid) {
		if (dlg != null) {
			dlg.dismiss();
		}
		dlg = new AlertDialog.Builder(
		CloudRecorderSettingActivity.this).create();
        dlg.setTitle(getText(R.string.dialog_LanSearchRecorder));
        dlg.setIcon(android.R.drawable.ic_menu_more);
        LayoutInflater inflater = dlg.getLayoutInflater();
		View view = inflater.inflate(R.layout.search_device, null);
		dlg.setView(view);
		ListView listView = view.findViewById(R.id.lstSearchResult);
		final Button btnRefresh = view.findViewById(R.id.btnRefresh);
		final ProgressBar progress = view
				.findViewById(R.id.progress2);
		// Results are already loaded, so the spinner starts hidden.
		progress.setVisibility(View.GONE);
		/*
		 * set adapter here
		 */
		adapter_recorder = new SearchResultListAdapter(dlg.getLayoutInflater());
		listView.setAdapter(adapter_recorder);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Recorder.RecorderDeviceInfo _item = deviceList.get(position);
				// 登録数が上限に達しているレコーダはWeb画面へ誘導する
				if ((_item.isMulti()) && (_item.remain_num == 0)) {
					dlg.dismiss();
					recorder_webView(_item.IP, _item.MODEL, "showDialog1");
					return;
				}
				Debug.d(TAG, "FWVER=" + _item.FWVER);
				if (_item.MODEL.equals("DB-WRT01-CR") && _item.isH265() == false) {
					// バージョンエラー
					String msg = String.format(getText( R.string.tipsRecorderFirmUpdate).toString(), _item.MODEL);

					Debug.d(TAG, "FWVER=" + _item.FWVER + " " + msg);

					new AlertDialog.Builder(CloudRecorderSettingActivity.this)
							.setTitle(R.string.txtRecorderSettings)
							.setMessage(msg)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											/* nothing */
										}
									}).show();

					dlg.dismiss();
					return;
				}

				swRecording.setEnabled(true);
				swDownAlert.setEnabled(true);

				btnReset.setEnabled(true);
				btnCloudStorage.setEnabled(true);
				btnOK.setEnabled(true);

				isCloudRecoderChanged = true;
				isDownAlertChanged = true;
				isRecordingChanged = true;

                // 記録画質設定が可能なバージョンの場合のみ表示する
                if (check40B(mSmacameModel, _item.FWVER)) {
                	lineRecordSetting.setVisibility(View.VISIBLE);
                    pnlRecordSetting.setVisibility(View.VISIBLE);
                }

				mIP = _item.IP;
				mModel = _item.MODEL;
				mIsMulti = _item.isMulti();
				mRecordMode = _item.RECORD_MODE;

				mRecorder = new Recorder(mUID, mPwd, _item.IP, mModel, _item.isMulti());
				mMAC = _item.MAC;

				try {
					Thread.sleep(1000);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}

				showView(_item.MODEL, _item.IP, _item.MAC, true, null, mRecordMode);

				isSetRecoder = true;
				setButton();

				// ---------------------------------------------------------------
				// ボタン状態設定
				// ---------------------------------------------------------------
				if (_item.RECORD.equals(STATUS_RECORDING_GOOGLE)) {
					swRecording.setChecked(true);
				}
				else {
					if (_item.RECORD.equals(STATUS_RECORDING_DROPBOX)) {
						swRecording.setChecked(true);
					}
					else {
						swRecording.setChecked(false);
					}
				}

				if (_item.ALERT.equals("1")) {
					swDownAlert.setChecked(true);
				} else {
					swDownAlert.setChecked(false);
				}

				SharedPreferences.Editor editor = prefs_recorder.edit();
				editor.putString("MODEL_"+mUID, _item.MODEL);
				editor.putString("IP_"+mUID, _item.IP);
				editor.putString("MAC_"+mUID, _item.MAC);
				editor.apply();
				dlg.dismiss();
			}
		});
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switch (mSearchLANAsyncTask.getStatus()) {
				case PENDING:
					Debug.d(TAG, "mSearchLANAsyncTask.State=PENDING");
					// Refresh keeps the same auto-apply flag and UID, so a new search behaves like
					// the one that opened this picker.
					mSearchLANAsyncTask = new SearchLANAsyncTask(
							isAuthenticatedCloudLisAdd, searchUid, progress);
					mSearchLANAsyncTask.execute();
					break;
				case RUNNING:
					Debug.d(TAG, "mSearchLANAsyncTask.State=RUNNING");
					break;
				case FINISHED:
					Debug.d(TAG, "mSearchLANAsyncTask.State=FINISHED");
					mSearchLANAsyncTask = new SearchLANAsyncTask(
							isAuthenticatedCloudLisAdd, searchUid, progress);
					mSearchLANAsyncTask.execute();
					break;
				}
			}
		});
		dlg.show();
	}

	/**
	 * Shows the message of a Throwable sent in msg.obj as a toast; the weak reference lets the
	 * activity be collected while messages are pending.
	 */
	private static class MyHandler extends Handler {
        private final WeakReference<CloudRecorderSettingActivity> mActivity;

        public MyHandler(CloudRecorderSettingActivity act) {
            mActivity = new WeakReference<CloudRecorderSettingActivity>(act);
        }

        @Override
        public void handleMessage(Message msg) {
			CloudRecorderSettingActivity activity = mActivity.get();
            if (activity == null) {
            	return;
            }

            Throwable throwable = (Throwable) msg.obj;
            Toast.makeText(mActivity.get(), throwable.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Warns that the recorder has reached its registration limit; OK opens MyWebViewActivity on a
	 * page served over plain HTTP from that recorder's IP, with the result handled as
	 * REQUEST_CODE_WEBVIEW.
	 */
	private void recorder_webView(final String ip, final String model, final String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(CloudRecorderSettingActivity.this);
        builder.setTitle(R.string.tips_warning);
        builder.setMessage(getText(R.string.recorder_reg_max));
        builder.setPositiveButton(getText(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                		Intent intent = new Intent();
                		intent.setClass(CloudRecorderSettingActivity.this, MyWebViewActivity.class);
                		String url = "http://" + ip + "/smacam.shtml";
                		intent.putExtra("url", url);
                		intent.putExtra("ip", ip);
                		intent.putExtra("model", model);
                		startActivityForResult(intent, REQUEST_CODE_WEBVIEW);
                		Toast.makeText(CloudRecorderSettingActivity.this, "recorder_webView::"+msg, Toast.LENGTH_LONG).show();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

	// CS-QV40Bで記録画質設定が可能なファームウェアかどうか
    private boolean check40B(String smacameModel, String fwver) {
        if (smacameModel.equals("CS-QV40B")) {
            // "."を除いた数字列の先頭桁を除いて比較する
            String digits = fwver.replaceAll("\\.", "");
            int version = Integer.parseInt(digits.substring(1, digits.length()));

            if (version >= 10800 ) {
                return true;
            }
        }
        return false;
    }

    private void setButton() {

    }

	/**
	 * List rows for deviceList: red marks this camera's own recorder, grey one registered to
	 * another UID, black an unregistered recorder or a full multi-camera one.
	 */
	private class SearchResultListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public SearchResultListAdapter(LayoutInflater inflater) {
            this.mInflater = inflater;
        }

        public int getCount() {
            return deviceList.size();
        }

        public Object getItem(int position) {
            return deviceList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	Recorder.RecorderDeviceInfo item = (Recorder.RecorderDeviceInfo)getItem(position);

            final ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.search_recorder_result, null);

                holder = new ViewHolder();
                holder.model = convertView.findViewById(R.id.model);
                holder.ip = convertView.findViewById(R.id.ip);
                holder.mac = convertView.findViewById(R.id.mac);
                holder.uid = convertView.findViewById(R.id.uid);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.model.setText(item.MODEL);
            holder.ip.setText(item.IP);
            holder.mac.setText(item.MAC);

            if (holder != null) {
                int textColor = Color.BLACK;
                // A full multi-camera recorder shows its UID in black, whatever that UID is.
                if (item.isMulti() && (item.remain_num == 0)) {
                	holder.uid.setText(item.UID);
                }
                else {
                	if ((item.UID != null) && (item.UID.length() != 0)) {
                        if (mUID.equals(item.UID)) {
                            holder.uid.setText(item.UID);
                            textColor = Color.RED;
                        }
                        else {
                            holder.uid.setText(item.UID);
                        	textColor = Color.GRAY;
                        }
                	}
                	else {
                        holder.uid.setText("");
                	}
                }

                holder.model.setTextColor(textColor);
                holder.ip.setTextColor(textColor);
                holder.mac.setTextColor(textColor);
                holder.uid.setTextColor(textColor);
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
        	Recorder.RecorderDeviceInfo item = (Recorder.RecorderDeviceInfo)getItem(position);

            if ((item.UID == null) || (item.UID.length() == 0)
            		|| (!mUID.equals(item.UID))) {
            	return true;
            }

            return false;
        }

        public final class ViewHolder {
            public TextView model;
            public TextView ip;
            public TextView mac;
            public TextView uid;
        }
	}

}
