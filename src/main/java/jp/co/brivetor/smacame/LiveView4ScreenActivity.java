/*
 * Loads the stored camera records from the SQLite "device" table into two shared static lists,
 * then shows them four per page in four fragment containers. Each page change stops the four
 * current slot fragments and replaces all four containers in one transaction, using a play
 * fragment for each camera or a placeholder fragment for an empty slot. Paging state (mPageNo,
 * mPageNoMax) is shared by the prev/next buttons, which exist only in the TV layout, and by
 * horizontal flings. If reading the snapshot blobs fails during the first load, a preference is
 * written and the list is reloaded without the snapshot column.
 */
package jp.co.brivetor.smacame;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.AbstractWindowedCursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LiveView4ScreenActivity extends FragmentActivity {

	public static final String TAG = "SmaCame4";

	/**
	 * 2 * 1024 * 1024 = 2,097,152 bytes, used as the cursor window size so that rows carrying
	 * large snapshot blobs can be fetched.
	 */
	private static final long windowSizeBytes = (2 * 1024 * 1024);	

	/**
	 * Set to true after a failed first load; once true, the query leaves out the "snapshot" column
	 * and no bitmaps are decoded.
	 */
	private boolean isNoThumbnail = false;

	/**
	 * Static, so the lists outlive this instance; initCameraList clears and refills both, and
	 * index i in each refers to the same database row.
	 */
	public static List<MyCamera> CameraList = new ArrayList<MyCamera>();
	public static List<DeviceInfo> DeviceList = Collections.synchronizedList(new ArrayList<DeviceInfo>());
	
	/**
	 * mPageNoMax is (CameraList.size() - 1) / 4; for 9 cameras that is 2, giving pages 0..2 that
	 * show cameras 0-3, 4-7 and 8. With no cameras, Java integer division gives (0 - 1) / 4 = 0,
	 * so one page of empty slots.
	 */
	private static final int CAMERA_PER_PAGE = 4;
	private int mPageNo = 0;
	private int mPageNoMax = 0;
	
	/**
	 * The four slots hold either a PlayOneCameraFragment or a NoCameraFragment; initFragment calls
	 * stopPlay on each before replacing it.
	 */
	private OneCameraFragment playOneCamera_1 = null;
	private OneCameraFragment playOneCamera_2 = null;
	private OneCameraFragment playOneCamera_3 = null;
	private OneCameraFragment playOneCamera_4 = null;
	
	/**
	 * Set at the start of onCreate, then read when choosing the layout, when building fragment
	 * arguments and when loading event_notification.
	 */
	public static boolean isAndroidTV = false;

	private GestureDetector gestureDetector;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	
	// btnPrev
	private OnClickListener btnPrevOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Debug.v("dispatch", "btnPrevOnClickListener@GlnkPlay4SplitActivity");
			
			// Moves back one page and adjusts the buttons: prev is hidden on page 0 and next is
			// shown again. The toast is 1-based, so mPageNo 1 with mPageNoMax 2 shows "2/3 page".
			if (mPageNo > 0) {
			
				mPageNo--;
				initFragment(mPageNo);
				custom_toast((mPageNo+1)+"/"+(mPageNoMax+1)+" page");
				if (mPageNo==0) {
					btnPrev.setVisibility(View.GONE);
				}
				if (mPageNo!=mPageNoMax) {
					btnNext.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	// btnNext
	private OnClickListener btnNextOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Debug.v("dispatch", "btnCNextOnClickListener@GlnkPlay4SplitActivity");

			// Mirror of the prev handler: next is hidden on the last page and prev is shown once
			// past page 0.
			if (mPageNo < mPageNoMax) {
				
				mPageNo++;
				initFragment(mPageNo);
				custom_toast((mPageNo+1)+"/"+(mPageNoMax+1)+" page");
				if (mPageNo==mPageNoMax) {
					btnNext.setVisibility(View.GONE);
				}
				if (mPageNo>0) {
					btnPrev.setVisibility(View.VISIBLE);
				}
			}
		}
	};	

	//======================================== activity functions ========================================

	// onCreate()
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Debug.w(TAG, "----- onCreate -----");

		// full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// show over the lock screen and turn the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				 | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// setting
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Must run before initContentView, because the layout choice depends on it.
		isAndroidTV = isAndroidTV();
		
		// content view

		Configuration cfg = getResources().getConfiguration();
		initContentView(cfg);

		// init cameralist

		try {
	        // Both caught exceptions are handled the same way: the flag is set, stored under the "
	        // NoThumbnail" key with a synchronous commit, and the load is repeated without the
	        // snapshot column. An exception thrown by the retry is not caught.
	        initCameraList(true);
		} catch (SQLiteBlobTooBigException e) {
			// set no thumbnail
			isNoThumbnail = true;
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(" NoThumbnail", isNoThumbnail);
			editor.commit();
			
	        initCameraList(true);
		} catch (IllegalStateException e) {
			// set no thumbnail
			isNoThumbnail = true;
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(" NoThumbnail", isNoThumbnail);
			editor.commit();
			
	        initCameraList(true);
		} 
		
		// Derived here, after the list is loaded, so that paging bounds match the number of
		// cameras.
		if (CameraList!=null) {
			mPageNoMax = (CameraList.size()-1) / CAMERA_PER_PAGE;
		}
		Debug.d(TAG, "mPageNomax="+mPageNoMax);
		
		// The buttons are found only in the TV layout and stay null otherwise, hence the null
		// checks.
		if (mPageNo == 0 && btnPrev != null) {
			btnPrev.setVisibility(View.GONE);
		}
		
		if (mPageNo == mPageNoMax && btnNext != null) {
			btnNext.setVisibility(View.GONE);
		}		
		
		// fragment
		initFragment(mPageNo);
	}

	// onDestroy()
	@Override
	protected void onDestroy() {

		super.onDestroy();
		
	}

	// onStart()
	@Override
	protected void onStart() {

		super.onStart();

	}
	
	// onStop()
	@Override
	protected void onStop() {

		super.onStop();
	}

	// onPause()
	@Override
	protected void onPause() {

		super.onPause();
	}

	// onResume()
	@Override
	protected void onResume() {

		super.onResume();
	}

	// initContentView()
	private void initContentView(Configuration cfg) {
		
		// Only the TV branch attaches the prev/next listeners, so the other layouts page by swipe
		// alone. For an orientation that is neither landscape nor portrait, no content view is set
		// here.
		if (isAndroidTV) {
			setupPortraitView(true);
			setContentView(R.layout.live_view_tv_4screen);
			
			btnPrev = findViewById(R.id.btn_prev);
			btnPrev.setOnClickListener(btnPrevOnClickListener);
			btnNext = findViewById(R.id.btn_next);
			btnNext.setOnClickListener(btnNextOnClickListener);
			
		} else if (cfg.orientation==Configuration.ORIENTATION_LANDSCAPE) {
			setupLandscapeView(true);
			setContentView(R.layout.live_view_landscape_4screen);
		} else if (cfg.orientation==Configuration.ORIENTATION_PORTRAIT) {
			setupPortraitView(true);
			setContentView(R.layout.live_view_portrait_4screen);
		}
		
		// Recreated on every call, including after a configuration change.
		gestureDetector = new GestureDetector(this, new GestureListener());
	}

	// onConfigurationChanged()
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// setContentView replaces the view tree, so the fragments for the current page are rebuilt
		// into the new containers.
		initContentView(newConfig);
		initFragment(mPageNo);
	}

	// onActivityResult()
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	// initFragment
	private void initFragment(int pageno) {
		
		if (playOneCamera_1 != null) {
			playOneCamera_1.stopPlay();
		}
		if (playOneCamera_2 != null) {
			playOneCamera_2.stopPlay();
		}
		if (playOneCamera_3 != null) {
			playOneCamera_3.stopPlay();
		}
		if (playOneCamera_4 != null) {
			playOneCamera_4.stopPlay();
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		int no = 0;
		
		no = pageno * CAMERA_PER_PAGE;
		
		MyCamera camera = getMyCameraByNo(no);
		if (camera != null) {
			Bundle args = new Bundle();
			args.putString("name", camera.getName());
			args.putString("uid",  camera.getUID());
			args.putString("pswd", camera.getPassword());
			args.putBoolean("isAndroidTV", isAndroidTV);
			playOneCamera_1 = new PlayOneCameraFragment();
			playOneCamera_1.setArguments(args);
			ft.replace(R.id.fragment_container_1, playOneCamera_1);
		} else {
			Bundle args = new Bundle();
			args.putBoolean("isAndroidTV", isAndroidTV);
			playOneCamera_1 = new NoCameraFragment();
			playOneCamera_1.setArguments(args);
			ft.replace(R.id.fragment_container_1, playOneCamera_1);
		}
		
		camera = getMyCameraByNo(no+1);
		if (camera != null) {
			Bundle args = new Bundle();
			args.putString("name", camera.getName());
			args.putString("uid",  camera.getUID());
			args.putString("pswd", camera.getPassword());
			args.putBoolean("isAndroidTV", isAndroidTV);
			playOneCamera_2 = new PlayOneCameraFragment();
			playOneCamera_2.setArguments(args);
			ft.replace(R.id.fragment_container_2, playOneCamera_2);
		} else {
			Bundle args = new Bundle();
			args.putBoolean("isAndroidTV", isAndroidTV);
			playOneCamera_2 = new NoCameraFragment();
			playOneCamera_2.setArguments(args);
			ft.replace(R.id.fragment_container_2, playOneCamera_2);
		}
		
		camera = getMyCameraByNo(no+2);
		if (camera != null) {
			Bundle args = new Bundle();
			args.putString("name", camera.getName());
			args.putString("uid",  camera.getUID());
			args.putString("pswd", camera.getPassword());
			args.putBoolean("isAndroidTV", isAndroidTV);
			playOneCamera_3 = new PlayOneCameraFragment();
			playOneCamera_3.setArguments(args);
			ft.replace(R.id.fragment_container_3, playOneCamera_3);
		} else {
			Bundle args = new Bundle();
			args.putBoolean("isAndroidTV", isAndroidTV);
			playOneCamera_3 = new NoCameraFragment();
			playOneCamera_3.setArguments(args);
			ft.replace(R.id.fragment_container_3, playOneCamera_3);
		}
		
		camera = getMyCameraByNo(no+3);
		if (camera != null) {
			Bundle args = new Bundle();
			args.putString("name", camera.getName());
			args.putString("uid",  camera.getUID());
			args.putString("pswd", camera.getPassword());
			args.putBoolean("isAndroidTV", isAndroidTV);
			playOneCamera_4 = new PlayOneCameraFragment();
			playOneCamera_4.setArguments(args);
			ft.replace(R.id.fragment_container_4, playOneCamera_4);
		} else {
			Bundle args = new Bundle();
			args.putBoolean("isAndroidTV", isAndroidTV);
			playOneCamera_4 = new NoCameraFragment();
			playOneCamera_4.setArguments(args);
			ft.replace(R.id.fragment_container_4, playOneCamera_4);
		}
		
		// Each page change adds a back stack entry, but onBackPressed finishes the activity after
		// super, so a back press leaves the screen.
		ft.addToBackStack(""); 
		ft.commit();

	}

	// initCameraList
	private void initCameraList(boolean bFirstTime) {

		if (bFirstTime == true) {

			DatabaseManager dbmgr = new DatabaseManager(this);
			SQLiteDatabase db = dbmgr.getReadableDatabase();
			AbstractWindowedCursor cursor = null;
			if (!isNoThumbnail) {
				cursor = (AbstractWindowedCursor) db.query("device", new String[] { BaseColumns._ID, // 0
								"dev_nickname", // 1
								"dev_uid", // 2
								"dev_name", // 3
								"dev_pwd", // 4
								"view_acc", // 5
								"view_pwd", // 6
								"event_notification", // 7
								"camera_channel", // 8
								"snapshot", // 9
								"ask_format_sdcard", // 10
								"vendor", // 11
								"model", //12 
								"ask_password" }, //13
						null, null, null, null, null);
			} else {
				cursor = (AbstractWindowedCursor) db.query("device", new String[] { BaseColumns._ID, // 0
								"dev_nickname", // 1
								"dev_uid", // 2
								"dev_name", // 3
								"dev_pwd", // 4
								"view_acc", // 5
								"view_pwd", // 6
								"event_notification", // 7
								"camera_channel", // 8
								"ask_format_sdcard", // 9
								"vendor", // 10
								"model", //11
								"ask_password" }, //12
						null, null, null, null, null);
				
			}
			
			// should set windowsize for SQLite fetch Bitmap data(>=2M bytes)
			try {
				Debug.d(TAG, "windowSizeBytes=" + windowSizeBytes);
				CompatApiHelper.placeholder();
				// Replaces the cursor's window before the first row is read. When the constructor
				// is missing, the error is swallowed and the default window stays.
				CursorWindow cw = CompatApiHelper.createCursorWindow("test", windowSizeBytes);
				cursor.setWindow(cw);
			} catch (NoSuchMethodError e) {

			}

			// Rows are read lazily in the loop below, so a blob failure can leave the lists partly
			// filled; clearing here makes the retry from onCreate start from empty lists.
			DeviceList.clear();
			CameraList.clear();

			try {
				while (cursor.moveToNext()) {
					long _id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
					String nickname = cursor.getString(cursor.getColumnIndex("dev_nickname"));
					String dev_uid = cursor.getString(cursor.getColumnIndex("dev_uid"));
					String view_acc = cursor.getString(cursor.getColumnIndex("view_acc"));
					String view_pwd = cursor.getString(cursor.getColumnIndex("view_pwd"));
					int event_notification = cursor.getInt(cursor.getColumnIndex("event_notification"));
					// On TV, values above 1 are lowered to 1; for example, 3 becomes 1.
					if (isAndroidTV && event_notification>1) {
						event_notification = 1;
					}
					int camera_channel = cursor.getInt(cursor.getColumnIndex("camera_channel"));
					int ask_format_SDCard = cursor.getInt(cursor.getColumnIndex("ask_format_sdcard"));
				
					Bitmap snapshot = null;
					// The snapshot stays null when the column is skipped or the blob is null or
					// empty.
					if (!isNoThumbnail) {
						byte[] bm_byte = cursor.getBlob(cursor.getColumnIndex("snapshot"));
						if (bm_byte != null && bm_byte.length > 0) {
							snapshot = DatabaseManager.getBitmapFromByteArray(bm_byte);
						}
					}
					String vendor = cursor.getString(cursor.getColumnIndex("vendor"));
					String model = cursor.getString(cursor.getColumnIndex("model"));
					int ask_password = cursor.getInt(cursor.getColumnIndex("ask_password"));
				
					MyCamera camera = new MyCamera(nickname, dev_uid, view_acc, 
							view_pwd, vendor, model, 1, ask_password);

					DeviceInfo deviceinfo = new DeviceInfo(_id, camera.getUUID(), nickname, dev_uid,
							view_acc, view_pwd, "", event_notification, camera_channel, snapshot);
				
					// Only the stored value 1 turns the format tip on; any other value leaves it
					// off.
					deviceinfo.ShowTipsForFormatSDCard = (ask_format_SDCard==1);
				
					DeviceList.add(deviceinfo);
					CameraList.add(camera);

				}
			} finally {
				// Runs on failure too, so the cursor and database are closed before the exception
				// reaches onCreate and the retry opens new ones.
				cursor.close();
				db.close();
			}

		}
		
	}
	
	//	landscape
	private void setupLandscapeView(final boolean runSoftwareDecode) {

	}

	//	portrait
	private void setupPortraitView(final boolean runSoftwareDecode) {
		
	}

	private boolean isAndroidTV() {
		// Detection rests only on the current UI mode type; the log lines are written only when
		// the tag is loggable at DEBUG.
		UiModeManager uiModeManager = (UiModeManager)getSystemService(UI_MODE_SERVICE);
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Debug.d(TAG, "Running on a TV Device");
			}
			return true;
		} else {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Debug.d(TAG, "Running on a non-TV Device");
			}
		}
		return false;
	}

	//	onBackPressed
	@Override
	public void onBackPressed() {
		// RESULT_OK is reported to the caller whether or not super already popped a fragment.
		super.onBackPressed();
		
		setResult(RESULT_OK);
		finish();
	}

	//	getMyCameraByNo
	private MyCamera getMyCameraByNo(int pos) {
		
		// Returns null for an empty list or any pos at or beyond the size, and initFragment turns
		// that into a NoCameraFragment.
		Debug.d(TAG, "getDeviceInfoByNo("+pos+"):CameraList.size()="+CameraList.size());
		if (CameraList != null && CameraList.size() > 0 && pos < CameraList.size()) {
			return CameraList.get(pos);
		} else {
			return null;
		}
	}
	
	//	onTouchEvent
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
		Debug.d(TAG, "dispatch onTouchEvent  GlnkPlay4SplitActivity");
        // Every touch that reaches the activity is sent to the detector, which calls onSwipeRight
        // or onSwipeLeft through GestureListener.
        return gestureDetector.onTouchEvent(evt);
    }
	
    //	onSwipeRight()
	public void onSwipeRight() {
		Debug.v("dispatch", "onSwipeRight@GlnkPlay4SplitActivity");
		// Same page bounds as the prev button; button visibility is left unchanged here.
		if (mPageNo > 0) {
			mPageNo--;
			initFragment(mPageNo);
			custom_toast((mPageNo+1)+"/"+(mPageNoMax+1)+" page");
		}
	}
	
    //	onSwipeLeft()
	public void onSwipeLeft() {
		Debug.v("dispatch", "onSwipeLeft@GlnkPlay4SplitActivity");
		// Same page bounds as the next button.
		if (mPageNo < mPageNoMax) {
			mPageNo++;
			initFragment(mPageNo);
			custom_toast((mPageNo+1)+"/"+(mPageNoMax+1)+" page");
		}
	}	
	
    private final class GestureListener extends SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
        	Debug.v("dispatch", "onDown@GlnkPlay4SplitActivity");
            // Returning true claims the gesture, so the detector keeps tracking it and can report
            // a fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	Debug.v("dispatch", "onFling@GlnkPlay4SplitActivity, e1="+e1+", e2="+e2);
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Both the horizontal distance and the horizontal speed must exceed 100. For
                // example, a move from x=500 to x=300 at -800 px/s gives diffX = -200, which
                // counts as a left swipe and goes to the next page.
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                    	onSwipeRight();
                    } else {
                    	onSwipeLeft();
                    }
                    result = true;
                }
            } catch (Exception exception) {
            	// Any exception is logged, and the fling is reported as not handled.
            	Debug.e("dispatch", "onFling error", exception);
                exception.printStackTrace();
            }
            return result;
        }
    }
	
    /**
     * Shows a short toast centred on the screen; it is used for the page indicator.
     */
    private void custom_toast(String str) {
    	Toast toast = Toast.makeText(LiveView4ScreenActivity.this, str, Toast.LENGTH_SHORT);
    	toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
    	toast.show();				    								
    }

}
