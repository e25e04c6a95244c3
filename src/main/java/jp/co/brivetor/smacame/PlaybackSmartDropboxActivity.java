/*
 * Plays back camera event recordings stored as Dropbox files, picked from a minutes timeline and
 * an hours timeline. onCreate finds the MyCamera matching the intent's UUID and builds the layout.
 * loadData calls onSignIn, which gets the Dropbox client and lists seven days of files, and
 * onSearchSuccess sorts them into mEventList and draws both timelines. Scrolling, the prev/next
 * buttons or continuous playback set mPlayIndex and mEvtTime2, and playStart then builds a fresh
 * MyDropboxCamera for that event's file, so mEventList must be loaded first. Camera callbacks go
 * through the handler, which shares mMediaState, mPlaybackChannel and mPlayIndex with the
 * listeners and lifecycle methods.
 */
package jp.co.brivetor.smacame;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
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

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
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

import jp.co.brivetor.smacame.cloud.DropboxClientFactory;
import jp.co.brivetor.smacame.cloud.EventInfoMp4;
import jp.co.brivetor.smacame.cloud.EventInfoMp4_D;
import jp.co.brivetor.smacame.cloud.ListFileDropbox;
import jp.co.brivetor.smacame.cloud.SearchSuccessListener;
import jp.co.brivetor.util.CalendarUtil;
import jp.co.brivetor.view.ChildImageView;
import jp.co.brivetor.view.CustomHorizontalScrollView;
import jp.co.brivetor.view.HoursImageView;
import jp.co.brivetor.view.ICustomHorizontalScrollView;
import jp.co.brivetor.view.MinutesImageView;

/**
 * The activity is the IOTC listener for the camera wrapper, the scroll listener for both timeline
 * views and the search listener for ListFileDropbox, so all three callback families land on this
 * one object and read and write the same playback fields.
 */
public class PlaybackSmartDropboxActivity extends BaseDropboxActivity implements IRegisterIOTCListener, ICustomHorizontalScrollView, SearchSuccessListener {

    private static final String TAG = "SmaCame";

    private static final int Build_VERSION_CODES_ICE_CREAM_SANDWICH = 14;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It pages the minutes view one day at a time, bounds the
     * day in which a scroll may match an event, and sizes both search windows.
     */
    private static final long DAY_MSEC = 86400000L;
    /**
     * Twelve hours after cal_base is the default timeline position and the target when a button is
     * pressed with nothing selected.
     */
    private static final long HALFDAY_MSEC = 43200000L;
    private static final int ONE_HOUR = 3600000;
    private static final int ONE_MINUTE = 60000;
    private static final int ONE_SECOND = 1000;
    private static final int PLAYCONTROL_TIMEOUT = 5000;
    /**
     * Delay, in ms, between the end of one event and the start of the next during continuous
     * playback.
     */
    private static final int PLAYCONTROL_WAIT_STOP_START = 2500;

    private static final int REQUEST_CODE_EVENT_SEARCH = 1;
    private static final int OPT_MENU_ITEM_SEARCH = 0;

    protected DbxClientV2 mDbxClient;
    private FileMetadata mFileMetadata;
    private String mPath;

    private Monitor monitor = null;
    private MyDropboxCamera mDropboxCamera = null;
    private MyCamera mCamera = null;

    private LinearLayout panelHeadder = null;
    private LinearLayout panelFooter = null;
    private ProgressBar progressBar = null;
    private boolean isProgressBaring = false;

    private String mDevNickname;
    private String mDevUUID;
    private int mCameraChannel = -1;

    private int mVideoWidth, mVideoHeight;
    /**
     * Values of mMediaState. OPENING is set when a start is requested and becomes PLAYING on the
     * START reply or on the first frame. STOPPING is set only by onHorizontalScrollStopped, while
     * a stop reply is awaited. changePlaySwitch treats STOPPED and PAUSED as idle.
     */
    private final int MEDIA_STATE_STOPPED = 0;
    private final int MEDIA_STATE_OPENING = 1;
    private final int MEDIA_STATE_STOPPING = 2;
    private final int MEDIA_STATE_PAUSED = 10;
    private final int MEDIA_STATE_PLAYING = 100;
    /**
     * -1 means no playback channel is open. playStart sets 0, and a START reply replaces it with
     * the camera's result in the range 0–31. The teardown paths test for >= 0 before they stop
     * listening and showing.
     */
    private int mPlaybackChannel = -1;
    private int mMediaState = MEDIA_STATE_STOPPED;
    private TextView txtNickName, txtPlayStatus, txtSelectTime;
    private TextView txtSelectedTime;
    MinutesImageView minutesImageView;
    HoursImageView hoursImageView;
    CustomHorizontalScrollView minutesScrollView;
    CustomHorizontalScrollView hoursScrollView;
    private long mOriginMinutesView = 0;
    private long mOriginHoursView = 0;
    /**
     * Index into mEventList of the selected event, or -1 for none. searchEventList resets it, and
     * so does every LISTEVENT reply, because the list is about to be replaced.
     */
    private int mPlayIndex = -1;
    /**
     * quit clears this so that a PLAY_END reply no longer advances to another event.
     * isSelectedStop and isSelectedStart are never reassigned here, so they always pick the same
     * branches in onHorizontalScrollStopped.
     */
    private boolean isContinuousPlayback = true;
    private boolean isSelectedStop = true;
    private boolean isSelectedStart = false;

    /**
     * Time of the selected event. Besides naming what to play, a non-null value is the condition
     * for sending playStop in the teardown paths.
     */
    private AVIOCTRLDEFs.STimeDay mEvtTime2;
    /**
     * Event to start once a PLAY_STOP reply arrives. onHorizontalScrollStopped fills it, and the
     * handler's STOP branch consumes it and clears it.
     */
    private AVIOCTRLDEFs.STimeDay mStartEvtTimeQueue;

    private FrameLayout frmMonitor = null;
    private LinearLayout panelGraph = null;
    private LinearLayout pnlSelectInfo = null;
    private ImageButton btnGraph, btnGraphClose, btnSelDate;
    private ImageButton btnPlayStop, btnPlayPrev, btnPlayNext;
    private ImageView btnPlaySwitch;
    private String mViewAcc, mViewPwd;

    /**
     * The Handler is built during field initialisation, on the activity's main thread, so replies,
     * stream info and the delayed continuous-playback start all run there. receiveIOCtrlData and
     * receiveFrameInfo post into it.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");
            // The reply only counts while mIsSearchingEvent is set. Each packet's events are
            // appended to eventInfoList until a packet carries end flag 1.
            if (msg.what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_RESP) {
                mPlayIndex = -1;

                // data[9]: end flag, data[10]: number of events in this packet, events start at offset 12
                int nBeginIdx = 12;

                if (data.length >= nBeginIdx && mIsSearchingEvent) {
                    byte endflag = data[9];
                    // count is a signed byte, so a value above 127 reads as negative and the loop
                    // below is skipped.
                    byte count = data[10];
                    if (count > 0) {

                        int nElementSize = AVIOCTRLDEFs.SAvEvent.getTotalSize();

                        for (int eventIndex = 0; eventIndex < count; eventIndex++) {
                            // Each record is SAvEvent.getTotalSize() bytes: 8 bytes of STimeDay,
                            // then the type at +8 and the status at +9. The bounds check stops
                            // before reading past the packet; if the size were 24, record index 2
                            // would need 48 + 12 + 10 = 70 bytes of data.
                            int offset = eventIndex * nElementSize;
                            if (offset + nBeginIdx + 10 > data.length)
                                break;

                            byte[] btTime = new byte[8];
                            System.arraycopy(data, offset + nBeginIdx, btTime, 0, 8);
                            AVIOCTRLDEFs.STimeDay sevtTime = new AVIOCTRLDEFs.STimeDay(btTime);

                            byte eventType = data[offset + nBeginIdx + 8];
                            byte eventStatus = data[offset + nBeginIdx + 9];

                            // An mEventType of 2 accepts every event type. Any other value keeps
                            // only events whose type byte equals it exactly.
                            if (mEventType == 2 || mEventType == eventType) {
                                EventListActivity.EventInfo evtInfo = new EventListActivity.EventInfo(eventType, sevtTime, eventStatus);
                                eventInfoList.add(evtInfo);
                            }
                        }
                    }

                    // Only the final packet completes the search. The accumulated list is sorted,
                    // published as mEventList and drawn, and the progress bar gives way to the
                    // graph panel.
                    if (endflag == 1) {
                        mIsSearchingEvent = false;
                        if (eventInfoList.size() == 0) {
                            Toast toast = Toast.makeText(PlaybackSmartDropboxActivity.this, getText(R.string.tips_search_event_no_result), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }

                        Collections.sort(eventInfoList, new EventListActivity.EventInfoComparator());

                        mEventList = eventInfoList;
                        setupEventList();

                        final Activity activity = PlaybackSmartDropboxActivity.this;
                        // The new thread only posts back to the UI thread, so both invalidate
                        // calls run after this handler returns. Both views are created together in
                        // setupViewInPortraitLayout, so checking one covers the other.
                        new Thread(new Runnable() {
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (minutesImageView != null) {
                                            minutesImageView.invalidate();
                                            hoursImageView.invalidate();
                                        }
                                    }
                                });
                            }
                        }).start();

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                        isProgressBaring = false;
                        if (panelGraph != null)
                            panelGraph.setVisibility(View.VISIBLE);
                    }
                }
            } else if (msg.what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP) {
                // The reply holds the command as a little-endian int in bytes 0–3 and the result
                // in bytes 4–7.
                int command = Packet.byteArrayToInt_Little(data, 0);
                int result = Packet.byteArrayToInt_Little(data, 4);
                switch (command) {
                    case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP:
                        Debug.d("PB", "-----[RES]::AVIOCTRL_RECORD_PLAY_STOP", new Throwable());
                        Debug.d("PB", "[RES]::AVIOCTRL_RECORD_PLAY_STOP::mMediaState=" + mMediaState + "->0");
                        Debug.d("PB", "mMediaState:: -->MEDIA_STATE_STOPPED @recv AVIOCTRL_RECORD_PLAY_STOP", new Throwable());
                        mMediaState = MEDIA_STATE_STOPPED;
                        invalidateOptionsMenu();
                        changePlaySwitch();

                        // A start queued by onHorizontalScrollStopped runs here, only after the
                        // stop has been confirmed. playStart already sets OPENING, so the
                        // assignment after it repeats that value.
                        if (mStartEvtTimeQueue != null) {
                            mEvtTime2 = mStartEvtTimeQueue;
                            mStartEvtTimeQueue = null;

                            playStart();
                            mMediaState = MEDIA_STATE_OPENING;
                        }
                        if (btnPlaySwitch != null)
                            btnPlaySwitch.setEnabled(true);
                        break;
                    case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END: {
                        Debug.d("PB", "-----[RES]::AVIOCTRL_RECORD_PLAY_END", new Throwable());

                        // Tears down the finished channel. playStop also unregisters this activity
                        // and the monitor from the current wrapper.
                        if (mPlaybackChannel >= 0 && mDropboxCamera != null) {
                            mDropboxCamera.stopListening(mPlaybackChannel);
                            mDropboxCamera.stopShow(mPlaybackChannel);
                            mDropboxCamera.stop();
                            monitor.deattachCamera();
                            if (mEvtTime2 != null) {
                                Debug.d("PB", "[REQ]::AVIOCTRL_RECORD_PLAY_STOP::playend::mMediaState=" + mMediaState, new Throwable());
                                playStop();
                            }
                        }
                        mPlaybackChannel = -1;

                        // Continuous playback steps to index mPlayIndex − 1; at index 0 there is
                        // nothing further and the end toast follows. For example, when event 3
                        // ends, event 2 is selected and the timeline moves to it, and the event
                        // starts 2,500 ms later.
                        if (isContinuousPlayback && mEventList != null && mEventList.size() > 0) {
                            int playIndex = mPlayIndex - 1;
                            if (playIndex >= 0) {
                                Debug.d("SmaCame", "found!!");
                                mPlayIndex = playIndex;
                                EventListActivity.EventInfo eventInfo = mEventList.get(mPlayIndex);
                                mEvtTime2 = eventInfo.EventTime;
                                selectedEventTime(mEvtTime2);
                                Debug.d("SmaCame", "play Next=" + MinutesImageView.getLocatTimeStr(mEvtTime2.getTimeInMillis()) + "[" + mEvtTime2.getTimeInMillis() + "]");
                                selectEvent(mEvtTime2);

                                // continue with the next event after a short wait
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Debug.d("PB", "[REQ]::AVIOCTRL_RECORD_PLAY_START", new Throwable());
                                        playStart();

                                        Debug.d("PB", "mMediaState:: -->MEDIA_STATE_OPENING @btnPlaySwitch onClick");
                                        mMediaState = MEDIA_STATE_OPENING;

                                        Toast toast = Toast.makeText(PlaybackSmartDropboxActivity.this, R.string.tips_play_record_continue, Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        Debug.d("PB", "[REQ]::AVIOCTRL_RECORD_PLAY_START::" + getString(R.string.tips_play_record_continue));
                                        toast.show();
                                    }
                                }, PLAYCONTROL_WAIT_STOP_START);
                                // Returning skips the end toast and the STOPPED reset below,
                                // because a start is pending. quit removes that pending Runnable.
                                return;
                            }
                        }

                        Toast toast = Toast.makeText(PlaybackSmartDropboxActivity.this, R.string.tips_play_record_end, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        mPlaybackChannel = -1;
                        Debug.d("PB", "mMediaState:: -->MEDIA_STATE_STOPPED @recv AVIOCTRL_RECORD_PLAY_END", new Throwable());
                        mMediaState = MEDIA_STATE_STOPPED;

                        invalidateOptionsMenu();
                        changePlaySwitch();
                        break;
                    }
                    case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE: {
                        Debug.d("PB", "-----[RES]::AVIOCTRL_RECORD_PLAY_PAUSE", new Throwable());
                        if (mPlaybackChannel >= 0 && mDropboxCamera != null) {
                            // The reply toggles mMediaState between PAUSED and PLAYING. On
                            // becoming PLAYING, the monitor is registered again so that frames
                            // reach it.
                            if (mMediaState == MEDIA_STATE_PAUSED) {
                                Debug.d("PB", "[RES]::AVIOCTRL_RECORD_PLAY_PAUSE::mMediaState=" + mMediaState + "->100");
                                Debug.d("PB", "mMediaState:: -->MEDIA_STATE_PLAYING @recv AVIOCTRL_RECORD_PLAY_PAUSE");
                                mMediaState = MEDIA_STATE_PLAYING;
                            } else if (mMediaState == MEDIA_STATE_PLAYING) {
                                Debug.d("PB", "[RES]::AVIOCTRL_RECORD_PLAY_PAUSE::mMediaState=" + mMediaState + "->10");
                                Debug.d("PB", "mMediaState:: -->MEDIA_STATE_PAUSED @recv AVIOCTRL_RECORD_PLAY_PAUSE");
                                mMediaState = MEDIA_STATE_PAUSED;
                            }
                            if (mMediaState == MEDIA_STATE_PLAYING) {
                                monitor.mEnableDither = mDropboxCamera.mEnableDither;
                                mDropboxCamera.registerIOTCListener(monitor);
                            }
                            invalidateOptionsMenu();
                            changePlaySwitch();
                        }
                        // The switch and the minutes scrolling are re-enabled even when no channel
                        // is open, so the controls never stay locked after a pause reply.
                        if (btnPlaySwitch != null)
                            btnPlaySwitch.setEnabled(true);
                        if (minutesScrollView != null)
                            minutesScrollView.setEnableScrolling(true);
                        break;
                    }
                    case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START:
                        Debug.d("PB", "-----[RES]::AVIOCTRL_RECORD_PLAY_START::mMediaState=" + mMediaState, new Throwable());

                        // A START reply is honoured only while OPENING; a reply after the user
                        // stopped only re-enables the switch. A result of 0–31 becomes the
                        // playback channel. Any other value, e.g. -1, shows the failure toast and
                        // leaves the state at OPENING.
                        if (mMediaState == MEDIA_STATE_OPENING) {
                            if (result >= 0 && result <= 31) {
                                mPlaybackChannel = result;

                                Debug.d("PB", "[RES]::AVIOCTRL_RECORD_PLAY_START::mMediaState=" + mMediaState + "->100");
                                mMediaState = MEDIA_STATE_PLAYING;

                                if (mDropboxCamera != null) {
                                    mDropboxCamera.start(mFileMetadata);
                                    mDropboxCamera.startShow(mPlaybackChannel, false);
                                    mDropboxCamera.startListening(mPlaybackChannel);
                                    monitor.mEnableDither = mDropboxCamera.mEnableDither;
                                    mDropboxCamera.registerIOTCListener(monitor);
                                    monitor.setBackgroundColor(Color.TRANSPARENT);
                                    monitor.setMonitorBackgroundColor(mBackcolorPlaybackSmart);
                                }
                                invalidateOptionsMenu();
                                changePlaySwitch();
                            } else {
                                Toast toast = Toast.makeText(PlaybackSmartDropboxActivity.this, getText(R.string.tips_play_record_failed), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                        if (btnPlaySwitch != null)
                            btnPlaySwitch.setEnabled(true);
                        break;
                }
            } else {
                // Other types, including STS_CHANGE_CHANNEL_STREAMINFO from receiveFrameInfo, go
                // to the base Handler, whose handleMessage does nothing.
                super.handleMessage(msg);
            }
        }
    };

    public static final String TAG_PB = "PB";
    private int mEventType = -1;
    private boolean mIsSearchingEvent = false;
    /**
     * Accumulates events across LISTEVENT packets behind Collections.synchronizedList.
     * searchEventList clears it, and it becomes mEventList when the end flag arrives.
     */
    public List<EventListActivity.EventInfo> eventInfoList = Collections.synchronizedList(new ArrayList<EventListActivity.EventInfo>());
    /**
     * The list that the timelines, the buttons, the scroll matching and playStart index into. Each
     * completed search replaces it whole, and it is not edited after assignment.
     */
    private List<EventListActivity.EventInfo> mEventList;
    private Calendar mStartSearchCalendar;
    /**
     * Bounds of the last search. onReqPrevPage and onReqNextPage keep the minutes view inside
     * them, and hoursImageView draws this range.
     */
    private long mStartTime = 0;
    private long mStopTime = 0;
    private boolean isMakeGraph = false;

    private BitmapDrawable bg;
    private BitmapDrawable bgSplit;
    private int mBackcolorPlaybackSmart;
    private int mWindowWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The portrait layout is set first, then replaced by whichever setupView method matches
        // the orientation below.
        setContentView(R.layout.playback_smart_portrait);

        mPath = "";
        Debug.d(TAG_PB, "----- start PlaybackSmartDropboxActivity");

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mWindowWidth = metrics.widthPixels;

        mBackcolorPlaybackSmart = getResources().getColor(R.color.back_color_playback_smart);

        bg = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped);
        bgSplit = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped_split_img);

        Bundle bundle = getIntent().getExtras();
        mDevUUID = bundle != null ? bundle.getString("dev_uuid") : "";
        mDevNickname = bundle != null ? bundle.getString("dev_nickname") : "";
        mCameraChannel = bundle != null ? bundle.getInt("camera_channel") : -1;
        mViewAcc = bundle != null ? bundle.getString("view_acc") : "";
        mViewPwd = bundle != null ? bundle.getString("view_pwd") : "";

        // Only the first camera whose UUID matches, ignoring case, is used. Without a match,
        // mCamera and mDropboxCamera stay null here.
        int i, cnum = LiveViewActivity.CameraList.size();
        for (i = 0; i < cnum; i++) {
            MyCamera camera = LiveViewActivity.CameraList.get(i);
            if (mDevUUID.equalsIgnoreCase(camera.getUUID())) {
                mCamera = LiveViewActivity.CameraList.get(i);
                // onSignIn later replaces this instance with one built from the client it fetches.
                mDropboxCamera = new MyDropboxCamera(mDbxClient, mCamera);
                mDropboxCamera.registerIOTCListener(this);
                mDropboxCamera.resetEventCount();
                break;
            }
        }

        // For an orientation other than landscape or portrait, only the initial layout stays, with
        // no views bound.
        int orientation = getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setupViewInLandscapeLayout();
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setupViewInPortraitLayout();
                break;
        }

        if (mDropboxCamera != null && mEvtTime2 != null) {
            Debug.d("PB", "[REQ]::AVIOCTRL_RECORD_PLAY_START", new Throwable());
            playStart();
            Debug.d("PB", "mMediaState:: -->MEDIA_STATE_OPENING @onCreate");
            mMediaState = MEDIA_STATE_OPENING;
        }

        requestSignIn();
    }

    private void requestSignIn() {
        Debug.d(TAG, "Requesting sign-in");
    }

    @Override
    protected void loadData() {
        onSignIn();
    }

    /**
     * Replaces the wrapper built in onCreate with one holding the fetched client, and binds the
     * monitor to it. The search runs from six days before the trimmed cal_base to one day after
     * it: 7 × 86,400,000 ms, so searchEventList computes nbDay as 7.
     */
    private void onSignIn() {
        mDbxClient = DropboxClientFactory.getClient();
        mDropboxCamera = new MyDropboxCamera(mDbxClient, mCamera);
        mDropboxCamera.start(mFileMetadata);
        mDropboxCamera.registerIOTCListener(this);
        mDropboxCamera.resetEventCount();
        monitor = findViewById(R.id.monitor);
        monitor.setMaxZoom(3.0f);
        monitor.mEnableDither = mDropboxCamera.mEnableDither;
        mDropboxCamera.registerIOTCListener(monitor);
        // cal_base is the current time in the device zone, trimmed by CalendarUtil.getCalTrim. It
        // anchors the default timeline position and this search window.
        cal_base = Calendar.getInstance();
        cal_base.setTimeZone(TimeZone.getDefault());
        cal_base = CalendarUtil.getCalTrim(cal_base);

        long stime = cal_base.getTimeInMillis() - DAY_MSEC * 6;
        long etime = cal_base.getTimeInMillis() + DAY_MSEC;
        Debug.d(TAG, "cal_base=" + CalendarUtil.toStringCalendar(cal_base));
        Debug.d(TAG, "startTime=" + CalendarUtil.toStringLongTime(stime));
        Debug.d(TAG, "stopTime=" + CalendarUtil.toStringLongTime(etime));

        mEventType = 2;
        searchEventList(stime, etime, mEventType);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        quit();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Every pause tears playback down, so on return the state is STOPPED with no channel and
        // the user must start again. playStop is sent only while a channel is open and an event is
        // selected.
        if (mDropboxCamera != null) {
            mDropboxCamera.stopListening(mPlaybackChannel);
            mDropboxCamera.stopShow(mPlaybackChannel);
            mDropboxCamera.stop();
            mDropboxCamera.unregisterIOTCListener(this);
            monitor.deattachCamera();
            if (mPlaybackChannel >= 0 && mDropboxCamera != null && mEvtTime2 != null) {
                playStop();
            }
        }
        mPlaybackChannel = -1;
        Debug.d("PB", "mMediaState:: -->MEDIA_STATE_STOPPED @onPause", new Throwable());
        mMediaState = MEDIA_STATE_STOPPED;
        changePlaySwitch();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a stored token, this starts the OAuth2 flow with the app key from the resources.
        // With a token, it re-registers the listeners that onPause removed.
        if (hasToken()) {
            if (mDropboxCamera != null) {
                mDropboxCamera.registerIOTCListener(this);
                mDropboxCamera.start(mFileMetadata);
                mDropboxCamera.startListening(mPlaybackChannel);
                monitor.mEnableDither = mDropboxCamera.mEnableDither;
                mDropboxCamera.registerIOTCListener(monitor);
                monitor.setBackgroundColor(Color.TRANSPARENT);
                monitor.setMonitorBackgroundColor(mBackcolorPlaybackSmart);
            }
        } else {
            BaseDropboxActivity.startOAuth2Authentication(this,
                    getString(R.string.DROPBOX_APP_KEY), null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The monitor is detached first, because the setup methods replace the content view and
        // look up a new monitor view.
        if (monitor != null)
            monitor.deattachCamera();

        int orientation = getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setupViewInLandscapeLayout();
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setupViewInPortraitLayout();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key runs quit, which finishes the activity, and the key event still reaches the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            quit();

        return super.onKeyDown(keyCode, event);
    }

    private void checkActiveNetwork() {
    }

    private void pnlCameraInfo_setVisibility(int setVisibility) {
    }

    /**
     * Maps mMediaState to the controls. STOPPED and PAUSED show the play icon and enable
     * selection: scrolling, prev/next, the graph and date buttons. OPENING and PLAYING show the
     * pause icon, hide those controls and stop minutes scrolling. STOPPING takes the default
     * branch: pause icon, prev/next enabled, visibility left unchanged. Each view is null-checked
     * because some are looked up only in the portrait setup.
     */
    private void changePlaySwitch() {
        int resId;
        boolean playCtrlFlg;

        switch (mMediaState) {
            case MEDIA_STATE_STOPPED:
            case MEDIA_STATE_PAUSED:
                resId = R.drawable.ic_s_menu_play;
                playCtrlFlg = true;
                if (txtPlayStatus != null)
                    txtPlayStatus.setText("");
                if (btnPlayPrev != null)
                    btnPlayPrev.setVisibility(View.VISIBLE);
                if (btnPlayNext != null)
                    btnPlayNext.setVisibility(View.VISIBLE);

                if (minutesScrollView != null)
                    minutesScrollView.setEnableScrolling(true);
                if (pnlSelectInfo != null)
                    pnlSelectInfo.setVisibility(View.VISIBLE);
                if (btnGraph != null)
                    btnGraph.setVisibility(View.VISIBLE);
                if (btnSelDate != null)
                    btnSelDate.setVisibility(View.VISIBLE);
                break;
            default:
                resId = R.drawable.ic_s_menu_pause;

                if (mMediaState == MEDIA_STATE_PLAYING || mMediaState == MEDIA_STATE_OPENING) {
                    if (txtPlayStatus != null)
                        txtPlayStatus.setText("CLOUD PLAY");
                    if (btnPlayPrev != null)
                        btnPlayPrev.setVisibility(View.INVISIBLE);
                    if (btnPlayNext != null)
                        btnPlayNext.setVisibility(View.INVISIBLE);
                    if (minutesScrollView != null)
                        minutesScrollView.setEnableScrolling(false);
                    if (pnlSelectInfo != null)
                        pnlSelectInfo.setVisibility(View.GONE);
                    if (btnGraph != null)
                        btnGraph.setVisibility(View.INVISIBLE);
                    if (panelGraph != null)
                        panelGraph.setVisibility(View.INVISIBLE);
                    if (btnSelDate != null)
                        btnSelDate.setVisibility(View.INVISIBLE);
                    playCtrlFlg = false;
                } else {
                    playCtrlFlg = true;
                }
        }

        if (btnPlaySwitch != null)
            btnPlaySwitch.setImageResource(resId);
        if (btnPlayPrev != null) {
            btnPlayPrev.setEnabled(playCtrlFlg);
            btnPlayPrev.setImageResource(R.drawable.ic_s_play_prev);
        }
        if (btnPlayNext != null) {
            btnPlayNext.setEnabled(playCtrlFlg);
            btnPlayNext.setImageResource(R.drawable.ic_s_play_next);
        }
    }

    /**
     * Keeps the screen on, goes fullscreen and hides the action bar. Only the shared controls and
     * the monitor are bound; the timelines and text fields are looked up only in portrait. If a
     * channel is open, the new monitor registers with the wrapper so that frames keep arriving
     * after rotation.
     */
    private void setupViewInLandscapeLayout() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        setContentView(R.layout.playback_smart_landscape);
        getSupportActionBar().hide();

        setupViewBothLayout();

        monitor = findViewById(R.id.monitor);
        monitor.setMaxZoom(3.0f);
        monitor.setBackgroundColor(Color.TRANSPARENT);
        monitor.setMonitorBackgroundColor(mBackcolorPlaybackSmart);
        if (mPlaybackChannel >= 0) {
            monitor.mEnableDither = mDropboxCamera.mEnableDither;
            mDropboxCamera.registerIOTCListener(monitor);
        }
    }

    private void setupViewInPortraitLayout() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        setContentView(R.layout.playback_smart_portrait);
        getSupportActionBar().hide();

        txtNickName = findViewById(R.id.txtNickName);
        txtNickName.setText(this.mDevNickname);
        panelHeadder = findViewById(R.id.panelHeadder);

        setupViewBothLayout();

        txtPlayStatus = findViewById(R.id.txtPlayStatus);
        if (txtPlayStatus != null)
            txtPlayStatus.setText("");

        monitor = findViewById(R.id.monitor);
        monitor.setMaxZoom(3.0f);
        monitor.setBackgroundColor(Color.TRANSPARENT);
        monitor.setMonitorBackgroundColor(mBackcolorPlaybackSmart);
        if (mPlaybackChannel >= 0) {
            monitor.mEnableDither = mDropboxCamera.mEnableDither;
            mDropboxCamera.registerIOTCListener(monitor);
        }

        txtSelectTime = findViewById(R.id.graphTime);

        txtSelectedTime = findViewById(R.id.txtSelectedTime);
        // After a rotation, this restores the selected-time label from mEvtTime2, or clears it
        // when no event is selected.
        selectedEventTime(mEvtTime2);

        minutesImageView = new MinutesImageView(this);
        LinearLayout graphHourTarget = findViewById(R.id.graphHourTarget);
        graphHourTarget.addView(minutesImageView);

        minutesScrollView = findViewById(R.id.minutesScrollView);
        minutesScrollView.setChildImageView(minutesImageView);
        // scale_w is a static field on MinutesImageView, relative to a 720-pixel width. A
        // 1080-pixel-wide display gives 1.5, which _scrollTo multiplies into pixel offsets.
        MinutesImageView.scale_w = mWindowWidth / 720f;
        minutesScrollView.setOnHorizontalScrollViewListener(this);

        // 7 days, matching the search window from onSignIn.
        hoursImageView = new HoursImageView(this, 7);
        LinearLayout graphWeekTarget = findViewById(R.id.graphWeekTarget);
        graphWeekTarget.addView(hoursImageView);

        hoursScrollView = findViewById(R.id.hoursScrollView);
        hoursScrollView.setChildImageView(hoursImageView);
        hoursScrollView.setOnHorizontalScrollViewListener(this);

        // Redraws any events already loaded onto the newly created timeline views.
        setupEventList();
    }

    /**
     * Does nothing until a search result exists, or in the landscape layout, which has no timeline
     * views. The origin is cal_base's day when nothing is selected, otherwise the selected event's
     * day.
     */
    private void setupEventList() {
        if (mEventList != null && minutesImageView != null) {
            long time;

            // With mPlayIndex at -1, the minutes view starts at the trimmed cal_base and scrolls
            // to cal_base + 12 h. With an event selected, it starts at that event's trimmed time
            // and scrolls to the event.
            time = (mPlayIndex == -1) ? CalendarUtil.getCalTrim(cal_base).getTimeInMillis() : CalendarUtil.getCalTrim(mEventList.get(mPlayIndex).EventTime).getTimeInMillis();

            mOriginMinutesView = time;
            minutesImageView.setEvents(mEventList, mOriginMinutesView, 7);
            // The scroll is posted so that it runs after the view has been laid out with its new
            // events.
            minutesScrollView.post(new Runnable() {
                public void run() {
                    if (mPlayIndex == -1) {
                        minutesScrollView.scrollTo(minutesImageView.getScrollX(cal_base.getTimeInMillis() + HALFDAY_MSEC),
                                0);
                        dispGraphTime(cal_base.getTimeInMillis() + HALFDAY_MSEC);
                    } else {
                        minutesScrollView
                                .scrollTo(
                                        minutesImageView.getScrollX(mEventList.get(mPlayIndex).Time),
                                        0);
                        dispGraphTime(mEventList.get(mPlayIndex).Time);
                    }
                }
            });

            hoursImageView.setEvents(mEventList, mStartTime, mStopTime, cal_base.getTimeInMillis());
            hoursScrollView.post(new Runnable() {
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

    private void setupViewBothLayout() {
        // The progress bar is hidden and isProgressBaring is cleared on every layout build, so a
        // search still running during a rotation no longer shows progress.
        progressBar = findViewById(R.id.progress);
        isProgressBaring = true;
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        isProgressBaring = false;

        btnPlaySwitch = findViewById(R.id.btnPlaySwitch);
        btnPlayStop = findViewById(R.id.btnPlayStop);

        btnPlayPrev = findViewById(R.id.btnPlayPrev);
        btnPlayNext = findViewById(R.id.btnPlayNext);

        if (btnPlaySwitch != null)
            btnPlaySwitch.setOnClickListener(btnPlaySwitchListener);
        if (btnPlayStop != null)
            btnPlayStop.setOnClickListener(btnPlayStopListener);
        if(btnPlayPrev != null)
            btnPlayPrev.setOnClickListener(btnPlayPrevListener);
        if(btnPlayNext != null)
            btnPlayNext.setOnClickListener(btnPlayNextListener);

        frmMonitor = findViewById(R.id.frmMonitor);
        panelGraph = findViewById(R.id.pnlGraph);
        if (panelGraph != null) {
            // Removing and re-adding panelGraph makes it the last child of frmMonitor, which a
            // FrameLayout draws on top of the monitor.
            frmMonitor.removeView(panelGraph);
            frmMonitor.addView(panelGraph);
        }

        pnlSelectInfo = findViewById(R.id.pnlSelectInfo);

        btnGraph = findViewById(R.id.btnGraph);
        if (btnGraph != null)
            btnGraph.setOnClickListener(btnGraphListener);

        btnGraphClose = findViewById(R.id.btnGraphClose);
        if (btnGraphClose != null)
            btnGraphClose.setOnClickListener(btnGraphCloseListener);

        btnSelDate = findViewById(R.id.btnSelDate);
        if (btnSelDate != null)
            btnSelDate.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCustomSearch();
                }
            });

        // Brings the new buttons into line with the current mMediaState.
        changePlaySwitch();
    }

    private void quit() {
        // Continuous playback is cleared before teardown so that a PLAY_END reply arriving later
        // cannot select another event. The camera is then stopped and the activity finishes.
        isContinuousPlayback = false;
        // a continuous playback's start, still waiting, is dropped
        handler.removeCallbacksAndMessages(null);
        if (monitor != null)
            monitor.deattachCamera();

        if (mDropboxCamera != null) {
            mDropboxCamera.stopListening(mPlaybackChannel);
            mDropboxCamera.stopShow(mPlaybackChannel);
            mDropboxCamera.stop();
            if (mEvtTime2 != null) {
                Debug.d("PB", "[REQ]::AVIOCTRL_RECORD_PLAY_STOP::quit", new Throwable());
                playStop();
            }
            mPlaybackChannel = -1;
        }

        finish();
    }

    @Override
    public void receiveIOCtrlData(final Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        // Copies the payload into a Bundle message so that parsing happens on the handler's
        // thread. Callbacks from any camera other than the one mDropboxCamera reports are dropped.
        if (mDropboxCamera.getCamera() == camera) {
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", sessionChannel);
            bundle.putByteArray("data", data);
            Message msg = new Message();
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            this.handler.sendMessage(msg);
        }
    }

    @Override
    public void receiveFrameData(final Camera camera, int sessionChannel, Bitmap bmp) {
        // Only frames for the current playback channel count. The first frame while the progress
        // flag is set marks playback as PLAYING on channel 0 and hides the progress bar. Every
        // frame records the bitmap size in mVideoWidth and mVideoHeight.
        if (mDropboxCamera.getCamera() == camera && sessionChannel == mPlaybackChannel && bmp != null) {
            if (isProgressBaring) {
                if (progressBar != null) {
                    mPlaybackChannel = 0;
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    mMediaState = MEDIA_STATE_PLAYING;
                    changePlaySwitch();
                    isProgressBaring = false;
                }
            }
            mVideoWidth = bmp.getWidth();
            mVideoHeight = bmp.getHeight();
        }
    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId) {

    }

    /**
     * Message codes that share the handler with the IOCTRL types. STS_CHANGE_CHANNEL_STREAMINFO
     * carries the frame statistics from receiveFrameInfo.
     */
    private static final int STS_RECEIVE_FRAME_DATA_START = 0x61;
    private static final int STS_CHANGE_CHANNEL_STREAMINFO = 0x63;

    @Override
    public void receiveFrameInfo(final Camera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
        // obtainMessage takes a pooled Message. The bundle keys are read nowhere in this class,
        // because the handler passes this type to the base Handler.
        if (mDropboxCamera.getCamera() == camera && sessionChannel == mPlaybackChannel) {
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", sessionChannel);
            bundle.putInt("videoFPS", frameRate);
            bundle.putLong("videoBPS", bitRate);
            bundle.putInt("frameCount", frameCount);
            bundle.putInt("inCompleteFrameCount", incompleteFrameCount);

            Message msg = handler.obtainMessage();
            msg.what = STS_CHANGE_CHANNEL_STREAMINFO;
            msg.setData(bundle);
            this.handler.sendMessage(msg);
        }
    }

    @Override
    public void receiveSessionInfo(final Camera camera, int resultCode) {
    }

    @Override
    public void receiveChannelInfo(final Camera camera, int sessionChannel, int resultCode) {
    }

    private void selectEvent(AVIOCTRLDEFs.STimeDay evtInfo) {
        // The landscape layout has no timeline to move.
        if (minutesImageView == null)
            return;
        // Moves the minutes view to the event and shows its time in the graph label, which
        // selectedEventTime does not touch.
        _scrollTo(evtInfo);
        dispEventTime(evtInfo);
    }

    private void _scrollTo(AVIOCTRLDEFs.STimeDay eTime) {
        long time = CalendarUtil.getCalTrim(eTime).getTimeInMillis();
        if (time != mOriginMinutesView) {
            mOriginMinutesView = time;
            minutesImageView.reDraw(mOriginMinutesView);
        }

        // Two pixels per whole minute, scaled. An event 630 minutes after the origin with scale_w
        // 1.5 scrolls to 630 × 2 × 1.5 = 1890. The minute division is integer, so the seconds are
        // dropped before scaling, and the view is redrawn only when the event lies on a different
        // trimmed day.
        time = (long) ((eTime.getTimeInMillis() - mOriginMinutesView) / ONE_MINUTE * 2 * MinutesImageView.scale_w);
        minutesScrollView.scrollTo((int) time, 0);
    }

    private void selectedEventTime(AVIOCTRLDEFs.STimeDay evtime) {
        if (txtSelectedTime != null) {
            if (evtime == null) {
                txtSelectedTime.setText("");
            } else {
                Calendar cal = Calendar.getInstance();
                // The STimeDay fields are read as GMT, with the 1-based month reduced by one, and
                // printed in the device zone. For example, 03:00:00 GMT shows as 12:00:00 in a
                // UTC+9 zone. A null time clears the label.
                cal.setTimeZone(TimeZone.getTimeZone("gmt"));
                cal.set(evtime.year, evtime.month - 1, evtime.day, evtime.hour, evtime.minute, evtime.second);
                SimpleDateFormat sdf_df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                sdf_df.setTimeZone(TimeZone.getDefault());
                txtSelectedTime.setText(sdf_df.format(cal.getTime()));
            }
        }
    }

    /**
     * Time of the last event picked by onHorizontalScrollStopped; it is 0 until the first pick.
     */
    private static long lastTime = 0;

    private void dispEventTime(AVIOCTRLDEFs.STimeDay evtTime) {
        Calendar cal = CalendarUtil.getCalendar(evtTime);
        // Shares the dateFormat field, so the zone is reset to the device default before each
        // format.
        dateFormat.setTimeZone(TimeZone.getDefault());

        String str_date = dateFormat.format(cal.getTime());
        txtSelectTime.setText(str_date);
    }

    private void dispGraphTime(long time) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        cal.setTimeInMillis(time);
        // The pattern writes a literal 00 for seconds, so a position of 10:15:42 shows as
        // 10:15:00. The GMT calendar only carries the instant; the printed zone comes from sdf_df.
        SimpleDateFormat sdf_df = new SimpleDateFormat("yyyy/MM/dd HH:mm:00");
        sdf_df.setTimeZone(TimeZone.getDefault());
        txtSelectTime.setText(sdf_df.format(cal.getTime()));
    }

    @Override
    public void onHorizontalScrollChanged(ChildImageView c_view, long time) {
        // Only the minutes view updates the label live while scrolling; the hours view acts on
        // touch-up.
        if (c_view.equals(minutesImageView)) {
            dispGraphTime(time);
        }
    }

    @Override
    public void onHorizontalScrollStopped(ChildImageView c_view, long time) {
        Calendar cal_base = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        cal_base.setTimeInMillis(time);

        Calendar cal_def = Calendar.getInstance();
        cal_def.setTimeZone(TimeZone.getDefault());
        cal_def.setTimeInMillis(cal_base.getTimeInMillis());

        if (c_view.equals(minutesImageView)) {
            // A scroll that ends while playing or opening is ignored. changePlaySwitch also
            // disables minutes scrolling in those states.
            if (mMediaState == MEDIA_STATE_PLAYING || mMediaState == MEDIA_STATE_OPENING) {
                Debug.d(TAG_PB, "----- onHorizontalScrollStopped return::mMediaState=" + mMediaState, new Throwable());
                return;
            }

            Debug.d(TAG_PB, "----- onHorizontalScrollStopped in::mMediaState=" + mMediaState, new Throwable());
            if (mEventList != null && mEventList.size() > 0) {
                int sel_idx = -1;
                long min_diff = Long.MAX_VALUE;
                // nearest event within the displayed day
                for (int i = mEventList.size() - 1; i >= 0; i--) {
                    AVIOCTRLDEFs.STimeDay evt = mEventList.get(i).EventTime;
                    if (mOriginMinutesView <= evt.getTimeInMillis() &&
                            evt.getTimeInMillis() <= mOriginMinutesView + DAY_MSEC) {
                    } else
                        continue;
                    // The walk starts at the highest index and stops at the first diff that does
                    // not improve, so it finds the nearest event in a time-sorted list. For
                    // example, events at 10:40, 10:20 and 10:00 with a stop at 10:23 give diffs of
                    // 17, 3 and then 23 minutes, so 10:20 is kept.
                    long diff = Math.abs(evt.getTimeInMillis() - time);
                    if (min_diff > diff) {
                        min_diff = diff;
                        sel_idx = i;
                    } else
                        break;
                }
                // A match must be less than 25 minutes (1,500,000 ms) away. A stop farther from
                // any event leaves the selection and playback unchanged.
                if (min_diff < ONE_MINUTE * 25 && sel_idx != -1) {
                    mPlayIndex = sel_idx;

                    int scrollX = minutesScrollView.getScrollX();
                    int checkScrollX = c_view.getScrollX(mEventList.get(mPlayIndex).EventTime.getTimeInMillis());
                    // The view snaps to the event. When a snap is needed, the time label is left
                    // to the scroll callbacks that the smooth scroll triggers.
                    if (scrollX != checkScrollX) {
                        minutesScrollView.smoothScrollTo(checkScrollX, 0);
                    }
                    EventListActivity.EventInfo eventInfo = mEventList.get(mPlayIndex);
                    AVIOCTRLDEFs.STimeDay eventTime = eventInfo.EventTime;
                    Debug.d(TAG, "play=[" + CalendarUtil.toStringSTimeDay(eventTime) + "]");
                    selectedEventTime(eventTime);
                    if (scrollX == checkScrollX)
                        dispEventTime(eventTime);
                    // lastTime is static, so it is shared by every instance of this activity.
                    // Selecting the same event twice in a row returns here, which keeps the settle
                    // after the smoothScrollTo snap from running the stop/start sequence again.
                    // While playback is stopped, the event is started again.
                    if (lastTime == eventInfo.Time && mMediaState != MEDIA_STATE_STOPPED) {
                        Debug.d(TAG_PB, "select play(exit)=[" + CalendarUtil.toStringSTimeDay(eventTime) + "] " + lastTime + " :: " + eventInfo.Time);
                        return;
                    }
                    lastTime = eventInfo.Time;
                    Debug.d(TAG_PB, "select play(cont)=[" + CalendarUtil.toStringSTimeDay(eventTime) + "] " + lastTime + " :: " + eventInfo.Time);

                    Debug.d(TAG_PB, "onHorizontalScrollStopped: before mCamera.sto::mMediaState=" + mMediaState);

                    // Only a paused playback can reach this, because OPENING and PLAYING returned
                    // earlier. The new event is queued in mStartEvtTimeQueue for the PLAY_STOP
                    // reply to start. The state becomes STOPPING while isResStopped() reports
                    // true; otherwise it becomes STOPPED, so the start below runs at once.
                    if (isSelectedStop && mMediaState == MEDIA_STATE_PAUSED) {
                        if (mPlaybackChannel >= 0 && mDropboxCamera != null) {
                            mDropboxCamera.stopListening(mPlaybackChannel);
                            mDropboxCamera.stopShow(mPlaybackChannel);
                            mDropboxCamera.stop();
                            monitor.deattachCamera();
                        }
                        mPlaybackChannel = -1;
                        if (mEvtTime2 != null) {
                            Debug.d("PB", "[REQ]::AVIOCTRL_RECORD_PLAY_STOP::mMediaState=" + mMediaState, new Throwable());
                            mStartEvtTimeQueue = eventTime;
                            Debug.d(TAG, "stop=[" + CalendarUtil.toStringSTimeDay(mEvtTime2) + "]");
                            playStop();
                        }
                        Debug.d(TAG_PB, "mMediaState:: -->MEDIA_STATE_STOPPED @btnPlayNextListener", new Throwable());
                        if (mDropboxCamera.isResStopped())
                            mMediaState = MEDIA_STATE_STOPPING;
                        else
                            mMediaState = MEDIA_STATE_STOPPED;
                    }
                    // Because isSelectedStart is false, a state still not STOPPED here, which is
                    // STOPPING, only records the event; the queued start runs when the stop reply
                    // arrives.
                    if (!isSelectedStart && mMediaState != MEDIA_STATE_STOPPED) {
                        mEvtTime2 = eventTime;
                        return;
                    }

                    // A start is sent only from a clean stop, with no channel open and no open
                    // request pending.
                    if (mPlaybackChannel < 0) {
                        if (mMediaState != MEDIA_STATE_OPENING) {
                            mEvtTime2 = eventTime;
                            if (mDropboxCamera != null && eventTime != null && mMediaState == MEDIA_STATE_STOPPED) {
                                Debug.d(TAG_PB, "[REQ]::AVIOCTRL_RECORD_PLAY_START[postDelayed]::mMediaState=" + mMediaState + "->1");
                                mMediaState = MEDIA_STATE_OPENING;
                                Debug.d(TAG_PB, "[REQ]::AVIOCTRL_RECORD_PLAY_START::mMediaState=" + mMediaState + "->1", new Throwable());
                                playStart();
                                changePlaySwitch();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onHorizontalScrollTouchUp(ChildImageView c_view, long time) {
        // Only the hours view is handled here. The touched time is cut, in the device zone, to the
        // hour for the fallback position and to the start of its day for the new minutes origin. A
        // touch at 14:37 gives sel_time 14:00 and an origin of 00:00 on that day.
        if (!c_view.equals(minutesImageView) && c_view.equals(hoursImageView)) {
            Calendar cal_base = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
            cal_base.setTimeInMillis(time);
            Debug.d(TAG_PB, "time=" + CalendarUtil.toStringLongTime(time));
            Calendar cal_def = Calendar.getInstance();
            cal_def.setTimeZone(TimeZone.getDefault());
            cal_def.setTimeInMillis(cal_base.getTimeInMillis());
            cal_def.set(Calendar.MINUTE, 0);
            cal_def.set(Calendar.SECOND, 0);
            cal_def.set(Calendar.MILLISECOND, 0);
            final long sel_time = cal_def.getTimeInMillis();
            Debug.d(TAG_PB, "sel_time=" + CalendarUtil.toStringLongTime(sel_time) + "::" + CalendarUtil.toStringCalendar(cal_def));
            cal_def.set(Calendar.HOUR_OF_DAY, 0);
            cal_def.set(Calendar.MINUTE, 0);
            cal_def.set(Calendar.SECOND, 0);
            cal_def.set(Calendar.MILLISECOND, 0);
            mOriginMinutesView = cal_def.getTimeInMillis();
            Debug.d(TAG_PB, "\t\t\tmOriginMinutesView = cal_def.getTimeInMillis();\n=" +
                    CalendarUtil.toStringLongTime(mOriginMinutesView) + "::" + CalendarUtil.toStringCalendar(cal_def));
            int sel_idx = -1;
            long min_diff = Long.MAX_VALUE;
            if (mEventList != null && mEventList.size() > 0) {
                for (int i = mEventList.size() - 1; i >= 0; i--) {
                    AVIOCTRLDEFs.STimeDay evt = mEventList.get(i).EventTime;
                    if (mOriginMinutesView <= evt.getTimeInMillis() &&
                            evt.getTimeInMillis() <= mOriginMinutesView + DAY_MSEC)
                        ;
                    else
                        continue;
                    long diff = Math.abs(evt.getTimeInMillis() - time);
                    if (min_diff > diff) {
                        min_diff = diff;
                        sel_idx = i;
                    } else
                        break;
                }
            }
            // Applies the same 25-minute nearest-event rule as onHorizontalScrollStopped. A match
            // stops any playback and selects the event without starting it, and the minutes scroll
            // is posted so that it lands after the redraw. With no match, the minutes view moves
            // to the touched hour.
            if (min_diff < ONE_MINUTE * 25 && sel_idx != -1) {
                mPlayIndex = sel_idx;

                int scrollX = minutesScrollView.getScrollX();
                int checkScrollX = c_view.getScrollX(mEventList.get(mPlayIndex).EventTime.getTimeInMillis());
                final long sel_time2 = mEventList.get(mPlayIndex).EventTime.getTimeInMillis();
                minutesImageView.reDraw(mOriginMinutesView);
                minutesScrollView.post(new Runnable() {
                    public void run() {
                        minutesScrollView.scrollTo(minutesImageView.getScrollX(sel_time2), 0);
                    }
                });

                if (mMediaState != MEDIA_STATE_STOPPED) {
                    if (mPlaybackChannel >= 0 && mDropboxCamera != null) {
                        mDropboxCamera.stopListening(mPlaybackChannel);
                        mDropboxCamera.stopShow(mPlaybackChannel);
                        mDropboxCamera.stop();
                        monitor.deattachCamera();
                    }
                    if (mEvtTime2 != null) {
                        Debug.d("PB", "[REQ]::AVIOCTRL_RECORD_PLAY_STOP::mMediaState=" + mMediaState + "->0", new Throwable());
                        playStop();
                    }
                    mMediaState = MEDIA_STATE_STOPPED;
                }

                mEvtTime2 = mEventList.get(mPlayIndex).EventTime;
                selectedEventTime(mEvtTime2);

                if (scrollX == checkScrollX)
                    dispEventTime(mEvtTime2);
            } else {
                minutesImageView.reDraw(mOriginMinutesView);
                minutesScrollView.post(new Runnable() {
                    public void run() {
                        minutesScrollView.scrollTo(minutesImageView.getScrollX(sel_time), 0);
                    }
                });
                dispGraphTime(sel_time);
            }
        }
    }

    @Override
    public boolean onReqNextPage(final ChildImageView c_view) {
        boolean reset_animation = false;
        if (c_view.equals(minutesImageView)) {
            // Advances only while the next day's start is before mStopTime. With the onSignIn
            // window, mStopTime is cal_base + 1 day, so from cal_base's day the next page, which
            // equals mStopTime, is refused. The method returns true only when the origin moved.
            final long time = mOriginMinutesView + DAY_MSEC;
            if (time < mStopTime) {
                reset_animation = true;
                mOriginMinutesView = time;
                minutesImageView.reDraw(time);
            }
        }
        return reset_animation;
    }

    @Override
    public boolean onReqPrevPage(ChildImageView c_view) {
        boolean reset_animation = false;
        if (c_view.equals(minutesImageView)) {
            // Moves back one day down to mStartTime inclusive. With the onSignIn window, that
            // limit is cal_base minus 6 days.
            final long time = mOriginMinutesView - DAY_MSEC;
            if (time >= mStartTime) {
                reset_animation = true;
                mOriginMinutesView = time;
                minutesImageView.reDraw(time);
            }
        }

        return reset_animation;
    }

    private Button.OnClickListener btnPlaySwitchListener = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mPlayIndex == -1) {
                // With nothing selected, the event nearest cal_base + HALFDAY_MSEC (43,200,000 ms)
                // is chosen.
                int index = searchRecentEvent(cal_base.getTimeInMillis() + HALFDAY_MSEC);
                if (index == -1) {
                    Toast toast = Toast.makeText(PlaybackSmartDropboxActivity.this, getText(R.string.tips_event_not_exist), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                mPlayIndex = index;
                EventListActivity.EventInfo eventInfo = mEventList.get(mPlayIndex);
                mEvtTime2 = eventInfo.EventTime;

                // The minutes origin becomes the trimmed day of the chosen event in the device
                // zone, and the view scrolls straight to the event.
                long time = mEvtTime2.getTimeInMillis();

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(time);
                Calendar calTrim = CalendarUtil.getCalTrim(cal);
                mOriginMinutesView = calTrim.getTimeInMillis();

                if (minutesImageView != null) {
                    minutesImageView.reDraw(mOriginMinutesView);
                    minutesScrollView.scrollTo(minutesImageView.getScrollX(mEvtTime2.getTimeInMillis()), 0);
                }
                selectedEventTime(mEvtTime2);
            }
            Debug.d(TAG_PB, "mCamera.isSessionConnected()=" + mDropboxCamera.isSessionConnected()
                    + ", mCamera.isChannelConnected(" + mPlaybackChannel + ")=" + mDropboxCamera.isChannelConnected(mPlaybackChannel), new Throwable());
            // OPENING or PLAYING pauses. Otherwise, with no channel open, a start is requested for
            // mEvtTime2; with a channel still open, as when PAUSED, playPause resumes.
            if (mMediaState == MEDIA_STATE_OPENING || mMediaState == MEDIA_STATE_PLAYING)
                playPause();
            else {
                Debug.d(TAG_PB, "mPlaybackChannel=" + mPlaybackChannel, new Throwable());
                if (mPlaybackChannel < 0) {
                    if (mDropboxCamera != null && mEvtTime2 != null) {
                        Debug.d("PB", "[REQ]::AVIOCTRL_RECORD_PLAY_START", new Throwable());
                        playStart();
                        Debug.d("PB", "mMediaState:: -->MEDIA_STATE_OPENING @btnPlaySwitch onClick");
                        mMediaState = MEDIA_STATE_OPENING;
                    }
                } else {
                    if (mDropboxCamera != null) {
                        Debug.d("PB", "[REQ]::AVIOCTRL_RECORD_PLAY_PAUSE::mMediaState=" + mMediaState, new Throwable());
                        playPause();
                    }
                }
                invalidateOptionsMenu();
                changePlaySwitch();
            }
        }
    };

    /**
     * The state is flipped locally before any reply arrives. PAUSED becomes PLAYING and sends
     * pause(false). OPENING or PLAYING becomes PAUSED and sends pause(true). STOPPED and STOPPING
     * change nothing but the controls.
     */
    private void playPause() {
        Debug.d(TAG_PB, "===== playPause:[" + CalendarUtil.toStringSTimeDay(mEvtTime2) + "]" + getMediaState(), new Throwable());

        if (mMediaState == MEDIA_STATE_PAUSED) {
            mMediaState = MEDIA_STATE_PLAYING;
            mDropboxCamera.pause(false);
        } else {
            if (mMediaState == MEDIA_STATE_OPENING || mMediaState == MEDIA_STATE_PLAYING) {
                mMediaState = MEDIA_STATE_PAUSED;
                mDropboxCamera.pause(true);
            }
        }
        changePlaySwitch();
    }

    private Button.OnClickListener btnPlayStopListener = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Does nothing when already stopped. Otherwise it tears playback down and refreshes
            // the controls, keeping mPlayIndex and mEvtTime2 so that the same event can be played
            // again.
            if (mMediaState != MEDIA_STATE_STOPPED) {
                if (mPlaybackChannel >= 0 && mDropboxCamera != null) {
                    if (mEvtTime2 != null) {
                        Debug.d("PB", "[REQ]::AVIOCTRL_RECORD_PLAY_STOP", new Throwable());
                        playStop();
                    }

                    mDropboxCamera.stopListening(mPlaybackChannel);
                    mDropboxCamera.stopShow(mPlaybackChannel);
                    mDropboxCamera.stop();
                    monitor.deattachCamera();
                }
                mPlaybackChannel = -1;
                Debug.d("PB", "mMediaState:: -->MEDIA_STATE_STOPPED @btnPlayNextListener", new Throwable());
                mMediaState = MEDIA_STATE_STOPPED;

                invalidateOptionsMenu();
                changePlaySwitch();
            }
        }
    };

    // moves to the older event (higher index)
    private Button.OnClickListener btnPlayPrevListener = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
            // With nothing selected, the start point is the event nearest cal_base + 12 h, and the
            // step is taken from there. The first press therefore lands one index past that event.
            if (mPlayIndex == -1) {
                int index = searchRecentEvent(cal_base.getTimeInMillis() + HALFDAY_MSEC);
                if (index == -1) {
                    Toast toast = Toast.makeText(PlaybackSmartDropboxActivity.this, getText(R.string.tips_event_not_exist), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                mPlayIndex = index;
            }
            if (mMediaState != MEDIA_STATE_STOPPED) {
                if (mPlaybackChannel >= 0 && mDropboxCamera != null) {
                    mDropboxCamera.stopListening(mPlaybackChannel);
                    mDropboxCamera.stopShow(mPlaybackChannel);
                    mDropboxCamera.stop();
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
            if (mEventList != null && mEventList.size() > 0) {
                // At the last index the selection stays where it is, but any playback has already
                // been stopped. The new event is only selected; playing it needs the switch
                // button.
                int nextIndex = mPlayIndex + 1;
                if (nextIndex < mEventList.size()) {
                    mPlayIndex = nextIndex;
                    EventListActivity.EventInfo eventInfo = mEventList.get(mPlayIndex);
                    mEvtTime2 = eventInfo.EventTime;
                    selectedEventTime(mEvtTime2);
                    selectEvent(mEvtTime2);
                }
            }
        }
    };

    // moves to the newer event (lower index)
    private Button.OnClickListener btnPlayNextListener = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mPlayIndex == -1) {
                int index = searchRecentEvent(cal_base.getTimeInMillis() + HALFDAY_MSEC);
                if (index == -1) {
                    Toast toast = Toast.makeText(PlaybackSmartDropboxActivity.this, getText(R.string.tips_event_not_exist), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                mPlayIndex = index;
            }
            if (mMediaState != MEDIA_STATE_STOPPED) {
                if (mPlaybackChannel >= 0 && mDropboxCamera != null) {
                    mDropboxCamera.stopListening(mPlaybackChannel);
                    mDropboxCamera.stopShow(mPlaybackChannel);
                    mDropboxCamera.stop();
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
            if (mEventList != null && mEventList.size() > 0) {
                // Steps to mPlayIndex − 1. At index 0 the selection stays, and playback remains
                // stopped.
                int nextIndex = mPlayIndex - 1;
                if (nextIndex >= 0) {
                    mPlayIndex = nextIndex;
                    EventListActivity.EventInfo eventInfo = mEventList.get(mPlayIndex);
                    mEvtTime2 = eventInfo.EventTime;
                    selectedEventTime(mEvtTime2);
                    selectEvent(mEvtTime2);
                }
            }
        }
    };

    // toggles the graph panel
    private Button.OnClickListener btnGraphListener = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Flips the graph panel between VISIBLE and INVISIBLE; the first hide also sets
            // isMakeGraph.
            if (panelGraph != null) {
                int visibility = panelGraph.getVisibility();
                if (visibility == View.VISIBLE) {
                    if (!isMakeGraph)
                        isMakeGraph = true;
                    panelGraph.setVisibility(View.INVISIBLE);
                } else if (visibility == View.INVISIBLE || visibility == View.GONE) {
                    panelGraph.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private Button.OnClickListener btnGraphCloseListener = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The same toggle as btnGraphListener, so the close button also reopens a hidden
            // panel.
            if (panelGraph != null) {
                int visibility = panelGraph.getVisibility();
                if (visibility == View.VISIBLE) {
                    if (!isMakeGraph)
                        isMakeGraph = true;
                    panelGraph.setVisibility(View.INVISIBLE);
                } else if (visibility == View.INVISIBLE || visibility == View.GONE) {
                    panelGraph.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private void showCustomSearch() {

        {
            // Builds a themed dialog whose only input is a start date, which defaults to today at
            // 00:00:00.000 in the device zone.
            final Context dialogContext = new ContextThemeWrapper(this, R.style.HoloAlertDialog);
            final AlertDialog dlg = new AlertDialog.Builder(dialogContext).create();

            dlg.setTitle(getText(R.string.dialog_EventSearch));
            dlg.setIcon(android.R.drawable.ic_dialog_info);
            View dialogView = dlg.getLayoutInflater().inflate(R.layout.select_date, null);
            dlg.setView(dialogView);

            final Button btnStartDate = dialogView.findViewById(R.id.btnStartDate);
            final Button btnOK = dialogView.findViewById(R.id.btnOK);
            final Button btnCancel = dialogView.findViewById(R.id.btnCancel);

            final SimpleDateFormat sdf_df = new SimpleDateFormat("yyyy/MM/dd");

            mStartSearchCalendar = Calendar.getInstance();
            mStartSearchCalendar.set(Calendar.HOUR_OF_DAY, 0);
            mStartSearchCalendar.set(Calendar.MINUTE, 0);
            mStartSearchCalendar.set(Calendar.SECOND, 0);
            mStartSearchCalendar.set(Calendar.MILLISECOND, 0);
            btnStartDate.setText(sdf_df.format(mStartSearchCalendar.getTime()));

            ArrayAdapter<CharSequence> spinner_adapter = ArrayAdapter.createFromResource(
                    this, R.array.event_type, R.layout.search_event_myspinner);
            spinner_adapter.setDropDownViewResource(R.layout.search_event_myspinner);

            /**
             * 検索日付設定ダイアログの開始日付選択変更リスナ
             */
            DatePickerDialog.OnDateSetListener startDateOnDateSetListener =
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(
                                DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // The picker's month is 0-based like Calendar's, so it is passed
                            // straight through. The hour and minute are kept, and they are zero
                            // after the reset above; the seconds are forced to 0.
                            mStartSearchCalendar.set(year, monthOfYear, dayOfMonth,
                                    mStartSearchCalendar.get(Calendar.HOUR_OF_DAY),
                                    mStartSearchCalendar.get(Calendar.MINUTE), 0);
                            btnStartDate.setText(sdf_df.format(mStartSearchCalendar.getTime()));
                        }
                    };

            // 開始日付選択ボタン
            btnStartDate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Calendar calendar = mStartSearchCalendar;
                    DatePickerDialog dialog = new DatePickerDialog(
                            PlaybackSmartDropboxActivity.this,
                            startDateOnDateSetListener,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)
                    );
                    dialog.show();
                }
            });

            // 設定ボタン
            btnOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                    // cal_base now shares the dialog's Calendar object. The next dialog creates a
                    // fresh one, so only pressing OK moves cal_base.
                    cal_base = mStartSearchCalendar;
                    // The window is 3 days either side of the chosen date, so nbDay is 7.
                    long stime = cal_base.getTimeInMillis() - DAY_MSEC * 3;
                    long etime = cal_base.getTimeInMillis() + DAY_MSEC * 4;
                    mEventType = 2;
                    searchEventList(stime, etime, mEventType);
                }
            });

            // キャンセルボタン
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
            dlg.show();
        }
    }

    private void searchEventList(long start, long stop, int type) {
        // Does nothing without a camera wrapper, because the query needs its UID. nbDay comes from
        // whole-day division: a span of 7 days gives 7, and a span of 7.5 days would also give 7.
        // Results arrive through onSearchSuccess or onSearchFailure.
        if (mDropboxCamera != null) {
            // The selection is cleared before querying, so a later button press falls back to the
            // event nearest the new cal_base + 12 h.
            mEvtTime2 = null;
            mPlayIndex = -1;
            if (txtSelectedTime != null) txtSelectedTime.setText("");
            mStartTime = start;
            mStopTime = stop;

            String uid = mDropboxCamera.getUID();

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(start);

            int nbDay = (int) ((stop - start) / DAY_MSEC);

            ListFileDropbox queryDropbox = new ListFileDropbox(mDbxClient, uid, c, nbDay);
            queryDropbox.setContext(this);
            queryDropbox.registarSearchSuccessListener(this);
            queryDropbox.query();

            // The searching flag, the progress bar and the cleared accumulator take effect after
            // query() has been issued. The LISTEVENT handler appends only while mIsSearchingEvent
            // is true.
            mIsSearchingEvent = true;
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            isProgressBaring = true;
            eventInfoList.clear();
        }
    }

    @Override
    public void onSearchSuccess(List<EventListActivity.EventInfo> eventInfoList) {
        for (EventListActivity.EventInfo event : eventInfoList) {
            // Every result must be an EventInfoMp4_D: this cast, and the one in playStart, throws
            // ClassCastException for any other EventInfo.
            EventInfoMp4_D item = (EventInfoMp4_D) event;
            Debug.d(TAG, "onSearchSuccess=" + item.getName() + "::" + item.getPathDisplay() + "::" + CalendarUtil.toStringLongTime(event.Time));
        }
        mIsSearchingEvent = false;

        if (eventInfoList.size() == 0) {
            Toast toast = Toast.makeText(this, getText(R.string.tips_search_event_no_result), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        // The list passed in is sorted in place and kept as mEventList. The parameter shadows the
        // eventInfoList field, which this path leaves alone.
        Collections.sort(eventInfoList, new EventInfoMp4.EventInfoMp4Comparator());

        mEventList = eventInfoList;
        setupEventList();

        final Activity activity = this;
        new Thread(new Runnable() {
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (minutesImageView != null) {
                            minutesImageView.invalidate();
                            hoursImageView.invalidate();
                        }
                    }
                });
            }
        }).start();

        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        isProgressBaring = false;

        if (panelGraph != null)
            panelGraph.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSearchFailure(String msg) {
        // Hides the progress bar and shows the failure text as given. The previous mEventList
        // stays, with no event selected.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            isProgressBaring = false;
        }

        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Returns -1 for a missing or empty list. Otherwise it walks from the highest index down and
     * stops at the first diff that does not improve. Only a strictly smaller diff replaces the
     * current best, so ties keep the higher index: for a target of 20 with events at 10 and 30 at
     * indices 0 and 1, index 1 is kept.
     */
    private int searchRecentEvent(long start) {
        int index = -1;
        if (mEventList == null || mEventList.size() == 0)
            return index;

        long min_diff = Long.MAX_VALUE;
        for (int i = mEventList.size() - 1; i >= 0; i--) {
            AVIOCTRLDEFs.STimeDay evt = mEventList.get(i).EventTime;

            long diff = Math.abs(evt.getTimeInMillis() - start);
            if (min_diff > diff) {
                min_diff = diff;
                index = i;
            } else
                break;
        }

        return index;
    }

    /**
     * Requires mPlayIndex to be a valid index into mEventList whose entry is an EventInfoMp4_D.
     * Each call builds a new MyDropboxCamera for that entry's file, and the monitor and this
     * activity register on it so that frames and replies reach them. Channel 0 is used until a
     * START reply says otherwise.
     */
    private void playStart() {
        Debug.d(TAG_PB, "===== playStart:[" + CalendarUtil.toStringSTimeDay(mEvtTime2) + "]" + getMediaState(), new Throwable());
        Debug.d(TAG_PB, "mCamera.isSessionConnected()=" + mDropboxCamera.isSessionConnected()
                + ", mCamera.isChannelConnected(" + mPlaybackChannel + ")=" + mDropboxCamera.isChannelConnected(mPlaybackChannel)
                + ", mCamera.isChannelConnected(" + mCameraChannel + ")=" + mDropboxCamera.isChannelConnected(mCameraChannel), new Throwable());
        mMediaState = MEDIA_STATE_OPENING;
        mPlaybackChannel = 0;

        EventInfoMp4_D drpFile = (EventInfoMp4_D) mEventList.get(mPlayIndex);
        mDropboxCamera = new MyDropboxCamera(mDbxClient, mCamera);
        mDropboxCamera.start(drpFile.getFileMetadata());
        mDropboxCamera.startShow(mPlaybackChannel, false);

        mDropboxCamera.registerIOTCListener(monitor);
        mDropboxCamera.registerIOTCListener(this);
        mDropboxCamera.resetEventCount();
    }

    private void playStop() {
        Debug.d(TAG_PB, "===== playStop:[" + CalendarUtil.toStringSTimeDay(mEvtTime2) + "]" + getMediaState(), new Throwable());

        // The state and channel are reset before stopping, so stopShow receives -1. Both listeners
        // are then unregistered from this wrapper, and they are registered again only on the new
        // wrapper that playStart builds.
        mMediaState = MEDIA_STATE_STOPPED;
        mPlaybackChannel = -1;

        mDropboxCamera.stop();
        mDropboxCamera.stopShow(mPlaybackChannel);
        mDropboxCamera.unregisterIOTCListener(monitor);
        mDropboxCamera.unregisterIOTCListener(this);
        mDropboxCamera.resetEventCount();
    }

    /**
     * Produces log text only. STOPPING has no case and yields null, which string concatenation
     * prints as "null".
     */
    private String getMediaState() {
        String res = null;
        switch (mMediaState) {
            case MEDIA_STATE_STOPPED:
                res = "MEDIA_STATE_STOPPED";
                break;
            case MEDIA_STATE_OPENING:
                res = "MEDIA_STATE_OPENING";
                break;
            case MEDIA_STATE_PAUSED:
                res = "MEDIA_STATE_PAUSED";
                break;
            case MEDIA_STATE_PLAYING:
                res = "MEDIA_STATE_PLAYING";
                break;
        }
        return res;
    }

    private static final long ONE_DAY = 86400000L;
    /**
     * The reference time for the default timeline position and for both search windows. It is set
     * in onSignIn and by the date dialog's OK button.
     */
    Calendar cal_base;
    /**
     * Shared by dispEventTime, which sets its zone on each call. SimpleDateFormat instances are
     * not thread-safe.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
}
