/*
 * Shows the live stream of one camera in a fragment and keeps its connection alive while the
 * fragment is in the foreground. onCreateView reuses the camera that the main screen hands over by
 * "uuid", or builds one from the arguments, and setupView attaches a software or hardware monitor
 * to it. onResume registers this fragment as the camera's listener, connects through startupCamera
 * and starts the stream; onPause detaches the monitors and stops audio and the stream, so the two
 * must stay paired. Every camera callback is turned into a Message for the single handler, which
 * updates the progress bar, the replay button, the parsed device info and the watch settings on
 * its own thread. A watch preset sent by setMimamori counts as applied only when the matching SET
 * response reports success.
 */
package jp.co.brivetor.smacame;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IMonitor;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.MediaCodecListener;
import com.tutk.IOTC.MediaCodecMonitor;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.St_SInfo;
import com.tutk.Logger.Glog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the ViewSwitcher factory, the IOTC callback target, the relay-disconnect listener and,
 * on the hardware path, the MediaCodec listener; every one of these roles feeds the handler below.
 */
public class PlayOneCameraFragment extends OneCameraFragment
        implements ViewSwitcher.ViewFactory,IRegisterIOTCListener, CameraListener, MediaCodecListener,IRelayDisconnectedListener{
    /**
     * Only NORMAL is assigned in this class, as the initial value of start_mode.
     */
    enum StartMode{
        NORMAL,
        BROWSABLE_EVENTLIST,
    };
    public static final String TAG = "SmaCame4";

    /**
     * QuitTask disconnects every camera in this static list. Camera lookup in onCreateView
     * searches LiveViewActivity.CameraList instead.
     */
    public static List<MyCamera> CameraList = new ArrayList<MyCamera>();

    /**
     * Set by reScaleMonitor. PORTRAIT is used when the display is at least as tall as it is wide.
     * LANDSCAPE_COL_MAJOR fits the video to the width and pads the top. LANDSCAPE_ROW_MAJOR fits
     * the video to the height and pads the left.
     */
    enum FrameMode{
        PORTRAIT,
        LANDSCAPE_ROW_MAJOR,
        LANDSCAPE_COL_MAJOR
    }
    public static List<DeviceInfo> DeviceList = Collections.synchronizedList(new ArrayList<DeviceInfo>());

    public static final String PREF_KEY_ConnectionStatus = "connection_status_1.4.0"; //接続状態の表示設定のプリファレンスキー
    public static final String PREF_KEY_DevelopStatus =   "develop_status";  //開発者向けの接続状態の表示設定のプリファレンスキー
    public static final String PREF_KEY_LimiterRelease =  "limiter_release";  //カメラ制限解除のプリファレンスキー
    public static final String PREF_KEY_DebugMode = "DebugMode"; //デバッグモード
    public static final String PREF_KEY_SmartPlayback =  "SmartPlayback";
    public static final String PREF_KEY_HasSmartPlayback =  "HasSmartPlayback";
    public static final String PREF_KEY_ContinuousPlayback = "continuous_playback";
    public static final String PREF_KEY_NoThumbnail = " NoThumbnail";
    public static final String PREF_KEY_SleepShowWhileSpeaking = "SleepShowWhileSpeaking";

    public static final String NOTIFICATION_CHANNEL_ID = "channel_id_push";
    public static final String RUNNING_CHANNEL_ID = "channel_id_running";
    /**
     * Unavailable writes true under this key when hardware decoding fails.
     */
    public static final String PREF_KEY_SoftCodec =  "isSoftCodec";
    public static final String PREF_KEY_isFullScreen =  "FullScreen";

    public static final boolean INIT_KEY_ConnectionStatus = true; //接続状態の表示設定の初期値(true)
    public static final boolean INIT_KEY_LimiterRelease =  false; //カメラ制限解除の初期値(false)
    public static final boolean INIT_KEY_SmartPlayback =  false;
    public static final boolean INIT_KEY_HasSmartPlayback =  false;
    public static final boolean INIT_KEY_ContinuousPlayback =  true;
    public static final boolean INIT_KEY_NoThumbnail =  false;
    public static final boolean INIT_KEY_SleepShowWhileSpeaking =  false;
    public static final boolean INIT_KEY_SoftCodec =  false;
    public static final boolean INIT_KEY_isFullScreen =  false;

    public final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FIRM = 4;
    static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_PDF = 5;
    static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 3;

    public final static int CAMERA_MAX_LIMITS = 10;
    public final static int CONNECTION_MAX_LIMITS = 5;

    private static final boolean DEBUG_REC = false;
    private static final int MAX_RE_CONNEXT = 3;

    public static final int RESULT_APP_EXIT = 1;
    public static final int RESULT_BACK_EXIT = 2;
    public static final int RESULT_REMOVE_EXIT = 3;
    public static final int RESULT_IMPORTED_CAMERA_LIST = 5;

    public static final String OPT_ACTION_NOTIFY = "notify";
    public static final String OPT_ACTION_LIVE_VIEW = "live_view";
    public static final String OPT_ACTION_MOVIE_LIST = "movie_list";
    public static final String OPT_EXT_CODE = "ext_code";

    public static String token;

    private boolean isExtCode = false;

    /**
     * These codes, like the STS_ ones, share the handler's msg.what space with the IOCTRL response
     * types and the Camera.CONNECTION_STATE_ values, so they must not collide with any of those.
     */
    public static final int PROGRESS_END = 92;
    public static final int PROGRESS_START = 93;
    private static final int CLEAR_CONNECTION_INFO = 94;

    private boolean isForeGround;

    /**
     * Assigned once in onCreateView, either to a camera shared from LiveViewActivity or to a new
     * one. Every lifecycle method and the handler dereference it.
     */
    private MyCamera mCamera = null;  //　重要
    /**
     * Nothing in this class assigns it, so it stays 0. That matches the channel 0 that
     * startupCamera starts and queries directly.
     */
    private int mSelectedChannel;
    private DeviceInfo mDevice = null;

    private boolean isDebugMode = false;
    public boolean isDispConnectionStatus;
    public boolean isDispSmaoStatus;
    private boolean isDispDevelopStatus = false;
    private boolean isLimiterRelease = false;
    public static boolean noResetWiFi = true;
    /**
     * It starts true and this class never changes it, so each "isVendorCheck() ||
     * isPciLimiterRelease" test passes whatever the vendor check returns.
     */
    private boolean isPciLimiterRelease = true;
    private boolean isSmartPlayback = false;
    private boolean isTestSmartPlayback = false;
    private boolean isNoThumbnail = false;
    private boolean isSaveThumbnail = false;
    private boolean isSleepShowWhileSpeaking = false;


    /**
     * Latest decoded bitmap. Only receiveFrameData sets it, and snapshot reads it.
     */
    private Bitmap mLastFrame;
    /**
     * Size of the decoded video. It stays 0 until the first frame arrives, and reScaleMonitor does
     * nothing while either dimension is 0.
     */
    private int  mVideoHeight;
    private int  mVideoWidth;

    /**
     * Surface size after the last layout, taken from the surface's layout params.
     */
    private int mMiniVideoHeight;
    private int mMiniVideoWidth;

    /**
     * Confirmed recording mode, with -1 meaning unknown. GETRECORD_RESP sets it, and so does
     * SETRECORD_RESP when it reports success, by copying mRecordType_req.
     */
    private int mRecordType = -1;
    /**
     * Confirmed motion detection level from 0 to 4, with -1 meaning unknown. It follows the same
     * request/confirm pattern as mRecordType.
     */
    private int mMotionDetection = -1;
    /**
     * Values sent by setMimamori that are waiting for the camera's SET response; they are adopted
     * only when that response returns result 0.
     */
    private int mRecordType_req = -1;
    private int mMotionDetection_req = -1;
    /** The sensitivity sent for each motion detection level; GETMOTIONDETECT_RESP maps it back. */
    private static final int[] MOTION_SENSITIVITY = { 0, 25, 50, 75, 100 };

    /**
     * True only after a CONNECTED message for the selected channel finds both the session and the
     * channel up. Relay loss and connection failure clear it.
     */
    private boolean isConnected = false;

    private static final int STS_RECEIVE_FRAME_DATA_REQ = 96;
    private static final int STS_RECEIVE_FRAME_DATA_START = 97;
    private static final int STS_SNAPSHOT_SCANED = 98;
    private static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;
    private static final int RELAY_DISCONNECTED = 95;


    public static final String SNAP_SHOT_FOLDER = "/SmaCame/";

    public  static final String CONTENT_PROVIDER_AUTHORITY = "jp.co.brivetor.smacame.fileprovider";
    private ImageView btnRePlay;
    AlertDialog relayDisconnectedDialog;

    private TextView txtNickName = null;
    private LinearLayout pnlDebugMode;
    private ListView listView;


    private LinearLayout panelFooter = null;
    private ProgressBar progressBar = null;
    /**
     * True while the fragment waits for the first frame. The first frame callback clears it and
     * posts a single STS_RECEIVE_FRAME_DATA_START, which hides the progress bar.
     */
    private boolean isProgressBaring = false;

    /**
     * Reset to -1 by each startupCamera and filled from offset 40 of DEVINFO_RESP.
     */
    private int mTotalSize = -1;
    private String strDeviceVersion;

    private boolean isNotification = false;
    private String notify_uid = null;

    private StartMode start_mode = StartMode.NORMAL;

    private final int THUMBNAIL_LIMIT_HEIGHT = 720;
    private final int THUMBNAIL_LIMIT_WIDTH = 1280;
    private Context mContext;
    private String mDevUID;
    private String mDevPswd;
    private String camera_ip;
    private String mSsidOrg;
    private String mSsidSmacameAP;
    public static long startTime=0;//開始時刻
    private static boolean wait_receive = true;
    private static boolean Watch_album = false;
    private LinearLayout mSoftMonitorLayout;
    private LinearLayout mHardMonitorLayout;
    private IMonitor mSoftMonitor = null;
    private IMonitor mHardMonitor = null;
    public static boolean isAndroidTV = false;
    private String mFilePath = "";
    private int mIncressSize = 500;
    /**
     * Only onPause reads it: when set, onPause clears it and shows a toast.
     */
    private boolean mIsRecording = false;
    private boolean mIsHardwareDecodeFailed = false;
    /**
     * Latch so that Unavailable switches to the software codec at most once per fragment instance.
     */
    private boolean unavailable = false;
    /**
     * Selects the software monitor when true. Its value is passed to setupView and to the
     * three-argument startShow in onResume.
     */
    private boolean mSoftCodecCurrent = true;
    private FrameMode mFrameMode = FrameMode.PORTRAIT;

    Toolbar toolbar=null;

    private Locale mLocale;

    private boolean isShow_tips_wait_speaking = false;
    /**
     * Incremented on each CONNECT_FAILED message.
     */
    private int reConnect_ct = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only reads the nickname argument to log it; the camera itself is set up in onCreateView.
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        String nicknameOfDc = "dev_nickname";
        if(bundle != null) {
            nicknameOfDc = bundle.getString("name");
        }
        Debug.w(TAG,"----- onCreate{name=" + nicknameOfDc + " -----");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Debug.d(TAG,"Glog.setLogOn(false)");
        // Turns off the camera library's own logging before any camera is created.
        Glog.setLogOn(false);
        Debug.i(TAG,"----- start smacame -----");
        Bundle bundle = getArguments();
        String nicknameOfDc = "dev_nickname";
        String uidOfDc = null;
        String pswdOfDc = null;

        if(bundle != null) {
            nicknameOfDc = getArguments().getString("name");
            uidOfDc = getArguments().getString("uid");
            pswdOfDc = getArguments().getString("pswd");
            isAndroidTV = getArguments().getBoolean("isAndroidTV",false);
        }
        Debug.w(TAG,"----- onCreateView{name=" + nicknameOfDc + " -----");
        // The camera and device are built from the arguments "name", "uid" and "pswd" with the
        // fixed account "admin". Without arguments, the UID and password are null.
        // The main screen hands on its own camera by "uuid": the settings screens it starts talk to that one.
        for (int i = 0; bundle != null && i < LiveViewActivity.CameraList.size(); i++) {
            // Relies on LiveViewActivity.DeviceList being index-aligned with CameraList. The loop
            // does not break, so if two cameras share the uuid the last one wins. A missing "uuid"
            // argument never matches.
            if (LiveViewActivity.CameraList.get(i).getUUID().equals(bundle.getString("uuid"))) {
                mCamera = LiveViewActivity.CameraList.get(i);
                mDevice = LiveViewActivity.DeviceList.get(i);
            }
        }
        // Reached when no shared camera matched, including when the shared list is empty or there
        // are no arguments.
        if (mCamera == null) {
            mCamera = new MyCamera(nicknameOfDc,uidOfDc,"admin",pswdOfDc,"ExampleVendor","model",1,1);
            mDevice = new DeviceInfo(0,"uuid",nicknameOfDc,uidOfDc,"admin",pswdOfDc,"",3,0,null);
        }
        // These keep the argument values even when the camera came from the shared list. The
        // snapshot folder and the timeout reconnect use mDevUID.
        mDevUID = uidOfDc;
        mDevPswd = pswdOfDc;
        View v = null;
        // Both layouts must contain the view ids that setupView looks up, or findViewById returns
        // null there.
        if (!isAndroidTV) {
            v = inflater.inflate(R.layout.play_one_camera, container, false);
        } else {
            v = inflater.inflate(R.layout.play_one_camera_tv, container, false);
        }

        // mContext is assigned only after this call. Toasts, dialogs, snapshot and QuitTask, which
        // all use mContext, must run after onCreateView has returned.
        setupView(v, mSoftCodecCurrent);
        mContext = getActivity();
        Debug.w(TAG,"----- onCreateView end {name=" + nicknameOfDc + ",view=" + v + " -----");
        return v;
    }
    @Override
    public void onDestroy(){
        // Releases the stream, the channel and the connection in that order, including a
        // connection that onStop left open.
        Debug.w(TAG,"----- onDestroy{name=" + mCamera.getName() + "}");
        super.onDestroy();
        mCamera.stopShow(mSelectedChannel);
        mCamera.stop(mSelectedChannel);
        mCamera.disconnect();
    }
    @Override
    public void onStart() {
        super.onStart();
        Debug.w(TAG,"----- onStart{name=" + mCamera.getName() + "}");
    }


    @Override
    public void onStop() {
        // The connection stays open across onStop unless the camera reports that a reconnect needs
        // a disconnect. This lets onResume reuse the open session.
        super.onStop();
        Debug.w(TAG,"----- onStop{name=" + mCamera.getName() + "}");
        if(mCamera!=null) {
            if (mCamera.isReconnectNeedDisconnect()) {
                mCamera.disconnect();
            }
        }
    }
    @Override
    public void onPause(){
        Debug.w(TAG,"----- onPause{name=" + mCamera.getName() + "}");
        super.onPause();
        // Clearing this makes disconnected() drop relay messages and keeps the timeout path from
        // restarting the stream while the fragment is in the background.
        isForeGround = false;

        // The monitors are detached before stopShow so that they no longer read from a stream that
        // is being stopped.
        if (mSoftMonitor != null) {
            mSoftMonitor.deattachCamera();
        }
        if (mHardMonitor != null) {
            mHardMonitor.deattachCamera();
        }
        if (mCamera != null) {
            // Unregistering first means no connection or IOCTRL callbacks reach the handler while
            // the fragment is paused.
            mCamera.unregisterIOTCListener(this);
            mCamera.stopSpeaking(mSelectedChannel);
            mCamera.stopListening(mSelectedChannel);
            mCamera.stopShow(mSelectedChannel);
            mCamera.stopRelayTimer();
            if(mIsRecording){
                mIsRecording = false;
                Toast.makeText(mContext, "stop local recording",Toast.LENGTH_LONG).show();
            }
        }

        if( progressBar != null ){
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.w(TAG,"----- onResume{name=" + mCamera.getName() + "}");
        Debug.w(TAG,"----- onResume start -----");

        // A connection-failure dialog left from before the pause is dismissed and forgotten before
        // reconnecting.
        if ( alertDialog_connection_failed != null && alertDialog_connection_failed.isShowing() ) {
            if (Log.isLoggable(TAG, Log.DEBUG))Debug.d(TAG, "alertDialog_connection_failed.isShowing -> dissmiss");
            alertDialog_connection_failed.dismiss();
            alertDialog_connection_failed = null;
        }
        isForeGround = true;

        if (mCamera == null) {
        Debug.d(TAG, "[onResume]mCamera == null");
        // Clears the skip flag even without a camera, so it cannot carry over to a later resume.
        is_startupCamera_onActivityResult = false;
        } else {
            if (mCamera.isVendorCheck() || isPciLimiterRelease) {
                Debug.d(TAG, "[onResume]mCamera=" + mCamera.getUID() + ",name=" + mCamera.getName());
                // The listener is registered before startupCamera so that the connection state
                // callbacks from the new connect reach the handler.
                mCamera.registerIOTCListener(this);
                // When the flag is set, the next resume skips startupCamera once; the flag is
                // cleared on every path through this method.
                if(!is_startupCamera_onActivityResult){
                    // Forces a clean disconnect when the camera asks for one, so that
                    // startupCamera opens a fresh session.
                    if(mCamera.isReconnectNeedDisconnect()) {
                        mCamera.disconnect();
                    }
                    Debug.d(TAG, "PlayOneCameraFragment.mCamera.startupCamera()");
                    startupCamera(mCamera, mCamera.getUID(), mCamera.getAccount(),
                            mCamera.getPassword());
                }
                is_startupCamera_onActivityResult = false;
                // Routes the relay timer's disconnected() calls to this fragment.
                mCamera.SetCameraListener(PlayOneCameraFragment.this);
                if( progressBar != null ){
                    progressBar.setVisibility(View.VISIBLE);
                }
                // The monitors that onPause detached show the stream again.
                if (mSoftMonitor != null) {
                    mSoftMonitor.attachCamera(mCamera, mSelectedChannel);
                }
                if (mHardMonitor != null) {
                    mHardMonitor.attachCamera(mCamera, mSelectedChannel);
                }
                // The three-argument form passes the codec choice. reConnect and the timeout path
                // call the two-argument form.
                mCamera.startShow(mSelectedChannel, true,mSoftCodecCurrent);
            } else {
                is_startupCamera_onActivityResult = false;
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                isProgressBaring = false;
            }
        }
        Debug.w(TAG,"----- onResume end -----");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After a configuration change each monitor is detached and then reattached so that it
        // binds again to the camera and the selected channel. A failed vendor check leaves both
        // monitors detached.
        if (mSoftMonitor != null) {
            mSoftMonitor.deattachCamera();
        }
        if (mHardMonitor != null) {
            mHardMonitor.deattachCamera();
        }

        Configuration config = getResources().getConfiguration();

        if (mCamera == null) {
            if (Log.isLoggable(TAG, Log.WARN)) Debug.w(TAG, "onConfigurationChanged: mCamera=null");
        } else {
            if (mCamera.isVendorCheck() || isPciLimiterRelease) {
                if (mSoftMonitor != null) {
                    mSoftMonitor.attachCamera(mCamera, mSelectedChannel);
                }
                if (mHardMonitor != null) {
                    mHardMonitor.attachCamera(mCamera, mSelectedChannel);
                }
            } else {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                isProgressBaring = false;
            }
        }
    }

    /** The album's folder of the camera uid. */
    public static File getSnapshotFolder(Context context, String uid) {
        // For uid "ABC" this yields "SmaCame/ABC" under the app's external files directory.
        return new File(context.getExternalFilesDir(null), SNAP_SHOT_FOLDER + uid);
    }

    /** Saves the frame shown as a JPEG into the album's folder. */
    public void snapshot() {
        // Reading the field once into a local keeps the same bitmap for the whole save even if a
        // new frame replaces the field meanwhile. Before any frame has arrived the field is null
        // and nothing is saved.
        Bitmap frame = mLastFrame;
        if (frame == null) return;
        File dir = getSnapshotFolder(mContext, mDevUID);
        dir.mkdirs();
        // Names have one-second resolution, so two snapshots taken in the same second write to the
        // same file and the later one replaces the earlier. Locale.US keeps the digits ASCII.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // JPEG at quality 90.
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Posted only after compress returns. The handler then shows the "snapshot ok" toast
            // unless isSaveThumbnail is set. An IOException is only logged, so no toast appears.
            handler.sendEmptyMessage(STS_SNAPSHOT_SCANED);
        } catch (IOException e) {
            Debug.e(TAG, "snapshot", e);
        }
    }

    /**
     * Sends a watch preset: the motion detection and, where the camera has an SD card slot, the recording mode,
     * each a position in the arrays motion_detection and recording_mode.
     */
    public void setMimamori(int motionDetection, int recordingMode) {
        // Example: motionDetection 2 sends sensitivity MOTION_SENSITIVITY[2] = 50, which
        // GETMOTIONDETECT_RESP maps back to level 2 (36 to 65). An index outside 0 to 4 throws
        // before anything is sent, but only after the pending value has been stored.
        mMotionDetection_req = motionDetection;
        mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ,
                AVIOCTRLDEFs.SMsgAVIoctrlSetMotionDetectReq.parseContent(mSelectedChannel, MOTION_SENSITIVITY[motionDetection]));
        // Without an SD card slot, no recording request is sent and mRecordType_req keeps its old
        // value.
        if (mCamera.getSDCardSlotSupported(mSelectedChannel)) {
            mRecordType_req = recordingMode;
            mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETRECORD_REQ,
                    AVIOCTRLDEFs.SMsgAVIoctrlSetRecordReq.parseContent(mSelectedChannel, recordingMode));
        }
    }

    private void setupView(View rootView,boolean isSoftCodecCurrent){

        mSoftMonitorLayout = rootView.findViewById(R.id.softMonitorLayout);
        mHardMonitorLayout = rootView.findViewById(R.id.hardMonitorLayout);
        // The software monitor is the default, because mSoftCodecCurrent starts true.
        if(!isSoftCodecCurrent){
            // The hardware monitor is cast to SurfaceView below, so the view behind
            // R.id.hardMonitor must be a SurfaceView.
            mHardMonitor = rootView.findViewById(R.id.hardMonitor);
            mHardMonitor.setNonTouchEvent();
            mHardMonitor.setMaxZoom(3);
            mHardMonitor.enableDither(mCamera.mEnableDither);
            // Attaching here lets the monitor show frames as soon as onResume starts the stream.
            if (mCamera.isVendorCheck() || isPciLimiterRelease) {
                Debug.w(TAG, "----- mHardMonitor.attachCamera{name=" + mCamera.getName() + "}");
                mHardMonitor.attachCamera(mCamera, mSelectedChannel);
            }
            mSoftMonitorLayout.setVisibility(View.GONE);
            mHardMonitorLayout.setVisibility(View.VISIBLE);
            // Drops any queued frames from an earlier attach before this monitor starts decoding.
            mHardMonitor.cleanFrameQueue();
            // Makes receiveFrameDataForMediaCodec and Unavailable arrive at this fragment. The
            // software branch registers no such listener.
            mHardMonitor.setMediaCodecListener(this);

            // The surface starts at the full display size, and that size is recorded as the
            // current surface size until reScaleMonitor fits it to the video.
            Point display_size = getDisplaySize();
            int width = display_size.x;
            int height = display_size.y;
            Debug.d(TAG, "setupLandscapeView::DisplaySize=(" + display_size.x + "," + display_size.y + ")");
            SurfaceView surfaceView = (SurfaceView) mHardMonitor;
            surfaceView.getLayoutParams().width = width;
            surfaceView.getLayoutParams().height = height;
            Debug.d(TAG, "surfaceView.getLayoutParams().height-1=" + surfaceView.getLayoutParams().height);
            mMiniVideoHeight = surfaceView.getLayoutParams().height;
            mMiniVideoWidth = surfaceView.getLayoutParams().width;
            surfaceView.setLayoutParams(surfaceView.getLayoutParams());


        }else{
            mSoftMonitor = rootView.findViewById(R.id.softMonitor);
            mSoftMonitor.setNonTouchEvent();
            mSoftMonitor.setMaxZoom(3);
            mSoftMonitor.enableDither(mCamera.mEnableDither);
            if (mCamera.isVendorCheck() || isPciLimiterRelease) {
                Debug.w(TAG, "----- mSoftMonitor.attachCamera{name=" + mCamera.getName() + "}");
                mSoftMonitor.attachCamera(mCamera, mSelectedChannel);
            }
            mSoftMonitorLayout.setVisibility(View.VISIBLE);
            mHardMonitorLayout.setVisibility(View.GONE);
        }

        txtNickName = rootView.findViewById(R.id.txtNickName);
        // The nickname comes from the DeviceInfo, whether it was shared or built from the
        // arguments.
        txtNickName.setText(mDevice.NickName);

        progressBar = rootView.findViewById(R.id.progress);
        // Set so that the first frame callback hides the progress bar.
        isProgressBaring = true;

        btnRePlay = rootView.findViewById(R.id.btnRePlay);
        // A layout may lack the replay button, so it is wired only when present.
        if( btnRePlay != null ){
            btnRePlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reConnect();
                }
            });
        }
        // On the first creation the video size is still 0, so this returns at once. Sizing happens
        // when frames report a size.
        reScaleMonitor();
    }


    private static boolean isSDCardValid()
    {
        // True only when external storage is mounted read-write.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }


    private void quit() {
        Debug.w(TAG,"----- quit{name=" + mCamera.getName() + "}");
        if (Log.isLoggable(TAG, Log.DEBUG)) Debug.d(TAG, "call QuitTask");
        // The work runs in QuitTask, which ends by killing the app process.
        new QuitTask().execute();
    }
    /**
     * onPreExecute shows a spinner that cannot be cancelled. doInBackground stops the stream,
     * disconnects every camera in the static CameraList and unregisters this fragment from each.
     * onPostExecute dismisses the spinner and kills the process. The dialog is built from mContext
     * when the task is created, so quit must come after onCreateView.
     */
    private class QuitTask extends AsyncTask<Void, Void, Boolean> {
        final ProgressDialog dialog = new ProgressDialog(PlayOneCameraFragment.this.mContext);
        @Override
        protected Boolean doInBackground(Void... params) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Debug.d(TAG, "QuitTask::doInBackground");

                if (mCamera != null && mCamera.isChannelConnected(0)) {
                    if (isNoThumbnail) {
                    } else {
                        if (Log.isLoggable(TAG, Log.DEBUG)) Debug.d(TAG, "call saveSnapshot2DB");
                    }
                }

            if (mCamera != null && mCamera.isChannelConnected(mSelectedChannel)) {
                if (Log.isLoggable(TAG, Log.DEBUG)) Debug.d(TAG,"call stopShow");
                mCamera.stopShow(mSelectedChannel);
           }

            // Iterates this class's static CameraList, not LiveViewActivity.CameraList.
            for (MyCamera camera : CameraList) {
                if (Log.isLoggable(TAG, Log.DEBUG)) Debug.d(TAG,"call disconnect::" + camera.getName());
                camera.disconnect();
                if (Log.isLoggable(TAG, Log.DEBUG)) Debug.d(TAG,"call unregisterIOTCListener::" + camera.getName());
                camera.unregisterIOTCListener(PlayOneCameraFragment.this);
            }
            if (Log.isLoggable(TAG, Log.DEBUG)) Debug.d(TAG,"call uninit");
            return null;
        }
        @Override
        protected void onPreExecute() {
            if (Log.isLoggable(TAG, Log.DEBUG)) Debug.d(TAG, "QuitTask::onPreExecute");
            final Resources res = getResources();
            dialog.setMessage(res.getText(R.string.tips_finishing));
            dialog.setIndeterminate(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.show();
            if (Log.isLoggable(TAG, Log.DEBUG)) Debug.d(TAG, "QuitTask::onPreExecute end");
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Debug.d(TAG, "QuitTask::onPostExecute");
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (Log.isLoggable(TAG, Log.DEBUG)) Debug.d(TAG,"call killProcess");
            // Ends the whole app process, not only this fragment.
            Process.killProcess(Process.myPid());
            if (Log.isLoggable(TAG, Log.DEBUG)) Debug.d(TAG,"call finish");
            getFragmentManager().popBackStack();
            if (Log.isLoggable(TAG, Log.DEBUG)) Debug.d(TAG,"call back finish");

            super.onPostExecute(result);
        }
    }

    /**
     * Read and cleared by onResume; when true, that resume skips startupCamera.
     */
    boolean is_startupCamera_onActivityResult = false;



    public void receiveFrameData(final Camera camera, int avChannel, Bitmap bmp) {
        // Frames for any other camera or channel are ignored.
        if (mCamera == camera && avChannel == mSelectedChannel) {
            // isProgressBaring is cleared on the callback's thread right after posting, so only
            // one START message is sent per wait. The flag stays set if there is no progress bar.
            if( isProgressBaring ){
                if (progressBar != null) {
                    Message msg = PlayOneCameraFragment.this.handler.obtainMessage();
                    msg.what = STS_RECEIVE_FRAME_DATA_START;
                    PlayOneCameraFragment.this.handler.sendMessage(msg);
                    isProgressBaring = false;
                }
           }

            mLastFrame = bmp;
            // Only records the new size; it does not rescale. On the software path reScaleMonitor
            // would return early anyway.
            if( bmp.getWidth() != mVideoWidth ||
                bmp.getHeight() != mVideoHeight ) {
                mVideoWidth = bmp.getWidth();
                mVideoHeight = bmp.getHeight();
            }
        }
    }

    public void receiveFrameInfo(final Camera camera, int avChannel, long bitRate, int FPS, int onlineNm, int incompleteFrameCount, int lostIncompleteFrameCount) {
        // The frame statistics are dropped. Each callback for the shown channel only posts
        // STS_CHANGE_CHANNEL_STREAMINFO, where the handler checks the session mode.
        if (mCamera == camera && avChannel == mSelectedChannel) {
            Bundle bundle = new Bundle();
            bundle.putInt("avChannel", avChannel);
            Message msg = handler.obtainMessage();
            msg.what = STS_CHANGE_CHANNEL_STREAMINFO;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /** AVChannel用のコネクションの状態が変化した。 */
    public void receiveChannelInfo(final Camera camera, int avChannel, int resultCode) {
        // The result code is used directly as msg.what, so the handler matches it against the
        // Camera.CONNECTION_STATE_ values. The channel travels in the bundle for the CONNECTED
        // check.
        if (mCamera == camera && avChannel == mSelectedChannel) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Debug.d(TAG, "PlayOneCameraFragment:receiveChannelInfo:{mCamera=" + mCamera.getName() + ", msg.what=" + resultCode + "(0x" + Integer.toHexString(resultCode) + ")}");
            Bundle bundle = new Bundle();
            bundle.putInt("avChannel", avChannel);
            Message msg = handler.obtainMessage();
            msg.what = resultCode;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /** Camera用のコネクションの状態が変化した。 */
    public void receiveSessionInfo(final Camera camera, int resultCode) {
        // No channel is put in the bundle, so the handler reads avChannel as 0. With
        // mSelectedChannel also 0, a session-level CONNECTED can still set isConnected.
        if (mCamera == camera) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Debug.d(TAG, "PlayOneCameraFragment:receiveSessionInfo:{mCamera=" + mCamera.getName() + ", msg.what=" + resultCode + "(0x" + Integer.toHexString(resultCode) + ")}");


            Bundle bundle = new Bundle();
            Message msg = handler.obtainMessage();
            msg.what = resultCode;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /** IOTYPE_XXXX_RESPのデータがサーバ側から来た。 */
    public void receiveIOCtrlData(final Camera camera, int avChannel, int type, byte[] data) {


        // Responses from every channel are forwarded. The IOCTRL type becomes msg.what and the raw
        // payload goes in the bundle under "data".
        if (mCamera == camera) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Debug.d(TAG, "PlayOneCameraFragment:receiveIOCtrlData:{mCamera=" + mCamera.getName() + ", msg.what=" + type + "(0x" + Integer.toHexString(type) + ")}");

            Bundle bundle = new Bundle();
            bundle.putInt("avChannel", avChannel);
            bundle.putByteArray("data", data);
            Message msg = handler.obtainMessage();
            msg.what = type;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public View makeView() {
        // ViewSwitcher factory; each view it makes is a plain TextView on mContext.
        return new TextView( this.mContext );
    }

    /**
     * This class never creates this dialog. onResume, startupCamera and the CONNECTED message
     * dismiss it and null it if it is showing.
     */
    private AlertDialog alertDialog_connection_failed;

    /**
     * Called by the replay button and, on LAN, by session mode changes. It gates on the vendor
     * check, drops the old connection, reconnects with mDevice's view credentials, posts
     * STS_RECEIVE_FRAME_DATA_REQ to show progress and hide the replay button, and restarts the
     * stream. It re-arms isProgressBaring so that the next frame hides the progress bar again.
     */
    private void reConnect(){
        if (mCamera.isVendorCheck() || isPciLimiterRelease) {
        }else{
            CameraInvalidDialog();
            return;
        }
        if(mCamera==null){
            Debug.d(TAG,"reConnect::mCamera="+mCamera);
            return;}
        Debug.d(TAG,"reConnect::mSID="+mCamera.getMSID());
        mCamera.disconnect();
        if(mDevice==null){return;}
        startupCamera(mCamera, mDevice.UID, mDevice.View_Account,
                mDevice.View_Password);

        Message msg = handler.obtainMessage();
        msg.what = STS_RECEIVE_FRAME_DATA_REQ;
        handler.sendMessage(msg);

        isProgressBaring = true;
        mCamera.startShow(mSelectedChannel, true);

    }



    /**
     * CLEAR_CONNECTION_INFO is posted first and the handler only logs it. The method then connects
     * to uid, starts channel 0 with acc and pwd, and queues requests whose answers come back
     * through receiveIOCtrlData. The handler has cases for DEVINFO, GETSUPPORTSTREAM,
     * GETMOTIONDETECT and GETRECORD responses. The audio format and time zone answers reach the
     * default case and are dropped.
     */
    private void startupCamera(MyCamera camera, String uid, String acc, String pwd) {

        Message msg = handler.obtainMessage();
        msg.what = CLEAR_CONNECTION_INFO;
        handler.sendMessage(msg);


        camera.connect(uid);
        camera.start(0, acc, pwd);
        // Marks the total size unknown until the new DEVINFO_RESP arrives.
        mTotalSize = -1;
        camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
        camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());

        camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_AUDIOOUTFORMAT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
        camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());

        camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(0));
        camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(0));
        if (btnRePlay != null) {
            // Hiding the button is posted through the handler because the view may only change on
            // the handler's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            btnRePlay.setVisibility(View.GONE);
                        }
                    });
                }
            }).start();

        }
        if ( alertDialog_connection_failed != null && alertDialog_connection_failed.isShowing() ) {
            if (Log.isLoggable(TAG, Log.DEBUG))Debug.d(TAG, "alertDialog_connection_failed.isShowing -> dissmiss");
            alertDialog_connection_failed.dismiss();
            alertDialog_connection_failed = null;
        }
        if (Log.isLoggable(TAG, Log.DEBUG))Debug.d(TAG, "getAudioInSupported:" + camera.getAudioInSupported(0));
    }

    public void disconnected() {
        // Relay loss reported while in the background is dropped, so it shows no replay button on
        // return.
        if(isForeGround){
            Message msg = handler.obtainMessage();
            msg.what = RELAY_DISCONNECTED;
            handler.sendMessage(msg);
        }
    }

    /**
     * Created without a Looper argument, it runs on the thread that built the fragment. For
     * internal codes sent with no bundle, avChannel reads 0 and data reads null. Every message
     * dereferences mCamera, so mCamera must be set before any message arrives.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int avChannel = bundle.getInt("avChannel");
            byte[] data = bundle.getByteArray("data");
            St_SInfo sessionInfo = new St_SInfo();
            IOTCAPIs.IOTC_Session_Check(mCamera.getMSID(), sessionInfo);
                switch (msg.what) {

                    case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP:
                        Debug.d(TAG, "handleMessage[IOTYPE_USER_IPCAM_DEVINFO_RESP]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                            // DEVINFO payload layout used here: bytes 0 to 15 are the model, 16 to
                            // 31 the vendor, 32 to 35 a little-endian version and 40 to 43 a
                            // little-endian total size. A null payload or one shorter than 44
                            // bytes is ignored entirely.
                            byte[] model = new byte[16];//sizeof(st->model)=16
                            byte[] vendor = new byte[16];//sizeof(st->vendor)=16
                            if(data != null && data.length >= 44) {
                                System.arraycopy(data, 0, model, 0, 16);
                                System.arraycopy(data ,16, vendor, 0, 16);
                                String strModel = PlayOneCameraFragment.this.getString(model);
                                String strVendor = PlayOneCameraFragment.this.getString(vendor);
                                    // Vendor and model are saved in the device database by UID as
                                    // well as on the camera object.
                                    DatabaseManager dbm = new DatabaseManager(mContext);
                                    if(mCamera != null) {
                                        mCamera.setVendor(strVendor);
                                        mCamera.setModel(strModel);
                                        dbm.updateDeviceVendorByUID(mCamera.getUID(), strVendor, strModel);
                                        // When the vendor check fails, the stream and connection
                                        // are torn down and the invalid-camera dialog is shown.
                                        // With isPciLimiterRelease true, that branch is not taken.
                                        if (mCamera.isVendorCheck() || isPciLimiterRelease) {
                                        }else{
                                            if (progressBar != null) {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                            isProgressBaring = false;
                                            mCamera.stopShow(mSelectedChannel);
                                            mCamera.stop(mSelectedChannel);
                                            mCamera.disconnect();
                                            Message msg_cancel_progress = PlayOneCameraFragment.this.handler.obtainMessage();
                                            msg_cancel_progress.what = CLEAR_CONNECTION_INFO;
                                            PlayOneCameraFragment.this.handler.sendMessage(msg_cancel_progress);

                                            AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
                                            dlg.setTitle(R.string.tips_warning);
                                            dlg.setMessage(mContext.getText(R.string.tips_camera_invalid));
                                            dlg.setPositiveButton(mContext.getText(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                            dlg.create().show();

                                        }
                                    }
                                // Example: bytes 40 to 43 equal to 00 10 00 00 give 4096. The
                                // version int from offset 32 is turned into text by getVersion.
                                mTotalSize =Packet.byteArrayToInt_Little(data, 40);
                                int vendor_version =Packet.byteArrayToInt_Little(data, 32);
                                strDeviceVersion = getVersion(vendor_version);

                                if(isForeGround) {
                                }
                            }
                        break;
                    case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP:

                        Debug.d(TAG, "handleMessage[IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                        // At least 8 bytes are needed, and the sensitivity is read from offset 4.
                        // Examples: 0 gives 0, 25 gives 1, 50 gives 2, 75 gives 3 and 100 gives 4.
                        // A negative value leaves mMotionDetection unchanged.
                        if (data == null || data.length < 8) break;
                        int md = Packet.byteArrayToInt_Little(data, 4);
                        if( md == 0) {
                            mMotionDetection = 0;   // 動体検知していない
                        } else if(md > 0 && md <= 35) {
                            mMotionDetection = 1;   // 1=低 1-35%
                        } else if(md > 35 && md <= 65) {
                            mMotionDetection = 2;   // 2=中 36-65%
                        } else if(md > 65 && md <= 95) {
                            mMotionDetection = 3;   // 3=高 66-95%
                        } else if(md > 95) {
                            mMotionDetection = 4;   // 4=最高 96-100%
                        }
                        break;
                    case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP:
                        Debug.d(TAG, "handleMessage[IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                        // The result int sits at offset 0, and only 0 adopts the pending level;
                        // any other value keeps the old one.
                        if (data == null || data.length < 4) break;
                        int result = Packet.byteArrayToInt_Little(data, 0);
                        if (result == 0) {
                            mMotionDetection = mMotionDetection_req;
                        }
                        break;
                    case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_RESP:

                        Debug.d(TAG, "handleMessage[IOTYPE_USER_IPCAM_GETRECORD_RESP]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                        if (data == null || data.length < 8) break;
                        // The mode is read from offset 4 and only 0, 1 or 2 is kept; other values
                        // leave mRecordType unchanged.
                        int record_type = Packet.byteArrayToInt_Little(data, 4);

                        if( record_type >= 0 && record_type <= 2) {
                            mRecordType = record_type;

                        }
                        break;
                    case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETRECORD_RESP:
                        Debug.d(TAG, "handleMessage[IOTYPE_USER_IPCAM_SETRECORD_RESP]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                        if (data == null || data.length < 4) break;
                        // Reuses the result variable declared in the SETMOTIONDETECT case, since
                        // every case of a switch shares one scope.
                        result = Packet.byteArrayToInt_Little(data, 0);
                        if (result == 0) {
                            mRecordType = mRecordType_req;
                        }
                        break;
                    case 1547: // IOTYPE_USER_IPCAM_GET_BATTERY_RESP
                        Debug.d(TAG, "handleMessage[IOTYPE_USER_IPCAM_GET_BATTERY_RESP]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                        break;
                    case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP:
                        Debug.d(TAG, "handleMessage[IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                        break;
                    case PCI_IOCTRLDEFs.IOTYPE_USER_IPCAM_SET_FW_UPGRADE_RESP:
                        Debug.d(TAG, "handleMessage[IOTYPE_USER_IPCAM_SET_FW_UPGRADE_RESP]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                        // The progress bar is hidden even when the payload is too short to read.
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                            isProgressBaring = false;
                        }
                        if (data == null || data.length < 4) break;
                        int status =Packet.byteArrayToInt_Little(data, 0);
                        break;
                    case PROGRESS_END:
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        break;
                    case PROGRESS_START:
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        break;
                    case CLEAR_CONNECTION_INFO:
                        Debug.d(TAG, "handleMessage[CLEAR_CONNECTION_INFO]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                        break;
                    // Sent once per wait by a frame callback; it hides the progress bar.
                    case STS_RECEIVE_FRAME_DATA_START:
                        Debug.d(TAG, "handleMessage[STS_RECEIVE_FRAME_DATA_START]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        break;
                    case STS_SNAPSHOT_SCANED:
                        Debug.d(TAG, "handleMessage[STS_SNAPSHOT_SCANED]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                        // The toast is skipped when isSaveThumbnail is set.
                        if( !isSaveThumbnail) {
                            Toast toast = Toast.makeText(mContext, getText(R.string.tips_snapshot_ok), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER,0,0);
                            toast.show();
                        }

                        break;
                    // Posted by reConnect: it shows the progress bar and hides the replay button.
                    // With debug logging on, the Throwable records the caller's stack in the log.
                    case STS_RECEIVE_FRAME_DATA_REQ:
                        Debug.d(TAG, "handleMessage[STS_RECEIVE_FRAME_DATA_REQ]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                        if( progressBar != null){
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        if (btnRePlay != null) {
                            if (Log.isLoggable(TAG, Log.DEBUG))
                                Debug.w(TAG, "[" + getVisibilityStr(btnRePlay.getVisibility()) + "]btnRePlay->GONE", new Throwable());
                            btnRePlay.setVisibility(View.GONE);
                        }
                        break;
                    case STS_CHANGE_CHANNEL_STREAMINFO:
                        Debug.d(TAG, "handleMessage[STS_CHANGE_CHANNEL_STREAMINFO]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                        // Skipped entirely while isLimiterRelease is set, which it never is in
                        // this class. Session mode 1 starts the relay timer, which may later call
                        // disconnected(). Modes 0 and 2 stop the relay timer. In modes 0 and 1 a
                        // LAN session also triggers reConnect.
                        if(!isLimiterRelease) {

                            int mode = mCamera.getSessionMode();
                            if (mode == 1) {
                                mCamera.startRelayTimer(PlayOneCameraFragment.this,mSelectedChannel);

                                if(mCamera.isLan()){
                                    reConnect();
                                }
                            }else if (mode == 0) {

                                if(mCamera.isLan()){
                                    reConnect();
                                }
                                mCamera.stopRelayTimer();
                            }else if (mode == 2) {
                                mCamera.stopRelayTimer();

                            }
                        }

                        break;
                    case RELAY_DISCONNECTED:
                        Debug.d(TAG, "handleMessage[RELAY_DISCONNECTED]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                        // Shows the replay button so that the user can start reConnect.
                        isConnected = false;
                        if (btnRePlay != null) {
                            btnRePlay.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Camera.CONNECTION_STATE_DISCONNECTED:
                        Debug.d(TAG, "handleMessage[CONNECTION_STATE_DISCONNECTED]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                        break;
                    case Camera.CONNECTION_STATE_CONNECT_FAILED:

                        Debug.d(TAG, "handleMessage[CONNECTION_STATE_CONNECT_FAILED]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                        // A failed connect shows the replay button and hides the progress bar. It
                        // also clears both flags, so a later frame cannot post a stale START
                        // message.
                        reConnect_ct++;
                            btnRePlay.setVisibility(View.VISIBLE);
                            if( progressBar != null){
                                progressBar.setVisibility(View.GONE);
                            }
                            isProgressBaring = false;
                            isConnected = false;

                        if (btnRePlay != null) {
                            if (Log.isLoggable(TAG, Log.DEBUG))
                                Debug.w(TAG, "[" + getVisibilityStr(btnRePlay.getVisibility()) + "]btnRePlay->VISIBLE", new Throwable());
                            btnRePlay.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Camera.CONNECTION_STATE_CONNECTING:
                        Debug.d(TAG, "handleMessage[CONNECTION_STATE_CONNECTING]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                        // Only reads the states; nothing changes in this case.
                        boolean session_connected = mCamera.isSessionConnected();
                        if (session_connected) {
                            boolean channel_connected = mCamera.isChannelConnected(mSelectedChannel);
                        }
                        break;
                    case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
                        Debug.d(TAG, "handleMessage[CONNECTION_STATE_UNKNOWN_DEVICE]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                        break;
                    case Camera.CONNECTION_STATE_CONNECTED:
                        Debug.d(TAG, "handleMessage[CONNECTION_STATE_CONNECTED]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                        // isConnected is set only when the session and the selected channel are
                        // both up and the message's channel matches. The replay button and the
                        // failure dialog are cleared even when isConnected is not set.
                        if (mCamera.isSessionConnected() && avChannel == mSelectedChannel
                                && mCamera.isChannelConnected(mSelectedChannel)) {
                            isConnected = true;
                        }
                        if (btnRePlay != null) {
                            if (Log.isLoggable(TAG, Log.DEBUG))
                                Debug.w(TAG, "[" + getVisibilityStr(btnRePlay.getVisibility()) + "]btnRePlay->GONE", new Throwable());
                            btnRePlay.setVisibility(View.GONE);
                        }
                        if ( alertDialog_connection_failed != null && alertDialog_connection_failed.isShowing() ) {
                            if (Log.isLoggable(TAG, Log.DEBUG))Debug.d(TAG, "alertDialog_connection_failed.isShowing -> dissmiss");
                            alertDialog_connection_failed.dismiss();
                            alertDialog_connection_failed = null;
                        }
                        break;
                    case Camera.CONNECTION_STATE_WRONG_PASSWORD:

                        Debug.d(TAG, "handleMessage[CONNECTION_STATE_WRONG_PASSWORD]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                        // Only the progress bar is hidden; no replay button is shown for a wrong
                        // password.
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        isProgressBaring = false;
                        break;
                    case Camera.CONNECTION_STATE_TIMEOUT:
                        Debug.d(TAG, "handleMessage[CONNECTION_STATE_TIMEOUT]msg.what="+msg.what+"(0x"+Integer.toHexString(msg.what)+",mCamera="+mCamera.getName()+")");
                        // A timeout tears everything down and calls startupCamera again with
                        // mDevUID and mDevice's view credentials. The stream restarts only while
                        // the fragment is in the foreground; otherwise onResume starts it.
                        if (mCamera != null) {
                            mCamera.stopSpeaking(mSelectedChannel);
                            mCamera.stopListening(mSelectedChannel);
                            mCamera.stopShow(mSelectedChannel);
                            mCamera.stop(mSelectedChannel);
                            mCamera.disconnect();
                            startupCamera(mCamera, mDevUID, mDevice.View_Account,
                                    mDevice.View_Password);
                            if(isForeGround) {
                                mCamera.startShow(mSelectedChannel, true);
                            }
                        }
                        break;
                    default:
                        break;
                }

            super.handleMessage(msg);
        }
    };


    /**
     * Gives one-letter codes for the debug log: V, I, G, or "." for any other value.
     */
    private String getVisibilityStr(int visiblity){
        if(visiblity == View.VISIBLE) return "V";
        if(visiblity == View.INVISIBLE) return "I";
        if(visiblity == View.GONE) return "G";
        return ".";
    }



    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId) {
        // The hardware decode path. It does not filter by camera or channel, and it shares the
        // first-frame progress logic of receiveFrameData.
        Debug.d(TAG, "PlayOne:receiveFrameDataForMediaCodec x:{mCamera=" + mCamera.getName() + ", avChannel=" + avChannel+"}");

        if( isProgressBaring ){
            if (progressBar != null) {
                Message msg = PlayOneCameraFragment.this.handler.obtainMessage();
                msg.what = STS_RECEIVE_FRAME_DATA_START;
                PlayOneCameraFragment.this.handler.sendMessage(msg);
                isProgressBaring = false;
            }
        }
        // getClass().equals matches MediaCodecMonitor exactly, so a subclass would skip resizing.
        // A size change reported by the decoder triggers reScaleMonitor.
        if (mHardMonitor != null &&mHardMonitor.getClass().equals(MediaCodecMonitor.class)) {
            if( mVideoWidth != ((MediaCodecMonitor)mHardMonitor).getVideoWidth() ||
                    mVideoHeight != ((MediaCodecMonitor)mHardMonitor).getVideoHeight()) {
                mVideoWidth = ((MediaCodecMonitor)mHardMonitor).getVideoWidth();
                mVideoHeight = ((MediaCodecMonitor)mHardMonitor).getVideoHeight();
                reScaleMonitor();
            }
        }
    }


    @Override
    public void Unavailable() {
        // Runs once. It switches to the software codec and stores true under PREF_KEY_SoftCodec;
        // commit writes synchronously. It then detaches both monitors.
        if(!this.unavailable) {
            this.unavailable = true;
            mSoftCodecCurrent = true;
            PreferenceManager.getDefaultSharedPreferences(mContext).
                    edit().putBoolean(PREF_KEY_SoftCodec, this.unavailable).commit();
            Glog.D(TAG, "=============================================");
            Glog.D(TAG, "mSoftCodecCurrent=" + mSoftCodecCurrent);
            Glog.D(TAG, "=============================================");
            if (mSoftMonitor != null) {
                mSoftMonitor.deattachCamera();
            }
            if (mHardMonitor != null) {
                mHardMonitor.deattachCamera();
            }

            Configuration config = getResources().getConfiguration();

        }
    }

    @Override
    public void OnSnapshotComplete() {

    }

    @Override
    public void zoomSurface(final float factor) {
        WindowManager windowManager =  getActivity().getWindowManager();
        WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();//横向きか縦向きかによって変わる
        WindowInsets windowInsets = windowMetrics.getWindowInsets();
        Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
        int iWidth = windowMetrics.getBounds().width();
        int iHeight = windowMetrics.getBounds().height();
    }

    @Override
    public void monitorIsReady() {
    }

    @Override
    public void stopPlay() {
        // Stops the selected channel and ends the connection; a later onResume reconnects through
        // startupCamera.
        mCamera.stop(mSelectedChannel);
        mCamera.disconnect();
    }

    private Point mStartPoint = new Point();

    private void reScaleMonitor(){
        // Nothing is sized until a frame has reported the video size.
        if (mVideoHeight == 0 || mVideoWidth == 0) return;
        int width = 0;
        int height = 0;
        Point display_size = getDisplaySize();
        width = display_size.x;
        height = display_size.y;
        Debug.d(TAG,"DisplaySize=(" + display_size.x + "," + display_size.y + ")");
        // On the software path nothing is resized.
        if(mSoftCodecCurrent){
            SurfaceView surfaceView = (SurfaceView)mSoftMonitor;
            return;
        } else {
            SurfaceView surfaceView = (SurfaceView) mHardMonitor;
            if( surfaceView == null ) return;
            // Portrait example: a 1080x2400 display and 1920x1080 video give a width of 1080 and a
            // height of 1080*1080/1920 = 607, since 607.5 is truncated.
            if( height >= width ) {
                mFrameMode = FrameMode.PORTRAIT;
                surfaceView.getLayoutParams().width = width;
                surfaceView.getLayoutParams().height = (int)((float)(width * mVideoHeight) / mVideoWidth);
            } else if(surfaceView.getLayoutParams().width > width) {
                mFrameMode = FrameMode.LANDSCAPE_COL_MAJOR;
                surfaceView.getLayoutParams().width = width;
                surfaceView.getLayoutParams().height = (int)((float)(width * mVideoHeight) / mVideoWidth);
                int layout_height = surfaceView.getLayoutParams().height;
                final int screenHeight = height;
                // The padding is posted so that it applies on the handler thread after the new
                // layout params are in place.
                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        if(mSoftCodecCurrent) {
                            mSoftMonitorLayout.setPadding(0,
                                    (screenHeight - layout_height) / 2, 0, 0);
                        } else {
                            mHardMonitorLayout.setPadding(0,
                                    (screenHeight - layout_height) / 2, 0, 0);
                        }
                    }
                });
            } else {
                // Landscape otherwise, for example a 2400x1080 display and 1920x1080 video: the
                // height becomes 1080 and the width 1080*1920/1080 = 1920. The left padding
                // becomes (2400-1920)/2 = 240.
                mFrameMode = FrameMode.LANDSCAPE_ROW_MAJOR;
                surfaceView.getLayoutParams().height = height;
                surfaceView.getLayoutParams().width = (int)((float)(height * mVideoWidth) / mVideoHeight);
                int layout_width = surfaceView.getLayoutParams().width;
                final int screenWidth = width;
                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        if(mSoftCodecCurrent) {
                            mSoftMonitorLayout.setPadding((screenWidth - layout_width) / 2,
                                    0, 0, 0);
                        } else {
                            mHardMonitorLayout.setPadding((screenWidth - layout_width) / 2,
                                    0, 0, 0);
                        }
                    }
                });
            }
            // メンバ変数を保持
            mMiniVideoHeight = surfaceView.getLayoutParams().height;
            mMiniVideoWidth = surfaceView.getLayoutParams().width;
        }
    }

    private static final int INIT_AUDIO_MODE = 0;


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each handled request code returns without further action; other codes fall through the
        // switch.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FIRM: {
                Debug.d(TAG,"MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FIRM");
                return;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_PDF: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
        }
    }

    private void CameraInvalidDialog() {
        // Shows the same invalid-camera warning as the DEVINFO vendor check. Its OK button only
        // closes the dialog.
        AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
        dlg.setTitle(R.string.tips_warning);
        dlg.setMessage(mContext.getText(R.string.tips_camera_invalid));
        dlg.setPositiveButton(mContext.getText(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dlg.create().show();
    }


}
