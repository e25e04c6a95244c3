/*
 * Plays back camera recordings stored on Google Drive and lets the user pick them on two
 * timelines: a minute-level view of one day and an hour-level view of a week. onCreate finds the
 * camera whose UUID matches the launching intent, builds the layout, then asks for Google sign-in.
 * On success it creates a Drive client and a MyDriveCamera, and runs a seven-day file search whose
 * onSearchSuccess callback sorts the events into mEventList and draws both timelines. Buttons and
 * timeline gestures pick an index (mPlayIndex) and an event time (mEvtTime2). playStart, playPause
 * and playStop drive a new MyDriveCamera per file. Camera callbacks are posted to the main-thread
 * handler, which advances the mMediaState machine, including continuous playback of newer events
 * when one ends.
 */
package jp.co.brivetor.smacame;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.Packet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import jp.co.brivetor.smacame.cloud.DriveServiceHelper;
import jp.co.brivetor.smacame.cloud.EventInfoMp4;
import jp.co.brivetor.smacame.cloud.EventInfoMp4_G;
import jp.co.brivetor.smacame.cloud.ListFileGoogleDrive;
import jp.co.brivetor.smacame.cloud.SearchSuccessListener;
import jp.co.brivetor.util.CalendarUtil;
import jp.co.brivetor.view.ChildImageView;
import jp.co.brivetor.view.CustomHorizontalScrollView;
import jp.co.brivetor.view.HoursImageView;
import jp.co.brivetor.view.ICustomHorizontalScrollView;
import jp.co.brivetor.view.MinutesImageView;

/**
 * Implements three listeners: camera frame and IO-control callbacks (IRegisterIOTCListener),
 * timeline scroll and paging callbacks (ICustomHorizontalScrollView), and Drive search results
 * (SearchSuccessListener).
 */
public class PlaybackSmartGoogleDriveActivity extends BaseDriveCompatActivity
	implements IRegisterIOTCListener, ICustomHorizontalScrollView
	, SearchSuccessListener {

	/**
	 * Log tag for general messages; TAG_PB below tags playback state transitions.
	 */
	private static final String TAG = "SmaCame";
	/**
	 * Not read anywhere in this class; sign-in results arrive under REQUEST_CODE_SIGN_IN instead.
	 */
	private static final int REQUEST_CODE_EVENT_SEARCH = 1;

	/**
	 * Twelve hours in milliseconds (12 × 3,600,000 = 43,200,000), added to cal_base to aim at the
	 * middle of the base day when nothing is selected.
	 */
	private static final long HALFDAY_MSEC = 43200000L;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; used for search windows, timeline paging and same-day
	 * tests.
	 */
	private static final long ONE_DAY = 86400000L;
	/**
	 * Delay in milliseconds between the end of one recording and the start of the next during
	 * continuous playback.
	 */
	private static final int PLAYCONTROL_WAIT_STOP_START = 2500;
	/**
	 * what-code for frame statistics posted by receiveFrameInfo; the handler has no case for it,
	 * so such messages reach super.handleMessage.
	 */
	private static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;

	public static final String TAG_PB = "PB";

	/**
	 * Time of the event last chosen by a stop on the minute timeline; compared in
	 * onHorizontalScrollStopped.
	 */
	private static long lastTime;

	/**
	 * Screen width in pixels, used to scale the minute timeline (scale_w = width / 720).
	 */
	private int mWindowWidth;
	/**
	 * Overwritten with each bitmap's size in receiveFrameData.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	private int mBackcolorPlaybackSmart;
	private BitmapDrawable bg;
	private BitmapDrawable bgSplit;

	private String mDevUUID = "";
	private String mDevNickname = "";
	/**
	 * Read from the intent extras and used only in the log line of playStart.
	 */
	private int mCameraChannel = -1;

	private String mViewAcc = "";
	private String mViewPwd = "";
	/**
	 * Camera from LiveViewActivity.CameraList with the same UUID; each MyDriveCamera is built
	 * around it.
	 */
	private MyCamera mCamera = null;

	/**
	 * Replaced in onCreate, in onSignIn and on every playStart. The receive* callbacks accept only
	 * frames whose camera is this instance's getCamera(), compared by reference.
	 */
	private MyDriveCamera mDriveCamera = null;
	/**
	 * Video view; re-found after each layout inflation, so any listener registration must be
	 * repeated for the new view.
	 */
	private Monitor monitor = null;
	private LinearLayout panelHeadder = null;
	private LinearLayout panelFooter = null;
	private TextView txtNickName;

	private ProgressBar progressBar = null;
	/**
	 * True while a Drive search is running. receiveFrameData uses it to treat the first frame as
	 * the start of playback.
	 */
	private boolean isProgressBaring = false;

	/**
	 * State codes for mMediaState; changePlaySwitch groups them into stopped/paused,
	 * playing/opening, and the rest (STOPPING).
	 */
	private final int MEDIA_STATE_STOPPED = 0;
	private final int MEDIA_STATE_OPENING = 1;
	private final int MEDIA_STATE_STOPPING = 2;
	private final int MEDIA_STATE_PAUSED = 10;
	private final int MEDIA_STATE_PLAYING = 100;

	/**
	 * -1 means no channel is playing; playStart sets it to 0, and a PLAY_START response may set it
	 * to 0–31.
	 */
	private int mPlaybackChannel = -1; // チャネルNo.(0-31)
	private int mMediaState = MEDIA_STATE_STOPPED;
	private TextView txtPlayStatus;
	private ImageView btnPlaySwitch;
	private ImageButton btnPlayStop;
	private ImageButton btnPlayPrev;
	private ImageButton btnPlayNext;

	private FrameLayout frmMonitor = null;
	private LinearLayout panelGraph = null;
	private LinearLayout pnlSelectInfo = null;
	private ImageButton btnGraph;
	private ImageButton btnGraphClose;
	private ImageButton btnSelDate;

	/**
	 * Epoch milliseconds of the day shown by the minute timeline; paging keeps it within
	 * mStartTime and mStopTime.
	 */
	private long mOriginMinutesView = 0;
	private long mOriginHoursView = 0;

	/**
	 * Base day of the current search: set in onSignIn, then replaced by the chosen date in
	 * showCustomSearch.
	 */
	Calendar cal_base;

	private String mFileId;
	/**
	 * Time of the selected event; null means nothing is selected. Most stop paths call playStop
	 * only when it is set.
	 */
	private AVIOCTRLDEFs.STimeDay mEvtTime2;
	/**
	 * Email of the signed-in account, kept for logging in searchEventList.
	 */
	private String googleAccountEmail = null;

	/**
	 * Created as a field of the activity, so it runs on the main thread. receiveIOCtrlData posts
	 * messages whose what is the IO-control type, and receiveFrameInfo posts
	 * STS_CHANGE_CHANNEL_STREAMINFO.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData ();
			// Frame-info messages carry no "data" entry, so data is null for them; they fall to
			// the default branch without reading it.
			byte[] data = bundle.getByteArray("data");

			int i;
			switch (msg.what)
			{
			// The camera may split one event list over several responses; results build up in
			// eventInfoList until a response sets the end flag.
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_RESP: // イベント一覧の応答
				// Each list response clears the selection, so an index set between responses is
				// lost.
				mPlayIndex = -1;
				// ※複数回にわけて返ってくる
				if (data.length >= 12 && mIsSearchingEvent) {
					// Response layout: byte 9 is the end flag, byte 10 the number of records here,
					// and records start at byte 12, each getTotalSize() bytes long.
					byte endFlag = data[9]; // 1なら今回の探索でこれ以上ない
					byte evt_count = data[10]; // このメッセージ内の数
					if ( 0 < evt_count ) {
						int nPackSize = AVIOCTRLDEFs.SAvEvent.getTotalSize();
						for (int index = 0; index < evt_count; index++) {
							// In record n, the STimeDay is the first 8 bytes at 12 + size × n, the
							// event type is at 20 + size × n and the status at 21 + size × n.
							byte[] bytTime = new byte[8];
							System.arraycopy(data, 12+nPackSize*index, bytTime, 0, 8);
							AVIOCTRLDEFs.STimeDay dt = new AVIOCTRLDEFs.STimeDay(bytTime);
							byte event = data[20+nPackSize*index];
							byte status = data[21+nPackSize*index];

							// mEventType 2 keeps every event type; any other value keeps only that
							// type.
							if(mEventType == 2 || mEventType == event){
								EventListActivity.EventInfo eventInfo = new EventListActivity.EventInfo(event,dt,status);
								eventInfoList.add(eventInfo);
							}
						}
					}
					// This is the last response: sort, publish as mEventList and redraw the
					// timelines.
					if (endFlag == 1) { // 今回の探索でこれ以上ない
						mIsSearchingEvent = false;
						if(eventInfoList.size()==0){
							Toast toast = Toast.makeText(PlaybackSmartGoogleDriveActivity.this, getText(R.string.tips_search_event_no_result), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER,0,0);
							toast.show();
						}

						// This path sorts with EventInfoComparator, while onSearchSuccess uses
						// EventInfoMp4Comparator.
						Collections.sort(eventInfoList, new EventListActivity.EventInfoComparator());
						mEventList = eventInfoList;
						setupEventList();

						Activity activity = PlaybackSmartGoogleDriveActivity.this;
						// The worker thread only posts back to the UI thread, so both invalidate
						// calls run on the main thread.
						Thread thread = new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										if (minutesImageView != null) {
											minutesImageView.invalidate();
											hoursImageView.invalidate();
										}
									}
								});
							}
						});
						thread.start();
						// Search finished: hide the spinner, clear the first-frame flag and show
						// the graph panel.
						if ( progressBar != null )
							progressBar.setVisibility(View.GONE);
						isProgressBaring = false;
						if ( panelGraph != null )
							panelGraph.setVisibility(View.VISIBLE);
					}
				}
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP: // 再生制御の応答
				// Response payload: little-endian int at offset 0 is the play-control code, and
				// the int at offset 4 is the mode (the channel for PLAY_START).
				int nStatusRecordPlay = Packet.byteArrayToInt_Little(data, 0);
				int nMODE = Packet.byteArrayToInt_Little(data, 4);
				switch(nStatusRecordPlay)	{
				case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE:
					Debug.d(TAG_PB, "-----[RES]::AVIOCTRL_RECORD_PLAY_PAUSE", new Throwable());

					// A pause response toggles between PAUSED and PLAYING; it is ignored when no
					// channel is active.
					if ( mPlaybackChannel >= 0 && null != mDriveCamera ) {
						if(mMediaState == MEDIA_STATE_PAUSED){
							Debug.d(TAG_PB, "[RES]::AVIOCTRL_RECORD_PLAY_PAUSE::mMediaState="
									+ mMediaState + "->" + MEDIA_STATE_PLAYING);
							Debug.d(TAG_PB, "mMediaState:: -->MEDIA_STATE_PLAYING @recv AVIOCTRL_RECORD_PLAY_PAUSE");
							mMediaState = MEDIA_STATE_PLAYING;
						} else if(mMediaState == MEDIA_STATE_PLAYING){
							Debug.d(TAG_PB, "[RES]::AVIOCTRL_RECORD_PLAY_PAUSE::mMediaState="
									+ mMediaState + "->" + MEDIA_STATE_PAUSED);
							Debug.d(TAG_PB, "mMediaState:: -->MEDIA_STATE_PAUSED @recv AVIOCTRL_RECORD_PLAY_PAUSE");
							mMediaState = MEDIA_STATE_PAUSED;
						}

						// On resume, attach the monitor again so frames reach the view.
						if(mMediaState == MEDIA_STATE_PLAYING) {
							monitor.mEnableDither = mDriveCamera.mEnableDither;
							mDriveCamera.registerIOTCListener(monitor);
						}

						invalidateOptionsMenu();
						changePlaySwitch();
					}

					// Re-enable the switch and the timeline, which may have been disabled while
					// the request was pending.
					if (btnPlaySwitch != null)
						btnPlaySwitch.setEnabled(true);
					if(minutesScrollView != null){
						minutesScrollView.setEnableScrolling(true);
					}
					break;
				case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP:
					Debug.d(TAG_PB, "-----[RES]::AVIOCTRL_RECORD_PLAY_STOP", new Throwable());
					Debug.d(TAG_PB, "[RES]::AVIOCTRL_RECORD_PLAY_STOP::mMediaState="
							+ mMediaState + "->" + MEDIA_STATE_STOPPED);
					Debug.d(TAG_PB, "mMediaState:: -->MEDIA_STATE_STOPPED @recv AVIOCTRL_RECORD_PLAY_STOP", new Throwable());
					// The stop response is taken as final whatever the current state.
					mMediaState = MEDIA_STATE_STOPPED;

					invalidateOptionsMenu();
					changePlaySwitch();
					// 停止待ちのイベントがあれば再生を始める
					if ( null != mStartEvtTimeQueue ) {
						// A scroll stop on a paused recording queues the next event here; the stop
						// reply starts it. playStart plays mEventList[mPlayIndex], which
						// onHorizontalScrollStopped already set to the queued event.
						mEvtTime2 = mStartEvtTimeQueue;
						mStartEvtTimeQueue = null;
						playStart();
						mMediaState = MEDIA_STATE_OPENING;
					}
					if (btnPlaySwitch != null)
						btnPlaySwitch.setEnabled(true);
					break;
				// End of a recording: release the decoder and the view, then either chain to the
				// next event or report the end.
				case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END:
					Debug.d(TAG_PB, "-----[RES]::AVIOCTRL_RECORD_PLAY_END", new Throwable());

					if ( mPlaybackChannel >= 0 && null != mDriveCamera ) {
						mDriveCamera.stopListening(mPlaybackChannel);
						mDriveCamera.stopShow(mPlaybackChannel);
						mDriveCamera.stop();
						monitor.deattachCamera();
						// playStop is skipped when no event is selected, since it only logs and
						// tears down the camera.
						if (mEvtTime2 != null) {
							Debug.d(TAG_PB, "[REQ]::AVIOCTRL_RECORD_PLAY_STOP::playend"
									+ "::mMediaState=" + mMediaState, new Throwable());
							playStop();
						}
					}
					mPlaybackChannel = -1;

					// 連続再生：次のイベントを遅らせて再生する
					if ( isContinuousPlayback && null != mEventList && mEventList.size() > 0 ) {
						// A lower index is the newer event (the prev button moves to +1, older).
						// Example: ending index 3 queues index 2; ending index 0 stops the chain
						// and shows the end toast.
						i = mPlayIndex - 1;
						if(i >= 0){
							Debug.d(TAG, "found!!");
							mPlayIndex = i;

							// Select and show the next event now; playback itself starts after the
							// delay below.
							EventListActivity.EventInfo ei = mEventList.get(mPlayIndex);
							mEvtTime2 = ei.EventTime;
							selectedEventTime(mEvtTime2);

							Debug.d(TAG, "play Next=" + MinutesImageView.getLocatTimeStr(mEvtTime2.getTimeInMillis()) + "[" + mEvtTime2.getTimeInMillis() + "]");

							// カレンダー表示をイベントの時間に合わせる
							selectEvent(mEvtTime2);

							// The delay gives the stop time to take effect before the next start.
							// quit removes these posts, so a pending start cannot run after exit.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									Debug.d(TAG_PB, "[REQ]::AVIOCTRL_RECORD_PLAY_START", new Throwable());
									playStart();
									Debug.d(TAG_PB, "mMediaState:: -->MEDIA_STATE_OPENING @btnPlaySwitch onClick");
									mMediaState = MEDIA_STATE_OPENING;
									Toast toast = Toast.makeText(PlaybackSmartGoogleDriveActivity.this, R.string.tips_play_record_continue, Toast.LENGTH_LONG);
									toast.setGravity(Gravity.CENTER,0,0);
									Debug.d(TAG_PB, "[REQ]::AVIOCTRL_RECORD_PLAY_START::"
											+ getString(R.string.tips_play_record_continue));
									toast.show();
								}
							}, PLAYCONTROL_WAIT_STOP_START);
							// Returning skips the end toast and the STOPPED state, because the
							// next recording is already scheduled.
							return;
						}
					}

					// No next event, or continuous playback is off: tell the user and settle in
					// STOPPED.
					Toast toast = Toast.makeText(PlaybackSmartGoogleDriveActivity.this, R.string.tips_play_record_end, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER,0,0);
					toast.show();

					mPlaybackChannel = -1;
					Debug.d(TAG_PB, "mMediaState:: -->MEDIA_STATE_STOPPED @recv AVIOCTRL_RECORD_PLAY_END", new Throwable());
					mMediaState = MEDIA_STATE_STOPPED;
					invalidateOptionsMenu();
					changePlaySwitch();
					break;
				case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START: // 再生開始
					Debug.d(TAG_PB, "-----[RES]::AVIOCTRL_RECORD_PLAY_START"
							+ "::mMediaState=" + mMediaState, new Throwable());
					// A start reply counts only while a start is pending (OPENING); late or
					// duplicate replies just re-enable the button.
					if ( mMediaState == MEDIA_STATE_OPENING ) {
						// The mode field carries the channel. Values outside 0–31 mean the start
						// failed.
						if ( 0 <= nMODE && nMODE <= 31) {
							mPlaybackChannel = nMODE;
							Debug.d(TAG_PB, "[RES]::AVIOCTRL_RECORD_PLAY_START::mMediaState="
									+ mMediaState + "->" + MEDIA_STATE_PLAYING);
							mMediaState = MEDIA_STATE_PLAYING;
							if (mDriveCamera != null) {
								// Restart the decoder with mFileId, then show and listen on the
								// reported channel, so frames reach the monitor.
								mDriveCamera.start(mFileId);

								mDriveCamera.startShow(mPlaybackChannel, false);
								mDriveCamera.startListening(mPlaybackChannel);
								monitor.mEnableDither = mDriveCamera.mEnableDither;
								mDriveCamera.registerIOTCListener(monitor);
								monitor.setBackgroundColor(Color.TRANSPARENT);
								monitor.setMonitorBackgroundColor(mBackcolorPlaybackSmart);
							}
							invalidateOptionsMenu();
							changePlaySwitch();
						} else {
							Toast failedToast = Toast.makeText(PlaybackSmartGoogleDriveActivity.this, getText(R.string.tips_play_record_failed), Toast.LENGTH_SHORT);
							failedToast.setGravity(Gravity.CENTER,0,0);
							failedToast.show();
						}
					}
					if (btnPlaySwitch != null)
						btnPlaySwitch.setEnabled(true);
					break;
				default:
					break;
				}
				break;
			// Includes STS_CHANGE_CHANNEL_STREAMINFO, which has no handling here.
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Label showing the timeline position; the selected-event label is txtSelectedTime.
	 */
	private TextView txtSelectTime;
	private TextView txtSelectedTime;

	/**
	 * Enables chaining to the next event on PLAY_END; quit clears it.
	 */
	private boolean isContinuousPlayback = true;

	/**
	 * While true, stopping the minute timeline on a new event while paused stops the paused
	 * recording and queues the new one.
	 */
	private boolean isSelectedStop = true;
	/**
	 * While false, picking an event during non-stopped playback only records it in mEvtTime2 and
	 * starts nothing.
	 */
	private boolean isSelectedStart = false;

	/**
	 * Minute-level timeline of one day and its scroller; both stay null until a portrait layout is
	 * set up.
	 */
	CustomHorizontalScrollView minutesScrollView;
	MinutesImageView minutesImageView;

	/**
	 * Week-level hourly timeline (seven days) and its scroller.
	 */
	CustomHorizontalScrollView hoursScrollView;
	HoursImageView hoursImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The portrait layout is set here and again by the orientation setup below, which finds
		// all the views.
		setContentView(R.layout.playback_smart_portrait);

		Debug.d("PB", "----- start PlaybackSmartGoogleDriveActivity");

		// Screen width feeds MinutesImageView.scale_w in the portrait setup.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mWindowWidth = metrics.widthPixels;

		// Background color applied to the monitor whenever playback attaches it.
		mBackcolorPlaybackSmart = getResources().getColor(R.color.back_color_playback_smart);
		bg = (BitmapDrawable)getResources().getDrawable(R.drawable.bg_striped);
		bgSplit = (BitmapDrawable)getResources().getDrawable(R.drawable.bg_striped_split_img);

		// Without extras, the strings default to "" and the channel to -1.
		Bundle bundle = getIntent().getExtras();
		mDevUUID = bundle != null ? bundle.getString("dev_uuid") : "";
		mDevNickname = bundle != null ? bundle.getString("dev_nickname") : "";
		mCameraChannel = bundle != null ? bundle.getInt("camera_channel") : -1;
		mViewAcc = bundle != null ? bundle.getString("view_acc") : "";
		mViewPwd = bundle != null ? bundle.getString("view_pwd") : "";

		// ライブビューのカメラ一覧から対象カメラを取得する
		for (MyCamera c : LiveViewActivity.CameraList) {
			// Compared ignoring case; the first match wins and the loop stops.
			if (mDevUUID.equalsIgnoreCase(c.getUUID())) {
				mCamera = c;
				// This camera is built before sign-in; onSignIn replaces it once the Drive helper
				// exists.
				mDriveCamera = new MyDriveCamera(mDriveServiceHelper, mCamera);
				mDriveCamera.registerIOTCListener(this);
				mDriveCamera.resetEventCount();

				break;
			}
		}

		// Layouts are chosen by the current orientation; onConfigurationChanged repeats this on
		// rotation.
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setupViewInLandscapeLayout();
		} else
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setupViewInPortraitLayout();
		}

		// mEvtTime2 is a field, so this start runs only if a selection already exists when
		// onCreate reaches here.
		if (mDriveCamera != null) {
			if (mEvtTime2 != null) {
				Debug.d(TAG_PB, "[REQ]::AVIOCTRL_RECORD_PLAY_START", new Throwable());
				playStart();
				Debug.d(TAG_PB, "mMediaState:: -->MEDIA_STATE_OPENING @onCreate");
				mMediaState = MEDIA_STATE_OPENING;
			}
		}

		// Sign-in comes last; its result arrives in onActivityResult, which drives the rest of the
		// startup.
		requestSignIn();
	}

	/**
	 * quit ends playback and calls finish.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		quit();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Leaving the screen tears down the decoder, listener and view. The state is forced to STOPPED
	 * and the channel to -1 whatever the outcome.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (mDriveCamera != null) {
			mDriveCamera.stopListening(mPlaybackChannel);
			mDriveCamera.stopShow(mPlaybackChannel);
			mDriveCamera.stop();
			mDriveCamera.unregisterIOTCListener(this);
			monitor.deattachCamera();

			// playStop runs only with an active channel and a selected event.
			if (mPlaybackChannel >= 0 && null != mDriveCamera && mEvtTime2 != null) {
				playStop();
			}
		}
		mPlaybackChannel = -1;
		Debug.d(TAG_PB, "mMediaState:: -->MEDIA_STATE_STOPPED @onPause", new Throwable());
		mMediaState = MEDIA_STATE_STOPPED;
		changePlaySwitch();
	}

	/**
	 * Reattaches to the camera. After onPause the channel is -1, so startListening receives -1
	 * here.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Nothing to resume until a camera was found or created.
		if (mDriveCamera == null) {
			return;
		}

		// onPause unregistered this activity, so it must be registered again to receive callbacks.
		mDriveCamera.registerIOTCListener(this);
		mDriveCamera.start(mFileId);
		mDriveCamera.startListening(mPlaybackChannel);

		// Hooks the monitor back up with the camera's dither setting and the playback background.
		monitor.mEnableDither = mDriveCamera.mEnableDither;
		mDriveCamera.registerIOTCListener(monitor);
		monitor.setBackgroundColor(Color.TRANSPARENT);
		monitor.setMonitorBackgroundColor(mBackcolorPlaybackSmart);
	}

	// Google Drive再生開始時の処理 サインインを行う
	private void requestSignIn() {
		// Asks for the account email and the full Drive scope; the sign-in screen returns through
		// onActivityResult.
		Debug.d("SmaCame", "Requesting sign-in");

		GoogleSignInOptions signInOptions =
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.requestScopes(new Scope(DriveScopes.DRIVE))
					.build();
		GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

		// The result of the sign-in Intent is handled in onActivityResult.
		startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
	}

	// サインインに失敗した場合Activityを終える
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// A cancelled or empty sign-in result closes the activity, because nothing here works
		// without Drive access.
		switch (requestCode) {
			case REQUEST_CODE_SIGN_IN:
				if (resultCode == Activity.RESULT_OK && resultData != null) {
					handleSignInResult(resultData);
				} else {
					finish();
				}

				break;
		}

		// Other request codes go straight to the superclass.
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	/**
	 * Handles the {@code result} of a completed sign-in activity initiated from {@link
	 * #requestSignIn()}.
	 */
	private void handleSignInResult(Intent result) {
		// Sign-in completes asynchronously. Success builds the Drive client; failure logs and
		// closes the activity.
		GoogleSignIn.getSignedInAccountFromIntent(result)
				.addOnSuccessListener(googleAccount -> {
					// Kept for logging when searches start.
					googleAccountEmail = googleAccount.getEmail();

					Debug.d(TAG, "Signed in as " + googleAccount.getEmail());

					// Use the authenticated account to sign in to the Drive service.
					List<String> scopes =
							new ArrayList< >(2);
							scopes.add(DriveScopes.DRIVE);

					// OAuth2 credential for the full Drive scope, tied to the signed-in account.
					GoogleAccountCredential credential =
							GoogleAccountCredential.usingOAuth2(
									this, scopes);
					credential.setSelectedAccount(googleAccount.getAccount());
					// The root URL can be overridden by the "google.drive" system property;
					// otherwise the library default is used.
					Drive googleDriveService =
							new Drive.Builder(
									AndroidHttp.newCompatibleTransport(),
									new GsonFactory(),
									credential)
									.setRootUrl(System.getProperty("google.drive", Drive.DEFAULT_ROOT_URL))
									.setApplicationName("Drive API Migration")
									.build();

					// The DriveServiceHelper encapsulates all REST API and SAF functionality.
					mDriveServiceHelper = new DriveServiceHelper(googleDriveService);

					// Must follow the helper assignment, since onSignIn builds a MyDriveCamera
					// from mDriveServiceHelper.
					onSignIn();
				})
				.addOnFailureListener(exception -> {
					Log.e(TAG, "Unable to sign in.", exception);
					finish();
				});
	}

	// サインイン後、直近一週間分のファイル検索を始める
	private void onSignIn(){
		// Replaces any camera made in onCreate with one backed by the signed-in Drive helper.
		mDriveCamera = new MyDriveCamera(mDriveServiceHelper, mCamera);
		mDriveCamera.start(mFileId);
		mDriveCamera.registerIOTCListener(this);
		mDriveCamera.resetEventCount();

		// Re-finds the monitor in the current layout and hooks it to the new camera.
		monitor = findViewById(R.id.monitor);
		monitor.setMaxZoom(3.f);
		monitor.mEnableDither = mDriveCamera.mEnableDither;
		mDriveCamera.registerIOTCListener(monitor);

		// cal_base is the current moment in the default time zone, passed through
		// CalendarUtil.getCalTrim.
		cal_base = Calendar.getInstance();
		cal_base.setTimeZone(TimeZone.getDefault());
		cal_base = CalendarUtil.getCalTrim(cal_base);
		// The window runs from six days before cal_base to one day after it: seven days, which
		// searchEventList turns into numOfDays = 7.
		long starttime = cal_base.getTimeInMillis() - ONE_DAY * 6;
		long stoptime = cal_base.getTimeInMillis() + ONE_DAY;

		Debug.d(TAG,"cal_base=" + CalendarUtil.toStringCalendar(cal_base));
		Debug.d(TAG,"startTime=" + CalendarUtil.toStringLongTime(starttime));
		Debug.d(TAG,"stopTime=" + CalendarUtil.toStringLongTime(stoptime));

		// Type 2 keeps every event type.
		mEventType = 2;
		searchEventList(starttime, stoptime, mEventType);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// detach this monitor from camera to avoid
		// calling convert image from multiple monitor
		if (monitor != null) {
			// The old view is detached before a new layout inflates a new monitor, so two monitors
			// never share the camera.
			monitor.deattachCamera();
		}

		// Rebuilds the views for the new orientation; their setup re-registers the monitor only if
		// a channel is active.
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setupViewInLandscapeLayout();
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setupViewInPortraitLayout();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs quit, which calls finish; the superclass still handles the key afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quit();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Makes the controls match mMediaState: the icon, prev/next, timeline scrolling and the
	 * date/graph buttons.
	 */
	private void changePlaySwitch() {
		boolean enable;
		int iconid;
		// Stopped or paused: show the play icon and allow navigation and event picking on the
		// timeline.
		if (mMediaState == MEDIA_STATE_STOPPED || mMediaState == MEDIA_STATE_PAUSED) {
			enable = true;
			iconid = R.drawable.ic_s_menu_play;
			if(txtPlayStatus != null){
				txtPlayStatus.setText("");
			}
			if(btnPlayPrev != null){
				btnPlayPrev.setVisibility(View.VISIBLE);
			}
			if(btnPlayNext != null){
				btnPlayNext.setVisibility(View.VISIBLE);
			}
			if(minutesScrollView != null){
				minutesScrollView.setEnableScrolling(true);
			}
			if(pnlSelectInfo != null){
				pnlSelectInfo.setVisibility(View.VISIBLE);
			}
			if(btnGraph != null){
				btnGraph.setVisibility(View.VISIBLE);
			}
			if(btnSelDate != null){
				btnSelDate.setVisibility(View.VISIBLE);
			}
		}else if (mMediaState == MEDIA_STATE_PLAYING || mMediaState == MEDIA_STATE_OPENING) {
			// Playing or opening: show the pause icon, hide navigation and lock the minute
			// timeline, so gestures cannot pick another event mid-play.
			enable = false;
			iconid = R.drawable.ic_s_menu_pause;
			if(txtPlayStatus != null){
				txtPlayStatus.setText("CLOUD PLAY");
			}
			if(btnPlayPrev != null){
				btnPlayPrev.setVisibility(View.INVISIBLE);
			}
			if(btnPlayNext != null){
				btnPlayNext.setVisibility(View.INVISIBLE);
			}
			if(minutesScrollView != null){
				minutesScrollView.setEnableScrolling(false);
			}
			if(pnlSelectInfo != null){
				pnlSelectInfo.setVisibility(View.GONE);
			}
			if(btnGraph != null){
				btnGraph.setVisibility(View.INVISIBLE);
			}
			if (panelGraph != null){
				panelGraph.setVisibility(View.INVISIBLE);
			}
			if(btnSelDate != null){
				btnSelDate.setVisibility(View.INVISIBLE);
			}
		}else {
			// Any other state (STOPPING) keeps the buttons enabled and shows the pause icon.
			enable = true;
			iconid = R.drawable.ic_s_menu_pause;
		}

		// The landscape layout may lack some of these views, hence the null checks.
		if (btnPlaySwitch != null) {
			btnPlaySwitch.setImageResource(iconid);
		}
		// Prev and next follow the enable flag picked above and get their fixed icons back.
		if (btnPlayPrev != null) {
			btnPlayPrev.setEnabled(enable);
			btnPlayPrev.setImageResource(R.drawable.ic_s_play_prev);
		}
		if (btnPlayNext != null) {
			btnPlayNext.setEnabled(enable);
			btnPlayNext.setImageResource(R.drawable.ic_s_play_next);
		}
	}

	private void setupViewInLandscapeLayout() {
		// FLAG_KEEP_SCREEN_ONを設定することによりカメラの映像
		// が途切れず再生し続けます
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Full screen with the keep-screen-on flag, so the window stays awake during playback.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		// Replacing the content view drops the old views; every reference below is re-found.
		setContentView(R.layout.playback_smart_landscape);

		// アクションバーを非表示にする
		getSupportActionBar().hide();

		// Shared setup runs before the monitor lookup and re-links buttons and panels.
		setupViewBothLayout();
		monitor = findViewById(R.id.monitor);
		monitor.setMaxZoom(3.f);
		monitor.setBackgroundColor(Color.TRANSPARENT);
		monitor.setMonitorBackgroundColor(mBackcolorPlaybackSmart);
		// Reattach the new monitor only when a channel is playing; otherwise it is hooked up by
		// the next start.
		if (mPlaybackChannel >= 0) {
			monitor.mEnableDither = mDriveCamera.mEnableDither;
			mDriveCamera.registerIOTCListener(monitor);
		}
	}

	/**
	 * Portrait holds the timelines, labels and nickname header; the window flags match the
	 * landscape setup.
	 */
	private void setupViewInPortraitLayout() {
		// FLAG_KEEP_SCREEN_ONを設定することによりカメラの映像
		// が途切れず再生し続けます
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		setContentView(R.layout.playback_smart_portrait);

		// アクションバーを非表示にする
		getSupportActionBar().hide();

		// The nickname comes from the launching intent.
		txtNickName = findViewById(R.id.txtNickName);
		txtNickName.setText(mDevNickname);
		panelHeadder = findViewById(R.id.panelHeadder);

		// Shared setup wires the buttons and calls changePlaySwitch before the timelines below
		// exist, so scrolling is not locked for them here.
		setupViewBothLayout();

		txtPlayStatus = findViewById(R.id.txtPlayStatus);
		if (txtPlayStatus != null) {
			txtPlayStatus.setText("");
		}

		// Re-find the monitor; attach it to the camera only while a channel is playing.
		monitor = findViewById(R.id.monitor);
		monitor.setMaxZoom(3.f);
		monitor.setBackgroundColor(Color.TRANSPARENT);
		monitor.setMonitorBackgroundColor(mBackcolorPlaybackSmart);
		if (mPlaybackChannel >= 0) {
			monitor.mEnableDither = mDriveCamera.mEnableDither;
			mDriveCamera.registerIOTCListener(monitor);
		}

		// txtSelectTime follows the timeline position; txtSelectedTime shows the picked event and
		// opens it on tap.
		txtSelectTime = findViewById(R.id.graphTime);
		txtSelectedTime = findViewById(R.id.txtSelectedTime);
		// A tap on the selected recording's time plays that file alone.
		txtSelectedTime.setOnClickListener(v -> {
			// Casts the selected entry to EventInfoMp4_G to read its Drive file id, so mEventList
			// must hold that type.
			if (mPlayIndex >= 0) startActivity(new Intent(this, PlaybackGoogleDriveActivity.class).putExtra("dev_uuid", mDevUUID)
					.putExtra("dev_nickname", mDevNickname).putExtra("fileId", ((EventInfoMp4_G) mEventList.get(mPlayIndex)).getId()));
		});
		// Restores the selected-event label after a rotation re-inflates the layout.
		selectedEventTime(mEvtTime2);

		// 分単位のグラフ
		minutesImageView = new MinutesImageView(this);
		((LinearLayout) findViewById(R.id.graphHourTarget)).addView(minutesImageView);
		// New timeline views are created on each portrait setup and bound to the layout's scroll
		// view.
		minutesScrollView = findViewById(R.id.minutesScrollView);
		minutesScrollView.setChildImageView(minutesImageView);
		// Static scale shared by every MinutesImageView: a 1080-pixel-wide screen gives 1.5, a
		// 720-pixel one 1.0.
		MinutesImageView.scale_w = mWindowWidth / 720.0F;
		// This activity receives the scroll, stop and paging callbacks for both timelines.
		minutesScrollView.setOnHorizontalScrollViewListener(this);

		// 一週間分の時間単位のグラフ
		hoursImageView = new HoursImageView(this, 7);
		((LinearLayout) findViewById(R.id.graphWeekTarget)).addView(hoursImageView);
		// Seven day columns, matching the seven-day search window.
		hoursScrollView = findViewById(R.id.hoursScrollView);
		hoursScrollView.setChildImageView(hoursImageView);
		hoursScrollView.setOnHorizontalScrollViewListener(this);

		// Redraw any events already found, so a rotation keeps the timelines filled.
		setupEventList();
	}

	/**
	 * Feeds mEventList to both timelines and scrolls them to the selected event, or to cal_base
	 * when nothing is selected.
	 */
	private void setupEventList() {
		// The landscape layout has no timeline views to set up.
		if (mEventList != null && minutesImageView != null) {
			// The minute view starts at the trimmed day of the selected event, or of cal_base when
			// mPlayIndex is -1.
			mOriginMinutesView = (mPlayIndex == -1 ? CalendarUtil.getCalTrim(cal_base)
					: CalendarUtil.getCalTrim(mEventList.get(mPlayIndex).EventTime)).getTimeInMillis();
			// The last argument, 7, is passed to setEvents together with the list and the day
			// origin.
			minutesImageView.setEvents(mEventList, mOriginMinutesView, 7);
			// Scrolling is posted so it runs after layout, when getScrollX gives valid offsets.
			minutesScrollView.post(new Runnable() {
				@Override
				public void run() {
					// With no selection, aim 12 hours past cal_base and show that time; otherwise
					// aim at the selected event.
					if (mPlayIndex == -1) {
						minutesScrollView.scrollTo(minutesImageView.getScrollX(cal_base.getTimeInMillis() + HALFDAY_MSEC), 0);
						dispGraphTime(cal_base.getTimeInMillis() + HALFDAY_MSEC);
					} else {
						minutesScrollView.scrollTo(minutesImageView.getScrollX(mEventList.get(mPlayIndex).Time), 0);
						dispGraphTime(mEventList.get(mPlayIndex).Time);
					}
				}
			});
			// The hour view gets the whole search window plus the base time.
			hoursImageView.setEvents(mEventList, mStartTime, mStopTime, cal_base.getTimeInMillis());
			// The hour view is scrolled to cal_base, or to the selected event.
			hoursScrollView.post(new Runnable() {
				@Override
				public void run() {
					if (mPlayIndex == -1) {
						hoursScrollView.scrollTo(hoursImageView.getScrollX(cal_base.getTimeInMillis()), 0);
					} else {
						hoursScrollView.scrollTo(hoursImageView.getScrollX(mEventList.get(mPlayIndex).Time), 0);
					}
				}
			});
		}
	}

	/**
	 * Wiring shared by both layouts. Every lookup may return null when the layout lacks the view.
	 */
	private void setupViewBothLayout() {
		// The spinner is hidden and isProgressBaring cleared on every setup, so a rotation during
		// a search clears the first-frame flag.
		progressBar = findViewById(R.id.progress);
		isProgressBaring = true;
		if ( progressBar != null )
			progressBar.setVisibility(View.GONE);
		isProgressBaring = false;

		// Each transport button gets its listener only if the layout has it.
		btnPlaySwitch = findViewById(R.id.btnPlaySwitch);
		btnPlayStop = findViewById(R.id.btnPlayStop);
		btnPlayPrev = findViewById(R.id.btnPlayPrev);
		btnPlayNext = findViewById(R.id.btnPlayNext);

		if (btnPlaySwitch != null)
			btnPlaySwitch.setOnClickListener(btnPlaySwitchListener);
		if (btnPlayStop != null)
			btnPlayStop.setOnClickListener(btnPlayStopListener);
		if (btnPlayPrev != null)
			btnPlayPrev.setOnClickListener(btnPlayPrevListener);
		if (btnPlayNext != null)
			btnPlayNext.setOnClickListener(btnPlayNextListener);

		// FrameLayout that layers the video and the graph panel.
		frmMonitor = findViewById(R.id.frmMonitor); // マルチレイヤ レイアウト
		panelGraph = findViewById(R.id.pnlGraph);
		// Removing and re-adding the panel moves it to the end of the child list, which
		// FrameLayout draws on top of the video.
		if (panelGraph != null) {
			// to front
			frmMonitor.removeView(panelGraph);
			frmMonitor.addView(panelGraph);
		}

		// イベント選択
		pnlSelectInfo = findViewById(R.id.pnlSelectInfo);

		// The graph and close buttons both toggle the panel.
		btnGraph = findViewById(R.id.btnGraph);
		if (btnGraph != null)
			btnGraph.setOnClickListener(btnGraphListener);

		btnGraphClose = findViewById(R.id.btnGraphClose);
		if (btnGraphClose != null)
			btnGraphClose.setOnClickListener(btnGraphCloseListener);

		// Opens the date dialog that starts a new seven-day search.
		btnSelDate = findViewById(R.id.btnSelDate);
		if (btnSelDate != null)
			btnSelDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCustomSearch();
				}
			});

		// Matches the fresh buttons to the current state, such as after a rotation mid-play.
		changePlaySwitch();
	}

	/**
	 * Shuts down playback and closes the activity; called from back, onDestroy and so on.
	 */
	private void quit() {
		// 連続再生も止める
		isContinuousPlayback = false;
		// Turns off chaining and removes pending posts, so a delayed next-event start cannot run
		// after exit.
		handler.removeCallbacksAndMessages(null);

		// Detach the view before stopping the camera so no more frames are drawn.
		if (null != monitor) {
			monitor.deattachCamera();
		}

		// Tear down the decoder; playStop runs only when an event is selected.
		if (null != mDriveCamera) {
			mDriveCamera.stopListening(mPlaybackChannel);
			mDriveCamera.stopShow(mPlaybackChannel);
			mDriveCamera.stop();
			if (mEvtTime2 != null) {
				Debug.d(TAG_PB, "[REQ]::AVIOCTRL_RECORD_PLAY_STOP::quit", new Throwable());
				playStop();
			}

			mPlaybackChannel = -1;
		}
		// When called from onDestroy, the activity is already finishing.
		finish();
	}

	/**
	 * Session, channel and MediaCodec frame callbacks are not used for Drive playback.
	 */
	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel,
			byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId) {
	}

	/**
	 * Called for each decoded frame; only frames from the current camera on the active channel are
	 * handled.
	 */
	@Override
	public void receiveFrameData(final Camera camera, int avChannel, Bitmap bmp) {
		// Reference comparison against the current MyDriveCamera, so frames from an instance
		// replaced by playStart are dropped.
		if(mDriveCamera.getCamera() != camera) {
			return;
		}
		if (avChannel != mPlaybackChannel) {
			return;
		}
		// Null bitmaps carry no frame and are skipped.
		if (bmp == null)
			return;

		// 最初のフレームを受信したら再生中にする
		if ( isProgressBaring ) {
			// The first frame while the flag is set switches to PLAYING on channel 0 and hides the
			// spinner.
			if ( null != progressBar )
			{
				mPlaybackChannel = 0;

				if ( progressBar != null )
					progressBar.setVisibility(View.GONE);
				mMediaState = MEDIA_STATE_PLAYING;
				changePlaySwitch();
				isProgressBaring = false;
			}
		}

		// Frame size is kept from the latest bitmap.
		mVideoWidth = bmp.getWidth();
		mVideoHeight = bmp.getHeight();
	}

	/**
	 * Packs the stream statistics into a bundle and posts them to the handler; the same camera and
	 * channel checks as frames apply.
	 */
	@Override
	public void receiveFrameInfo(final Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

		if(mDriveCamera.getCamera() != camera) {
			return;
		}
		if (avChannel != mPlaybackChannel)
			return;

		Bundle bundle = new Bundle();
		bundle.putInt("sessionChannel", avChannel);
		bundle.putInt("videoFPS", frameRate);
		bundle.putLong("videoBPS", bitRate);
		bundle.putInt("frameCount", frameCount);
		bundle.putInt("inCompleteFrameCount", incompleteFrameCount);

		Message msg = handler.obtainMessage();
		// This what-code has no case in the handler and falls to its default branch.
		msg.what = STS_CHANGE_CHANNEL_STREAMINFO;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Forwards every IO-control reply from the current camera to the main thread; the handler
	 * switches on msg.what.
	 */
	@Override
	public void receiveIOCtrlData(final Camera camera, int avChannel, int avIOCtrlMsgType,
			byte[] data) {
		if(mDriveCamera.getCamera() != camera) {
			return;
		}

		// The raw payload travels as "data", which the handler parses by type.
		Bundle bundle = new Bundle();
		bundle.putInt("sessionChannel", avChannel);
		bundle.putByteArray("data", data);

		Message msg = new Message();
		// The message type becomes what, so the handler's switch dispatches on it.
		msg.what = avIOCtrlMsgType;
		msg.setData(bundle);

		handler.sendMessage(msg);
	}

	/**
	 * 2 selects all types; the Drive search path and the dialog always set it to 2.
	 */
	private int mEventType = -1; // 2 ALL
	/**
	 * Index of the selected event in mEventList, or -1. Per the prev/next buttons, a higher index
	 * is an older event.
	 */
	private int mPlayIndex = -1;

	/**
	 * Date picked in the search dialog; on OK it also becomes cal_base.
	 */
	private Calendar mStartSearchCalendar;
	/**
	 * Sorted events from the last completed search; setupEventList draws them.
	 */
	private List<EventListActivity.EventInfo> mEventList;

	/**
	 * Play/pause toggle. With nothing selected it first picks the event nearest the middle of the
	 * base day.
	 */
	private View.OnClickListener btnPlaySwitchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int i;
			// First use: choose the event nearest 12 hours after cal_base, or toast and stop if
			// the list is empty.
			if (mPlayIndex == -1) {
				i = searchRecentEvent(cal_base.getTimeInMillis() + HALFDAY_MSEC);
				if (i == -1) {
					Toast toast = Toast.makeText(PlaybackSmartGoogleDriveActivity.this, getText(R.string.tips_event_not_exist), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER,0,0);
					toast.show();
					return;
				}

				// Adopt that event and move the minute timeline to its day.
				mPlayIndex = i;

				mEvtTime2 = mEventList.get(mPlayIndex).EventTime;
				long eventTime = mEvtTime2.getTimeInMillis();
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(eventTime);
				// The day's start becomes the minute view's origin, so the event falls inside it.
				cal = CalendarUtil.getCalTrim(cal);

				// ベースになるその日の０時０分を保存
				mOriginMinutesView = cal.getTimeInMillis();

				if (minutesImageView != null) {
					minutesImageView.reDraw(mOriginMinutesView);

					minutesScrollView.scrollTo(minutesImageView.getScrollX(mEvtTime2.getTimeInMillis()), 0);
				}

				// Shows the chosen event's time in the selected-time label.
				selectedEventTime(mEvtTime2);
			}

			Debug.d(TAG_PB, "mCamera.isSessionConnected()=" + mDriveCamera.isSessionConnected()
					+ ", mCamera.isChannelConnected(" + mPlaybackChannel + ")=" + mDriveCamera.isChannelConnected(mPlaybackChannel), new Throwable());

			// Pressing while opening or playing pauses and returns without further state changes.
			if (mMediaState == MEDIA_STATE_OPENING || mMediaState == MEDIA_STATE_PLAYING) {
				playPause();
				return;
			}

			Debug.d(TAG_PB, "mPlaybackChannel=" + mPlaybackChannel, new Throwable());
			// With no active channel and an event chosen, start it; otherwise a press toggles
			// pause.
			if (mPlaybackChannel < 0) {
				if (mDriveCamera != null && mEvtTime2 != null) {
					Debug.d(TAG_PB, "[REQ]::AVIOCTRL_RECORD_PLAY_START", new Throwable());
					playStart();
					Debug.d(TAG_PB, "mMediaState:: -->MEDIA_STATE_OPENING @btnPlaySwitch onClick");
					mMediaState = MEDIA_STATE_OPENING;
				}
			} else {
				// A channel is active (paused): playPause resumes it.
				if (mDriveCamera != null) {
					Debug.d(TAG_PB, "[REQ]::AVIOCTRL_RECORD_PLAY_PAUSE::mMediaState="
							+ mMediaState, new Throwable());
					playPause();
				}
			}

			// Keeps the menu and controls in line with the new state.
			invalidateOptionsMenu();
			changePlaySwitch();
		}
	};

	/**
	 * Stop button: tears down playback and goes to STOPPED; does nothing if already stopped.
	 */
	private View.OnClickListener btnPlayStopListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Already stopped: nothing to tear down.
			if (mMediaState == MEDIA_STATE_STOPPED) {
				return;
			}

			// playStop runs before the explicit teardown and sets mPlaybackChannel to -1 first, so
			// the stop calls that follow receive -1.
			if (mPlaybackChannel >= 0 && null != mDriveCamera) {
				if (mEvtTime2 != null) {
					Debug.d(TAG_PB, "[REQ]::AVIOCTRL_RECORD_PLAY_STOP", new Throwable());
					playStop();
				}

				mDriveCamera.stopListening(mPlaybackChannel);
				mDriveCamera.stopShow(mPlaybackChannel);
				mDriveCamera.stop();
				monitor.deattachCamera();
			}

			// The state is STOPPED and the channel -1 even when no channel was active.
			mPlaybackChannel = -1;

			Debug.d(TAG_PB, "mMediaState:: -->MEDIA_STATE_STOPPED @btnPlayNextListener", new Throwable());
			mMediaState = MEDIA_STATE_STOPPED;

			invalidateOptionsMenu();
			changePlaySwitch();
		}
	};

	/**
	 * Moves the selection to the next older event; it stops any playback and does not start the
	 * new one.
	 */
	private View.OnClickListener btnPlayPrevListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int i;
			// do/while(false) lets the empty-list case break out to the end.
			do {
				// With no selection, start from the event nearest mid-day. Example: nearest is
				// index 4, so prev then selects 5.
				if (mPlayIndex == -1) {
					i = searchRecentEvent(cal_base.getTimeInMillis() + HALFDAY_MSEC);
					if (i == -1) {
						Toast toast = Toast.makeText(PlaybackSmartGoogleDriveActivity.this, getText(R.string.tips_event_not_exist), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER,0,0);
						toast.show();
						break;
					}

					mPlayIndex = i;
				}

				// Any non-stopped state (including paused) is torn down before the selection
				// moves.
				if (mMediaState != MEDIA_STATE_STOPPED) {
					if (mPlaybackChannel >= 0 && null != mDriveCamera) {
						mDriveCamera.stopListening(mPlaybackChannel);
						mDriveCamera.stopShow(mPlaybackChannel);
						mDriveCamera.stop();
						monitor.deattachCamera();
					}

					mPlaybackChannel = -1;

					if (mEvtTime2 != null) {
						Debug.d(TAG_PB, "[REQ]::AVIOCTRL_RECORD_PLAY_STOP", new Throwable());
						playStop();
					}

					Debug.d(TAG_PB, "mMediaState:: -->MEDIA_STATE_STOPPED @btnPlayPrevListener", new Throwable());
					mMediaState = MEDIA_STATE_STOPPED;
				}

				// At the oldest event (last index) the selection stays where it is.
				if (mEventList != null && mEventList.size() > 0) {
					// 一つ前（古い方）のイベント
					i = mPlayIndex + 1;
					// Update the label and move the minute timeline, redrawing it if the event is
					// on another day.
					if ( i < mEventList.size() ) {
						mPlayIndex = i;
						EventListActivity.EventInfo evt = mEventList.get(mPlayIndex);

						mEvtTime2 = evt.EventTime;
						selectedEventTime(mEvtTime2);
						selectEvent(mEvtTime2);
					}
				}
			} while (false);
		}
	};

	/**
	 * Same as prev but toward newer events (index − 1); at index 0 the selection does not move.
	 */
	private View.OnClickListener btnPlayNextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int i;
			// do/while(false) lets the empty-list case break out to the end.
			do {
				// With no selection, start from the event nearest mid-day; next then moves one
				// newer from it.
				if (mPlayIndex == -1) {
					i = searchRecentEvent(cal_base.getTimeInMillis() + HALFDAY_MSEC);
					if (i == -1) {
						Toast toast = Toast.makeText(PlaybackSmartGoogleDriveActivity.this, getText(R.string.tips_event_not_exist), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER,0,0);
						toast.show();
						break;
					}

					mPlayIndex = i;
				}

				if (mMediaState != MEDIA_STATE_STOPPED) {
					if (mPlaybackChannel >= 0 && null != mDriveCamera) {
						mDriveCamera.stopListening(mPlaybackChannel);
						mDriveCamera.stopShow(mPlaybackChannel);
						mDriveCamera.stop();
						monitor.deattachCamera();
					}

					mPlaybackChannel = -1;

					if (mEvtTime2 != null) {
						Debug.d(TAG_PB, "[REQ]::AVIOCTRL_RECORD_PLAY_STOP", new Throwable());
						playStop();
					}

					Debug.d(TAG_PB, "mMediaState:: -->MEDIA_STATE_STOPPED @btnPlayNextListener", new Throwable());
					mMediaState = MEDIA_STATE_STOPPED;
				}

				// Moving from index 0 is not possible, so the newest event stays selected.
				if (mEventList != null && mEventList.size() > 0) {
					// 一つ後（新しい方）のイベント
					i = mPlayIndex - 1;
					// Update the label and scroll the minute timeline to the newer event.
					if ( i >= 0 ) {
						mPlayIndex = i;
						EventListActivity.EventInfo evt = mEventList.get(mPlayIndex);

						mEvtTime2 = evt.EventTime;
						selectedEventTime(mEvtTime2);
						selectEvent(mEvtTime2);
					}
				}
			} while (false);
		}
	};

	/**
	 * Set on the first hide of the graph panel.
	 */
	private boolean isMakeGraph = false; // グラフを一度作成したか
	/**
	 * Flips the graph panel between visible and invisible; GONE counts as hidden and becomes
	 * visible.
	 */
	private View.OnClickListener btnGraphListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (panelGraph != null) {
				switch (panelGraph.getVisibility()) {
				case View.VISIBLE:
					if (!isMakeGraph) {
						isMakeGraph = true;
					}
					panelGraph.setVisibility(View.INVISIBLE);
					break;
				case View.INVISIBLE:
				case View.GONE:
					panelGraph.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	};

	/**
	 * Close button behaves exactly like the graph button.
	 */
	private View.OnClickListener btnGraphCloseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (panelGraph != null) {
				switch (panelGraph.getVisibility()) {
				case View.VISIBLE:
					if (!isMakeGraph) {
						isMakeGraph = true;
					}
					panelGraph.setVisibility(View.INVISIBLE);
					break;
				case View.INVISIBLE:
				case View.GONE:
					panelGraph.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	};

	/**
	 * Shared formatter used by dispEventTime, which sets its time zone to the default on each
	 * call.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	// 検索中フラグ
	private boolean mIsSearchingEvent = false;

	/**
	 * Accumulates events from IO-control list replies; searchEventList clears it, and
	 * onSearchSuccess works on its own parameter, not this list.
	 */
	public List<EventListActivity.EventInfo> eventInfoList = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Bounds of the last search window in epoch ms; paging and the hour view use them.
	 */
	private long mStartTime = 0;
	private long mStopTime = 0;

	/**
	 * Starts an asynchronous Drive file search for a time window; results arrive in
	 * onSearchSuccess or onSearchFailure.
	 */
	private void searchEventList(long startTime, long stopTime, int evt_type) {
		// No camera means no device UID to search for.
		if (mDriveCamera == null)
		{
			return;
		}

		// A new search drops the current selection and clears its label.
		mEvtTime2 = null;
		mPlayIndex = -1;

		if (txtSelectedTime != null) {
			txtSelectedTime.setText("");
		}

		// Kept for paging limits and the hour timeline.
		mStartTime = startTime;
		mStopTime = stopTime;

		// Google Driveのイベント検索
		String deviceUID = mDriveCamera.getUID();
		// The search starts at startTime's calendar and covers numOfDays days.
		Calendar startDay = Calendar.getInstance();
		startDay.setTimeInMillis(startTime);
		// The number of days is truncated by integer division. The onSignIn window (base − 6 days
		// to base + 1 day) gives 7, and the date dialog window (±3 days) gives 6.
		int numOfDays = (int)((stopTime - startTime)/(ONE_DAY));

		// Searches the camera's files for that range through the signed-in helper.
		ListFileGoogleDrive listFileGoogleDrive =
				new ListFileGoogleDrive(mDriveServiceHelper,
						deviceUID,
						startDay,
						numOfDays);

		// This activity gets the success or failure callback.
		listFileGoogleDrive.setContext(PlaybackSmartGoogleDriveActivity.this);
		listFileGoogleDrive.registarSearchSuccessListener(PlaybackSmartGoogleDriveActivity.this);

		Debug.d(TAG, "Signed in as " + googleAccountEmail);
		// Shows the spinner and sets the search flags after the query is issued.
		listFileGoogleDrive.query();

		mIsSearchingEvent = true;
		if ( progressBar != null )
			progressBar.setVisibility(View.VISIBLE);
		isProgressBaring = true;
		// The list is cleared after the query is issued.
		eventInfoList.clear();
	}

	/**
	 * Drive search results: the parameter shadows the eventInfoList field. The list is sorted in
	 * place and becomes mEventList.
	 */
	@Override
	public void onSearchSuccess(List<EventListActivity.EventInfo> eventInfoList){
		// Each entry is cast to EventInfoMp4_G for logging; other types would throw here.
		for(EventListActivity.EventInfo eventInfo : eventInfoList){
			EventInfoMp4_G eventInfoMp4_G = (EventInfoMp4_G) eventInfo;
			Debug.d(TAG, "onSearchSuccess=" + eventInfoMp4_G.getId()
					+ "::" + eventInfoMp4_G.getParentFolder()
					+ "::" + eventInfoMp4_G.getFName()
					+ "::" + CalendarUtil.toStringLongTime(eventInfo.Time));
		}

		// Clearing the flag also makes later IO-control list replies be ignored.
		mIsSearchingEvent = false;

		// An empty result still goes through the redraw below, leaving empty timelines.
		if(eventInfoList.size()==0){
			Toast toast = Toast.makeText(PlaybackSmartGoogleDriveActivity.this, getText(R.string.tips_search_event_no_result), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
		}

		// Sorted with EventInfoMp4Comparator; the prev/next and continuous playback index
		// arithmetic depends on this order.
		Collections.sort(eventInfoList, new EventInfoMp4.EventInfoMp4Comparator());
		mEventList = eventInfoList;
		setupEventList();

		// The thread only posts invalidations back to the UI thread after setupEventList has set
		// the new events.
		Activity activity = this;
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (minutesImageView != null) {
							minutesImageView.invalidate();
							hoursImageView.invalidate();
						}
					}
				});
			}
		});
		// Hide the spinner, clear the first-frame flag and show the graph panel with the results.
		thread.start();
		if ( progressBar != null )
			progressBar.setVisibility(View.GONE);
		isProgressBaring = false;
		if ( panelGraph != null )
			panelGraph.setVisibility(View.VISIBLE);
	}

	/**
	 * Search error: hide the spinner and show the error text. The flag is cleared only when a
	 * spinner exists.
	 */
	@Override
	public void onSearchFailure(String errorStr){
		// The searching flag is left set here.
		if ( progressBar != null ) {
			progressBar.setVisibility(View.GONE);
			isProgressBaring = false;
		}
		// errorStr is shown as given.
		Toast toast = Toast.makeText(this, errorStr, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER,0,0);
		toast.show();
	}

	// 指定時刻に最も近いイベントのインデックスを返す（無ければ-1）
	private int searchRecentEvent(long searchTime) {
		// Walks from the end of the sorted list toward index 0 and stops once the distance stops
		// shrinking; the empty case returns -1.
		final int INVALID_RECENT_EVENT = -1;
		int recentIndex = INVALID_RECENT_EVENT;
		// Any real distance is below Long.MAX_VALUE, so a non-empty list always yields an index.
		long recentTime = Long.MAX_VALUE;

		// No list or no events: nothing to pick.
		if (mEventList == null || mEventList.size() == 0) {
			return INVALID_RECENT_EVENT;
		}

		// Example: indexes 2, 1, 0 at 08:00, 10:00, 14:00 and search 12:00 give distances 4h, 2h,
		// 2h. The tie does not replace index 1, so 10:00 wins.
		for (int i = mEventList.size() - 1; i >= 0; --i)
		{
			EventListActivity.EventInfo evt = mEventList.get(i);
			long currentTime = evt.EventTime.getTimeInMillis();
			long difference = Math.abs(currentTime - searchTime);
			// A strictly smaller distance replaces the best; an equal or larger one ends the walk.
			if ( difference < recentTime ) {
				recentTime = difference;
				recentIndex = i;
			} else {
				// In sorted order distances shrink toward the target then grow, so the first
				// non-improvement ends the search.
				break;
			}
		}

		// -1 only for an empty list.
		return recentIndex;
	}

	// 停止応答後に再生を始めるイベント
	private AVIOCTRLDEFs.STimeDay mStartEvtTimeQueue = null;

	/**
	 * Starts playback of mEventList[mPlayIndex]; mPlayIndex must be a valid index or get() throws.
	 */
	private void playStart() {
		Debug.d(TAG_PB, "===== playStart:[" + CalendarUtil.toStringSTimeDay(mEvtTime2) + "]" + getMediaState(), new Throwable());
		Debug.d(TAG_PB, "mCamera.isSessionConnected()=" + mDriveCamera.isSessionConnected()
				+ ", mCamera.isChannelConnected(" + mPlaybackChannel + ")=" + mDriveCamera.isChannelConnected(mPlaybackChannel)
				+ ", mCamera.isChannelConnected(" + mCameraChannel + ")=" + mDriveCamera.isChannelConnected(mCameraChannel), new Throwable());
		// OPENING makes the handler accept a PLAY_START reply; channel 0 is assumed until one
		// names another.
		mMediaState = MEDIA_STATE_OPENING;
		mPlaybackChannel = 0;

		// 選択中のイベントのファイルを再生する
		EventInfoMp4_G eventGoogleDrive = (EventInfoMp4_G)mEventList.get(mPlayIndex);

		// Each start makes a fresh MyDriveCamera for the chosen file; the identity checks in
		// receive* then accept only this one.
		mDriveCamera = new MyDriveCamera(mDriveServiceHelper, mCamera);
		// Plays by the Drive file id of the chosen event.
		mDriveCamera.start(eventGoogleDrive.getId());
		mDriveCamera.startShow(mPlaybackChannel, false);
		// Registers both the monitor (for drawing) and this activity (for control replies and
		// frames).
		mDriveCamera.registerIOTCListener(monitor);
		mDriveCamera.registerIOTCListener(this);
		mDriveCamera.resetEventCount();
	}

	/**
	 * Toggles pause on the current camera: PAUSED resumes; OPENING or PLAYING pauses. Other states
	 * only refresh the controls.
	 */
	private void playPause() {
		Debug.d(TAG_PB, "===== playPause:[" + CalendarUtil.toStringSTimeDay(mEvtTime2) + "]" + getMediaState(), new Throwable());

		// Resume from pause.
		if (mMediaState == MEDIA_STATE_PAUSED) {
			mMediaState = MEDIA_STATE_PLAYING; // 一時停止解除
			mDriveCamera.pause(false);
		} else if (mMediaState == MEDIA_STATE_OPENING
				|| mMediaState == MEDIA_STATE_PLAYING) {
			// Opening counts too, so a press before the first frame also pauses.
			mMediaState = MEDIA_STATE_PAUSED; // 一時停止
			mDriveCamera.pause(true);
		}

		changePlaySwitch();
	}

	/**
	 * Stops the current file: sets STOPPED and channel -1 before telling the camera, then drops
	 * both listeners.
	 */
	private void playStop() {
		Debug.d(TAG_PB, "===== playStop:[" + CalendarUtil.toStringSTimeDay(mEvtTime2) + "]" + getMediaState(), new Throwable());
		// State is set before teardown, so callers see STOPPED at once.
		mMediaState = MEDIA_STATE_STOPPED;
		mPlaybackChannel = -1;

		// Because the channel was reset above, stopShow receives -1.
		mDriveCamera.stop();
		mDriveCamera.stopShow(mPlaybackChannel);

		// After this no callbacks from this camera reach the monitor or the activity until a new
		// registration.
		mDriveCamera.unregisterIOTCListener(monitor);
		mDriveCamera.unregisterIOTCListener(this);

		// Clears the camera's event count so a later start begins fresh.
		mDriveCamera.resetEventCount();
	}

	/**
	 * State name for logging; STOPPING has no case and yields null.
	 */
	private String getMediaState() {
		switch (mMediaState) {
		case MEDIA_STATE_STOPPED:
			return "MEDIA_STATE_STOPPED";
		case MEDIA_STATE_OPENING:
			return "MEDIA_STATE_OPENING";
		case MEDIA_STATE_PAUSED:
			return "MEDIA_STATE_PAUSED";
		case MEDIA_STATE_PLAYING:
			return "MEDIA_STATE_PLAYING";
		}
		// Reached for STOPPING and any unknown value.
		return null;
	}

	/**
	 * Empty; not called from this class.
	 */
	private void checkActiveNetwork() {
	}

	/**
	 * Empty; not called from this class.
	 */
	private void pnlCameraInfo_setVisibility(int visibility) {
	}

	/**
	 * Moves the minute timeline to an event and shows its time.
	 */
	private void selectEvent(AVIOCTRLDEFs.STimeDay evt_time) {
		// The landscape layout has no timeline to move.
		if (minutesImageView == null) {
			return;
		}
		// Scroll first, so the label matches the new position.
		_scrollTo(evt_time);
		dispEventTime(evt_time);
	}

	/**
	 * Scrolls the minute timeline to an event, redrawing it first if the event is on a different
	 * day.
	 */
	private void _scrollTo(AVIOCTRLDEFs.STimeDay evt_time) {
		// イベントの日が表示中の日と異なれば描き直す
		long originMinutesView = CalendarUtil.getCalTrim(evt_time).getTimeInMillis();
		// Only a change of day needs a redraw; same-day moves just scroll.
		if ( originMinutesView != mOriginMinutesView)
		{
			mOriginMinutesView = originMinutesView;
			minutesImageView.reDraw(mOriginMinutesView);
		}

		// 1分あたり2ピクセル
		int scrollX = (int) ((evt_time.getTimeInMillis() - mOriginMinutesView) / 60000L * 2L * MinutesImageView.scale_w);
		// The offset is 2 px per whole minute since the origin, times scale_w. Example: 09:30 with
		// origin 00:00 and scale_w 1.5 gives 570 × 2 × 1.5 = 1710 px.
		minutesScrollView.scrollTo(scrollX, 0);
	}

	/**
	 * Writes the event time into the selected-time label, or clears it for null; does nothing
	 * without the label.
	 */
	private void selectedEventTime(AVIOCTRLDEFs.STimeDay eventTime) {
		if (txtSelectedTime != null) {
			// Null clears the label, for example when a search resets the selection.
			if (eventTime == null) {
				txtSelectedTime.setText("");
			} else {
				// The STimeDay fields are read as GMT and shown in the device zone. Example: 00:30
				// GMT shows as 09:30 in a UTC+9 zone.
				Calendar cal = Calendar.getInstance();
				cal.setTimeZone(TimeZone.getTimeZone("gmt"));
				// STimeDay months are 1-based, while Calendar months start at 0.
				cal.set(eventTime.year, eventTime.month - 1, eventTime.day, eventTime.hour, eventTime.minute, eventTime.second);

				// A local formatter in the device zone; the shared one is used by dispEventTime.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				dateFormat.setTimeZone(TimeZone.getDefault());
				String sel_time = dateFormat.format(cal.getTime());
				txtSelectedTime.setText(sel_time);
			}
		}
	}

	/**
	 * Shows an event's time in the timeline label via CalendarUtil.getCalendar and the shared
	 * formatter.
	 */
	private void dispEventTime(AVIOCTRLDEFs.STimeDay eventTime) {
		Calendar cal = CalendarUtil.getCalendar(eventTime);
		// The zone is reset on each call because the formatter is shared.
		dateFormat.setTimeZone(TimeZone.getDefault());
		String time = dateFormat.format(cal.getTime());
		txtSelectTime.setText(time);
	}

	/**
	 * Shows a timeline position in the device zone; seconds are printed as a literal 00, so
	 * 14:05:47 appears as 14:05:00.
	 */
	private void dispGraphTime(long timeMillis) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		cal.setTimeInMillis(timeMillis);

		// The pattern fixes seconds at 00; the calendar's GMT zone does not affect the output,
		// which uses the formatter's zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:00");
		dateFormat.setTimeZone(TimeZone.getDefault());
		String time = dateFormat.format(cal.getTime());
		txtSelectTime.setText(time);
	}

	/**
	 * Live label update while the minute timeline scrolls; hour-view scrolling is ignored here.
	 */
	@Override
	public void onHorizontalScrollChanged(ChildImageView c_view,
										  long time) {
		if (c_view.equals(minutesImageView)) {
			dispGraphTime(time);
		}
	}

	/**
	 * On a minute-timeline stop, snaps to the nearest event of the shown day within 25 minutes and
	 * may start it, depending on the state flags.
	 */
	@Override
	public void onHorizontalScrollStopped(ChildImageView c_view,
										  long time) {

		// Copies the scroll time into calendars.
		Calendar cal_start = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		cal_start.setTimeInMillis(time); // 現状のスクローラーの位置（＝時間）

		Calendar cal_def = Calendar.getInstance();
		cal_def.setTimeZone(TimeZone.getDefault());
		cal_def.setTimeInMillis(cal_start.getTimeInMillis());

		// Only the minute timeline picks events on stop.
		if (!c_view.equals(minutesImageView)) {
			return;
		}

		// Nothing is picked while a recording is opening or playing.
		if(mMediaState == MEDIA_STATE_PLAYING || mMediaState == MEDIA_STATE_OPENING){
			Debug.d(TAG_PB, "----- onHorizontalScrollStopped return::mMediaState=" + mMediaState, new Throwable());
			return;
		}
		Debug.d(TAG_PB, "----- onHorizontalScrollStopped in::mMediaState=" + mMediaState, new Throwable());

		// No events: nothing to snap to.
		if (mEventList == null || mEventList.size() <= 0) {
			return;
		}

		int targetIndex;
		long differTime;
		long minTime = Long.MAX_VALUE;
		targetIndex = -1;
		// 表示中の日の中で最も近いイベントを探す
		for (int i = mEventList.size() - 1; i >= 0; i--) {
			// Considers only events inside the shown day, from origin to origin + ONE_DAY
			// inclusive, walking from the oldest end.
			AVIOCTRLDEFs.STimeDay stDay = mEventList.get(i).EventTime;
			long eveTime = stDay.getTimeInMillis();
			if (mOriginMinutesView <= eveTime && eveTime <= mOriginMinutesView + ONE_DAY) {
				differTime = Math.abs(stDay.getTimeInMillis() - time);
				// A closer in-day event replaces the best; the first in-day event that is no
				// closer ends the search.
				if (differTime < minTime) {
					minTime = differTime;
					targetIndex = i;
					continue;
				}

				break;
			}
		}

		// 25分以内にイベントがない場合無視
		if (minTime < 25 * 60 * 1000 && targetIndex != -1) {
			// 25 minutes is 1,500,000 ms; a stop farther than that from every event leaves the
			// selection unchanged.
			mPlayIndex = targetIndex;

			// Snap the scroller to the event if it is not already there.
			int scroll_before = minutesScrollView.getScrollX();
			int scroll_after = c_view.getScrollX(mEventList.get(mPlayIndex).EventTime.getTimeInMillis());
			if (scroll_before != scroll_after) {
				minutesScrollView.smoothScrollTo(scroll_after, 0); // スクローラー移動
			}

			EventListActivity.EventInfo eventInfo = mEventList.get(mPlayIndex);
			AVIOCTRLDEFs.STimeDay stCur = eventInfo.EventTime;
			Debug.d(TAG, "play=[" + CalendarUtil.toStringSTimeDay(stCur) + "]");
			selectedEventTime(stCur);
			// When no scroll was needed, no scroll callback will update the label, so set it
			// directly.
			if (scroll_before == scroll_after) {
				dispEventTime(stCur);
			}

			// lastTime is static, so it survives across instances of this activity. Stopping again
			// on the event chosen last time, even in an earlier instance, returns here without
			// stopping or starting playback, unless playback is stopped.
			if (lastTime == eventInfo.Time && mMediaState != MEDIA_STATE_STOPPED) {
				// Same event as last time while not stopped: keep the current playback.
				Debug.d(TAG_PB, "select play(exit)=[" + CalendarUtil.toStringSTimeDay(stCur) + "] " + lastTime + " :: " + eventInfo.Time);
				return;
			}
			// Remember this choice for the next stop.
			lastTime = eventInfo.Time;
			Debug.d(TAG_PB, "select play(cont)=[" + CalendarUtil.toStringSTimeDay(stCur) + "] " + lastTime + " :: " + eventInfo.Time);

			Debug.d(TAG_PB, "onHorizontalScrollStopped: before mCamera.sto::mMediaState=" + mMediaState);
			// 一時停止中ならばそのイベントを止める
			if ( isSelectedStop && mMediaState == MEDIA_STATE_PAUSED ) {
				// Paused on another event: tear down the paused recording before switching.
				if ( 0 <= mPlaybackChannel ) {
					if (mDriveCamera != null) {
						mDriveCamera.stopListening(mPlaybackChannel);
						mDriveCamera.stopShow(mPlaybackChannel);
						mDriveCamera.stop();
						monitor.deattachCamera();
					}
				}
				// The channel is reset whether or not a camera was torn down.
				mPlaybackChannel = -1;

				if (null != mEvtTime2) {
					Debug.d(TAG_PB, "[REQ]::AVIOCTRL_RECORD_PLAY_STOP::mMediaState=" + mMediaState, new Throwable());
					// Queue the new event; the STOP reply in the handler starts it.
					mStartEvtTimeQueue = stCur;
					Debug.d(TAG, "stop=[" + CalendarUtil.toStringSTimeDay(mEvtTime2) + "]");
					playStop();
				}
				Debug.d(TAG_PB, "mMediaState:: -->MEDIA_STATE_STOPPED @btnPlayNextListener", new Throwable());

				// The next state depends on the camera's isResStopped(): STOPPING if it returns
				// true, else STOPPED.
				if ( mDriveCamera.isResStopped()) {
					mMediaState = MEDIA_STATE_STOPPING;
				} else {
					mMediaState = MEDIA_STATE_STOPPED;
				}
			}

			// With auto-start off, a non-stopped state only records the new selection.
			if (!isSelectedStart && mMediaState != MEDIA_STATE_STOPPED) {
				mEvtTime2 = stCur;
				return;
			}

			// Start only from a true STOPPED state with no active channel; OPENING means a start
			// is already pending.
			if (mPlaybackChannel < 0 && mMediaState != MEDIA_STATE_OPENING) {
				mEvtTime2 = stCur;
				// The state is set to OPENING before and inside playStart, so the controls lock at
				// once.
				if (mDriveCamera != null && stCur != null && mMediaState == MEDIA_STATE_STOPPED) {
					Debug.d(TAG_PB, "[REQ]::AVIOCTRL_RECORD_PLAY_START[postDelayed]::mMediaState="
							+ mMediaState + "->" + MEDIA_STATE_OPENING);
					mMediaState = MEDIA_STATE_OPENING;
					Debug.d(TAG_PB, "[REQ]::AVIOCTRL_RECORD_PLAY_START::mMediaState="
							+ mMediaState + "->" + MEDIA_STATE_OPENING, new Throwable());
					playStart();
					changePlaySwitch();
				}
			}
		}
	}

	/**
	 * A tap on the hour timeline jumps the minute timeline to that day and hour, selecting an
	 * event within 25 minutes if any.
	 */
	@Override
	public void onHorizontalScrollTouchUp(ChildImageView c_view,
			long time) {
		// Only taps on the hour view are handled here.
		if (c_view.equals(minutesImageView) || !c_view.equals(hoursImageView)) {
			return;
		}

		// The tapped moment is read as an absolute instant; the hour and day cuts below use the
		// device zone.
		Calendar cal_start = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		cal_start.setTimeInMillis(time);
		Debug.d(TAG_PB, "time=" + CalendarUtil.toStringLongTime(time));

		// 選択した時間（分以下切り捨て）
		Calendar cal_def = Calendar.getInstance();
		// Truncate to the hour in the device zone. Example: a tap at 14:37 gives 14:00.
		cal_def.setTimeZone(TimeZone.getDefault());
		cal_def.setTimeInMillis(cal_start.getTimeInMillis());
		cal_def.set(Calendar.MINUTE, 0);
		cal_def.set(Calendar.SECOND, 0);
		cal_def.set(Calendar.MILLISECOND, 0);
		// Kept for the no-event case, where the minute timeline scrolls to this hour.
		final long sel_time = cal_def.getTimeInMillis();
		Debug.d(TAG_PB, "sel_time=" + CalendarUtil.toStringLongTime(sel_time) + "::"
				+ CalendarUtil.toStringCalendar(cal_def));

		// ベースになるその日の０時０分
		cal_def.set(Calendar.HOUR_OF_DAY, 0);
		// The same calendar cut to 00:00 becomes the minute view's origin.
		cal_def.set(Calendar.MINUTE, 0);
		cal_def.set(Calendar.SECOND, 0);
		cal_def.set(Calendar.MILLISECOND, 0);
		// The minute view moves to the tapped day even if no event is chosen.
		mOriginMinutesView = cal_def.getTimeInMillis();
		Debug.d(TAG_PB, "\t\t\tmOriginMinutesView = cal_def.getTimeInMillis();\n="
				+ CalendarUtil.toStringLongTime(mOriginMinutesView) + "::"
				+ CalendarUtil.toStringCalendar(cal_def));

		// Same nearest-event walk as the scroll stop: in-day events only, from the oldest end,
		// ending at the first one that is no closer.
		long minTime = Long.MAX_VALUE;
		int targetIndex = -1;
		// With no events, targetIndex stays -1 and the hour branch below runs.
		if (mEventList != null && mEventList.size() > 0) {
			for (int i = mEventList.size() - 1; i >= 0; i--) {
				AVIOCTRLDEFs.STimeDay stDay = mEventList.get(i).EventTime;
				long eveTime = stDay.getTimeInMillis();
				if (mOriginMinutesView <= eveTime && eveTime <= mOriginMinutesView + ONE_DAY) {
					long differTime = Math.abs(stDay.getTimeInMillis() - time);
					// The first in-day event that is no closer ends the walk.
					if (differTime >= minTime) {
						break;
					}
					targetIndex = i;
					minTime = differTime;
				}
			}
		}

		// An event within 25 minutes of the tap becomes the selection.
		if (minTime < 25 * 60 * 1000 && targetIndex != -1) {
			mPlayIndex = targetIndex;
			int scroll_before = minutesScrollView.getScrollX();
			int scroll_after = c_view.getScrollX(mEventList.get(mPlayIndex).EventTime.getTimeInMillis());
			final long sel_event_time = mEventList.get(mPlayIndex).EventTime.getTimeInMillis();
			// Redraw the day, then scroll after layout so the offset is valid.
			minutesImageView.reDraw(mOriginMinutesView);
			// Posted, so the scroll runs after the redraw.
			minutesScrollView.post(new Runnable() {
				@Override
				public void run() {
					minutesScrollView.scrollTo(minutesImageView.getScrollX(sel_event_time), 0);
				}
			});

			// Picking a new event stops any playback; nothing is auto-started from the hour view.
			if (mMediaState != MEDIA_STATE_STOPPED) {
				if (mPlaybackChannel >= 0) {
					if (mDriveCamera != null) {
						mDriveCamera.stopListening(mPlaybackChannel);
						mDriveCamera.stopShow(mPlaybackChannel);
						mDriveCamera.stop();
						monitor.deattachCamera();
					}
				}
				if (mEvtTime2 != null) {
					Debug.d(TAG_PB, "[REQ]::AVIOCTRL_RECORD_PLAY_STOP::mMediaState=" + mMediaState + "->0",
							new Throwable());
					playStop();
				}
				mMediaState = MEDIA_STATE_STOPPED;
			}

			// The new event becomes the selection and its time is shown.
			mEvtTime2 = mEventList.get(mPlayIndex).EventTime;
			selectedEventTime(mEvtTime2);
			// The label is set directly only when no scroll will follow.
			if (scroll_before == scroll_after) {
				dispEventTime(mEvtTime2);
			}
		} else {
			// No event nearby: show the tapped hour on the minute timeline.
			minutesImageView.reDraw(mOriginMinutesView);
			minutesScrollView.post(new Runnable() {
				@Override
				public void run() {
					minutesScrollView.scrollTo(minutesImageView.getScrollX(sel_time), 0);
				}
			});
			dispGraphTime(sel_time);
		}
	}

	/**
	 * Called by the minute scroller at its right edge; it moves one day later within the search
	 * window and returns whether it paged.
	 */
	@Override
	public boolean onReqNextPage(final ChildImageView c_view) {
		// Stays false for the hour view, which never pages.
		boolean ret = false;

		// Only the minute timeline pages by day.
		if (c_view.equals(minutesImageView)) {
			// Next page origin is exactly one day later.
			long nextOriginMinutesView = mOriginMinutesView + ONE_DAY;

			// Paging is held inside the last search window. With the onSignIn window the origin
			// can range from base − 6 days to base, which is seven pages.
			if (nextOriginMinutesView < mStopTime) {
				// Accept the move and redraw the new day.
				mOriginMinutesView = nextOriginMinutesView;

				ret = true;

				// Redrawing uses the new origin.
				minutesImageView.reDraw(nextOriginMinutesView);
			}
		}
		// True tells the scroller a new day is shown.
		return ret;
	}

	/**
	 * Moves the minute view one day earlier; the lower bound mStartTime is inclusive.
	 */
	@Override
	public boolean onReqPrevPage(ChildImageView c_view) {
		boolean ret = false;

		if (c_view.equals(minutesImageView)) {
			// Previous page origin is exactly one day earlier.
			long prevOriginMinutesView = mOriginMinutesView - ONE_DAY;

			// Example: with the onSignIn window, the origin can go back to cal_base − 6 days and
			// no further.
			if (prevOriginMinutesView >= mStartTime) {
				mOriginMinutesView = prevOriginMinutesView;

				ret = true;

				minutesImageView.reDraw(prevOriginMinutesView);
			}
		}
		return ret;
	}

/**
 * Dialog that picks a day and searches around it; OK replaces cal_base and starts a new search.
 */
private void showCustomSearch() {
	// A themed AlertDialog holding the date button and OK/Cancel from R.layout.select_date.
	AlertDialog dlg = new AlertDialog.Builder(
			new ContextThemeWrapper(this, R.style.HoloAlertDialog)).create();

	dlg.setTitle(getText(R.string.dialog_EventSearch));
	dlg.setIcon(android.R.drawable.ic_dialog_info);

	// The picker layout supplies the date button and the OK and Cancel buttons.
	View view = dlg.getLayoutInflater().inflate(R.layout.select_date, null);
	dlg.setView(view);

	final Button btnStartDate = view.findViewById(R.id.btnStartDate);
	Button btnOK = view.findViewById(R.id.btnOK);
	Button btnCancel = view.findViewById(R.id.btnCancel);

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

	// The default date is today at 00:00 in the device zone; a new calendar is made on each open.
	mStartSearchCalendar = Calendar.getInstance();
	mStartSearchCalendar.set(Calendar.HOUR_OF_DAY,0);
	mStartSearchCalendar.set(Calendar.MINUTE,0);
	mStartSearchCalendar.set(Calendar.SECOND,0);
	mStartSearchCalendar.set(Calendar.MILLISECOND,0);

	// The button shows the chosen date as yyyy/MM/dd.
	btnStartDate.setText(dateFormat.format(mStartSearchCalendar.getTime()));

	// Spinner adapter for event types.
	ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(
			this, R.array.event_type,
			R.layout.search_event_myspinner);

	spinnerArrayAdapter.setDropDownViewResource(R.layout.search_event_myspinner);

	// Keeps the calendar's hour and minute (0) and zeroes the seconds, so the picked day stays at
	// 00:00.
	DatePickerDialog.OnDateSetListener startDateOnDateSetListener =
			new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				// DatePicker months are 0-based like Calendar, so monthOfYear is passed unchanged.
				mStartSearchCalendar.set(year, monthOfYear, dayOfMonth,
						mStartSearchCalendar.get(Calendar.HOUR_OF_DAY),
						mStartSearchCalendar.get(Calendar.MINUTE),
						0);
				btnStartDate.setText(dateFormat.format(mStartSearchCalendar.getTime()));
				}
			};

		// Opens a date picker set to the current choice.
		btnStartDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Calendar calendar = mStartSearchCalendar;

				// The picker starts at the currently chosen date and reports back through the
				// listener above.
				DatePickerDialog datePickerDialog =
						new DatePickerDialog(
								PlaybackSmartGoogleDriveActivity.this,
								startDateOnDateSetListener,
								calendar.get(Calendar.YEAR),
								calendar.get(Calendar.MONTH),
								calendar.get(Calendar.DATE));

				datePickerDialog.show();
			}

		});

	// OK: close the dialog and search around the picked day.
	btnOK.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dlg.dismiss();

			// cal_base now refers to the picked calendar object, so the timelines and defaults
			// centre on that day.
			cal_base = mStartSearchCalendar;

			// 選択日の前後3日間を検索する
			long starttime = mStartSearchCalendar.getTimeInMillis() - ONE_DAY * 3;
			// From three days before to four days after the picked day, 7 × ONE_DAY wide, so the
			// day count is 7.
			long stoptime  = mStartSearchCalendar.getTimeInMillis() + ONE_DAY * 4;

			// Type 2 keeps every event type.
			mEventType = 2;
			searchEventList(starttime, stoptime, mEventType);
		}
	});

	// Cancel closes the dialog without searching.
	btnCancel.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dlg.dismiss();
		}
	});

	// Shows the dialog; the search starts only from OK.
	dlg.show();
}

}
