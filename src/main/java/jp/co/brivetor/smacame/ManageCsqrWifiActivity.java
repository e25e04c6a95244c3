/*
 * Walks the user through joining a camera's own Wi-Fi access point, opening an IOTC session to the
 * camera, and handing the collected values to AddCsqrActivity. onCreate first makes sure Wi-Fi is
 * on and coarse location is granted. It then opens a scan dialog that lists access points whose
 * SSID starts with CS-Q, and picking one enables OK. OK starts ConnectCsqrAsyncTask, which records
 * the current home network, switches Wi-Fi to the camera AP and binds the process to it. The task
 * then finds the camera UID by LAN search and polls session and channel states that the IOTC
 * listener callbacks write into shared static fields. On success it starts AddCsqrActivity; on
 * failure, or when that screen returns without success, the home network is enabled again and the
 * process binding is cleared.
 */
package jp.co.brivetor.smacame;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.st_LanSearchInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.brivetor.util.MobileData;

/**
 * Serves as the IOTC listener for mCamera. It is registered in doInBackground just before the
 * session starts and unregistered in onPause and onActivityResult.
 */
public class ManageCsqrWifiActivity extends BaseCompatActivity implements IRegisterIOTCListener {

    /**
     * Selects the enableNetwork(id, true) branch in connectSmaCameAP, which disables the other
     * configured networks while the camera AP is enabled.
     */
    private static final boolean ENABLENETWORK_DISABLEOTHERS = true;

    private DeviceInfo mDevice;

    /**
     * Holds the Wi-Fi network that was connected when the task started. reConnectHomeAP enables it
     * again after a failure, and both values go to AddCsqrActivity. showScanDialog also writes the
     * id and treats -1 as no Wi-Fi connection.
     */
    private int home_networkId;
    private String home_network_ssid;
    /**
     * Id of the camera AP's saved configuration, either reused from an existing entry or returned
     * by addNetwork; a negative value means addNetwork rejected it.
     */
    private int smacame_networkId;
	
    private Button btnOK;
    private Button btnCancel;
    private Button btnSearch;
    private TextView txtSSID;
    private EditText edtSecurityCode;
    private EditText edtNickName;
    private WifiManager wifiManager;

    /**
     * Raw results of the last getScanResults call; the filtered camera entries shown to the user
     * live in list.
     */
    private List<ScanResult> scanResultList;

    private ConnectCsqrAsyncTask mConnectCsqrAsyncTask;


    /**
     * Static, so the instance outlives this activity object. It is set in doInBackground and
     * cleared only in onActivityResult. The listener callbacks compare each Camera against it and
     * ignore any other.
     */
    public static MyCamera mCamera;

    private static final int REQUEST_CODE_ADD_CSQR   = 0; //AddCsqrActivityからの戻り先
    private static final int REQUEST_MOOBILE_DATA    = 1; //モバイルデーター設定画面からの戻り

    private static final String TAG = "SmaCame";

    /**
     * Latest session and channel states reported by the callbacks for mCamera. doInBackground
     * resets both to CONNECTION_STATE_NONE before startupCamera and then polls them once a second.
     */
    private static int smacame_session_connection_state;
    private static int smacame_channel_connection_state;

    /**
     * Becomes true when receiveIOCtrlData gets a Wi-Fi setting response with result 0 from
     * mCamera.
     */
    private static boolean smaceme_set_wifi = false;
    /**
     * True when a saved configuration for the camera AP already existed; it is passed on to
     * AddCsqrActivity.
     */
    private boolean smacame_ap_already_exists = false;

    /**
     * Same value as REQUEST_MOOBILE_DATA, but permission results and activity results come through
     * different callbacks, so the two codes do not collide.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 1;

    private static final int WIFI_SW_INIT   = 0;
    private static final int WIFI_SW_SMACAME= 1;
    private static final int WIFI_SW_HOME   = 2;
    /**
     * Becomes WIFI_SW_SMACAME in one of two ways: connectSmaCameAP reuses a saved config, or the
     * connectivity receiver sees the selected SSID connected. The AP wait loop in doInBackground
     * needs this value before it requests the network.
     */
    private int wifi_sw = WIFI_SW_INIT;

    private ConnectivityManager cm;

    /**
     * True while a requestNetwork call is pending. doInBackground sets it before the call, and
     * onAvailable, onLost or the 20 s timeout clear it. The route wait loop reads false as the end
     * of the wait.
     */
    private boolean isRequestNetwork = false;
	
    private BroadcastReceiver connectivityActionReceiver;

    /**
     * SSID and BSSID picked in the scan dialog. Both stay null until the user picks a row, which
     * is also the moment OK becomes enabled.
     */
    private String sel_ssid = null;
    private String sel_bssid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // スリープ状態を無効化
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.manage_csqr_wifi);
        Debug.d(TAG, "ManageCsqrWifiActivity-onCreate");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_launcher);
        toolbar.setTitle(R.string.dialog_AddCamera);
        toolbar.setBackgroundColor(0xFFDDDDDD);
        setSupportActionBar(toolbar);

        Context context = getApplicationContext();
        wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
        cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        txtSSID = findViewById(R.id.txtSmaCameSSID);
        edtSecurityCode = findViewById(R.id.edtSecurityCode);
        edtSecurityCode.requestFocus();
        edtNickName = findViewById(R.id.edtNickName);

        btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(btnSearchOnClickListener);

        btnOK = findViewById(R.id.btnOK);
        // Stays disabled until a row is picked in the scan dialog; the item click handler is the
        // only place that enables it, so the task cannot start with a null SSID.
        btnOK.setEnabled(false);
        btnCancel = findViewById(R.id.btnCancel);

        btnOK.setOnClickListener(btnOKOnClickListener);
        btnCancel.setOnClickListener(btnCancelOnClickListener);

        // Scanning needs Wi-Fi on and coarse location granted. A missing permission is requested
        // first, and onRequestPermissionsResult then either opens the scan dialog or finishes.
        if (wifiManager.isWifiEnabled() == true) {
            // Here, thisActivity is the current activity
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            } else {
                showScanDialog();
            }
        } else {
            showWifiAlertDialog();
        }

        // This receiver only ever sets wifi_sw, never clears it. Once the selected SSID has been
        // seen connected on any connectivity broadcast, the flag stays set for the rest of the
        // activity's life.
        connectivityActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String act = intent.getAction();
                Log.d(TAG, "connectivityActionReceiver::" + act);
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				
                if (networkInfo != null) {
                    WifiInfo w_info = wifiManager.getConnectionInfo();
                    if (w_info != null) {
                        String ssid = w_info.getSSID();
                        if (ssid != null) {
                            // WifiInfo reports UTF-8 SSIDs wrapped in double quotes; stripping
                            // them lets the name compare with the unquoted sel_ssid.
                            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                                ssid = ssid.substring(1, ssid.length() - 1);
                            }
                            Log.i(TAG, "[Wifi]State.CONNECTED::ssid=" + ssid);
                            if ((sel_ssid != null) && sel_ssid.equals(ssid)) {
                                wifi_sw = WIFI_SW_SMACAME;
                            }
                        }
                    }
                }
            }
        };

        // CONNECTIVITY_ACTION is delivered to receivers registered at runtime like this one;
        // onDestroy removes it.
        registerReceiver(connectivityActionReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "registerReceiver");
        }
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Catching RuntimeException keeps the method going, so super.onDestroy still
        // runs.
        try {
            unregisterReceiver(connectivityActionReceiver);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "unregisterReceiver::connectivityActionReceiver");
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "unregisterReceiver error", e);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After this, session and channel callbacks stop updating the static state fields. A task
        // still polling while the activity is paused keeps seeing the last values it received.
        if (mCamera != null) {
            mCamera.unregisterIOTCListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Does a linear search over the saved configurations for an exact SSID match and returns the
     * first match's networkId, or null when none matches. Callers pass the quoted SSID, because
     * that is how connectSmaCameAP builds its config.
     */
    private Integer findNetworkInExistingConfig(WifiManager wifiManager, String ssid) {
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration e : existingConfigs) {
            String existingSSID = e.SSID;
            if (existingSSID != null && existingSSID.equals(ssid)) {
                Debug.d(TAG, "Search SSID=" + ssid + ", existingSSID=" + existingSSID + ", networkId=" + e.networkId);
                return e.networkId;
            }
        }
        return null;
    }
    /**
     * Calls Camera.SearchLAN up to five times and sleeps 3 s after each round that finds nothing,
     * so one call can block for about 15 s. It returns the UID of the first device found, or null.
     */
    private String lanSearch() {

        String smacame_uid = null;
        st_LanSearchInfo[] search_camera;
        int try_max = 5;

        for (int try_cnt = 0; try_cnt < try_max; try_cnt++) {
            search_camera = Camera.SearchLAN();
            if (search_camera != null) {
                if (search_camera.length == 1) {
                    // UID is a byte array; trim drops leading and trailing whitespace and NUL
                    // characters, so padding in the array does not end up in the string.
                    String uid = new String(search_camera[0].UID).trim();
                    smacame_uid = uid;
                    Log.d(TAG, "uid=" + uid);
                    break;
                }
                else if (search_camera.length > 1) {
                    // When more than one device answers, the first array entry is still taken; the
                    // only difference from the single-device case is that a warning is logged.
                    String uid = new String(search_camera[0].UID).trim();
                    smacame_uid = uid;
                    Log.w(TAG, "uid[size:" + search_camera.length + "]=" + uid);
                    break;
                }
            }
            // An interruption is swallowed, so the loop carries on with its next try.
            try { Thread.sleep(3000); } catch (InterruptedException e) { }
        }

        return smacame_uid;
    }
    /**
     * Drops an existing session first so the same MyCamera can be started again. connect opens the
     * session for the UID, and start opens channel 0 with the account and password. Both complete
     * asynchronously and report through receiveSessionInfo and receiveChannelInfo.
     */
    private void startupCamera(MyCamera camera, String view_uid, String view_acc, String view_pwd) {
        Log.d(TAG, "startupCamera(" + camera.getName() + "," + camera.getAccount() + ",****)");

        // Disconnect
        if (camera.isSessionConnected() == true) {
            Debug.d(TAG, "startupCamera-disconnect");
            camera.disconnect();
        }

        // Connect
        Debug.d(TAG, "startupCamera-connect");
        camera.connect(view_uid);
        // Start
        camera.start(0, view_acc, view_pwd);
    }

    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The nickname is checked without trimming but the security code is trimmed. A
            // nickname of only spaces therefore passes, while a code of only spaces is rejected.
            // Each rejection focuses and selects the empty field.
            String dev_nickname = edtNickName.getText().toString();
            String view_pwd = edtSecurityCode.getText().toString().trim();
            // 管理者パスワード未入力チェック
            if (dev_nickname.length() == 0) {
                showAlert(ManageCsqrWifiActivity.this, getText(R.string.tips_warning),
                        getText(R.string.tips_camera_name), getText(R.string.ok));
                edtNickName.requestFocus();
                edtNickName.selectAll();
                return;
            }
            if (view_pwd.length() == 0) {
                showAlert(ManageCsqrWifiActivity.this, getText(R.string.tips_warning),
                        getText(R.string.tips_dev_security_code), getText(R.string.ok));
                edtSecurityCode.requestFocus();
                edtSecurityCode.selectAll();
                return;
            }
            // Each press creates a new task. The progress dialog it shows cannot be cancelled,
            // which keeps OK out of reach while the task runs.
            mConnectCsqrAsyncTask = new ConnectCsqrAsyncTask(ManageCsqrWifiActivity.this, sel_ssid, dev_nickname, view_pwd);
            mConnectCsqrAsyncTask.execute();
        }
    };

    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Cancel clears any process binding left by an earlier task before finishing with
            // RESULT_CANCELED.
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            //リセット
            resetNetwork();
            finish();
        }
    };

    /**
     * Applies the same permission gate as onCreate, so the user can reopen the scan dialog after
     * closing it.
     */
    private View.OnClickListener btnSearchOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Here, thisActivity is the current activity
            if (ContextCompat.checkSelfPermission(ManageCsqrWifiActivity.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ManageCsqrWifiActivity.this.requestPermissions(new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            } else {
                showScanDialog();
            }
        }
    };

    /**
     * Filtered camera APs that SearchResultListAdapter displays. scan clears this list and
     * setResultList refills it, so the adapter must be notified after each scan.
     */
    private List<SearchResult> list = new ArrayList<SearchResult>();

    /**
     * startScan only asks for a scan. getScanResults, read straight after, returns the latest
     * results the system holds, and these can predate this request; Refresh reads them again. If
     * Wi-Fi is not fully enabled, the list is left empty.
     */
    private void scan() {
        list.clear();

        int w_state = wifiManager.getWifiState();
        if (w_state == WifiManager.WIFI_STATE_ENABLED) {
            boolean w_scan_stat = wifiManager.startScan();
            Log.d(TAG, "scan start:" + w_scan_stat);

            setResultList(wifiManager);
        }
        else {
            Log.w(TAG, "scan start :: wifi not available");
        }
    }

    /**
     * Keeps an entry only if its SSID, after quote stripping, starts with CS-Q; null SSIDs are
     * skipped. indx counts every non-null SSID for the log. For example, three results with one
     * CS-Q name log indices 1 to 3, but only one row is added.
     */
    private void setResultList(WifiManager wifiManager) {
        scanResultList = wifiManager.getScanResults();

        int indx = 0;
        for (ScanResult result : scanResultList) {
            String ssid = result.SSID;
            if (ssid == null) {
                continue;
            }
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            String bssid = result.BSSID;

            if (ssid.startsWith("CS-Q")) {
                list.add(new SearchResult(ssid, bssid));
            }
            indx ++;
            Debug.d(TAG, "setResultList[" + indx + "]=ssid="+ ssid + ", bssid="+ bssid + ", frequency="+ result.frequency + "]");
        }
    }

    /**
     * Runs the whole join sequence off the UI thread and returns one STS_ code to onPostExecute.
     * Progress is counted in seconds out of 160: ticks 0 to 79 wait for the AP, 80 to 99 wait for
     * the network callback, and 100 to 159 wait for the camera session.
     */
    private class ConnectCsqrAsyncTask extends AsyncTask<Integer, Bundle, Integer>
    {
        /**
         * Set through handler on the UI thread when a WRONG_PASSWORD state arrives; the camera
         * poll loop tests it every second.
         */
        boolean isStop = false;

        /**
         * The codes are not contiguous. onPostExecute maps each to a message, and
         * STS_ERR_SMACAME_AP_CONNECT and STS_ERR_CONNECT_SMACAME_AP show the same text.
         */
        private static final int STS_ADD_OK                         = 0;
        private static final int STS_ERR_CONNECTION_STATE           = 3;
        private static final int STS_ERR_SMACAME_AP_CONNECT         = 2;
        private static final int STS_CONNECTION_STATE_TIMEOUT       = 96;
        private static final int STS_CONNECTION_STATE_DISCONNECTED  = 93;
        private static final int STS_CONNECTION_STATE_WRONG_PASSWORD= 95;
        private static final int STS_CONNECTION_STATE_UNSUPPORTED   = 97;
        private static final int STS_CONNECTION_STATE_CONNECT_FAILED= 98;
        private static final int STS_CONNECTION_STATE_UNKNOWN_LICENSE  = 99;
        private static final int STS_ERR_MOBILE_DATA                = 92;
        private static final int STS_CONNECTION_STATE_OTHER_ERR     = 100;
        private static final int STS_ERR_LAN_SEARCH                 = 5;
        private static final int STS_ERR_CONNECT_SMACAME_AP         = 4;

        // 待ち時間（秒）。進捗バーの目盛りにも使う
        private static final int TM_SET_ROUTE        = 20;
        /**
         * In doInBackground the AP wait lasts TM_SET_ROUTE + TM_ConnectIOT = 80 s, the route wait
         * TM_SET_ROUTE = 20 s, and the camera wait the remaining 160 - 100 = 60 s.
         * TM_ConnectSmaCameAP only enters the 160 total.
         */
        private static final int TM_ConnectIOT       = 60;
        private static final int TM_ConnectSmaCameAP = 80;

        /**
         * Mobile data is checked every second once the camera loop passes this tick, that is for i
         * = 121 to 159.
         */
        private static final int CHK_MOBILE_DATA     = 120;

        /**
         * Every call sets isStop, whatever state is passed in; the poll loop then reads
         * smacame_channel_connection_state itself to choose a result.
         */
        public void setChannelConnectionState(int state) {
            isStop = true;
        }

        /**
         * Copy of the selected SSID taken when OK was pressed. It shadows the activity field of
         * the same name, while sel_bssid is still read from the activity.
         */
        private String sel_ssid;
        private String dev_nickname;
        private String view_pwd;
        private String dev_uid;

        private ProgressDialog mProgressDialog;
        private Context mContext;
        private ConnectivityManager.NetworkCallback networkCallback;

        /**
         * Passphrase that connectSmaCameAP writes into the camera AP configuration.
         */
        private static final String SMACAME_AP_PASSWORD = "12345678";

        public ConnectCsqrAsyncTask(Context context,
                                    String ssid,
                                    String d_nickname,
                                    String v_pwd) {
            mContext = context;
            sel_ssid = ssid;
            dev_nickname = d_nickname;
            view_pwd = v_pwd;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground. It drops an old session of mCamera,
            // records the current network as home so it can be restored later, and shows a
            // horizontal progress dialog that cannot be cancelled.
            if ((mCamera != null) && (mCamera.isSessionConnected() == true)) {
                mCamera.disconnect();
            }

            WifiInfo w_info = wifiManager.getConnectionInfo();
            home_networkId = w_info.getNetworkId();
            home_network_ssid = w_info.getSSID();
            home_network_ssid = trimSsid(home_network_ssid);

            mProgressDialog = new ProgressDialog(new ContextThemeWrapper(mContext, R.style.HoloAlertDialog));
            mProgressDialog.setTitle(R.string.dialog_AddCsqr);
            mProgressDialog.setMessage("");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(final Integer... params) {
            // 20 + 60 + 80 = 160 ticks, one per second of waiting.
            final int PROGRESS_MAX = (TM_SET_ROUTE + TM_ConnectIOT + TM_ConnectSmaCameAP);

            setProgressMax(PROGRESS_MAX);
            setProgressMessage(mContext.getString(R.string.msg_ConnectCsqrAP));
            Log.w(TAG, "connectSmaCameAP[" + sel_ssid + "]");

            setProgress(0);
            // A non-zero status here means the AP configuration could not be added or enabled.
            // Nothing has been bound yet, and onPostExecute re-enables the home network.
            int sts = connectSmaCameAP(sel_ssid, SMACAME_AP_PASSWORD, sel_bssid);

            if (sts != STS_ADD_OK) {
                return sts;
            }
            // TM_Start = 80 and TM_End = 100. The route wait runs over ticks 80 to 99 and the
            // camera loop over ticks 100 to 159.
            final int TM_Start = TM_SET_ROUTE + TM_ConnectIOT;
            final int TM_End   = TM_Start + TM_SET_ROUTE;
            boolean ap_ready = false;

	        // Checks once every 5 s, at i = 4, 9, ..., 79 (sixteen checks). It waits for a
	        // COMPLETED supplicant on the selected SSID with wifi_sw set; any other sample just
	        // waits for the next check.
	        for (int i = 0; i <TM_Start; i++) {
                Debug.d(TAG, "waiting　" + i + "/" + PROGRESS_MAX);
                setProgress(i);
                try {
                    Thread.sleep(1 * 1000L);
                } catch (InterruptedException e) {
                    Log.w(TAG, "sleep error", e);
                }
                if ((i % 5) != 4) { //1秒 x 5チェックの都度処理する。結局５回に１度のチェック
                    continue;
                }

                WifiInfo w_info = wifiManager.getConnectionInfo();
                if (w_info == null) {
                    continue;
                }
                String ssid = w_info.getSSID();
                Log.d(TAG, "connect ssid=" + ssid + ", wifi_sw=" + wifi_sw + ", w_info=" + w_info);

                // Requiring SupplicantState.COMPLETED skips samples taken while the association is
                // still in progress.
                if ((ssid != null) && (w_info.getSupplicantState() == SupplicantState.COMPLETED)) {
                    if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                } else {
                    continue;
                }
                if (ssid.equals(sel_ssid) && (wifi_sw == WIFI_SW_SMACAME)) {
                    Debug.d(TAG,"smacame_ap_found::" + ssid + "=" + sel_ssid + ", isRequestNetwork=" + isRequestNetwork);

                    // 初回スキャンで対象APを見つけると isRequestNetworkがTrueになる
                    if (isRequestNetwork == false) {
                        checkConnectStatus("----- ap connect sleep start -----");
                        // The request matches any unrestricted Wi-Fi network, not the selected
                        // SSID in particular.
                        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
                        networkRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
                        networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                        // Set before requestNetwork rather than after. Otherwise a fast callback
                        // could clear the flag and then be overwritten by this assignment.
                        isRequestNetwork = true;
                        checkConnectStatus("Call requestNetwork");
                        cm.requestNetwork(networkRequestBuilder.build(), networkCallback = new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                isRequestNetwork = false;
                                Debug.d(TAG,"Callback requestNetwork::network=" + cm.getNetworkInfo(network).toString());
                                checkConnectStatus("Callback requestNetwork");
                                // API 23 and later use bindProcessToNetwork; older releases use
                                // the static setProcessDefaultNetwork. Either way an earlier
                                // binding is cleared first, and the following get call only logs
                                // what took effect.
                                if (network != null)
			                    {
                                    // APIレベルが23以降の場合とそれ以外の場合で処理を分ける
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // 都度解除する
                                        if (cm.getBoundNetworkForProcess() != null) {
                                            cm.bindProcessToNetwork(null);
                                        }
                                        // Binding sends every socket this process opens through
                                        // the camera AP. Camera.SearchLAN and the IOTC session
                                        // then use that Wi-Fi even while the system default
                                        // network is another one. The binding outlives a task that
                                        // succeeds; resetNetwork clears it.
                                        Debug.i(TAG,"Set bindProcessToNetwork=" + cm.bindProcessToNetwork(network));
                                        Network network2 = cm.getBoundNetworkForProcess();
                                        NetworkInfo networkInfo2 = cm.getNetworkInfo(network2);
                                        if (networkInfo2 == null) {
                                            Debug.d(TAG,"Callback requestNetwork::network2="+ networkInfo2);
                                        } else {
                                            Debug.d(TAG,"Callback requestNetwork::network2="+ networkInfo2.toString());
                                        }
                                    } else {
                                        // 都度解除する
                                        if (ConnectivityManager.getProcessDefaultNetwork() != null) {
                                            ConnectivityManager.setProcessDefaultNetwork(null);
                                        }
                                        Debug.i(TAG,"Set setProcessDefaultNetwork=" + ConnectivityManager.setProcessDefaultNetwork(network));
                                        Network network2 = ConnectivityManager.getProcessDefaultNetwork();
                                        NetworkInfo networkInfo2 = cm.getNetworkInfo(network2);
                                        if (networkInfo2 == null) {
                                            Debug.d(TAG,"Callback requestNetwork::network2="+ networkInfo2);
                                        } else {
                                            Debug.d(TAG,"Callback requestNetwork::network2="+ networkInfo2.toString());
                                        }
                                    }
                                }
                                // The callback is one-shot: it unregisters itself after the first
                                // onAvailable or onLost, so a later reconnect of the AP does not
                                // bind again.
                                cm.unregisterNetworkCallback(this);
                            }

                            @Override
                            public void onLost(Network network) {
                                isRequestNetwork = false;
                                cm.unregisterNetworkCallback(this);
                                super.onLost(network);
                            }
                        });

                        // requestNetworkのコールバックを待つ
                        for (int j = TM_Start; j < TM_End; j++) {
                            Debug.d(TAG, "waiting　" + j + "/" + PROGRESS_MAX);
                            setProgress(j);
                            try {
                                Thread.sleep(1 * 1000L);
                            } catch (InterruptedException e) {
                                Log.w(TAG, "sleep error", e);
                            }
                            if ((j % 5) != 4) { //1秒 x 5チェックの都度処理する。結局５回に１度のチェック
                                continue;
                            }
                            // This is checked at j = 84, 89, 94 and 99. The callback gets at most
                            // 20 s before the task returns STS_ERR_SMACAME_AP_CONNECT; the request
                            // then ends, so that no later answer binds the process, and a new try
                            // asks again.
                            if (isRequestNetwork == false) {
                                Log.d(TAG, "!isRequestNetwork[" + j + "]");
                                checkConnectStatus("----- ap connect sleep end -----");
                                ap_ready = true;
                                break;
                            }
                        }
                        // This point is reached only when the callback never cleared the flag, so
                        // the callback is still registered and unregistering it here is required.
                        if (ap_ready == false) {
                            cm.unregisterNetworkCallback(networkCallback);
                            isRequestNetwork = false;
                            return (STS_ERR_SMACAME_AP_CONNECT);
                        }
                        // Leaves the AP loop as soon as the route is ready, instead of waiting out
                        // the rest of the 80 s.
                        break;
                    }
                }
            }
            // Reached when the 80 s passed without the selected AP being seen connected with
            // wifi_sw set.
            if (ap_ready == false) {
                return (STS_ERR_SMACAME_AP_CONNECT);
            }

            Log.w(TAG, "call lanSearch");
            // Makes up to two lanSearch calls, so up to ten SearchLAN rounds and about 30 s of
            // sleeping; the progress bar does not move meanwhile.
            for (int i = 0; i < 2; i++) {
                dev_uid = lanSearch();
                Log.w(TAG, "lanSearch =" + dev_uid);
                if (dev_uid != null) {
	                break;
	            }
            }
            if (dev_uid == null) {
                return STS_ERR_LAN_SEARCH;
            }
            // A camera in LiveViewActivity's list whose UID matches case-insensitively is stopped
            // and disconnected before the new session opens, and the DeviceInfo with that UID is
            // kept in mDevice.
            for (int i = 0; i < LiveViewActivity.CameraList.size(); i++) {
                MyCamera camera = LiveViewActivity.CameraList.get(i);
                if (dev_uid.equalsIgnoreCase(camera.getUID()) == true) {
                    Log.i(TAG, "duplicated camera.disconnect");
                    camera.stop(0);
                    camera.disconnect();
                    DeviceInfo dev = null;
                    for (int j = 0; j < LiveViewActivity.DeviceList.size(); j++) {
                        dev = LiveViewActivity.DeviceList.get(j);
                        if(dev_uid.equalsIgnoreCase(dev.UID) == true) {
                            mDevice = dev;
                            break;
                        }
                    }
                    break;
                }
            }

            WifiInfo w_info = wifiManager.getConnectionInfo();
            Debug.d(TAG, "connect ssid=" + w_info.getSSID() + ", w_info=" + w_info);

            // 接続前の必要なデバイス情報確認
            Log.d(TAG, "MyCamera(****)");
            // Creates a fresh MyCamera with account admin and the entered code. The listener is
            // registered before startupCamera so the first state callbacks for this camera are not
            // missed.
            mCamera = new MyCamera(dev_nickname, dev_uid, "admin", view_pwd, "", sel_ssid, 1, 0);
            mCamera.registerIOTCListener(ManageCsqrWifiActivity.this);

            Log.w(TAG, "startupCamera");
            setProgressMessage(mContext.getString(R.string.msg_ConnectCsqr));
            // Moves the bar to 100, skipping any ticks left over when the route wait ended early.
            setProgress(TM_End);

            // Reset before startupCamera so that states left over from an earlier attempt cannot
            // be read as this attempt's result.
            smacame_session_connection_state = Camera.CONNECTION_STATE_NONE;
            smacame_channel_connection_state = Camera.CONNECTION_STATE_NONE;

            checkConnectStatus("startupCamera");
            // LiveViewActivity側のカメラを停止する
            if (LiveViewActivity.mCamera != null) {
            	Debug.d(TAG, "LiveViewActivity.mCamera 停止");
                LiveViewActivity.mCamera.stop(0);
                LiveViewActivity.mCamera.disconnect();
            }
            // The library is uninitialised and initialised again only after the live-view camera
            // has been stopped above, and before startupCamera opens the new session.
            MyCamera.uninit();
            MyCamera.init(ManageCsqrWifiActivity.this);
            startupCamera(mCamera, dev_uid, "admin", view_pwd);

            // Starts at 8, so the first check that finds the session connected but the channel not
            // connected restarts at once. fail_cnt then counts 0 to 8 over eight more failing
            // checks, and the ninth restarts again. At one check per 5 s that is about every 45 s,
            // at most twice in this loop's 12 checks.
            int fail_cnt = 8;
            int state_sess = smacame_session_connection_state;
            // Every second this loop logs, advances the bar, honours isStop and, after tick 120,
            // checks mobile data. Session and channel states are judged only at i = 104, 109, ...,
            // 159.
            for (int i = TM_End; i < PROGRESS_MAX; i++) {
                Debug.d(TAG, "waiting　" + i + "/" + PROGRESS_MAX + " isSessionConnected=" + mCamera.isSessionConnected());
                checkConnectStatus("after startupCamera");
                setProgress(i);
                try {
                    Thread.sleep(1 * 1000L);
                } catch (InterruptedException e) {
                    Log.w(TAG, "sleep error", e);
                }
                // On isStop the channel state decides the result; UNKNOWN_DEVICE alone falls
                // through and keeps waiting. handler sets isStop for WRONG_PASSWORD from either
                // callback, so a session-only report with the channel still NONE ends as
                // STS_CONNECTION_STATE_OTHER_ERR.
                if (isStop == true) {
                    if (smacame_channel_connection_state == Camera.CONNECTION_STATE_DISCONNECTED) {
                        return (STS_CONNECTION_STATE_DISCONNECTED);
                    } else if (smacame_channel_connection_state == Camera.CONNECTION_STATE_UNKNOWN_DEVICE) {
                        Log.w(TAG, "CONNECTION_STATE_UNKNOWN_DEVICE -> retry");
                    } else if (smacame_channel_connection_state == Camera.CONNECTION_STATE_WRONG_PASSWORD) {
                        return STS_CONNECTION_STATE_WRONG_PASSWORD;
                    } else if (smacame_channel_connection_state == Camera.CONNECTION_STATE_TIMEOUT) {
                        return STS_CONNECTION_STATE_TIMEOUT;
                    } else if (smacame_channel_connection_state == Camera.CONNECTION_STATE_UNSUPPORTED) {
                        return STS_CONNECTION_STATE_UNSUPPORTED;
                    } else if (smacame_channel_connection_state == Camera.CONNECTION_STATE_CONNECT_FAILED) {
                        return STS_CONNECTION_STATE_CONNECT_FAILED;
                    } else if (smacame_channel_connection_state == Camera.CONNECTION_STATE_UNKNOWN_LICENSE) {
                        return STS_CONNECTION_STATE_UNKNOWN_LICENSE;
                    } else {
                        return STS_CONNECTION_STATE_OTHER_ERR;
                    }
                }
                // Active mobile data ends the task with STS_ERR_MOBILE_DATA, and onPostExecute
                // then offers the data usage settings screen.
                if (i > CHK_MOBILE_DATA) {
                    boolean m_data = new MobileData(ManageCsqrWifiActivity.this).isConnected();
                    Debug.d(TAG, "mobileData:" + m_data);
                    if (m_data == true) {
                        return STS_ERR_MOBILE_DATA;
                    }
                }
                if ((i % 5) != 4) { //1秒 x 5チェックの都度処理する。結局５回に１度のチェック
                    continue;
                }
                state_sess = smacame_session_connection_state;
                // NONE and CONNECTING mean the connection is still in progress, and UNKNOWN_DEVICE
                // also only logs and keeps waiting. Any other session state ends the task with its
                // own code.
                if ((state_sess == Camera.CONNECTION_STATE_NONE) || (state_sess == Camera.CONNECTION_STATE_CONNECTING)) {
                    continue;
                } else if (state_sess == Camera.CONNECTION_STATE_CONNECTED) {
                    if (smacame_channel_connection_state == Camera.CONNECTION_STATE_CONNECTED) {
                        //AP connect 正常
                        Log.i(TAG, "[S]CONNECTION_STATE_CONNECTED & [C]CONNECTION_STATE_CONNECTED");
                        return STS_ADD_OK;
                    } else {
                        Log.i(TAG, "[S]CONNECTION_STATE_CONNECTED & [C]not CONNECTION_STATE_CONNECTED");
                        checkConnectStatus("[S]CONNECTION_STATE_CONNECTED & [C]not CONNECTION_STATE_CONNECTED");
                        // Fully restarts the session and channel 0 using the account and password
                        // stored in mCamera.
                        if ((mCamera != null) && (fail_cnt == 8)) {
                            Debug.d(TAG, "re_start");
                            mCamera.stop(0);
                            mCamera.disconnect();
                            mCamera.connect(mCamera.getUID());
                            mCamera.start(0, mCamera.getAccount(), mCamera.getPassword());
                            fail_cnt = 0;
                        } else {
                            fail_cnt ++;
                        }
                        continue;
                    }
                } else if (state_sess == Camera.CONNECTION_STATE_DISCONNECTED) {
                    return (STS_CONNECTION_STATE_DISCONNECTED);
                } else if (state_sess == Camera.CONNECTION_STATE_UNKNOWN_DEVICE) {
                    Log.w(TAG, "CONNECTION_STATE_UNKNOWN_DEVICE -> retry");
                } else if (state_sess == Camera.CONNECTION_STATE_WRONG_PASSWORD) {
                    return STS_CONNECTION_STATE_WRONG_PASSWORD;
                } else if (state_sess == Camera.CONNECTION_STATE_TIMEOUT) {
                    return STS_CONNECTION_STATE_TIMEOUT;
                } else if (state_sess == Camera.CONNECTION_STATE_UNSUPPORTED) {
                    return STS_CONNECTION_STATE_UNSUPPORTED;
                } else if (state_sess == Camera.CONNECTION_STATE_CONNECT_FAILED) {
                    return STS_CONNECTION_STATE_CONNECT_FAILED;
                } else if (state_sess == Camera.CONNECTION_STATE_UNKNOWN_LICENSE) {
                    return STS_CONNECTION_STATE_UNKNOWN_LICENSE;
                } else {
                    return STS_CONNECTION_STATE_OTHER_ERR;
                }
            }
            // Reached after the last check at i = 159, with state_sess holding that final sample.
            // Anything other than CONNECTED gives STS_ERR_CONNECTION_STATE. CONNECTED here means
            // the channel never connected, which gives STS_CONNECTION_STATE_OTHER_ERR.
            if (state_sess != Camera.CONNECTION_STATE_CONNECTED) {
                return (STS_ERR_CONNECTION_STATE);
            } else {
                return (STS_CONNECTION_STATE_OTHER_ERR);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            if ((mCamera != null) && (result != STS_ADD_OK)) {
                // !memo その他の状態の場合、次の画面でcameraを使わないのでstopを実行する。ただしIOTCListenerは登録されたままになる
                mCamera.stop(0);
                mCamera.disconnect();
            }
            
            // Success returns before the cleanup at the end, so the camera session and the process
            // binding stay up while AddCsqrActivity runs; onActivityResult tears them down
            // afterwards.
            if (result == STS_ADD_OK) {
                Bundle bundle = new Bundle();
                Intent intent = new Intent();
                // Passes everything gathered during the join as extras. The empty bundle added
                // below contributes nothing.
                intent.putExtra("ssid", sel_ssid);
                intent.putExtra("bssid", sel_bssid);
                intent.putExtra("dev_uid", dev_uid);
                intent.putExtra("dev_nickname", dev_nickname);
                intent.putExtra("view_pwd", view_pwd);
                intent.putExtra("home_networkId", home_networkId);
                intent.putExtra("home_network_ssid", home_network_ssid);
                intent.putExtra("smacame_networkId", smacame_networkId);
                intent.putExtra("smacame_ap_already_exists", smacame_ap_already_exists);
                intent.putExtras(bundle);
                intent.setClass(ManageCsqrWifiActivity.this, AddCsqrActivity.class);
                startActivityForResult(intent, REQUEST_CODE_ADD_CSQR);
                return;
            } else if (result == STS_ERR_SMACAME_AP_CONNECT) {
                showAlert(ManageCsqrWifiActivity.this, getText(R.string.tips_warning),
                        getText(R.string.tips_err_smacame_ap_connect), getText(R.string.ok));
            } else if (result == STS_CONNECTION_STATE_WRONG_PASSWORD) {
                showAlert(ManageCsqrWifiActivity.this, getText(R.string.tips_warning),
                        getText(R.string.tips_err_wrong_password), getText(R.string.ok));
                edtSecurityCode.requestFocus();
                edtSecurityCode.selectAll();
            } else if ((result == STS_ERR_CONNECTION_STATE) ||
                    (result == STS_CONNECTION_STATE_DISCONNECTED) ||
                    (result == STS_CONNECTION_STATE_TIMEOUT) ||
                    (result == STS_CONNECTION_STATE_UNSUPPORTED) ||
                    (result == STS_CONNECTION_STATE_CONNECT_FAILED) ||
                    (result == STS_CONNECTION_STATE_UNKNOWN_LICENSE) ||
                    (result == STS_CONNECTION_STATE_OTHER_ERR)) {
                showAlert(ManageCsqrWifiActivity.this, getText(R.string.tips_warning),
                        getText(R.string.tips_err_connstus_connection_failed), getText(R.string.ok));
            } else if (result == STS_ERR_CONNECT_SMACAME_AP) {
                showAlert(ManageCsqrWifiActivity.this, getText(R.string.tips_warning),
                        getText(R.string.tips_err_smacame_ap_connect), getText(R.string.ok));
            } else if (result == STS_ERR_LAN_SEARCH) {
                showAlert(ManageCsqrWifiActivity.this, getText(R.string.tips_warning),
                        getText(R.string.tips_err_lan_searcht), getText(R.string.ok));
            } else if (result == STS_ERR_MOBILE_DATA) {
                // The positive button opens the system data usage screen by explicit component
                // name; onActivityResult only logs its return. Like every other failure, this path
                // then continues to the cleanup below.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ManageCsqrWifiActivity.this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.tips_warning);
                builder.setMessage(R.string.tips_mobiledata);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton(R.string.mobiledata, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                        startActivityForResult(intent, REQUEST_MOOBILE_DATA);
                    }
                }).show();
            }

            // Every failure path ends here: any remaining session is dropped, the saved home
            // network is enabled again and the process binding is cleared.
            if (mCamera != null) {
                if (mCamera.isSessionConnected() == true) {
                    mCamera.disconnect();
                }
            }
            reConnectHomeAP(home_networkId);
            resetNetwork();
        }

        @Override
        protected void onProgressUpdate(Bundle... v) {
            super.onProgressUpdate(v);
            // Each publishProgress call carries a single key, so one update changes only the
            // message, the maximum or the position. Runs on the UI thread.
            Bundle bundle = v[0];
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
         * These three helpers are called from doInBackground; publishProgress hands their Bundle
         * to onProgressUpdate on the UI thread.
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

        public void setProgress(int value) {
            Bundle bundle = new Bundle();
            bundle.putInt("Progress", value);
            publishProgress(bundle);
        }

        /**
         * SmaCameAPに接続する
         * @param ssid SmaCameAP
         * @param smacame_ap_password  12345678
         * @param bssid                BSSID
         * @return 成否
         */
        private int connectSmaCameAP(String ssid, String smacame_ap_password, String bssid) {
            Log.d(TAG, "connectSmaCameAP(" + ssid + ")");

            // 同じ設定ネットワークがないかチェック
            WifiConfiguration wifiConfig  = new WifiConfiguration();
            // WifiConfiguration expects ASCII SSIDs and passphrases in double quotes. The quoted
            // SSID is also the form that findNetworkInExistingConfig compares against.
            wifiConfig.SSID = "\"" + ssid + "\"";
            // Allows WPA and WPA2 with PSK and both TKIP and CCMP, so the configuration matches
            // either security mode on the AP.
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.preSharedKey = "\"" + smacame_ap_password + "\"";
            // A saved configuration is reused as is; the new wifiConfig, including its passphrase,
            // is not applied to it. wifi_sw is set right away, so the wait loop does not depend on
            // the connectivity receiver in this case.
            Integer existing_id = findNetworkInExistingConfig(wifiManager, wifiConfig.SSID);
            smacame_ap_already_exists = (existing_id != null);
            if (existing_id != null) {
                wifi_sw = WIFI_SW_SMACAME;
                smacame_networkId = existing_id;
            }
            else {
                // addNetwork returns -1 when the configuration is rejected.
                smacame_networkId = wifiManager.addNetwork(wifiConfig);
            }
            // enableNetwork only starts the association. A true result means the request was
            // accepted, and doInBackground then polls for the actual connection.
            if (smacame_networkId >= 0) {
                // WifiConfigurationを保存
                wifiManager.saveConfiguration();
                Debug.d(TAG, "enableNetwork::" + smacame_networkId);
                if (ENABLENETWORK_DISABLEOTHERS == false) {
                    if (wifiManager.enableNetwork(smacame_networkId, false)) {
                        Log.i(TAG, "Associating to network for " + wifiConfig.SSID);
                        return STS_ADD_OK;
                    }
                }
                else {
                    if (wifiManager.enableNetwork(smacame_networkId, true)) {
                        Log.i(TAG, "Associating to network " + wifiConfig.SSID);
                        return STS_ADD_OK;
                    }
                }
                Log.w(TAG, "Failed to enable network " + wifiConfig.SSID);
            }
            else {
                Log.w(TAG, "Unable to add network " + wifiConfig.SSID);
            }
            return STS_ERR_CONNECT_SMACAME_AP;
        }

    }

	/**
	 * One row of the scan dialog, holding the unquoted SSID and the BSSID.
	 */
	private class SearchResult{ 
   		public String SSID;
   		public String BSSID;
   		
   		public SearchResult(String ssid, String bssid) { 
   			SSID = ssid;
   			BSSID = bssid; 
   		} 
   	}

	/**
	 * Reads the activity's list directly and keeps no copy, so calling notifyDataSetChanged after
	 * scan is enough to refresh it.
	 */
	private class SearchResultListAdapter extends BaseAdapter { 
   		private LayoutInflater mInflater; 
   	  
   		public SearchResultListAdapter(LayoutInflater inflater) { 
   			mInflater = inflater; 
   		} 
   	   	  
   		@Override
   		public int getCount() { 
   			return list.size(); 
   		} 
   	  
   		@Override
   		public Object getItem(int position) { 
   			return list.get(position); 
   		} 
   	  
   		@Override
   		public long getItemId(int position) { 
   			return position; 
   		} 
   	   	  
   		@Override
   		public View getView(int position, View convertView, ViewGroup parent) { 
   			SearchResult result = (SearchResult)getItem(position); 
   		  
   			ViewHolder holder; 
   		  
   			// Reuses a recycled row and its ViewHolder when one is given, and inflates
   			// search_ap_result only for new rows.
   			if (convertView == null) { 
   				convertView = mInflater.inflate(R.layout.search_ap_result, null); 

   				holder = new ViewHolder(); 
   				holder.ssid = convertView.findViewById(R.id.ssid); 
   				holder.bssid = convertView.findViewById(R.id.bssid);
   		  
   				convertView.setTag(holder); 
   			} else { 
   				holder = (ViewHolder)convertView.getTag(); 
   			} 
   			
   		  
   			holder.ssid.setText(result.SSID);
   			holder.bssid.setText(result.BSSID);
   		  
   			return convertView; 
   		} 
   	} 
   
   	/**
   	 * Caches a row's two TextViews in the view tag so getView need not look them up again.
   	 */
   	public final class ViewHolder { 
   		public TextView ssid;
   		public TextView bssid;
   	}

    /**
     * setWifiEnabled only requests the change, so the scan dialog may open before the radio is on.
     * In that case scan logs a warning and the list stays empty until Refresh. Cancel finishes the
     * activity.
     */
    private void showWifiAlertDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.title_WifiOff).setMessage(R.string.msg_NeedsWifiOn)
				.setPositiveButton(R.string.btn_SetWifiOn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						wifiManager.setWifiEnabled(true);
                        // Here, thisActivity is the current activity
                        if (ContextCompat.checkSelfPermission(ManageCsqrWifiActivity.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            ManageCsqrWifiActivity.this.requestPermissions(new String[]{
                                            Manifest.permission.ACCESS_COARSE_LOCATION},
                                    MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
                        } else {
                            showScanDialog();
                        }
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
    }

    /**
     * A networkId of -1 means no Wi-Fi network is connected, and the user is sent to Wi-Fi
     * settings instead of scanning. The network connected here is what onPreExecute later records
     * as home.
     */
    private void showScanDialog() {
        WifiInfo w_info = wifiManager.getConnectionInfo();
        home_networkId = w_info.getNetworkId();
        if (home_networkId == -1) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(ManageCsqrWifiActivity.this);
            dialog.setTitle(R.string.title_SettingWifi);
            dialog.setMessage(R.string.tips_SettingWifi);
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int which) {
                }
            });
            dialog.setPositiveButton(R.string.btn_SettingWifi, new DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int which) {
                    Intent setWifi = new Intent();
                    setWifi.setAction(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(setWifi);
                }
            }).show();
            return;
        }
	
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(getText(R.string.dialog_SmaCameAPSearch));
		dlg.setIcon(android.R.drawable.ic_menu_more);
		View view = dlg.getLayoutInflater().inflate(R.layout.search_device, null);
		// set custom dialog
		dlg.setView(view);
		final ListView deviceList = view.findViewById(R.id.lstSearchResult);
		Button btnRefresh = view.findViewById(R.id.btnRefresh);
		
		// scan runs before the adapter is attached, so the list is already filled when the dialog
		// first shows.
		scan();
		
		final SearchResultListAdapter deviceListAdapter = new SearchResultListAdapter(dlg.getLayoutInflater());
		deviceList.setAdapter(deviceListAdapter);

		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Picking a row stores sel_ssid and sel_bssid, shows the SSID, enables OK and
				// closes the dialog.
				btnOK.setEnabled(true);
				SearchResult result = list.get(position);
	
				sel_ssid = result.SSID;
	           	sel_bssid = result.BSSID;

				txtSSID.setText(result.SSID);
				dlg.dismiss();
			}
			
		});

		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scan();
				deviceListAdapter.notifyDataSetChanged();
			}
		});
	
		dlg.show();

	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults means the request was cancelled. That is treated like a
            // denial, and the activity finishes.
            case MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showScanDialog();
                } else {
                    finish();
                }
                return;
            }
        }
    }

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		if(reqCode == REQUEST_CODE_ADD_CSQR) {
            // Whatever AddCsqrActivity returned, the task's camera is stopped, disconnected and
            // unregistered, the static reference is cleared, and the library is reinitialised.
            if (mCamera != null) {
                mCamera.stop(0);
                mCamera.disconnect();
                mCamera.unregisterIOTCListener();
                mCamera = null;
            }
            MyCamera.uninit();
		    MyCamera.init(ManageCsqrWifiActivity.this);
			// On success the extras from AddCsqrActivity become this activity's result and it
			// finishes. Otherwise the user stays here with home Wi-Fi re-enabled and the binding
			// cleared, and can try again.
			if (resultCode == RESULT_OK) {
				if (mCamera == null) {
					Debug.d(TAG, "-- 9.AddCsqrActivityからカメラ追加画面へ::mCamera=" + mCamera);
				}
				else {
					Debug.d(TAG, "-- 9.AddCsqrActivityからカメラ追加画面へ::mSID=" + mCamera.getMSID());
				}
				Bundle bundle = data.getExtras();
				Intent intent = new Intent();
			 	intent.putExtras(bundle);
		  		setResult(RESULT_OK, intent);
                resetNetwork();
                finish();
			}
			else {
	    		reConnectHomeAP(home_networkId);
                resetNetwork();
            }
		}
		else if(reqCode == REQUEST_MOOBILE_DATA) {
			Debug.d(TAG, "return REQUEST_MOOBILE_DATA");
		}
	}

	/**
	 * Enables the saved home network and disables the others; returns whether enableNetwork
	 * accepted the request.
	 */
	private boolean reConnectHomeAP(int home_networkId) {
		Debug.d(TAG, "enableNetwork::" + home_networkId);
		return(wifiManager.enableNetwork(home_networkId, true));
	}

    /**
     * Clears the process binding that the task's network callback set, using the API matching the
     * release; if nothing is bound it does nothing.
     */
    private void resetNetwork()
    {
        // ConnectCsqrAsyncTask内のConnectivityManager追加設定をリセットする
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Debug.i(TAG, "Reset bindProcessToNetwork");
            if (cm.getBoundNetworkForProcess() != null) {
                cm.bindProcessToNetwork(null);
            }
        }
        else {
            Debug.i(TAG, "Reset setProcessDefaultNetwork");
            if (ConnectivityManager.getProcessDefaultNetwork() != null) {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }
    }
    
	/**
	 * Logging only, at warning level: SSID and network id, plus session, channel, channel count
	 * and MSID when mCamera is set.
	 */
	private void checkConnectStatus(String title)
	{
	    WifiInfo w_info = wifiManager.getConnectionInfo();

	    if (mCamera == null) {
    		Debug.w(TAG, "[checkConnectStatus::" + title + "]"
                            + " ssid=" + w_info.getSSID()
                            + ", NetworkId=" + w_info.getNetworkId()
                            + ", mCamera == null"
	    			);
	    }
	    else {
    		Debug.w(TAG, "[checkConnectStatus::" + title + "]"
		                    + " ssid=" + w_info.getSSID()
		                    + ", NetworkId=" + w_info.getNetworkId()
		                    + ", isSessionConnected=" + mCamera.isSessionConnected()
		                    + ", isChannelConnected=" + mCamera.isChannelConnected(0)
		                    + ", getAVChannelCount=" + mCamera.getAVChannelCount()
		                    + ", getMSID=" + mCamera.getMSID()
			        );
	   	}
	}

    /**
     * Required by IRegisterIOTCListener. Frame data and frame info are not used here; the two
     * methods below only log them.
     */
    @Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId) {
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		Log.d(TAG, "ManageCsqrWifiActivity:receiveFrameData:{camera.getMSID=" + camera.getMSID() + ", avChannel=" +avChannel+ "}");
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onLineNm, int frameCount, int incompleteFrameCount) {
		Log.d(TAG, "ManageCsqrWifiActivity:receiveFrameInfo:{camera.getMSID="+ camera.getMSID() +", avChannel="  + avChannel + "}");
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	    Log.d(TAG, "ManageCsqrWifiActivity:receiveSessionInfo:{camera.getMSID=" + camera.getMSID() + ", statue=" + resultCode + "}");
	    // Callbacks for any Camera other than mCamera are ignored. The state goes into the static
	    // field that doInBackground polls and is also forwarded to handler, which acts only on
	    // WRONG_PASSWORD.
	    if (mCamera == camera)  {
	        smacame_session_connection_state = resultCode;
	        switch (resultCode) {
	            case Camera.CONNECTION_STATE_NONE:
	                Log.d(TAG, "receiveSessionInfo-CONNECTION_STATE_NONE");
	                break;
	            case Camera.CONNECTION_STATE_CONNECTING:
	                Log.d(TAG, "receiveSessionInfo-CONNECTION_STATE_CONNECTING");
	                break;
	            case Camera.CONNECTION_STATE_CONNECTED:
	                Log.d(TAG, "receiveSessionInfo-CONNECTION_STATE_CONNECTED");
	                break;
	            case Camera.CONNECTION_STATE_DISCONNECTED:
	                Log.d(TAG, "receiveSessionInfo-CONNECTION_STATE_DISCONNECTED");
	                break;
	            case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
	                Log.d(TAG, "receiveSessionInfo-CONNECTION_STATE_UNKNOWN_DEVICE");
	                break;
	            case Camera.CONNECTION_STATE_WRONG_PASSWORD:
	                Log.d(TAG, "receiveSessionInfo-CONNECTION_STATE_WRONG_PASSWORD");
	                break;
	            // A session timeout restarts the session from inside this callback. The state the
	            // poll loop reads stays TIMEOUT until the next callback overwrites it.
	            case Camera.CONNECTION_STATE_TIMEOUT:
	                Log.d(TAG, "receiveSessionInfo-CONNECTION_STATE_TIMEOUT");
	                if (mCamera != null) {
	                    mCamera.stop(0);
	                    mCamera.disconnect();
	                    startupCamera(mCamera, mCamera.getUID(), mCamera.getAccount(), mCamera.getPassword());
	                }
	                break;
	            case Camera.CONNECTION_STATE_UNSUPPORTED:
	                Log.d(TAG, "receiveSessionInfo-CONNECTION_STATE_UNSUPPORTED");
	                break;
	            case Camera.CONNECTION_STATE_CONNECT_FAILED:
	                Log.d(TAG, "receiveSessionInfo-CONNECTION_STATE_CONNECT_FAILED");
	                break;
	            case Camera.CONNECTION_STATE_UNKNOWN_LICENSE:
	                Log.d(TAG, "receiveSessionInfo-CONNECTION_STATE_UNKNOWN_LICENSE");
	                break;
	            default:
	                break;
	        }
            Bundle bundle = new Bundle();
            // handler was created on the main thread as a field initialiser, so the message
            // reaches handleMessage there; msg.what carries the state code.
            Message msg = handler.obtainMessage();
            msg.what = resultCode;
            msg.setData(bundle);
            handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode){
		Log.d(TAG, "ManageCsqrWifiActivity:receiveChannelInfo:{camera.getMSID="+ camera.getMSID() + ", avChannel=" + avChannel + ", status=" + resultCode + "}");

		if (mCamera == camera) {
	        // Same pattern as receiveSessionInfo, but for the channel state field, which the poll
	        // loop reads on isStop and after a CONNECTED session.
	        smacame_channel_connection_state = resultCode;

	        switch (resultCode) {
	            case Camera.CONNECTION_STATE_NONE:
	                Log.d(TAG, "receiveChannelInfo:CONNECTION_STATE_NONE");
	                break;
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
	            case Camera.CONNECTION_STATE_WRONG_PASSWORD:
	                Log.d(TAG, "receiveChannelInfo:CONNECTION_STATE_WRONG_PASSWORD");
	                break;
	            case Camera.CONNECTION_STATE_TIMEOUT:
	                Log.d(TAG, "receiveChannelInfo-CONNECTION_STATE_TIMEOUT");
	                if (mCamera == null) {
	                    startupCamera(mCamera, mCamera.getUID(), mCamera.getAccount(), mCamera.getPassword());
	                } else {
	                    // Restarts channel 0 on the existing session with the stored account and
	                    // password.
	                    mCamera.start(0, mCamera.getAccount(), mCamera.getPassword());
	                }
	                break;
	            case Camera.CONNECTION_STATE_UNSUPPORTED:
	                Log.d(TAG, "receiveChannelInfo:CONNECTION_STATE_UNSUPPORTED");
	                break;
	            case Camera.CONNECTION_STATE_CONNECT_FAILED:
	                Log.d(TAG, "receiveChannelInfo:CONNECTION_STATE_CONNECT_FAILED");
	                break;
	            case Camera.CONNECTION_STATE_UNKNOWN_LICENSE:
	                Log.d(TAG, "receiveChannelInfo:CONNECTION_STATE_UNKNOWN_LICENSE");
	                break;
	            default:
	                break;
	        }
			Bundle bundle = new Bundle();
			// avChannel is put in the message data, but handler reads only msg.what.
			bundle.putInt("avChannel", avChannel);
			Message msg = handler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		Log.d(TAG, "ManageCsqrWifiActivity:receiveIOCtrlData:{camera.getMSID="+ camera.getMSID() + "}");

	   	// Only the Wi-Fi setting response is handled. Its first four bytes, read little-endian,
	   	// are the result, and 0 marks success.
	   	if (mCamera == camera) {
    		switch (avIOCtrlMsgType) {
           		case PCI_IOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP_64:
           			int result = Packet.byteArrayToInt_Little(data, 0);
			    	if(result == 0) {
		  			    Log.d(TAG, "ManageCsqrWifiActivity:receiveIOCtrlData[IOTYPE_USER_IPCAM_SETWIFI_RESP_64]:{camera.getMSID="+ camera.getMSID() + "}");
		            	smaceme_set_wifi = true;
		            }
           		   	break;
           	}
    	}
	}

    /**
     * Passes listener callbacks to the running task. A WRONG_PASSWORD code from either the session
     * or the channel stops the task's camera loop through setChannelConnectionState. Nothing
     * happens while no task has been created.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if( (msg.what == Camera.CONNECTION_STATE_WRONG_PASSWORD) && (mConnectCsqrAsyncTask != null) ) {
                mConnectCsqrAsyncTask.setChannelConnectionState(msg.what);
            }
            super.handleMessage(msg);
        }
    };
}
