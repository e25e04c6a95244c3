/*
 * Plays back a recording stored on Google Drive. onCreate picks a layout, reads the device and
 * file extras, watches connectivity and starts Google sign-in. Once sign-in succeeds, the Drive
 * client is built, and a MyDriveCamera is started on the file and registered with both this
 * activity and the Monitor view. Frame, stream-info and IO-control callbacks are turned into
 * messages for a Handler, created with the activity, so state changes and view updates run on its
 * thread. mMediaState and mPlaybackChannel are shared by the play button, the options menu, the
 * handler and the queue-empty callback; a channel below zero means nothing is open.
 */
package jp.co.brivetor.smacame;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.VideoFrameQueueStatusListener;

import java.util.Collections;

import jp.co.brivetor.smacame.cloud.DriveServiceHelper;

/**
 * Registered as an IOTC listener so it receives frames, stream info and IO-control responses, and
 * as a frame-queue listener so it learns when buffered frames have run out.
 */
public class PlaybackGoogleDriveActivity extends BaseDriveCompatActivity implements IRegisterIOTCListener, VideoFrameQueueStatusListener {
	private static final String TAG = "SmaCame";

	/**
	 * Private handler codes that share one Handler with IO-control message types and connection
	 * states, so they must differ from every value compared in handleMessage or a message would
	 * take the wrong branch.
	 */
	private final int STS_RECEIVE_FRAME_DATA_START = 97;
	private final int STS_CHANGE_CHANNEL_STREAMINFO = 99;

	/**
	 * Item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private final int OPT_MENU_ITEM_PLAY = 0;

	private int mVideoWidth;
	private int mVideoHeight;

	private Monitor monitor = null;
	private MyDriveCamera mDriveCamera = null;
	private MyCamera mCamera = null;
	private TextView txtNickName;
	private TextView txtConnectionStatus;
	private TextView txtConnectionSlash;
	private TextView txtConnectionType;
	private TextView txtEventType;
	private TextView txtEventTime;
	private TextView txtResolution;
	private TextView txtFrameRate;
	private TextView txtBitRate;
	private TextView txtFrameCount;
	private TextView txtIncompleteFrameCount;
	private LinearLayout panelHeadder = null;
	private LinearLayout panelFooter  = null;
	private ImageView btnPlaySwitch;
	private BitmapDrawable bg;
	private BitmapDrawable bgSplit;

	private ProgressBar progressBar = null;
	private boolean isProgressBaring = false;

	private String mDevUUID;
	private String mDevNickname= "mDevNickname";
	private String mFileId = "YOUR_DRIVE_FILE_ID";
    String mTargetFile;

	/**
	 * OPENING waits for a start response or first frame, with a 5-second timeout. The RCV_END
	 * states mean the end of the recording has arrived while buffered frames may still be shown.
	 * RCV_END_STOPPED is also the idle state.
	 */
	private final int MEDIA_STATE_PLAYING = 1;
	private final int MEDIA_STATE_PAUSED  = 2;
	private final int MEDIA_STATE_OPENING = 3;
	private final int MEDIA_STATE_RCV_END_STOPPED = 4;
	private final int MEDIA_STATE_RCV_END_PLAYING = 5;
	private final int MEDIA_STATE_RCV_END_PAUSED = 6;

	/**
	 * Set from a PLAY_START response (0 to 31) or to 0 by the first frame, and reset to -1 by
	 * stop, quit and queue drain.
	 */
	private int     mPlaybackChannel = -1;
	private int     mMediaState = MEDIA_STATE_RCV_END_STOPPED;
	/**
	 * Set by PLAY_END and cleared by start, stop and queue drain; while true, the play button
	 * keeps the RCV_END state instead of switching to OPENING.
	 */
	private boolean mIsPlaybackQueueRecvEnd = false;

	/**
	 * Read from the "connection_status_1.4.0" preference, defaulting to true; it decides whether
	 * the portrait layout shows stream statistics and the network type.
	 */
	public boolean isDispConnectionStatus;
	private String mConnStatus  = "";
	private String mConnType    = "";
	private BroadcastReceiver connectivityActionReceiver;

	/**
	 * Static, so every instance sees the value written by the latest onCreate; it forces the
	 * portrait TV layout on any orientation.
	 */
	public static boolean isAndroidTV = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		isAndroidTV = isAndroidTV();
		if (isAndroidTV) {
			setContentView(R.layout.playback_portrait_tv);
		}
		else {
			setContentView(R.layout.playback_portrait);
		}
		bg = (BitmapDrawable)getResources().getDrawable(R.drawable.bg_striped);
		bgSplit = (BitmapDrawable)getResources().getDrawable(R.drawable.bg_striped_split_img);

		Bundle bundle = this.getIntent().getExtras();
		// Each extra is read separately; without extras the UUID is empty, and the file id and
		// target file stay null.
		mDevUUID = bundle !=null ? bundle.getString("dev_uuid") : "";
		mDevNickname  = bundle !=null ? bundle.getString("dev_nickname") : "";
		mFileId = bundle !=null ? bundle.getString("fileId") : null;
		mTargetFile = bundle !=null ? bundle.getString("targetFile") : null;

		// The first camera whose UUID matches, ignoring case, is kept; onSignIn later replaces
		// mCamera with a new MyCamera.
		for (MyCamera camera : LiveViewActivity.CameraList) {
			if (mDevUUID.equalsIgnoreCase(camera.getUUID())) {
				mCamera = camera;
				break;
			}
		}
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		this.isDispConnectionStatus = preference.getBoolean("connection_status_1.4.0", true);

		// Only landscape and portrait rebind the views; any other orientation keeps the layout set
		// above with the view fields unbound.
		Configuration newConfig = getResources().getConfiguration();
		if (isAndroidTV) {
			setupViewInPortraitLayout();
		}
		else {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
				setupViewInLandscapeLayout();
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				setupViewInPortraitLayout();
			}
		}

		// Each connectivity broadcast refreshes the network type label; the receiver is removed in
		// onDestroy.
		connectivityActionReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				checkActiveNetwork();
			}
		};
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		this.registerReceiver(connectivityActionReceiver, filter);
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Debug.d(TAG, "registerReceiver");
		}

        // Playback cannot start until sign-in returns, because onSignIn is what creates
        // mDriveCamera.
        requestSignIn();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		switch (requestCode) {
			case REQUEST_CODE_SIGN_IN:
				if (resultCode == Activity.RESULT_OK && resultData != null) {
					handleSignInResult(resultData);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	private void requestSignIn() {
		Log.d(TAG, "Requesting sign-in");

		// Asks for the email and the full Drive scope; the credential in handleSignInResult uses
		// the same scope string.
		GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestScopes(new Scope("https://www.googleapis.com/auth/drive")).build();
		GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

		startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
	}

	private void handleSignInResult(Intent result) {
		// The account task completes asynchronously: success builds the credential and the Drive
		// client, then calls onSignIn; failure is only logged.
		GoogleSignIn.getSignedInAccountFromIntent(result).addOnSuccessListener((GoogleSignInAccount googleAccount) -> {
			Log.d(TAG, "Signed in as " + googleAccount.getEmail());

			GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/drive"));
			credential.setSelectedAccount(googleAccount.getAccount());
			// The root URL comes from the "google.drive" system property when set, otherwise the
			// Drive default.
			Drive googleDriveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
					.setRootUrl(System.getProperty("google.drive", Drive.DEFAULT_ROOT_URL)).setApplicationName("Drive API Migration").build();

			mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
			onSignIn();
		}).addOnFailureListener(exception -> Log.e(TAG, "Unable to sign in.", exception));

	}

	/**
	 * mPlaybackChannel is still -1 here, so startShow runs on -1 and receiveFrameData accepts
	 * frames reported on -1. The activity is registered before the Monitor, and both must be
	 * registered for the first frame to be shown and counted.
	 */
	private void onSignIn() {
		mCamera = new MyCamera("name", "uid", "acc", "pwd", "vendor", "model", 0, 0);
		mDriveCamera = new MyDriveCamera(mDriveServiceHelper, mCamera);
		mDriveCamera.start(mFileId);
		mDriveCamera.setFile(mTargetFile);
		mDriveCamera.startShow(mPlaybackChannel, false);
		mDriveCamera.registerIOTCListener(this);
		mDriveCamera.resetEventCount();

		// create Monitor
		monitor = findViewById(R.id.monitor);
		monitor.setMaxZoom(3f);
		monitor.mEnableDither = mDriveCamera.mEnableDither ;
		mDriveCamera.registerIOTCListener(monitor);
	}

	@Override
	protected void onDestroy()
	{
		// Unregistering a receiver that is not registered throws, so the error is logged rather
		// than allowed to break teardown.
		try {
			unregisterReceiver(connectivityActionReceiver);
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Debug.d(TAG, "unregisterReceiver::connectivityActionReceiver");
			}
		}
		catch (RuntimeException e) {
			Log.e(TAG, "unregisterReceiver error", e);
		}
		super.onDestroy();

		// If Back already ran quit, the channel is -1 by now and the camera is not stopped a
		// second time.
		quit();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// mDriveCamera is non-null only after onSignIn, which also sets monitor, so monitor needs
		// no check here.
		if (mDriveCamera != null) {
			// Stops in the order listening, show, camera, then drops this activity and the queue
			// listener and detaches the Monitor; mPlaybackChannel is kept.
			mDriveCamera.stopListening(mPlaybackChannel);
			mDriveCamera.stopShow(mPlaybackChannel);
			mDriveCamera.stop();

			mDriveCamera.unregisterIOTCListener(this);
			mDriveCamera.ResetVideoFrameQueueStatusListener();
			monitor.deattachCamera();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Only re-registers listeners and arms the opening timeout; the camera stopped in onPause
		// is not restarted here.
		if (mDriveCamera != null) {
			mDriveCamera.registerIOTCListener(this);
			mDriveCamera.SetVideoFrameQueueStatusListener(this);
			mMediaState = MEDIA_STATE_OPENING;
			// After 5000 ms, if there is still no channel and the state is still OPENING, it falls
			// back to RCV_END_STOPPED and shows a timeout toast; the menu icon and button are
			// refreshed either way.
			handler.postDelayed(new Runnable() {
				public void run() {
					if (mPlaybackChannel < 0 && mMediaState == MEDIA_STATE_OPENING) {
						mMediaState = MEDIA_STATE_RCV_END_STOPPED;

						Toast toast = Toast.makeText(PlaybackGoogleDriveActivity.this, getText(R.string.tips_play_record_timeout), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					invalidateOptionsMenu();
					changePlaySwitch();
				}
			}, 5000);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (monitor != null) {
			// The old Monitor is detached because the layout setup finds a new Monitor view and
			// registers it again when a channel is open.
			monitor.deattachCamera();
		}

		// The passed configuration is replaced with the current one from resources before choosing
		// a layout.
		newConfig = getResources().getConfiguration();
		if (isAndroidTV) {
			setupViewInPortraitLayout();
		}
		else {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
				setupViewInLandscapeLayout();
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				setupViewInPortraitLayout();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// quit finishes with RESULT_OK, and the key still goes to the superclass afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			quit();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The icon shows pause while playing or playing out the end, and play in every other
		// state; invalidateOptionsMenu rebuilds it.
		int resId =  (mMediaState == MEDIA_STATE_PLAYING || mMediaState == MEDIA_STATE_RCV_END_PLAYING) ? R.drawable.ic_menu_pause : R.drawable.ic_menu_play;
		menu.add(Menu.NONE, OPT_MENU_ITEM_PLAY, 0, "Play").setIcon(resId).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	private void changePlaySwitch() {
		int resId =  (mMediaState == MEDIA_STATE_PLAYING || mMediaState == MEDIA_STATE_RCV_END_PLAYING) ? R.drawable.ic_menu_pause : R.drawable.ic_menu_play;
		if ( null != btnPlaySwitch ) {
			btnPlaySwitch.setImageResource(resId);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() == OPT_MENU_ITEM_PLAY) {
			// With no channel open this only sets OPENING and arms the 5-second timeout; a
			// PLAY_START response or the first frame is what opens a channel.
			if ( mPlaybackChannel < 0 ) {
				if (mDriveCamera != null) {
					mMediaState = MEDIA_STATE_OPENING;
					handler.postDelayed(new Runnable() {
						public void run() {
							if (mPlaybackChannel < 0 && mMediaState == MEDIA_STATE_OPENING) {
								mMediaState = MEDIA_STATE_RCV_END_STOPPED;

								Toast toast = Toast.makeText(PlaybackGoogleDriveActivity.this, getText(R.string.tips_play_record_timeout), Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
							invalidateOptionsMenu();
							changePlaySwitch();
						}
					}, 5000);
				}
			}
			// RCV_END_PLAYING and RCV_END_PAUSED swap with each other. PAUSED wakes the show and
			// the default case sleeps it, both leaving the state as is; only the handler's
			// PLAY_PAUSE branch flips PLAYING and PAUSED.
			if ( mPlaybackChannel >= 0 ) {
				switch( mMediaState ) {
					case MEDIA_STATE_RCV_END_PLAYING:
						mDriveCamera.sleepShow(mPlaybackChannel);
						mMediaState = MEDIA_STATE_RCV_END_PAUSED;
						break;
					case MEDIA_STATE_RCV_END_PAUSED:
						mDriveCamera.wakeupShow(mPlaybackChannel);
						mMediaState = MEDIA_STATE_RCV_END_PLAYING;
						break;
					case MEDIA_STATE_PAUSED:
						mDriveCamera.wakeupShow(mPlaybackChannel);
						break;
					default:
						mDriveCamera.sleepShow(mPlaybackChannel);
						break;
				}
			}
			invalidateOptionsMenu();
			changePlaySwitch();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The landscape layout shows video without statistics; FLAG_KEEP_SCREEN_ON and full screen are
	 * set before the content view.
	 */
	private void setupViewInLandscapeLayout() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.playback_landscape);
		getSupportActionBar().hide();

		setupViewBothLayout();

		// Nulled so the stream-info branch of the handler skips these views in landscape.
		txtEventType      = null;
		txtEventTime      = null;
		txtResolution     = null;
		txtFrameRate      = null;
		txtBitRate        = null;
		txtFrameCount     = null;
		txtIncompleteFrameCount = null;
		monitor = findViewById(R.id.monitor);
		monitor.setMaxZoom(3f);
		// The monitor is registered only once a channel exists. Before that, onSignIn or the start
		// message registers it.
		if ( mPlaybackChannel >= 0 ) {
			monitor.mEnableDither = mDriveCamera.mEnableDither ;
			mDriveCamera.registerIOTCListener(monitor);
		}
	}

	/**
	 * Rebinds every text view, so it must run after setContentView; the nickname comes from the
	 * intent extras.
	 */
	private void setupViewInPortraitLayout() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		if (isAndroidTV) {
			setContentView(R.layout.playback_portrait_tv);
		}
		else {
			setContentView(R.layout.playback_portrait);
		}
		getSupportActionBar().hide();

		txtNickName       = findViewById(R.id.txtNickName);
		txtNickName.setText(mDevNickname);

		panelHeadder = findViewById(R.id.panelHeadder);
		setupViewBothLayout();

		txtConnectionStatus = findViewById(R.id.txtConnectionStatus);
		txtConnectionSlash  = findViewById(R.id.txtConnectionSlash);
		txtConnectionType   = findViewById(R.id.txtConnectionType);
		txtEventType      = findViewById(R.id.txtEventType);
		txtEventTime      = findViewById(R.id.txtEventTime);
		txtResolution     = findViewById(R.id.txtResolution);
		txtFrameRate      = findViewById(R.id.txtFrameRate);
		txtBitRate        = findViewById(R.id.txtBitRate);
		txtFrameCount     = findViewById(R.id.txtFrameCount);
		txtIncompleteFrameCount = findViewById(R.id.txtIncompleteFrameCount);
		// With the status preference on, event, resolution, frame rate and frame counts are shown,
		// and bit rate and connection status are hidden. Only the network type is shown, refreshed
		// just before the cached status and type texts are restored.
		if (isDispConnectionStatus) {
			txtEventType.setVisibility(View.VISIBLE);
			txtEventTime.setVisibility(View.VISIBLE);
			txtResolution.setVisibility(View.VISIBLE);
			txtFrameRate.setVisibility(View.VISIBLE);
			txtBitRate.setVisibility(View.GONE);
			txtFrameCount.setVisibility(View.VISIBLE);
			txtIncompleteFrameCount.setVisibility(View.VISIBLE);
			txtConnectionStatus.setVisibility(View.GONE);
			txtConnectionSlash.setVisibility(View.GONE);
			txtConnectionType.setVisibility(View.VISIBLE);
			checkActiveNetwork();
			txtConnectionStatus.setText(mConnStatus);
			txtConnectionType.setText(mConnType);
		}
		else {
			txtEventType.setVisibility(View.GONE);
			txtEventTime.setVisibility(View.GONE);
			txtResolution.setVisibility(View.GONE);
			txtFrameRate.setVisibility(View.GONE);
			txtBitRate.setVisibility(View.GONE);
			txtFrameCount.setVisibility(View.GONE);
			txtIncompleteFrameCount.setVisibility(View.GONE);
			txtConnectionStatus.setVisibility(View.GONE);
			txtConnectionSlash.setVisibility(View.GONE);
			txtConnectionType.setVisibility(View.GONE);
		}

		monitor = findViewById(R.id.monitor);
		monitor.setMaxZoom(3f);
		if ( mPlaybackChannel >= 0 ) {
			monitor.mEnableDither = mDriveCamera.mEnableDither ;
			mDriveCamera.registerIOTCListener(monitor);
		}
	}

	/**
	 * Shared by both layouts. The progress bar is hidden in RCV_END_STOPPED, PAUSED and
	 * RCV_END_PAUSED; in any other state, such as OPENING or PLAYING, isProgressBaring stays true
	 * so the first frame hides it.
	 */
	private void setupViewBothLayout() {
		panelFooter = findViewById(R.id.panelFooter);
		progressBar = findViewById(R.id.progress);
		if ( mMediaState == MEDIA_STATE_RCV_END_STOPPED   ||
		     mMediaState == MEDIA_STATE_PAUSED            ||
		     mMediaState == MEDIA_STATE_RCV_END_PAUSED       ) {
			isProgressBaring = false;
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}
		else {
			isProgressBaring = true;
		}
		// Same toggle as the options menu, except that after PLAY_END the state is not set to
		// OPENING; the timeout then finds a non-OPENING state and only refreshes the icons.
		btnPlaySwitch  = findViewById(R.id.btnPlaySwitch);
		btnPlaySwitch.setOnClickListener(new ImageView.OnClickListener() {
			public void onClick(View v) {
				if ( mPlaybackChannel < 0 ) {
					if ( mDriveCamera != null ) {
						if ( !mIsPlaybackQueueRecvEnd ) {
							mMediaState = MEDIA_STATE_OPENING;
						}
						handler.postDelayed(new Runnable() {
							public void run() {
								if ( mPlaybackChannel < 0 && mMediaState == MEDIA_STATE_OPENING ) {
									mMediaState = MEDIA_STATE_RCV_END_STOPPED;

									Toast toast = Toast.makeText(PlaybackGoogleDriveActivity.this, getText(R.string.tips_play_record_timeout), Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
								invalidateOptionsMenu();
								changePlaySwitch();
							}
						}, 5000);
					}
				}
				else {
					if (mDriveCamera != null && mMediaState != MEDIA_STATE_RCV_END_PLAYING ) {
					}
				}
				if (mPlaybackChannel >= 0) {
					switch (mMediaState) {
						case MEDIA_STATE_RCV_END_PLAYING:
							mDriveCamera.sleepShow(mPlaybackChannel);
							mMediaState = MEDIA_STATE_RCV_END_PAUSED;
							break;
						case MEDIA_STATE_RCV_END_PAUSED:
							mDriveCamera.wakeupShow(mPlaybackChannel);
							mMediaState = MEDIA_STATE_RCV_END_PLAYING;
							break;
						case MEDIA_STATE_PAUSED:
							mDriveCamera.wakeupShow(mPlaybackChannel);
							break;
						default:
							mDriveCamera.sleepShow(mPlaybackChannel);
							break;
					}
				}
				invalidateOptionsMenu();
				changePlaySwitch();
			}
		});
		// Syncs the new button's icon with the current state.
		changePlaySwitch();
	}


	/**
	 * Detaches the Monitor, stops the camera only when a channel is open, resets the channel, then
	 * finishes with RESULT_OK and an empty bundle.
	 */
	private void quit()
	{
		if (monitor != null) {
			monitor.deattachCamera();
		}

		if (mDriveCamera != null) {
			if (mPlaybackChannel >= 0) {
				mDriveCamera.stopListening(mPlaybackChannel);
				mDriveCamera.stopShow(mPlaybackChannel);
				mDriveCamera.stop();
				mPlaybackChannel = -1;
			}
		}

		Bundle bundle = new Bundle();

		Intent intent = new Intent();
		intent.putExtras(bundle);
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}



	@Override
	public void receiveChannelInfo(final Camera camera, int sessionChannel, int resultCode) {

	}

	@Override
	public void receiveFrameInfo(final Camera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount){
		// Checks the camera by reference first, then the channel; on the first frame,
		// mPlaybackChannel must match the -1 the show was started on.
		if (mDriveCamera.getCamera() != camera) 	return;

		if ( sessionChannel != mPlaybackChannel) return;

		// Values are copied into a bundle so the handler can update the views later.
		Bundle bundle = new Bundle();
		bundle.putInt("sessionChannel", sessionChannel);
		bundle.putInt("videoFPS", frameRate);
		bundle.putLong("videoBPS", bitRate);
		bundle.putInt("frameCount", frameCount);
		bundle.putInt("inCompleteFrameCount", incompleteFrameCount);

		Message msg = handler.obtainMessage();
		msg.what = STS_CHANGE_CHANNEL_STREAMINFO;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveFrameData(final Camera camera, int sessionChannel, Bitmap bmp) {
		if (mDriveCamera.getCamera() != camera)    return;

		if (sessionChannel != mPlaybackChannel)    return;
		if (bmp == null)	        return;

		// The file's frames come without a channel (-1): the first one opens channel 0.
		if (mPlaybackChannel < 0)	mPlaybackChannel = 0;

		// Only the first frame after the progress bar is armed does this. It hides the bar
		// directly and through STS_RECEIVE_FRAME_DATA_START, sets PLAYING, updates the button and
		// clears the flag so later frames skip it.
		if (isProgressBaring) {
			if (progressBar != null) {
				Message msg = handler.obtainMessage();
				msg.what = STS_RECEIVE_FRAME_DATA_START;
				handler.sendMessage(msg);
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				mMediaState = MEDIA_STATE_PLAYING;
				changePlaySwitch();
				isProgressBaring = false;
			}
		}
		// Kept for the resolution text; for example, a 1280 by 720 bitmap later shows as
		// "1280x720".
		mVideoWidth = bmp.getWidth();
		mVideoHeight = bmp.getHeight();
	}


	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel,	byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId) {
	}

	@Override
	public void receiveIOCtrlData(final Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Forwards every IO-control message without filtering by camera or channel; the message
		// type becomes msg.what and the payload goes in the bundle.
		Bundle bundle = new Bundle();
		bundle.putInt("sessionChannel", avChannel);
		bundle.putByteArray("data", data);

		Message msg = new Message();
		msg.what = avIOCtrlMsgType;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveSessionInfo(final Camera camera, int resultCode) {

	}

	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			// data is null for messages without a payload, so it is only decoded in the IO-control
			// branch.
			byte[] data = bundle.getByteArray("data");
			int sessionChannel = bundle.getInt("sessionChannel");

			if (msg.what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP) {
				// The first little-endian int is the play-control command, and for PLAY_START the
				// int at offset 4 is the channel; for example, bytes 02 00 00 00 there give
				// channel 2.
				switch (Packet.byteArrayToInt_Little(data, 0)) {
					case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START:
						// A start response is ignored unless the state is OPENING. An out-of-range
						// channel only shows a toast and leaves OPENING, so the timeout later
						// falls back to stopped.
						if (mMediaState == MEDIA_STATE_OPENING) {
							if (Packet.byteArrayToInt_Little(data, 4) >= 0 && Packet.byteArrayToInt_Little(data, 4) <= 31) {
								mPlaybackChannel = Packet.byteArrayToInt_Little(data, 4);
								mMediaState = MEDIA_STATE_PLAYING;
								mIsPlaybackQueueRecvEnd = false;

								if (mDriveCamera != null) {
									// Restarts the file on the new channel in the order start,
									// startShow, startListening, then reattaches the Monitor.
									mDriveCamera.start(mFileId);
									mDriveCamera.startShow(mPlaybackChannel, false);
									mDriveCamera.startListening(mPlaybackChannel);

									monitor.mEnableDither = mDriveCamera.mEnableDither;
									mDriveCamera.registerIOTCListener(monitor);
								}

								invalidateOptionsMenu();
								changePlaySwitch();
							} else {
								Toast toast = Toast.makeText(PlaybackGoogleDriveActivity.this, getText(R.string.tips_play_record_failed), Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						}
						break;
					case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE:
						// Only PLAYING and PAUSED swap; any other state is kept. The Monitor is
						// detached only in PAUSED and reattached otherwise.
						if (mPlaybackChannel >= 0 && mDriveCamera != null) {
							if (mMediaState == MEDIA_STATE_PAUSED) {
								mMediaState = MEDIA_STATE_PLAYING;
							} else if (mMediaState == MEDIA_STATE_PLAYING) {
								mMediaState = MEDIA_STATE_PAUSED;
							}
							if (mMediaState == MEDIA_STATE_PAUSED) {
								monitor.deattachCamera();
							} else {
								monitor.mEnableDither = mDriveCamera.mEnableDither;
								mDriveCamera.registerIOTCListener(monitor);
							}
							invalidateOptionsMenu();
							changePlaySwitch();
						}
						break;
					case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP:
						// Stops the camera only if a channel is open, but always resets the
						// channel, state and end flag.
						if (mPlaybackChannel >= 0 && mDriveCamera != null) {
							mDriveCamera.stopListening(mPlaybackChannel);
							mDriveCamera.stopShow(mPlaybackChannel);
							mDriveCamera.stop();
							monitor.deattachCamera();
						}
						mPlaybackChannel = -1;
						mMediaState = MEDIA_STATE_RCV_END_STOPPED;
						mIsPlaybackQueueRecvEnd = false;
						invalidateOptionsMenu();
						changePlaySwitch();
						break;
					case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END:
						Log.w(TAG, "---- AVIOCTRL_RECORD_PLAY_END ----");
						// Only the show stops here; buffered frames keep playing, and
						// notifyVideoFrameQueueCountZero does the final stop when it sees
						// RCV_END_PLAYING.
						mDriveCamera.stopShow(mPlaybackChannel);
						mMediaState = MEDIA_STATE_RCV_END_PLAYING;
						mIsPlaybackQueueRecvEnd = true;
						break;
				}
			} else if (msg.what == STS_RECEIVE_FRAME_DATA_START) {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			} else if (msg.what == STS_CHANGE_CHANNEL_STREAMINFO) {
				int videoFPS = bundle.getInt("videoFPS");
				long videoBPS = bundle.getLong("videoBPS");
				int frameCount = bundle.getInt("frameCount");
				int incompleteFrameCount = bundle.getInt("inCompleteFrameCount");

				if (txtResolution != null) {
					txtResolution.setText(String.valueOf(mVideoWidth) + "x" + String.valueOf(mVideoHeight));
				}
				if (txtFrameRate != null) {
					txtFrameRate.setText(String.valueOf(videoFPS));
				}
				if (txtBitRate != null) {
					txtBitRate.setText(String.valueOf(videoBPS) + "Kb");
				}
				if (txtFrameCount != null) {
					txtFrameCount.setText(String.valueOf(frameCount));
				}
				if (txtIncompleteFrameCount != null) {
					txtIncompleteFrameCount.setText(String.valueOf(incompleteFrameCount));
				}
			}
			else if (msg.what == Camera.CONNECTION_STATE_CONNECTING) {
				// Shown as connecting only if the session or the playback channel is not
				// connected.
				if (!mDriveCamera.isSessionConnected() ||
				    !mDriveCamera.isChannelConnected(mPlaybackChannel)) {
					mConnStatus = getText(R.string.connstus_connecting).toString();
					if (txtConnectionStatus != null) {
						txtConnectionStatus.setText(mConnStatus);
					}
				}
			}
			else if (msg.what == Camera.CONNECTION_STATE_CONNECTED) {
				// Shown as connected only when the message is for the playback channel and both
				// the session and that channel are connected.
				if (mDriveCamera.isSessionConnected() &&
				    sessionChannel == mPlaybackChannel &&
				    mDriveCamera.isChannelConnected(mPlaybackChannel)) {
					mConnStatus = getText(R.string.connstus_connected).toString();
					if (txtConnectionStatus != null) {
						txtConnectionStatus.setText(mConnStatus);
					}
				}
			}
			else if (msg.what == Camera.CONNECTION_STATE_DISCONNECTED) {
				mConnStatus = getText(R.string.connstus_disconnect).toString();
				if (txtConnectionStatus != null) {
					txtConnectionStatus.setText(mConnStatus);
				}
			}
			else if (msg.what == Camera.CONNECTION_STATE_UNKNOWN_DEVICE) {
				mConnStatus = getText(R.string.connstus_unknown_device).toString();
				if (txtConnectionStatus != null) {
					txtConnectionStatus.setText(mConnStatus);
				}
			}
			else if (msg.what == Camera.CONNECTION_STATE_CONNECT_FAILED) {
				// Besides the status, the progress bar is hidden and its flag cleared so a later
				// first frame does not touch it, and an alert is shown.
				mConnStatus = getText(R.string.connstus_connection_failed).toString();
				if (txtConnectionStatus != null) {
					txtConnectionStatus.setText(mConnStatus);
				}

				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				isProgressBaring = false;

				showAlert(PlaybackGoogleDriveActivity.this, getText(R.string.tips_warning), getText(R.string.tips_connection_failed), getText(R.string.ok));
			}
			else if (msg.what == Camera.CONNECTION_STATE_WRONG_PASSWORD) {
				mConnStatus = getText(R.string.connstus_wrong_password).toString();
				if (txtConnectionStatus != null) {
					txtConnectionStatus.setText(mConnStatus);
				}
				showAlert(PlaybackGoogleDriveActivity.this, getText(R.string.tips_warning), getText(R.string.tips_wrong_password), getText(R.string.ok));

				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				isProgressBaring = false;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Needs the portrait layout, since landscape nulls these fields and the calls would then
	 * throw.
	 */
	private void pnlCameraInfo_setVisibility(int visibility) {
		txtResolution.setVisibility(visibility);
		txtFrameRate.setVisibility(visibility);
		txtBitRate.setVisibility(visibility);
		txtIncompleteFrameCount.setVisibility(visibility);
		txtFrameCount.setVisibility(visibility);
	}

	/**
	 * Gives "No Network" with no active network, "Not Connected" when one exists but is down, and
	 * otherwise a type name; for example, connected Wi-Fi gives "WiFi".
	 */
	private void checkActiveNetwork() {
		ConnectivityManager connectivity = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectivity.getActiveNetworkInfo();
		String type = "No Network";
		if (info != null) {
			type = "Not Connected";
			if (info.isConnected()) {
				switch (info.getType()) {
					case ConnectivityManager.TYPE_BLUETOOTH:
						type = "BLUETOOTH";
						break;
					case ConnectivityManager.TYPE_ETHERNET:
						type = "ETHERNET";
						break;
					case ConnectivityManager.TYPE_MOBILE:
						type = "MOBILE";
						break;
					case ConnectivityManager.TYPE_MOBILE_DUN:
						type = "MOBILE_DUN";
						break;
					case ConnectivityManager.TYPE_MOBILE_HIPRI:
						type = "MOBILE_HIPRI";
						break;
					case ConnectivityManager.TYPE_MOBILE_MMS:
						type = "MOBILE_MMS";
						break;
					case ConnectivityManager.TYPE_MOBILE_SUPL:
						type = "MOBILE_SUPL";
						break;
					case ConnectivityManager.TYPE_WIFI:
						type = "WiFi";
						break;
					case ConnectivityManager.TYPE_WIMAX:
						type = "WIMAX";
						break;
					default:
						type = "OTHER";
						break;
				}
			}
		}
		// mConnType is cached only while the label exists, so a later portrait setup restores the
		// same text.
		if (null != txtConnectionType) {
			mConnType = type;
			txtConnectionType.setText(type);
		}
	}

	@Override
	public void notifyVideoFrameQueueCountZero()
	{
		// Acts only while the end of the recording is being played out. It stops and detaches at
		// once and resets the channel and flag, but the stopped state and end toast come 5 seconds
		// later. In between, mMediaState still reads RCV_END_PLAYING with the channel already at
		// -1.
		if ( mMediaState == MEDIA_STATE_RCV_END_PLAYING ) {
			Debug.d(TAG, "notifyVideoFrameQueueCountZero::stop");
			mDriveCamera.stopListening(mPlaybackChannel);
			mDriveCamera.stopShow(mPlaybackChannel);
			mDriveCamera.stop();
			monitor.deattachCamera();
			handler.postDelayed(new Runnable() {
				public void run() {
					mMediaState = MEDIA_STATE_RCV_END_STOPPED;
					Toast toast = Toast.makeText(PlaybackGoogleDriveActivity.this, getText(R.string.tips_play_record_end), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					invalidateOptionsMenu();
					changePlaySwitch();
				}
			}, 5000);
			mIsPlaybackQueueRecvEnd = false;
			mPlaybackChannel = -1;
		}
		else {
			Debug.d(TAG, "notifyVideoFrameQueueCountZero::nothing");
		}
	}
}
