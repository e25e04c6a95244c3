/*
 * Shared base activity for the app. The constructor detects Amazon and Fire TV hardware, and
 * onCreate forces fullscreen before the window content is built. The rest are helpers: event-type
 * labels, a tap-to-open ongoing notification, alert dialogs, firmware version formatting, intent
 * resolution and SSID trimming. The notification helpers work as a pair: start posts under id 0,
 * and stop cancels ids 0 and 1. The static helpers need only a Context, while the instance helpers
 * use the activity's window or system services.
 */
package jp.co.brivetor.smacame;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import java.util.List;

public class BaseCompatActivity extends AppCompatActivity {
	private String TAG = "SmaCame";
	
	public boolean isAmazon = false;
	public boolean isAmazonFireTV = false;

	/**
	 * Static so the build details are logged once per process, not once per activity instance, and
	 * only while debug logging is enabled for TAG.
	 */
	static boolean isLogManufacturer = false;
	
	public BaseCompatActivity() {
		if (Build.MANUFACTURER.equals("Amazon")) {
			isAmazon = true;
			// Fire TV is recognised only by the "AFT" model prefix, and only after the
			// manufacturer matched "Amazon".
			if (Build.MODEL.startsWith("AFT")) {
				isAmazonFireTV = true;
			}
		}

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			if(isLogManufacturer == false) {
				isLogManufacturer = true;
				Log.d(TAG, "Build.MANUFACTURER=" + Build.MANUFACTURER);
				Log.d(TAG, "Build.MODEL=" + Build.MODEL);
				Log.d(TAG, "Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
			}
	    }
	}

	/**
	 * Maps an event code to a localized label. Code 0 depends on isSearch, giving the "all" label
	 * in search and the full-time recording label otherwise. Codes 7 to 15, and any other unlisted
	 * code, return an empty string; for example, 16 gives the reboot label.
	 */
	public static final String getEventType(Context context, int type, boolean isSearch) {
		String evt = "";
		switch(type){
		case 0: evt = context.getText(isSearch ? R.string.evttype_all : R.string.evttype_fulltime_recording).toString(); break;
		case 1: evt = context.getText(R.string.evttype_motion_detection).toString(); break;
		case 2: evt = context.getText(R.string.evttype_video_lost).toString() ; break;
		case 3: evt = context.getText(R.string.evttype_io_alarm).toString(); break;
		case 4: evt = context.getText(R.string.evttype_motion_pass).toString(); break;
		case 5: evt = context.getText(R.string.evttype_video_resume).toString(); break;
		case 6: evt = context.getText(R.string.evttype_io_alarm_pass).toString(); break;
		case 16: evt = context.getText(R.string.evttype_expt_reboot).toString(); break;
		case 17: evt = context.getText(R.string.evttype_sd_fault).toString(); break;
		default: break;
		}
		return evt;
	}
	
	protected void startOnGoingNotification(String Text) {
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			Intent notificationIntent = new Intent(this, LiveViewActivity.class);
			// SINGLE_TOP reuses LiveViewActivity when it is already on top, instead of stacking a
			// second copy.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with request code 0, and
			// FLAG_IMMUTABLE is required when targeting Android 12 and later.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setContentTitle(getText(R.string.app_name).toString())
					.setContentText(Text)
					.setSmallIcon(R.drawable.nty_app)
					.setContentIntent(contentIntent);
					
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			builder.setLargeIcon(bmp);
            // From Android 8, the notification is shown only if this channel id is registered with
            // the NotificationManager.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("channel_id_running");
            }
            Notification notification = builder.build();

            // The ongoing flag keeps the user from swiping the notification away, so
            // stopOnGoingNotification is the way to remove it.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
			// Id 0 means a repeat call replaces the current text instead of adding another
			// notification.
			notificationManager.notify(0, notification);
		} catch (Exception e) {
			Log.e("SmaCame", "startOnGoingNotification error", e);
		}
	}

	protected void stopOnGoingNotification() {
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling an id that was never posted has no effect, so both calls are harmless.
		notificationManager.cancel(0);
		notificationManager.cancel(1);
	}
	
	public static void showAlert(Context context, CharSequence title, CharSequence message, CharSequence btnTitle) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        // The empty listener is there only to get a button; the dialog dismisses itself on click.
        alertBuilder.setPositiveButton(btnTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();	
	}
	
	public static void showAlert(Context context, CharSequence title, CharSequence message, CharSequence btnTitle, DialogInterface.OnClickListener lsnr) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(btnTitle, lsnr).show();
	}
	
	/**
	 * Reads up to the first zero byte, or the whole array if there is none. Each byte is widened
	 * to char without charset decoding, so only ASCII text comes out unchanged.
	 */
	protected static String getString(byte[] data) {
		StringBuilder builder = new StringBuilder();
		for(int i=0; i<data.length; i++) {
			if(data[i] == 0) {
				break;
			}
			builder.append((char) data[i]);
		}
		return builder.toString();
	}

	protected String getVersion(int v) {
		byte[] bb = new byte[4];
		bb[3] = (byte) (v >>> 0);
		bb[2] = (byte) (v >>> 8);
		bb[1] = (byte) (v >>> 16);
		bb[0] = (byte) (v >>> 24);
		return new StringBuffer()
        	.append(bb[0] & 0xFF)
        	.append('.')
			.append(bb[1] & 0xFF)
	        .append('.')
	        .append(bb[2] & 0xFF)
	        .append('.')
	        .append(bb[3] & 0xFF)
	        .toString();
	}

	protected float getFloatVersion(int v) {
		// Treats the top byte as major and the next as minor, so 0x010A0000 becomes 1*100+10=110
		// and returns 1.1. A minor of 100 or more carries into the major, so 0x01640000 returns
		// 2.0.
		int integer = (((byte)(v >>> 24)) & 0xFF ) * 100 + (((byte)(v >>> 16)) & 0xFF );
		float floatVersion = (float)(integer / 100.0);
		Debug.d(TAG, "getFloatVersion:(floatVersion):"+floatVersion);
		return floatVersion;
	}
	
	public static boolean checkImplicitIntent(Context context, Intent intent) {
	    boolean ret = false;

	    PackageManager pm = context.getPackageManager();
	    List<ResolveInfo> lists = pm.queryIntentActivities(intent, 0);
	    // True when at least one activity resolves the intent, which lets callers check before
	    // calling startActivity.
	    ret = lists.size() > 0 ? true : false;

	    return ret;
	}

	protected Point getDisplaySize() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the fullscreen flag is already on the decor view when
		// subclasses build their layouts.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);	
	
		super.onCreate(savedInstanceState);
	}

	protected boolean isAndroidTV() {
	    boolean isTV = false;

	    UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
	    // Relies only on the UI mode, independent of the Amazon fields set in the constructor.
	    if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
	    	isTV = true;
	        if (Log.isLoggable(TAG, Log.DEBUG)) {
	            Log.d(TAG, "Running on a TV Device");
	        }
	    } else {
	        if (Log.isLoggable(TAG, Log.DEBUG)) {
	            Log.d(TAG, "Running on a non-TV Device");
	        }
	    }

	    return isTV;
	}

	protected String trimSsid(String ssid) {
		// Strips one pair of surrounding double quotes, so "\"Home\"" becomes Home; any other
		// string is returned unchanged.
		if(ssid.startsWith("\"") && ssid.endsWith("\"")){
		   return ssid.substring(1, ssid.length()-1);
		}		
		return ssid;
	}
}
