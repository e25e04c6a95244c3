/*
 * Plays back event recordings stored on an IOTC camera and lets the user pick them on a day
 * timeline of minutes and a seven-day strip of hours. On creation it finds the camera by the UUID
 * passed in the intent and asks the device for the events of a seven-day window. Device replies
 * reach receiveIOCtrlData, are re-posted to the Handler on the main thread, and are collected into
 * eventInfoList before both timelines are drawn. Play, pause and stop go out as RECORD_PLAY_CTRL
 * requests carrying mEvtTime2. The RECORD_PLAY_RESP replies move mMediaState and open or close the
 * playback channel the device assigns, and changePlaySwitch then brings the buttons and timeline
 * scrolling in line with that state.
 */
package jp.co.brivetor.smacame;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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

import jp.co.brivetor.util.CalendarUtil;
import jp.co.brivetor.view.ChildImageView;
import jp.co.brivetor.view.CustomHorizontalScrollView;
import jp.co.brivetor.view.HoursImageView;
import jp.co.brivetor.view.ICustomHorizontalScrollView;
import jp.co.brivetor.view.MinutesImageView;

/**
 * Registers itself with the camera as IOTC listener for event-list and playback replies, and in
 * the portrait layout with both timeline scroll views as their scroll listener.
 */
public class PlaybackSmartActivity extends BaseCompatActivity implements IRegisterIOTCListener , ICustomHorizontalScrollView {
	
	public static final String TAG_PB = "PB";
	
	private static final String TAG = "SmaCame";

    /**
     * Message codes posted to handler by the frame callbacks; the handler has no branch that names
     * them.
     */
    private static final int STS_RECEIVE_FRAME_DATA_START = 97;
    private static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;
	
	/**
	 * DAY_MSEC and ONE_DAY hold the same 86,400,000 ms; HALFDAY_MSEC is used to aim at the middle
	 * of the base day.
	 */
	private static final long DAY_MSEC = 86400000;
	private static final long HALFDAY_MSEC = DAY_MSEC/2;
    private static final long ONE_DAY = 1000*60*60*24;
    
    private static final int ONE_HOUR = 1000*60*60;
    private static final int ONE_MINUTE = 1000*60;
    private static final int ONE_SECOND = 1000;
    
    private static final int Build_VERSION_CODES_ICE_CREAM_SANDWICH = 14;
	
    private static final int REQUEST_CODE_EVENT_SEARCH = 1;

    private static final int OPT_MENU_ITEM_SEARCH  = 0;
    
	private int mWindowWidth;
	
    private String mDevUUID;
    private String mDevNickname;
    private int mCameraChannel;
    
    private String mViewAcc;
    private String mViewPwd;

    private Monitor monitor = null;

    private TextView txtNickName = null;
    private MyCamera mCamera = null;

    private LinearLayout panelHeadder = null;
    
    private int mVideoWidth;
    private int mVideoHeight;

    private ProgressBar progressBar = null;
    private boolean isProgressBaring = false;
    
	/**
	 * Event time sent with every start, pause and stop request, and the time shown as selected;
	 * playStart, playPause and playStop dereference it, so callers check it first.
	 */
	private AVIOCTRLDEFs.STimeDay mEvtTime2;
	/**
	 * Channel assigned by the device's start reply, 0 to 31; -1 means no playback channel is open.
	 */
	private int mPlaybackChannel = -1;
	
	/**
	 * Playback states; OPENING lasts from the start request until the start reply or the 5 s
	 * timeout, and STOPPING waits for the device's stop reply.
	 */
	private final int MEDIA_STATE_STOPPED = 0;
	private final int MEDIA_STATE_OPENING = 1;
	private final int MEDIA_STATE_STOPPING = 2;
	private final int MEDIA_STATE_PAUSED = 10;
	private final int MEDIA_STATE_PLAYING = 100;
	
	/**
	 * Changed by the button listeners, the scroll callbacks and the playback replies.
	 */
	private int mMediaState = MEDIA_STATE_STOPPED;
	private Calendar mStartSearchCalendar;
	/**
	 * Start of the day window the minutes timeline shows; event searches in the scroll callbacks
	 * only consider events in this window plus ONE_DAY.
	 */
	private long mOriginMinutesView = 0;
	/**
	 * mOriginHoursView is not read or written anywhere else in this class.
	 */
	private long mOriginHoursView = 0;

	/**
	 * Filled by the list replies in handler and cleared by searchEventList; mEventList points at
	 * this same list once a search completes.
	 */
	public List<EventListActivity.EventInfo> eventInfoList = Collections.synchronizedList(new ArrayList<EventListActivity.EventInfo>());
	
	/**
	 * Index of the selected event in mEventList, -1 when none is selected; each list reply resets
	 * it.
	 */
	private int mPlayIndex = -1;

	/**
	 * When set, the end of an event's playback starts the event at mPlayIndex-1.
	 */
	private boolean isContinuousPlayback = true;

	/**
	 * The start timeout and the wait between the stop sent at playback end and the next start,
	 * both in ms.
	 */
	private static final int PLAYCONTROL_TIMEOUT = 5000;
	private static final int PLAYCONTROL_WAIT_STOP_START = 2500;

	private LinearLayout panelFooter = null;
	
	/**
	 * Each of these two flags is set only at its declaration, so onHorizontalScrollStopped always
	 * takes the stop path for a paused event and never starts while a stop is pending.
	 */
	private boolean isSelectedStop = true;
	private boolean isSelectedStart = false;
	
	/**
	 * Event to start once the device confirms a stop; the STOP reply in handler moves it into
	 * mEvtTime2 and clears it.
	 */
	private AVIOCTRLDEFs.STimeDay mStartEvtTimeQueue;
	private FrameLayout frmMonitor = null;
	private LinearLayout panelGraph = null;
	private LinearLayout pnlSelectInfo = null;
	private ImageView btnPlaySwitch;
	private ImageButton btnPlayStop;
	private ImageButton btnPlayPrev;
	private ImageButton btnPlayNext;
	private ImageButton btnGraph;
	private ImageButton btnGraphClose;
	private ImageButton btnSelDate;
	
	/**
	 * Shows or hides the playback controls according to mMediaState and picks the play or pause
	 * icon; while playing or opening, timeline scrolling is disabled so a scroll cannot select
	 * another event.
	 */
	private void changePlaySwitch() {
		
		if (mMediaState == MEDIA_STATE_STOPPED || mMediaState == MEDIA_STATE_PAUSED) {
			if( txtPlayStatus!=null ) {
				txtPlayStatus.setText("");
			}
			if( btnPlayPrev!=null ) {
				btnPlayPrev.setVisibility(View.VISIBLE);
			}
			if( btnPlayNext!=null ) {
				btnPlayNext.setVisibility(View.VISIBLE);
			}
			if( minutesScrollView!=null ) {
				minutesScrollView.setEnableScrolling(true);
			}
			if( pnlSelectInfo!=null ) {
				pnlSelectInfo.setVisibility(View.VISIBLE);
			}
			if( btnGraph!=null ) {
				btnGraph.setVisibility(View.VISIBLE);
			}
			if( btnSelDate!=null ) {
				btnSelDate.setVisibility(View.VISIBLE);
			}
		} else if ( mMediaState == MEDIA_STATE_PLAYING || mMediaState == MEDIA_STATE_OPENING ) {
			if( txtPlayStatus!=null ) {
				txtPlayStatus.setText("CLOUD PLAY");
			}
			if( btnPlayPrev!=null ) {
				btnPlayPrev.setVisibility(View.INVISIBLE);
			}
			if( btnPlayNext!=null ) {
				btnPlayNext.setVisibility(View.INVISIBLE);
			}
			if( minutesScrollView!=null ) {
				minutesScrollView.setEnableScrolling(false);
			}
			if( pnlSelectInfo!=null ) {
				pnlSelectInfo.setVisibility(View.GONE);
			}
			if( btnGraph!=null ) {
				btnGraph.setVisibility(View.INVISIBLE);
			}
			if( panelGraph!=null ) {
				panelGraph.setVisibility(View.INVISIBLE);
			}
			if( btnSelDate!=null ) {
				btnSelDate.setVisibility(View.INVISIBLE);
			}
		}
		// STOPPING matches none of the branches here or above, so visibility stays as it was and
		// the icon stays the pause image with prev and next enabled.
		int image_res_id = R.drawable.ic_s_menu_pause;
		boolean isEnable = true;
		if (mMediaState == MEDIA_STATE_STOPPED) {
			isEnable = true;
			image_res_id = R.drawable.ic_s_menu_play;
		} else if ( mMediaState == MEDIA_STATE_PLAYING || mMediaState == MEDIA_STATE_OPENING ) {
			isEnable = false;
			image_res_id = R.drawable.ic_s_menu_pause;
		} else if ( mMediaState == MEDIA_STATE_PAUSED ) {
			isEnable = true;
			image_res_id = R.drawable.ic_s_menu_play;
		}
		if( btnPlaySwitch!=null ) {
			btnPlaySwitch.setImageResource(image_res_id);
		}
		if( btnPlayPrev!=null ) {
			btnPlayPrev.setEnabled(isEnable);
			btnPlayPrev.setImageResource(R.drawable.ic_s_play_prev);
		}
		if( btnPlayNext!=null ) {
			btnPlayNext.setEnabled(isEnable);
			btnPlayNext.setImageResource(R.drawable.ic_s_play_next);
		}
	}
	
	private TextView txtSelectedTime;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.playback_smart_portrait);
    	
    	Debug.d(TAG_PB,  "----- start PlaybackSmartActivity");
    	
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Measured once at creation; onConfigurationChanged does not measure it again, so a later
		// portrait setup scales the timeline from this width.
		mWindowWidth = dm.widthPixels;
		
        mBackcolorPlaybackSmart = getResources().getColor(R.color.back_color_playback_smart);

		this.bg = ((BitmapDrawable)getResources().getDrawable(R.drawable.bg_striped));
		this.bgSplit = ((BitmapDrawable)getResources().getDrawable(R.drawable.bg_striped_split_img));
	
        Bundle bundle = this.getIntent().getExtras();
        mDevUUID = (bundle != null) ? bundle.getString("dev_uuid") : "";
        mDevNickname = (bundle != null) ? bundle.getString("dev_nickname") : "";
        mCameraChannel = (bundle != null) ? bundle.getInt("camera_channel") : -1;
        mViewAcc = (bundle != null) ? bundle.getString("view_acc") : "";
        mViewPwd = (bundle != null) ? bundle.getString("view_pwd") : "";
        
        // If no camera in LiveViewActivity.CameraList has this UUID, mCamera stays null,
        // searchEventList sends nothing and no playback can start.
        for(MyCamera myCamera : LiveViewActivity.CameraList){
            if(mDevUUID.equalsIgnoreCase(myCamera.getUUID())){
                mCamera = myCamera;
                myCamera.registerIOTCListener(this);
                mCamera.resetEventCount();
                break;
            }
        }
        
        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupViewInLandscapeLayout();
        }
        else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	setupViewInPortraitLayout();
        }
        
        // cal_base is the base day: the play, prev and next buttons look for the event nearest to
        // it plus half a day when nothing is selected.
        cal_base = Calendar.getInstance();
        cal_base.setTimeZone(TimeZone.getDefault());
        cal_base = CalendarUtil.getCalTrim(cal_base);

		// Search window of seven days, six before cal_base and one after it; mStartTime and
		// mStopTime take these values and bound the timeline paging.
		long start = cal_base.getTimeInMillis()-ONE_DAY*6;
	    long stop = cal_base.getTimeInMillis()+ONE_DAY*1;
		mEventType = 2; // event_type 2: all types

    	searchEventList(start, stop,mEventType);
        
        if (mCamera != null) {
        	if(mEvtTime2!=null) {
	        	Debug.d(TAG_PB,  "[REQ]::AVIOCTRL_RECORD_PLAY_START", new Throwable());
	        	playStart();
	        	Debug.d(TAG_PB,  "mMediaState:: -->MEDIA_STATE_OPENING @onCreate");
	        	mMediaState = MEDIA_STATE_OPENING;
        	}
        }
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
        // The listener is unregistered here, so replies the device sends while paused never reach
        // this screen.
        if (mCamera != null) {
            mCamera.stopListening(mPlaybackChannel);
            mCamera.stopShow(mPlaybackChannel);
            mCamera.stop(mPlaybackChannel);
            mCamera.unregisterIOTCListener(this);
            this.monitor.deattachCamera();
            // The stop request is sent only if a channel was open and an event time is set; the
            // state is forced to STOPPED below regardless of any reply.
            if (mPlaybackChannel >= 0) {
	            if( mCamera!=null && mEvtTime2!=null ) {
	            	playStop();
	            }
            }
        }
        mPlaybackChannel = -1;
    	Debug.d(TAG_PB,  "mMediaState:: -->MEDIA_STATE_STOPPED @onPause", new Throwable());
        mMediaState = MEDIA_STATE_STOPPED;
        changePlaySwitch();
    }  
    
    @Override
    protected void onResume() {
        super.onResume();
        if (mCamera != null) {
        	// onPause unregistered this screen and stopped playback whatever the device answers.
        	mCamera.registerIOTCListener(this);
        	if( btnPlaySwitch!=null ) {
        		btnPlaySwitch.setEnabled(true);
        	}
        	// onPause leaves mPlaybackChannel at -1, so this restart runs only when a channel
        	// above 0 has been set since then; channel 0 is not restarted here.
        	if( mPlaybackChannel>0 ) {
                mCamera.start(mPlaybackChannel, mViewAcc, mViewPwd);
                mCamera.startShow(mPlaybackChannel, false);
            	mCamera.startListening(mPlaybackChannel);
            	monitor.mEnableDither = mCamera.mEnableDither;
                monitor.attachCamera(mCamera, mPlaybackChannel);
                this.monitor.setBackgroundColor(0);
                this.monitor.setMonitorBackgroundColor(mBackcolorPlaybackSmart);
        	}
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // The monitor is detached before the layout is replaced; each layout setup finds the new
        // monitor view and attaches it again when a channel is open.
        if(monitor!=null){
            monitor.deattachCamera();
        }
        
        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupViewInLandscapeLayout();
        }
        else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	setupViewInPortraitLayout();
		}
    }
    
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
    	// quit runs before the default back handling, so playback is stopped and the activity
    	// finished first.
    	if( keyCode == KeyEvent.KEYCODE_BACK) {
    		quit();
    	}
    	return super.onKeyDown (keyCode, event);
    }

    private BitmapDrawable bg;
    private BitmapDrawable bgSplit;
    
    private int mBackcolorPlaybackSmart;
    
    private void setupViewInPortraitLayout() {
        // Keeps the screen on and shows the window in full screen; the landscape setup sets the
        // same flags.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        
        // Replacing the content view discards every view reference, so all fields holding views
        // are found again below.
        setContentView(R.layout.playback_smart_portrait);
        getSupportActionBar().hide();
        
        txtNickName = findViewById(R.id.txtNickName);
        txtNickName.setText(mDevNickname);

        panelHeadder = findViewById(R.id.panelHeadder);

        setupViewBothLayout();

        
        txtPlayStatus = findViewById(R.id.txtPlayStatus);
		if( txtPlayStatus!=null ) {
			txtPlayStatus.setText("");
		}
		
	      // The monitor shows the decoded frames; 3.f caps its zoom.
	      this.monitor = findViewById(R.id.monitor);
	      this.monitor.setMaxZoom(3.f);
	      this.monitor.setBackgroundColor(0);
          this.monitor.setMonitorBackgroundColor(mBackcolorPlaybackSmart);
	      // After a rotation during playback the open channel is attached to the new monitor.
	      if (mPlaybackChannel >= 0) {
	      	monitor.mEnableDither = this.mCamera.mEnableDither;
	          	monitor.attachCamera(mCamera, mPlaybackChannel);
	      }
	      

	      	txtSelectTime = findViewById(R.id.graphTime);
	    	txtSelectedTime = findViewById(R.id.txtSelectedTime);
	    	selectedEventTime(mEvtTime2);
	  		
	  		// A new minutes timeline is created and added on every portrait setup.
	  		minutesImageView = new MinutesImageView(this);
	  		final LinearLayout graphHourTarget = findViewById(R.id.graphHourTarget);
	  		graphHourTarget.addView(minutesImageView);
	  		
	  		minutesScrollView = findViewById(R.id.minutesScrollView);
	  		minutesScrollView.setChildImageView(minutesImageView);

          	// Horizontal scale of the minutes timeline: a 720 px wide window gives 1.0, a 1080 px
          	// window 1.5.
          	MinutesImageView.scale_w =  mWindowWidth/720.0f;

	  		minutesScrollView.setOnHorizontalScrollViewListener(this);
	  		
	  		// The hours strip covers DAYS_TABLE (7) days.
	  		hoursImageView = new HoursImageView(this,DAYS_TABLE);
	  		final LinearLayout graphWeekTarget = findViewById(R.id.graphWeekTarget);
	  		graphWeekTarget.addView(hoursImageView);
	  		
	  		hoursScrollView = findViewById(R.id.hoursScrollView);
	  		hoursScrollView.setChildImageView(hoursImageView);

	  		hoursScrollView.setOnHorizontalScrollViewListener(this);
	      
        // Draws the events already loaded, if any, into the new timelines.
        setupEventList();
    }

    private int mEventType = -1;
    private boolean mIsSearchingEvent = false;
    private long mStartTime = 0;
	private long mStopTime = 0;
    
	/**
	 * Built without a Looper argument during activity construction, so it runs on the main thread;
	 * IOTC replies reach the views only through this handler.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
            // Only receiveIOCtrlData puts a data array in the bundle; other senders leave it out.
            final byte[] data = bundle.getByteArray("data");
			int sessionChannel = bundle.getInt("sessionChannel");
			
			if (msg.what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_RESP) {
	    		// Each list reply drops the selection, so the prev, next and play buttons fall
	    		// back to the event nearest the base day.
	    		mPlayIndex = -1;
	    		
	    		// Replies are ignored unless a search is running and the 12-byte header is
	    		// present; mIsSearchingEvent is cleared by the last reply.
	    		if (data.length >= 12 && mIsSearchingEvent) {
	    			// Byte 9 of the header is the reply's index, compared with 1 below, and byte
	    			// 10 the number of events it announces; a negative signed byte skips the
	    			// events.
	    			byte index = data[9];
	    			byte total = data[10];
	    			
	    			if (total > 0) {
	    				int evtSize = AVIOCTRLDEFs.SAvEvent.getTotalSize();
	    				// The count is capped by the bytes actually received: with total 5 but
	    				// room for only 3 records after the 12-byte header, 3 records are read.
	    				int count = Math.min(total, (data.length - 12) / evtSize);
                    	for (int i=0; i<count; ++i) {
                    		byte[] temp_stime = new byte[8];
                    		// Each record starts at 12 + evtSize*i: 8 bytes of STimeDay, then the
                    		// event type at +8 and a reserved byte at +9.
                    		System.arraycopy(data, 12+evtSize*i,temp_stime,0,8);
                    		AVIOCTRLDEFs.STimeDay stime = new AVIOCTRLDEFs.STimeDay(temp_stime);
                    		byte evtType = data[12+evtSize*i+8];
                    		byte evtReserved = data[12+evtSize*i+9];
                    		
                        	// Event type 2 keeps every event; any other mEventType keeps only
                        	// events of that type.
                        	if (mEventType==2 || mEventType==evtType) {
                        		EventListActivity.EventInfo info = new EventListActivity.EventInfo(evtType,stime,evtReserved);
                        		eventInfoList.add(info);
                        	}
                        }
	    			}
	    			
	    			// the last response of the search
	    			if (index == 1) {
	    				// Clearing the flag makes any further list reply for this search ignored.
	    				mIsSearchingEvent = false;
	    				// An empty result still goes on to draw the timelines and show the graph
	    				// panel.
	    				if (eventInfoList.size() == 0) {
                        	Toast toast = Toast.makeText(PlaybackSmartActivity.this,getText(R.string.tips_search_event_no_result) , Toast.LENGTH_SHORT);
                        	toast.setGravity(Gravity.CENTER, 0, 0);
                        	toast.show();
                        }

						// sort
                    	Collections.sort(eventInfoList,
								new EventListActivity.EventInfoComparator());
                    	
                    	// mEventList becomes the same list object, so a later searchEventList,
                    	// which clears eventInfoList, also empties the list the timelines use.
                    	mEventList = eventInfoList;
                    	setupEventList();
                    	
                		final Activity activity = PlaybackSmartActivity.this;
                		// The thread only hands the invalidation back to the UI thread, so both
                		// timelines redraw after this message has been handled.
                		Thread t = new Thread(new Runnable() {
                	        public void run() {
                			activity.runOnUiThread(new Runnable() {
    						public void run() {
    							if( minutesImageView!=null ) {
    								minutesImageView.invalidate();
    								hoursImageView.invalidate();
    							}
    						}
                	        });
                		    }});
                		t.start();
                		
        				if(progressBar!=null) {
        					progressBar.setVisibility(View.GONE);
        				}
        				isProgressBaring = false;

        				// The graph panel is shown once the search completes, even when no event
        				// was found.
        				if( panelGraph!=null ) {
        					panelGraph.setVisibility(View.VISIBLE);
        				}
                    }
	    		}
	    		
	        }
	        else if (msg.what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAY_RESP && data != null && data.length >= 8) {
	        	// The reply carries the command it answers as a little-endian int at offset 0 and
	        	// a result at offset 4.
	        	int resultType = Packet.byteArrayToInt_Little(data, 0);
	        	int resultValue = Packet.byteArrayToInt_Little(data, 4);
	        	// A stop confirmation; if onHorizontalScrollStopped queued an event while
	        	// stopping, it is started here, so the new start follows the device's stop.
	        	if (resultType == AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP) {
	        		Debug.d(TAG_PB,"-----[RES]::AVIOCTRL_RECORD_PLAY_STOP", new Throwable());
	        		Debug.d(TAG_PB,"[RES]::AVIOCTRL_RECORD_PLAY_STOP::mMediaState="+mMediaState+"->0");
	        		Debug.d(TAG_PB,"mMediaState:: -->MEDIA_STATE_STOPPED @recv AVIOCTRL_RECORD_PLAY_STOP", new Throwable());
	        		mMediaState = MEDIA_STATE_STOPPED;
	        		
	        		invalidateOptionsMenu();
	        		changePlaySwitch();
	        		// The queued time becomes mEvtTime2 before playStart, because playStart sends
	        		// mEvtTime2.
	        		if( mStartEvtTimeQueue!=null ) {
		        		mEvtTime2 = mStartEvtTimeQueue;
		        		mStartEvtTimeQueue = null;
		        		playStart();
		        		mMediaState = MEDIA_STATE_OPENING;
	        		}
	        		if( btnPlaySwitch!=null ) {
	        			btnPlaySwitch.setEnabled(true);
	        		}

				} else if (resultType == AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE) {
	        		Debug.d(TAG_PB,"-----[RES]::AVIOCTRL_RECORD_PLAY_PAUSE", new Throwable());
					// The pause reply toggles the state: PAUSED becomes PLAYING and PLAYING
					// becomes PAUSED; other states, and the case of no open channel, leave it
					// unchanged.
					if (mPlaybackChannel >= 0) {

		        		if (mCamera != null) {

		        			if (mMediaState == MEDIA_STATE_PAUSED) {
			        			Debug.d(TAG_PB,"[RES]::AVIOCTRL_RECORD_PLAY_PAUSE::mMediaState="+mMediaState+"->100");
			        			Debug.d(TAG_PB,"mMediaState:: -->MEDIA_STATE_PLAYING @recv AVIOCTRL_RECORD_PLAY_PAUSE");
	        					mMediaState = MEDIA_STATE_PLAYING;
							} else if (mMediaState == MEDIA_STATE_PLAYING) {
			        			Debug.d(TAG_PB,"[RES]::AVIOCTRL_RECORD_PLAY_PAUSE::mMediaState="+mMediaState+"->10");
			        			Debug.d(TAG_PB,"mMediaState:: -->MEDIA_STATE_PAUSED @recv AVIOCTRL_RECORD_PLAY_PAUSE");
	        					mMediaState = MEDIA_STATE_PAUSED;
							}
		        			// ファイルの一時停止で再開
		        			if( mMediaState==MEDIA_STATE_PAUSED ) {
		        			} else if( mMediaState==MEDIA_STATE_PLAYING ) {
		                    	// Resuming reattaches the monitor so frames of the open channel
		                    	// show again.
		                    	monitor.mEnableDither = mCamera.mEnableDither;
		        				monitor.attachCamera(mCamera, mPlaybackChannel);
		        			}
					
	        				invalidateOptionsMenu();
	        				changePlaySwitch();
		        		}
					}
					if( btnPlaySwitch!=null ) {
						btnPlaySwitch.setEnabled(true);
					}
					// Scrolling is enabled here whatever the new state is; a following
					// changePlaySwitch call disables it again while playing.
					if( minutesScrollView!=null ) {
						minutesScrollView.setEnableScrolling(true);
					}
				}
		        else if (resultType == AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START){
		        	// A start reply acts only while OPENING; one arriving after the timeout has
		        	// set STOPPED only re-enables the switch.
		        	Debug.d(TAG_PB,"-----[RES]::AVIOCTRL_RECORD_PLAY_START::mMediaState="+mMediaState, new Throwable());
		        	if ( mMediaState == MEDIA_STATE_OPENING) {
		        		// The result is the playback channel; for example 3 opens channel 3, while
		        		// -1 or 32 shows the failure toast and leaves the state OPENING for the
		        		// timeout to reset.
		        		if (resultValue < 0 || resultValue > 31) {
		                	Toast toast = Toast.makeText(PlaybackSmartActivity.this,getText(R.string.tips_play_record_failed) , Toast.LENGTH_SHORT);
		                	toast.setGravity(Gravity.CENTER, 0, 0);
		                	toast.show();
		                } else {
		                	// The channel is started, shown, listened to and attached to the
		                	// monitor so decoded frames reach the screen.
		                	mPlaybackChannel = resultValue;
		                	Debug.d(TAG_PB,"[RES]::AVIOCTRL_RECORD_PLAY_START::mMediaState="+mMediaState+"->100");
		                	mMediaState = MEDIA_STATE_PLAYING;
		                	if (mCamera != null) {
		                        mCamera.start(mPlaybackChannel, mViewAcc, mViewPwd);
		                        mCamera.startShow(mPlaybackChannel, false);
		                    	mCamera.startListening(mPlaybackChannel);
		                    	monitor.mEnableDither = mCamera.mEnableDither;
		                		monitor.attachCamera(mCamera, mPlaybackChannel);
		                		monitor.setBackgroundColor(0);
		                		monitor.setMonitorBackgroundColor(mBackcolorPlaybackSmart);
		                    }
		        			invalidateOptionsMenu();
		        			changePlaySwitch();
		                }
		   	        }
		   	        // Every start reply re-enables the switch that playStart disabled.
		   	        if( btnPlaySwitch!=null ) {
		        		btnPlaySwitch.setEnabled(true);
		        	}
		        }
	        	// for AVIOCTRL_RECORD_PLAY_END
	        	else if (resultType == AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END) {
	        		Debug.d(TAG_PB,"-----[RES]::AVIOCTRL_RECORD_PLAY_END", new Throwable());
			        // Playback of the event reached its end: the channel is closed and a stop
			        // request is sent for the finished event.
			        if (mPlaybackChannel >= 0) {
		            	if (mCamera != null) {
			                mCamera.stopListening(mPlaybackChannel);
			                mCamera.stopShow(mPlaybackChannel);
			                mCamera.stop(mPlaybackChannel);
			                monitor.deattachCamera();
			                if( mEvtTime2!=null ) {
			                	Debug.d(TAG_PB,"[REQ]::AVIOCTRL_RECORD_PLAY_STOP::playend::mMediaState="+mMediaState, new Throwable());
		                        playStop();
			                }
		            	}
	        		}
	        		
					mPlaybackChannel = -1;

	        		// Continuous playback steps to mPlayIndex-1, the same step as the next button;
	        		// from index 0 or with no selection, nextIndex is below 0 and the end toast is
	        		// shown instead.
	        		if (isContinuousPlayback && (mEventList!=null && mEventList.size()>0) ) {
	        			int nextIndex = mPlayIndex-1;

	        			if( nextIndex>=0 ) {
	        				Debug.d(TAG,  "found!!");
	        				mPlayIndex = nextIndex;
	        				EventListActivity.EventInfo info = mEventList.get(mPlayIndex);
	        				mEvtTime2 = info.EventTime;
	        				
	        				selectedEventTime(mEvtTime2);
	        				
	        				Debug.d(TAG,  "play Next="+MinutesImageView.getLocatTimeStr(mEvtTime2.getTimeInMillis())+"["+mEvtTime2.getTimeInMillis()+"]");
	        				// mEvtTime2の設定でscrollTOを呼び出して画面を更新する
	        				selectEvent(mEvtTime2);
	
			        		// The start is delayed by PLAYCONTROL_WAIT_STOP_START (2500 ms), which
			        		// separates it from the stop request just sent; quit removes it if the
			        		// screen closes first.
			        		handler.postDelayed(new Runnable() {
								public void run() {
									Debug.d(TAG_PB,  "[REQ]::AVIOCTRL_RECORD_PLAY_START", new Throwable());
									playStart();
									Debug.d(TAG_PB,  "mMediaState:: -->MEDIA_STATE_OPENING @btnPlaySwitch onClick");
									mMediaState = MEDIA_STATE_OPENING;
									Toast toast = Toast.makeText(PlaybackSmartActivity.this,
											R.string.tips_play_record_continue, Toast.LENGTH_LONG);
									toast.setGravity(Gravity.CENTER, 0, 0);
									Debug.d(TAG_PB,  "[REQ]::AVIOCTRL_RECORD_PLAY_START::"+getString(R.string.tips_play_record_continue));
									toast.show();
								}
							}, PLAYCONTROL_WAIT_STOP_START);
	        				 // Returning skips the end toast and the STOPPED state, as a new start
	        				 // is already pending.
	        				 return;
	        			}
	        		}
	        		
	        		// Reached when continuous playback is off, no list is loaded or no further
	        		// event exists.
	        		Toast toast = Toast.makeText(PlaybackSmartActivity.this,R.string.tips_play_record_end, Toast.LENGTH_LONG);
	        		toast.setGravity(Gravity.CENTER, 0, 0);
	        		toast.show();

					mPlaybackChannel = -1;
					Debug.d(TAG_PB,  "mMediaState:: -->MEDIA_STATE_STOPPED @recv AVIOCTRL_RECORD_PLAY_END", new Throwable());
					mMediaState = MEDIA_STATE_STOPPED;
	  				invalidateOptionsMenu();
	  				changePlaySwitch();
	        	}
	        }
	        else {
	        	super.handleMessage(msg);
	        }
		}
	};
    
    /**
     * The landscape layout has only the monitor and the controls; the timeline fields keep
     * whatever they held before.
     */
    private void setupViewInLandscapeLayout() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        
        setContentView(R.layout.playback_smart_landscape);
        getSupportActionBar().hide();

        setupViewBothLayout();
	        
	      this.monitor = findViewById(R.id.monitor);
	      this.monitor.setMaxZoom(3.f);
	      this.monitor.setBackgroundColor(0);
          this.monitor.setMonitorBackgroundColor(mBackcolorPlaybackSmart);
	      if (mPlaybackChannel >= 0) {
	      	monitor.mEnableDither = this.mCamera.mEnableDither;
	        	monitor.attachCamera(mCamera, mPlaybackChannel);
	      }
    }

	/**
	 * Wires the views both layouts share: the progress bar, the playback buttons, the graph panel
	 * and the date button.
	 */
	private void setupViewBothLayout() {
	      progressBar = findViewById(R.id.progress);
	      // The progress flag is set and cleared at once, so a new layout starts with the bar
	      // hidden and no frame-start notice pending.
	      isProgressBaring = true;
	      if( progressBar!=null ) {
		      progressBar.setVisibility(View.GONE);
	      }
	      isProgressBaring = false;
	      
	      btnPlaySwitch = findViewById(R.id.btnPlaySwitch);
	      btnPlayStop = findViewById(R.id.btnPlayStop);
	      btnPlayPrev = findViewById(R.id.btnPlayPrev);
	      btnPlayNext = findViewById(R.id.btnPlayNext);
	      
	      if( btnPlaySwitch!=null ) {
	    	  btnPlaySwitch.setOnClickListener(btnPlaySwitchListener);
	      }
	      if( btnPlayStop!=null ) {
	    	  btnPlayStop.setOnClickListener(btnPlayStopListener);
	      }
	      if( btnPlayPrev!=null ) {
	    	  btnPlayPrev.setOnClickListener(btnPlayPrevListener);
	      }
	      if( btnPlayNext!=null ) {
	    	  btnPlayNext.setOnClickListener(btnPlayNextListener);
	      }
		  
	      frmMonitor = findViewById(R.id.frmMonitor);
	      
	      // Removing and re-adding the graph panel makes it the last child of the FrameLayout, so
	      // it is drawn above the monitor.
	      panelGraph = findViewById(R.id.pnlGraph);
	      if( panelGraph!=null ) {
		      frmMonitor.removeView(panelGraph);
		      frmMonitor.addView(panelGraph);
	      }
	      pnlSelectInfo = findViewById(R.id.pnlSelectInfo);
	      
          btnGraph = findViewById(R.id.btnGraph);
          if( btnGraph!=null ) {
	    	  btnGraph.setOnClickListener(btnGraphListener);
          }
          btnGraphClose = findViewById(R.id.btnGraphClose);
          if( btnGraphClose!=null ) {
	    	  btnGraphClose.setOnClickListener(btnGraphCloseListener);
          }
          btnSelDate = findViewById(R.id.btnSelDate);
          if( btnSelDate!=null ) {
        	  btnSelDate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showCustomSearch();
				}
          	});
          }
          
          // Brings the new buttons in line with the current mMediaState.
          changePlaySwitch();
	}
    
	private TextView txtSelectTime;
	
	/**
	 * Called from the back key and again from onDestroy; the second run finds mPlaybackChannel at
	 * -1 and sends no stop.
	 */
	private void quit() {
		// a continuous playback's start, still waiting, is dropped
		handler.removeCallbacksAndMessages(null);
		if(monitor!=null) {
			monitor.deattachCamera();
		}
        
        // The stop request is sent only while a channel is open and an event time is set.
        if(mCamera!=null && mPlaybackChannel>=0) {
        	mCamera.stopListening(mPlaybackChannel);
        	mCamera.stopShow(mPlaybackChannel);
        	mCamera.stop(mPlaybackChannel);
        	if (mEvtTime2 != null) {
        		Debug.d(TAG_PB,  "[REQ]::AVIOCTRL_RECORD_PLAY_STOP::quit", new Throwable());
        		playStop();
        	}
			mPlaybackChannel = -1;
        }
        finish();
    }
	
    /**
     * Time in ms of the event last chosen by a scroll stop; onHorizontalScrollStopped compares the
     * next choice with it.
     */
    private static long lastTime;

	@Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId) {

	}

	@Override
	public void receiveFrameData(final Camera camera, int sessionChannel, Bitmap bmp) {
		// Only frames of this camera's playback channel count; null bitmaps are skipped.
		if( mCamera == camera && sessionChannel == mPlaybackChannel ) {
			if (bmp == null)
			{
				return;
			}
			
	        // The first frame after a search or start with the progress flag set posts the
	        // frame-start message once and clears the flag.
	        if (isProgressBaring && progressBar != null) {

	        	Message msg = handler.obtainMessage();
	        	msg.what = STS_RECEIVE_FRAME_DATA_START;
	        	handler.sendMessage(msg);

	            isProgressBaring = false;

	        }
	        
			// The latest frame size is kept in mVideoWidth and mVideoHeight.
			mVideoWidth = bmp.getWidth();
			mVideoHeight = bmp.getHeight();
		}
	}

	@Override
	public void receiveFrameInfo(final Camera camera, int sessionChannel, long bitRate, int frameRate, 
														int onlineNum, int frameCount, int incompleteFrameCount) {
		// Stream statistics of the playback channel are packed in a bundle and posted to handler.
		if( mCamera == camera && sessionChannel == mPlaybackChannel ) {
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
	}
	
	@Override
	public void receiveChannelInfo(final Camera camera, int sessionChannel, int resultCode) {
	}

	@Override
	public void receiveSessionInfo(final Camera camera, int resultCode) {
	}

	@Override
    public void receiveIOCtrlData(final Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
		// Replies from other cameras are dropped; the reply type becomes msg.what so handler can
		// branch on it, with the payload under "data".
		if( mCamera == camera ) {
			Bundle bundle = new Bundle();
	        bundle.putInt("sessionChannel", sessionChannel);
	        bundle.putByteArray("data", data);
	        Message msg = new Message();
	        msg.what = avIOCtrlMsgType;
	        msg.setData(bundle);
	        handler.sendMessage(msg);
	    }
	}

	/**
	 * Moves the minutes timeline to the event and shows its time in the graph's top-right label.
	 */
	private void selectEvent(AVIOCTRLDEFs.STimeDay evtTime) {
		// The landscape layout has no timeline to move.
		if( minutesImageView==null ) {
			return;
		}
		_scrollTo(evtTime);
		
		dispEventTime(evtTime);
		
	}

	/**
	 * Moves the minutes timeline so the event is at the scroll position; the day view is redrawn
	 * only when the event lies in another day window.
	 */
	private void _scrollTo(AVIOCTRLDEFs.STimeDay evtTime) {
		long newOrigin = CalendarUtil.getCalTrim(evtTime).getTimeInMillis();
		if( newOrigin!=mOriginMinutesView ) {
			mOriginMinutesView = newOrigin;
			minutesImageView.reDraw(newOrigin);
		}
		// Example: an event 90 minutes after the origin on a 1080 px window gives 90*2*1.5 = 270
		// px; seconds are dropped by the integer division by ONE_MINUTE.
		long diffTime = evtTime.getTimeInMillis()-mOriginMinutesView;
		// 2 pixels per minute, scaled to the window width
		int scrollX = (int)(diffTime/ONE_MINUTE*2*MinutesImageView.scale_w);
		minutesScrollView.scrollTo(scrollX,0);
		
	}
      
	// 選択されたイベントタイムと日時を表示する
	private void selectedEventTime(AVIOCTRLDEFs.STimeDay evtime) {
	  	// Nothing is shown when the layout has no selected-time label.
	  	if( txtSelectedTime != null ) {
	  		if (evtime==null) {
	  			txtSelectedTime.setText("");
	  		}
	  		else {
	  			Calendar cal = Calendar.getInstance();
	  			cal.setTimeZone(TimeZone.getTimeZone("gmt"));
	  			// The STimeDay fields are read as GMT wall time, with the month lowered by 1 for
	  			// Calendar's zero-based months.
	  			cal.set(evtime.year, evtime.month-1, evtime.day, evtime.hour, evtime.minute, evtime.second);
	          
	  			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	  			// Formatting in the default time zone shows the device's local time: hour 1 minute
	  			// 30 GMT appears as 10:30 on a device at UTC+9.
	  			dateFormat.setTimeZone(TimeZone.getDefault());
	  			txtSelectedTime.setText(dateFormat.format(cal.getTime()));
            }
    	}
	}

	// グラフ右上の日時を表示する
    private void dispEventTime(AVIOCTRLDEFs.STimeDay evtTime) {
        // Uses the shared dateFormat field, which includes seconds.
        Calendar cal = CalendarUtil.getCalendar(evtTime);

        // txtSelectTime exists only in the portrait layout, which the callers reach only when the
        // timeline is present.
        dateFormat.setTimeZone(TimeZone.getDefault());
        String strTime = dateFormat.format(cal.getTime());
        txtSelectTime.setText(strTime);
	}
    
	// グラフ右上の日時を表示する
	private void dispGraphTime(long time) {
		// The GMT calendar only carries the instant; the formatter's default time zone decides the
		// text shown.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        cal.setTimeInMillis(time);

        String strTime;
      	// Seconds are written as a literal 00, so 10:42:37 shows as 10:42:00.
      	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:00");
      	dateFormat.setTimeZone(TimeZone.getDefault());
      	strTime = dateFormat.format(cal.getTime());
      	txtSelectTime.setText(strTime);
	}

	/**
	 * Shared by dispEventTime; SimpleDateFormat is not thread-safe, and it is used only from UI
	 * callbacks here.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    
	// 水平スクロールが発生すると呼び出される。
	@Override
	public void onHorizontalScrollChanged(ChildImageView c_view, long time) {
		// Each scroll of the minutes timeline shows the time at the scroll position; the hours
		// strip shows nothing while scrolling.
		if( c_view.equals(minutesImageView) ) {
			dispGraphTime(time);
		}
		else if( c_view.equals(hoursImageView) ) {
			
		}
	}
	
	// グラフの水平スクロールの停止を検出して呼び出される。
	// このメソッドではタイムラインのスクロール停止位置に対応するエベントに対して
	// タイムラインの移動を行う。
	@Override
	public void onHorizontalScrollStopped(ChildImageView c_view, long time) {
		// When the minutes timeline stops, the nearest event of the shown day within 25 minutes is
		// selected, snapped to and started.
		if( c_view.equals(minutesImageView) ) {
			// While playing or opening, scrolling is disabled and a stop selects nothing.
			if (mMediaState==MEDIA_STATE_PLAYING || mMediaState==MEDIA_STATE_OPENING ) {
				Debug.d(TAG_PB,  "----- onHorizontalScrollStopped return::mMediaState="+mMediaState, new Throwable());
				return;
			}
			Debug.d(TAG_PB,  "----- onHorizontalScrollStopped in::mMediaState="+mMediaState, new Throwable());
					
			SimpleDateFormat dateFormat;
			dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:00");
	       	
	        // index stays -1 and min_diff at Long.MAX_VALUE when no event of the shown day exists,
	        // which fails the 25-minute check below.
	        int index = -1;
	        long min_diff = Long.MAX_VALUE;

	        if( mEventList!=null && mEventList.size()>0 ) {
		        
				// The scan runs from the last index down and stops at the first event not nearer
				// than the best so far, which relies on the list sorted before setupEventList.
				for( int i = mEventList.size()-1;i>=0;--i ) {
					AVIOCTRLDEFs.STimeDay stime = mEventList.get(i).EventTime;

					long time_event = stime.getTimeInMillis();
					// Events outside the day window are skipped without ending the scan or
					// changing min_diff.
					if( !(mOriginMinutesView<=time_event && time_event<=(mOriginMinutesView+ONE_DAY)) ) {
						continue;
					}
				
					long diff = Math.abs(stime.getTimeInMillis()-time);
					// Example: at 10:00 with events at 9:40 and 10:12, the diffs 20 and 12 minutes
					// keep 10:12 if it comes second in the scan.
					if( min_diff<=diff ) {
						break;
					}
					min_diff = diff;
					index = i;
				}
			}
			
	        // Only an event within 25 minutes of the stop position is selected; otherwise the
	        // timeline stays where it stopped.
	        if( min_diff < ONE_MINUTE*25 && index!=-1 ) {

		        mPlayIndex = index;

	        	int scrollX = minutesScrollView.getScrollX();
				// If the stop position is not exactly on the event, the timeline slides onto it;
				// that smooth scroll stops again and comes back here on the same event.
				int checkScrollX = c_view.getScrollX(mEventList.get(mPlayIndex).EventTime.getTimeInMillis());
				
				if( scrollX != checkScrollX ) {
					minutesScrollView.smoothScrollTo(checkScrollX,0);
				}
				EventListActivity.EventInfo info = mEventList.get(mPlayIndex);
				long millis = info.Time;
				AVIOCTRLDEFs.STimeDay stime = info.EventTime;
				
				Debug.d(TAG,  "play=["+CalendarUtil.toStringSTimeDay(stime)+"]");
				selectedEventTime(stime);

				// The time label is updated here only if no slide was needed; otherwise the
				// slide's own callbacks update it.
				if( scrollX==checkScrollX ) {
					dispEventTime(stime);
				}
				// lastTime is static, so it keeps its value across instances of this activity in
				// the same process. Stopping again on the same event returns here without any play
				// request, unless playback is stopped: then the event is started again.
				if (lastTime == millis && mMediaState != MEDIA_STATE_STOPPED)
				{
					Debug.d(TAG_PB,  "select play(exit)=["+CalendarUtil.toStringSTimeDay(stime)+"] " +lastTime+" :: "+millis);
					return;
				}
				// lastTime records this event, so a repeated stop on it while not STOPPED returns
				// above.
				lastTime = millis;
	        	
				Debug.d(TAG_PB,  "select play(cont)=["+CalendarUtil.toStringSTimeDay(stime)+"] " +lastTime+" :: "+millis);


	       	  	Debug.d(TAG_PB,  "onHorizontalScrollStopped: before mCamera.sto::mMediaState="+mMediaState);
	       	  	
	       	  	// A paused event is closed before the new one starts: the channel is released and
	       	  	// the new event is queued for the STOP reply.
	       	  	if( isSelectedStop ) {
			       	if (mMediaState==MEDIA_STATE_PAUSED) {
						if (mPlaybackChannel >= 0) {
							if (mCamera != null) {
								mCamera.stopListening(mPlaybackChannel);
								mCamera.stopShow(mPlaybackChannel);
								mCamera.stop(mPlaybackChannel);
								monitor.deattachCamera();
							}
						}
						mPlaybackChannel = -1;
						if (this.mEvtTime2 != null) {
				        	Debug.d(TAG_PB,  "[REQ]::AVIOCTRL_RECORD_PLAY_STOP::mMediaState="+mMediaState, new Throwable());
							// The queue is set before playStop so the STOP reply in handler starts
							// the chosen event.
							mStartEvtTimeQueue = stime;
				        	Debug.d(TAG,  "stop=["+CalendarUtil.toStringSTimeDay(mEvtTime2)+"]");
							playStop();
						}
	        	  	
						Debug.d(TAG_PB,  "mMediaState:: -->MEDIA_STATE_STOPPED @btnPlayNextListener", new Throwable());
						// The state becomes STOPPING when mCamera.isResStopped() returns true,
						// otherwise STOPPED, which lets the start below run at once.
						if( mCamera.isResStopped() ) {
							mMediaState = MEDIA_STATE_STOPPING;
						} else {
							mMediaState = MEDIA_STATE_STOPPED;
						}
	            	}
	        	}
				
				// As isSelectedStart stays false, only STOPPING returns here after the block
				// above; the chosen time is kept and the STOP reply starts the queued event.
				if( !isSelectedStart && mMediaState!=MEDIA_STATE_STOPPED ) {
					mEvtTime2 = stime;
					return;
				}
				// A start goes out only with no channel open and no start already pending.
				if (mPlaybackChannel < 0 && mMediaState != MEDIA_STATE_OPENING) {
    				mEvtTime2 = stime;
		        	if (mCamera != null && stime != null && mMediaState==MEDIA_STATE_STOPPED) {

	        			Debug.d(TAG_PB,  "[REQ]::AVIOCTRL_RECORD_PLAY_START[postDelayed]::mMediaState="+mMediaState+"->1");
	        			mMediaState = MEDIA_STATE_OPENING;
	 		        	Debug.d(TAG_PB,  "[REQ]::AVIOCTRL_RECORD_PLAY_START::mMediaState="+mMediaState+"->1", new Throwable());
	        			playStart();
	        			
	        			changePlaySwitch();

	        			// After PLAYCONTROL_TIMEOUT (5000 ms) with no start reply, the state falls
	        			// back to STOPPED and a timeout toast appears.
	        			handler.postDelayed(new Runnable() {
							public void run() {
								// A start reply that set a channel, or any state change in the
								// meantime, keeps this from resetting anything; the controls are
								// refreshed in every case.
								if (mPlaybackChannel < 0 && mMediaState == MEDIA_STATE_OPENING) {
						        	Debug.d(TAG_PB,  "mMediaState:: -->MEDIA_STATE_STOPPED @mPlaybackChannel < 0", new Throwable());
									mMediaState = MEDIA_STATE_STOPPED;
		
									Toast toast = Toast.makeText(PlaybackSmartActivity.this,
											getText(R.string.tips_play_record_timeout), Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
								invalidateOptionsMenu();
								changePlaySwitch();
							}
						}, PLAYCONTROL_TIMEOUT);
	        		}
	        	}
       	  	}
		}
		else if( c_view.equals(hoursImageView) ) {
			
		}
	}
	
	/**
	 * Set only from eventInfoList when a search completes; null until then, which the button
	 * listeners and scroll callbacks check.
	 */
	private List<EventListActivity.EventInfo> mEventList;

	// イベントタイムラインのタッチが離されたときに呼び出される
	@Override
	public void onHorizontalScrollTouchUp(ChildImageView c_view, long time) {
		if( c_view.equals(minutesImageView) ) {

		}
		else if( c_view.equals(hoursImageView) ) {
			// A touch on the hours strip turns the touched time into a day for the minutes
			// timeline and selects the nearest event of that day.
			Calendar cal_def = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
			cal_def.setTimeInMillis(time);

			Debug.d(TAG_PB,  "time="+CalendarUtil.toStringLongTime(time));

			// Calendar in the default time zone, so the hour and day limits below are local.
			Calendar cal_tmp = Calendar.getInstance();
	        cal_tmp.setTimeZone(TimeZone.getDefault());
			cal_tmp.setTimeInMillis(cal_def.getTimeInMillis());
			cal_tmp.set(Calendar.MINUTE, 0);
			cal_tmp.set(Calendar.SECOND, 0);
			cal_tmp.set(Calendar.MILLISECOND, 0);
			
			// Start of the touched local hour: a touch at 14:37 gives 14:00; used when no event is
			// near.
			final long sel_time = cal_tmp.getTimeInMillis();
			
			Debug.d(TAG_PB,  "sel_time="+CalendarUtil.toStringLongTime(sel_time)+"::"+CalendarUtil.toStringCalendar(cal_tmp));
			
			// その日の0:00:00を設定する
			cal_tmp.set(Calendar.HOUR_OF_DAY, 0);
			cal_tmp.set(Calendar.MINUTE, 0);
			cal_tmp.set(Calendar.SECOND, 0);
			cal_tmp.set(Calendar.MILLISECOND, 0);

			// The minutes timeline now shows the touched local day from 00:00.
			mOriginMinutesView = cal_tmp.getTimeInMillis();
			
			Debug.d(TAG_PB,  "			mOriginMinutesView = cal_def.getTimeInMillis();\n="
			+				CalendarUtil.toStringLongTime(mOriginMinutesView)+"::"+CalendarUtil.toStringCalendar(cal_tmp));
				
			int index;
			index = -1;
				
			long min_diff = Long.MAX_VALUE;
	        if( mEventList!=null && mEventList.size()>0 ) {
				for( int i = mEventList.size()-1;i>=0;--i ) {
					EventListActivity.EventInfo ei = mEventList.get(i);
						AVIOCTRLDEFs.STimeDay stime = ei.EventTime;
	                	long evtTimeInMillis = stime.getTimeInMillis();
	                	// Events outside the touched day are skipped, as in
	                	// onHorizontalScrollStopped.
	                	if( !((mOriginMinutesView)<=evtTimeInMillis && evtTimeInMillis<=(mOriginMinutesView+ONE_DAY)) ) {
	                		continue;
	                	}
	                	
					// Distance is measured from the exact touched time, not from the hour start.
					long diff = Math.abs(stime.getTimeInMillis()-time);
					if( min_diff<=diff ) {
						break;
					}
					min_diff = diff;
						index = i;
					}
				}
				
				// min_diffは有効のイベントに対しての最小の時間差
	        if( min_diff < ONE_MINUTE*25 && index!=-1 ) {
		        // An event within 25 minutes becomes the selection; playback is stopped but no new
		        // start is sent.
		        mPlayIndex = index;
		        
	        	int scrollX = minutesScrollView.getScrollX();
				int checkScrollX = c_view.getScrollX(mEventList.get(mPlayIndex).EventTime.getTimeInMillis());
				
				// The minutes view is redrawn for the new day and scrolled onto the event only
				// after post, once the redraw has been handled.
				final long sel_time2 = mEventList.get(mPlayIndex).EventTime.getTimeInMillis();

				minutesImageView.reDraw(mOriginMinutesView);
				minutesScrollView.post(new Runnable() {
					public void run() {
						minutesScrollView.scrollTo(minutesImageView.getScrollX(sel_time2),0);
					}
	  			});

	  			// Any open playback is closed and the state forced to STOPPED without waiting for
	  			// the device's reply.
	  			if( mMediaState!=MEDIA_STATE_STOPPED ) {
			        if (mPlaybackChannel >= 0) {
	  					if (mCamera != null) {
	  						mCamera.stopListening(mPlaybackChannel);
	  						mCamera.stopShow(mPlaybackChannel);
	  						mCamera.stop(mPlaybackChannel);
	  						monitor.deattachCamera();
	  					}
	  				}
	  				mPlaybackChannel = -1;
	  				if (this.mEvtTime2 != null) {
					  	Debug.d(TAG_PB,  "[REQ]::AVIOCTRL_RECORD_PLAY_STOP::mMediaState="+mMediaState+"->0", new Throwable());
	  					playStop();
	  				}
	  				mMediaState = MEDIA_STATE_STOPPED;
	  			}
				// The chosen event becomes mEvtTime2, so the play switch starts it.
				mEvtTime2 = mEventList.get(mPlayIndex).EventTime;
				selectedEventTime(mEvtTime2);

				if( scrollX==checkScrollX ) {
					dispEventTime(mEvtTime2);
				}
			}
	        else {
				// With no event near, the minutes timeline moves to the start of the touched hour
				// and shows that time.
				minutesImageView.reDraw(mOriginMinutesView);
				minutesScrollView.post(new Runnable() {
					public void run() {
		  				minutesScrollView.scrollTo(minutesImageView.getScrollX(sel_time),0);
					}
	  			});
				dispGraphTime(sel_time);

			}
		}
	}

	@Override
	public boolean onReqNextPage(ChildImageView c_view) {

		if( c_view.equals(minutesImageView) ) {
			// The minutes timeline asks for the next day; the request succeeds only if that day
			// starts before mStopTime.
			final long origin = mOriginMinutesView + ONE_DAY;
			
			// Example: with mStopTime at T and the origin at T - ONE_DAY, the next origin T is not
			// below T, so false is returned and the view stays.
			if( origin<mStopTime ) {
				mOriginMinutesView = origin;
				minutesImageView.reDraw(origin);
			}
			else {
					return false;
				}

			return true;
		}
		else if( c_view.equals(hoursImageView) ) {
			
		}
		return false;
	}

	@Override
	public boolean onReqPrevPage(ChildImageView c_view) {
		if( c_view.equals(minutesImageView) ) {
			// The previous day is allowed while its start is not earlier than mStartTime, the
			// beginning of the searched window.
			final long origin = mOriginMinutesView - ONE_DAY;
			
			if( origin>=mStartTime ) {
				
				mOriginMinutesView = origin;
				minutesImageView.reDraw(origin);
			}
			else {
					return false;
				}
			return true;
			}
		else if( c_view.equals(hoursImageView) ) {
			
		}
		return false;
	}

	/**
	 * Base day; onCreate sets it and the search dialog's OK replaces it with the chosen date.
	 */
	Calendar cal_base;

	private TextView txtPlayStatus;

	CustomHorizontalScrollView minutesScrollView;

	HoursImageView hoursImageView;
	MinutesImageView minutesImageView;
	CustomHorizontalScrollView hoursScrollView;
	

	/**
	 * Starts the selected event when no channel is open, otherwise sends a pause request whose
	 * reply toggles between playing and paused.
	 */
	private View.OnClickListener btnPlaySwitchListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index;
			// With nothing selected, the event nearest the middle of the base day is chosen and
			// the minutes timeline is moved onto it.
			if( mPlayIndex==-1 ) {
				long trimed = cal_base.getTimeInMillis();
				index = searchRecentEvent(trimed+HALFDAY_MSEC);
				if( index==-1 ) {
					Toast toast = Toast.makeText(PlaybackSmartActivity.this,getText(R.string.tips_event_not_exist) , Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return;
				}
				else {
					mPlayIndex = index;
				}
				EventListActivity.EventInfo event_info = mEventList.get(mPlayIndex);
		        mEvtTime2 = event_info.EventTime;
				
				// The event's day, trimmed by CalendarUtil.getCalTrim, becomes the origin of the
				// minutes view.
				long origin = mEvtTime2.getTimeInMillis();
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(origin);
				cal = CalendarUtil.getCalTrim(cal);
				mOriginMinutesView = cal.getTimeInMillis();
				if( minutesImageView!=null ) {
					minutesImageView.reDraw(mOriginMinutesView);
				
					int checkScrollX = minutesImageView.getScrollX(mEvtTime2.getTimeInMillis());
					minutesScrollView.scrollTo(checkScrollX,0);
				}

				selectedEventTime(mEvtTime2);
			}

            Debug.d(TAG_PB,  "mCamera.isSessionConnected()="+mCamera.isSessionConnected()
						+", mCamera.isChannelConnected("+mPlaybackChannel+")="+mCamera.isChannelConnected(mPlaybackChannel), new Throwable());

            int state = mMediaState;
            Debug.d(TAG_PB,  "mPlaybackChannel="+mPlaybackChannel, new Throwable());
			// A start needs both a camera and an event time; without them the click only refreshes
			// the controls.
			if (mPlaybackChannel < 0) {
        		if (mCamera != null && mEvtTime2 != null) {
			        	Debug.d(TAG_PB,  "[REQ]::AVIOCTRL_RECORD_PLAY_START", new Throwable());
        			playStart();
			        	Debug.d(TAG_PB,  "mMediaState:: -->MEDIA_STATE_OPENING @btnPlaySwitch onClick");
        			mMediaState = MEDIA_STATE_OPENING;

        			// Same 5000 ms start timeout as in onHorizontalScrollStopped.
        			handler.postDelayed(new Runnable() {
						public void run() {
							if (mPlaybackChannel < 0 && mMediaState == MEDIA_STATE_OPENING) {
					        	Debug.d(TAG_PB,  "mMediaState:: -->MEDIA_STATE_STOPPED @mPlaybackChannel < 0", new Throwable());
								mMediaState = MEDIA_STATE_STOPPED;
	
								Toast toast = Toast.makeText(PlaybackSmartActivity.this,
										getText(R.string.tips_play_record_timeout), Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
			                invalidateOptionsMenu();
			                changePlaySwitch();
						}
					}, PLAYCONTROL_TIMEOUT);
				}
			}
			else {
				// playPause disables the switch until the pause reply re-enables it.
				if (mCamera != null) {
		        	Debug.d(TAG_PB,  "[REQ]::AVIOCTRL_RECORD_PLAY_PAUSE::mMediaState="+mMediaState, new Throwable());
					playPause();
				}
			}
			invalidateOptionsMenu();
			changePlaySwitch();
		}
	};


	/**
	 * Stops any playback that is not already stopped: the stop request goes out, the channel
	 * closes and the state becomes STOPPED without waiting for the reply.
	 */
	private View.OnClickListener btnPlayStopListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mMediaState != MEDIA_STATE_STOPPED) {
				if (mPlaybackChannel >= 0) {
	            	if (mCamera != null) {
	            		if (mEvtTime2 != null) {
	    		        	Debug.d(TAG_PB,  "[REQ]::AVIOCTRL_RECORD_PLAY_STOP", new Throwable());
	    		        	playStop();
	    				}
	                    mCamera.stopListening(mPlaybackChannel);
	                    mCamera.stopShow(mPlaybackChannel);
	                    mCamera.stop(mPlaybackChannel);
	                    monitor.deattachCamera();
	            	}
				}
				mPlaybackChannel = -1;
	        	Debug.d(TAG_PB,  "mMediaState:: -->MEDIA_STATE_STOPPED @btnPlayNextListener", new Throwable());
				mMediaState = MEDIA_STATE_STOPPED;

				invalidateOptionsMenu();
				changePlaySwitch();
			}
		}
	};

	/**
	 * Requests the device's event list for start to stop; the replies are handled by handler,
	 * which fills eventInfoList and then draws the timelines.
	 */
	private void searchEventList(long start,long stop, int evtType) {
		if (mCamera != null) {
			// The selection and the selected-time label are cleared before the new list arrives.
			mEvtTime2 = null;
			mPlayIndex = -1;
	    	if( txtSelectedTime!=null ) {
	    		txtSelectedTime.setText("");
	    	}
			mStartTime = start;
			mStopTime = stop;
			
			// Only the low byte of evtType is sent, which holds for 2, the all-types value used
			// here.
			byte evtTypeByte = (byte) evtType;

			// Sent on channel 0 of the camera session; the payload names mCameraChannel, the
			// window and the type.
			mCamera.sendIOCtrl(
	        		0, 
	        		AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ, 
	        		AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseConent(mCameraChannel, start, stop, evtTypeByte, (byte) 0));
			mIsSearchingEvent = true;
			
			if(progressBar!=null) {
				progressBar.setVisibility(View.VISIBLE);
			}
	    	isProgressBaring = true;
	    	// The list is cleared after the request is sent; replies are handled on this same main
	    	// thread, so none can be added before the clear.
	    	eventInfoList.clear();
		}
	}
	/**
	 * Returns the index of the event nearest trimed, or -1 for a missing or empty list.
	 */
	private int searchRecentEvent(long trimed) {
		
		int index = -1;

		if( mEventList==null || mEventList.size()==0 ) {
			return index;
		}
		long min_diff = Long.MAX_VALUE;
		
		// Scanning from the last index down, the scan ends at the first event that is not nearer
		// than the best so far, so it finds the nearest only on a sorted list.
		for( int i = mEventList.size()-1;i>=0;--i ) {
			EventListActivity.EventInfo ei = mEventList.get(i);
			
			AVIOCTRLDEFs.STimeDay stime = ei.EventTime;
			long diff = Math.abs(stime.getTimeInMillis()-trimed);
			// Example: target 12:00, events scanned at 08:00, 11:30 and 15:00 give 240, 30 and 180
			// minutes, so the scan stops at 15:00 and returns the 11:30 index.
			if( min_diff<=diff ) {
				break;
			}
			min_diff = diff;
			index = i;
		}
		return index;
	}

	/**
	 * Stops any playback and selects the event at mPlayIndex+1 without starting it; the play
	 * switch starts it.
	 */
	private View.OnClickListener btnPlayPrevListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index;
			// With nothing selected, the event nearest the middle of the base day is taken as the
			// starting index before stepping.
			if( mPlayIndex==-1 ) {
				long trimed = cal_base.getTimeInMillis();
				index = searchRecentEvent(trimed+HALFDAY_MSEC);
				if( index==-1 ) {
			    	Toast toast = Toast.makeText(PlaybackSmartActivity.this,getText(R.string.tips_event_not_exist) , Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return;
				}
				else {
					mPlayIndex = index;
				}
			}
	    	
			// Playback is closed and STOPPED set without waiting for the stop reply.
			if (mMediaState != MEDIA_STATE_STOPPED) {
				if (mPlaybackChannel >= 0) {
	            	if (mCamera != null) {
	                    mCamera.stopListening(mPlaybackChannel);
	                    mCamera.stopShow(mPlaybackChannel);
	                    mCamera.stop(mPlaybackChannel);
	                    monitor.deattachCamera();
	            	}
				}
				mPlaybackChannel = -1;
				if (mEvtTime2 != null) {
		        	Debug.d(TAG_PB,  "[REQ]::AVIOCTRL_RECORD_PLAY_STOP", new Throwable());
					playStop();
				}
	        	Debug.d(TAG_PB,  "mMediaState:: -->MEDIA_STATE_STOPPED @btnPlayPrevListener", new Throwable());
				mMediaState = MEDIA_STATE_STOPPED;
			}
	    	if( mEventList!=null && mEventList.size()>0 ) {
	    		// mPlayIndex番目から古いほうに向けてイベントタイムを辿る
				int i = mPlayIndex+1;
				// At the last index nothing is selected and mPlayIndex stays where it was.
				if( i<mEventList.size() ) {
					
					mPlayIndex = i;	
					EventListActivity.EventInfo info = mEventList.get(mPlayIndex);
					mEvtTime2 = info.EventTime;
				
					selectedEventTime(mEvtTime2);
					selectEvent(mEvtTime2);

	    		}
	    		else {
	    			int num = mEventList.size();
	    		}
	    	}
		}
	};

	/**
	 * Same as the prev button but steps to mPlayIndex-1; at index 0 nothing further is selected.
	 */
	private View.OnClickListener btnPlayNextListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index;
			if( mPlayIndex==-1 ) {
				long trimed = cal_base.getTimeInMillis();
				index = searchRecentEvent(trimed+HALFDAY_MSEC);
				if( index==-1 ) {
					Toast toast = Toast.makeText(PlaybackSmartActivity.this,getText(R.string.tips_event_not_exist) , Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
			    	return;
	    		}
				else {
					mPlayIndex = index;
				}
			}
	    	
			// Playback is closed and STOPPED set without waiting for the stop reply.
			if (mMediaState != MEDIA_STATE_STOPPED) {
				if (mPlaybackChannel >= 0) {
	            	if (mCamera != null) {
	                    mCamera.stopListening(mPlaybackChannel);
	                    mCamera.stopShow(mPlaybackChannel);
	                    mCamera.stop(mPlaybackChannel);
	                    monitor.deattachCamera();
	            	}
				}
				mPlaybackChannel = -1;
				if (mEvtTime2 != null) {
		        	Debug.d(TAG_PB,  "[REQ]::AVIOCTRL_RECORD_PLAY_STOP", new Throwable());
					playStop();
				}
	        	Debug.d(TAG_PB,  "mMediaState:: -->MEDIA_STATE_STOPPED @btnPlayNextListener", new Throwable());
				mMediaState = MEDIA_STATE_STOPPED;
			}
	    	if( mEventList!=null && mEventList.size()>0 ) {
	    		// mPlayIndex番目から新しいほうに向けてイベントタイムを辿る
				int i = mPlayIndex-1;
				// The new selection is shown in the label and the minutes timeline moves onto it.
				if(i>=0) {
					
					mPlayIndex = i;	

					EventListActivity.EventInfo info = mEventList.get(mPlayIndex);
					mEvtTime2 = info.EventTime;
					
					selectedEventTime(mEvtTime2);

					selectEvent(mEvtTime2);
	    		}
	    	}
		}
	};

    private boolean isMakeGraph = false;
    private static final int DAYS_TABLE=7;
	/**
	 * Toggles the graph panel: a shown panel becomes INVISIBLE, a GONE or INVISIBLE one becomes
	 * VISIBLE.
	 */
	private View.OnClickListener btnGraphListener = new View.OnClickListener() {
		public void onClick(View v) {
			if( panelGraph==null ) {
				return;
			}
			int visible = panelGraph.getVisibility();
			switch( visible ) {
			case View.VISIBLE:
				isMakeGraph = true;
	  		    panelGraph.setVisibility(View.INVISIBLE);
				break;
			case View.GONE:
			case View.INVISIBLE:
				panelGraph.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	/**
	 * Behaves exactly as btnGraphListener, so both buttons toggle the same panel.
	 */
	private View.OnClickListener btnGraphCloseListener = new View.OnClickListener() {
		public void onClick(View v) {
			if( panelGraph==null ) {
				return;
			}
			int visible = panelGraph.getVisibility();
			switch( visible ) {
			case View.VISIBLE:
				isMakeGraph = true;
	  		    panelGraph.setVisibility(View.INVISIBLE);
				break;
			case View.GONE:
			case View.INVISIBLE:
				panelGraph.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	/**
	 * Centres the minutes view on the selected event, or on noon of the base day when nothing is
	 * selected. The landscape layout has no timeline views, so nothing is set up there.
	 */
	private void setupEventList() {
		// The origin is the day of the selected event, or of cal_base when none is selected, as
		// trimmed by CalendarUtil.getCalTrim.
		if( mEventList!=null && minutesImageView!=null ) {
			long time = 0;
			
			if( mPlayIndex==-1 ) {
				Calendar cal = CalendarUtil.getCalTrim(cal_base);
				time = cal.getTimeInMillis();
			}
			else {
				Calendar cal = CalendarUtil.getCalTrim(mEventList.get(mPlayIndex).EventTime);
				time = cal.getTimeInMillis();
			}
			mOriginMinutesView = time;
	  		// DAYS_TABLE (7) matches the seven-day search windows used by onCreate and the search
	  		// dialog.
	  		minutesImageView.setEvents(mEventList, mOriginMinutesView,DAYS_TABLE);
	  		
	  	    // The scroll is posted, so it runs after the new events have been set and the view has
	  	    // been handled by the UI thread.
	  	    minutesScrollView.post(new Runnable() {
	  	    	public void run() {
	  	    		if( mPlayIndex==-1 ) {
	  	    			minutesScrollView.scrollTo(minutesImageView.getScrollX(cal_base.getTimeInMillis()+HALFDAY_MSEC),0);
	  	    			dispGraphTime(cal_base.getTimeInMillis()+HALFDAY_MSEC);
	  	    		}
	  	    		else {
	  	    			minutesScrollView.scrollTo(minutesImageView.getScrollX(mEventList.get(mPlayIndex).Time),0);
	  	    			dispGraphTime(mEventList.get(mPlayIndex).Time);
	  	    		}
	  	    	}
	  	    });
		
			// The hours strip gets the whole searched window and the base day, and scrolls to the
			// base day or to the selected event.
			hoursImageView.setEvents(mEventList, mStartTime, mStopTime, cal_base.getTimeInMillis());

		  	hoursScrollView.post(new Runnable() {
		  			    	public void run() {
		  					 if( mPlayIndex == -1 ) {
		  					hoursScrollView.scrollTo(hoursImageView.getScrollX(cal_base.getTimeInMillis()),0);
		  			    		}
		  			    		else {
		  			    			hoursScrollView.scrollTo(hoursImageView.getScrollX(mEventList.get(mPlayIndex).Time),0);
		  			    		}
		  			    	}
		  			    });
		}
	}

	/**
	 * Lets the user pick a date and searches events from three days before it to four days after.
	 */
	private void showCustomSearch() {
        final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.HoloAlertDialog)).create();
        
        dlg.setTitle(getText(R.string.dialog_EventSearch));
        
        dlg.setIcon(android.R.drawable.ic_dialog_info);
        
        View view = dlg.getLayoutInflater().inflate(R.layout.select_date, null);
        
        dlg.setView(view);
        
        final Button btnStartDate = view.findViewById(R.id.btnStartDate);
        Button btnOk = view.findViewById(R.id.btnOK);
        Button btnCancel = view.findViewById(R.id.btnCancel);

        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        
        // get start default day
        mStartSearchCalendar = Calendar.getInstance();
        // The default date is today at 00:00 local time.
        mStartSearchCalendar.set(Calendar.HOUR_OF_DAY,0);
		mStartSearchCalendar.set(Calendar.MINUTE, 0);
		mStartSearchCalendar.set(Calendar.SECOND, 0);
		mStartSearchCalendar.set(Calendar.MILLISECOND, 0);
        
        String strTimeStart = dateFormat.format(mStartSearchCalendar.getTime());
        
        btnStartDate.setText(strTimeStart);

        ArrayAdapter typeAdapter = ArrayAdapter.createFromResource(this, R.array.event_type, R.layout.search_event_myspinner);
        typeAdapter.setDropDownViewResource(R.layout.search_event_myspinner);

		// Changing the date keeps hour and minute at the 00:00 set above and seconds at 0.
		final DatePickerDialog.OnDateSetListener startDateOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            	mStartSearchCalendar.set(year, monthOfYear, dayOfMonth, 
		        		mStartSearchCalendar.get(Calendar.HOUR_OF_DAY), 
		        		mStartSearchCalendar.get(Calendar.MINUTE),
		        		0);
            	String strTime = dateFormat.format(mStartSearchCalendar.getTime());
		        btnStartDate.setText(strTime);
            }
		};
		

		btnStartDate.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Calendar calendar = mStartSearchCalendar;
		        new DatePickerDialog(PlaybackSmartActivity.this, startDateOnDateSetListener, 
		        		calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
		
		// OK closes the dialog and starts a new search; the current selection is dropped by
		// searchEventList.
		btnOk.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		dlg.dismiss();

        		// cal_base takes the same Calendar object; each opening of the dialog makes a
        		// fresh mStartSearchCalendar, so later dialogs do not change it.
        		cal_base = mStartSearchCalendar;
        		
        		// Example: picking day 10 at 00:00 searches from day 7 at 00:00 to day 14 at
        		// 00:00, a seven-day window.
        		long start = mStartSearchCalendar.getTimeInMillis()-(ONE_DAY*3);
            	long stop = mStartSearchCalendar.getTimeInMillis()+(ONE_DAY*4);
        		mEventType = 2; // event_type 2: all types

            	searchEventList(start, stop,mEventType);
        	}
        });
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		dlg.dismiss();
        	}
        });
		
        dlg.show();
    }
	
	/**
	 * Requests playback of mEvtTime2; the reply in handler assigns the channel, and mCamera and
	 * mEvtTime2 must be non-null.
	 */
	private void playStart() {
		Debug.d(TAG_PB,  "===== playStart:["+CalendarUtil.toStringSTimeDay(mEvtTime2)+"]"+getMediaState(), new Throwable());
		
		Debug.d(TAG_PB,  "mCamera.isSessionConnected()="+mCamera.isSessionConnected()
				+", mCamera.isChannelConnected("+mPlaybackChannel+")="+mCamera.isChannelConnected(mPlaybackChannel)
				+", mCamera.isChannelConnected("+mCameraChannel+")="+mCamera.isChannelConnected(mCameraChannel)
				, new Throwable());
		
		// The switch stays disabled until a playback reply or the start timeout re-enables it,
		// which blocks double requests.
		if( btnPlaySwitch!=null ) {
			btnPlaySwitch.setEnabled(false);
		}
        // Start, pause and stop share this RECORD_PLAY_CTRL message and differ only in the
        // command.
        mCamera.sendIOCtrl(
        		0, 
        		AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAY_CTRL, 
        		AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(mCameraChannel,
        				   AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START,
        				   0, mEvtTime2.toByteArray()));
	}
	
	/**
	 * Requests a pause toggle for mEvtTime2; the reply decides whether the state becomes PAUSED or
	 * PLAYING.
	 */
	private void playPause() {
		Debug.d(TAG_PB,  "===== playPause:["+CalendarUtil.toStringSTimeDay(mEvtTime2)+"]"+getMediaState(), new Throwable());
		if( btnPlaySwitch!=null ) {
			btnPlaySwitch.setEnabled(false);
		}
        mCamera.sendIOCtrl(
        		0, 
        		AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAY_CTRL, 
        		AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(mCameraChannel,
        				   AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE,
        				   0, mEvtTime2.toByteArray()));
	}
	
	/**
	 * Requests the device to stop playing mEvtTime2; its reply sets STOPPED and starts any queued
	 * event.
	 */
	private void playStop() {
		Debug.d(TAG_PB,  "===== playStop:["+CalendarUtil.toStringSTimeDay(mEvtTime2)+"]"+getMediaState(), new Throwable());
		if( btnPlaySwitch!=null ) {
			btnPlaySwitch.setEnabled(false);
		}
		mCamera.sendIOCtrl(
				0, 
				AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAY_CTRL, 
				AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(mCameraChannel,
						AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP,
						0, mEvtTime2.toByteArray()));
		
	}
		
	/**
	 * Name of mMediaState for the log lines; STOPPING has no case, so null is returned and printed
	 * as null.
	 */
	private String getMediaState() {
		String ret=null;
		switch( mMediaState ) {
		case MEDIA_STATE_PAUSED:
			ret = "MEDIA_STATE_PAUSED";
			break;
		case MEDIA_STATE_PLAYING:
			ret = "MEDIA_STATE_PLAYING";
			break;
		case MEDIA_STATE_OPENING:
			ret = "MEDIA_STATE_OPENING";
			break;
		case MEDIA_STATE_STOPPED:
			ret = "MEDIA_STATE_STOPPED";
			break;
		default:
			break;
		}
		return ret;
	}

	private void checkActiveNetwork() {
	}

	private void pnlCameraInfo_setVisibility(int setVisibility) {
	}
}
