/*
 * Shared Activity base for the app's screens. It detects Fire TV and Android TV hardware, posts
 * and clears an ongoing notification that returns to the live view, and shows simple alert
 * dialogs. It also turns raw device values into text or numbers: event type codes, NUL-terminated
 * byte strings and packed version integers. The device flag is set per instance in the
 * constructor, and a static flag limits build logging to the first instance in the process.
 */
package jp.co.brivetor.smacame;

import android.app.Activity;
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
import android.util.Log;
import android.view.Display;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import java.util.List;

/**
 * 共通アクティビティークラス.
 */
public class BaseActivity extends Activity {

	private String TAG = "SmaCame";

    /**
     * Maps a numeric event type to its localized label; types 7 to 15, 18 and above, and negative
     * values match no case and return an empty string.
     */
    @SuppressWarnings("unused")
	public static final String getEventType(Context context, int type, boolean isSearch)
    {
    	String evt = "";
        switch (type) {
        // Type 0 shows the all-types label when isSearch is true and the full-time recording label
        // otherwise.
        case 0:
        	evt = context.getText(isSearch ? R.string.evttype_all : R.string.evttype_fulltime_recording).toString();
            break;
        case 1:
        	evt = context.getText(R.string.evttype_motion_detection).toString();
            break;
        case 2:
        	evt = context.getText(R.string.evttype_video_lost).toString();
            break;
        case 3:
        	evt = context.getText(R.string.evttype_io_alarm).toString();
            break;
        case 4:
        	evt = context.getText(R.string.evttype_motion_pass).toString();
            break;
        case 5:
        	evt = context.getText(R.string.evttype_video_resume).toString();
            break;
        case 6:
        	evt = context.getText(R.string.evttype_io_alarm_pass).toString();
            break;
        case 16:
        	evt = context.getText(R.string.evttype_expt_reboot).toString();
            break;
        case 17:
        	evt = context.getText(R.string.evttype_sd_fault).toString();
            break;
        }

        return evt;
    }

    /**
     * Set in the constructor when the device reports manufacturer Amazon and a model beginning
     * with AFT.
     */
    public boolean isAmazonFireTV = false;
	/**
	 * Read by stopOnGoingNotification to decide whether notification id 1 is also cancelled.
	 */
	public boolean isAmazon = false;

	public BaseActivity() {
		super();
		if (Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.startsWith("AFT")))
		{
			isAmazonFireTV = true;
		}
		// Build details are logged only when debug logging is enabled for the tag, and the static
		// flag keeps this to the first instance.
		if (Log.isLoggable(TAG, Log.DEBUG))
		{
			if (!isLogManufacturer)
			{
				isLogManufacturer = true;
				Log.d(TAG, "Build.MANUFACTURER=" + Build.MANUFACTURER);
				Log.d(TAG, "Build.MODEL=" + Build.MODEL);
				Log.d(TAG, "Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
			}
		}
	}

	/**
	 * Static, so it is shared by every instance for the life of the process.
	 */
	static boolean isLogManufacturer = false;

	/**
	 * Posts notification id 0, which stopOnGoingNotification cancels, with a tap action that opens
	 * LiveViewActivity.
	 */
	protected void startOnGoingNotification(String Text) {

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		try {
			Intent intent = new Intent(this, LiveViewActivity.class);
			// SINGLE_TOP reuses the live view when it is already on top instead of stacking a
			// second copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// FLAG_IMMUTABLE is required from Android 12 on, and UPDATE_CURRENT replaces the
			// intent of an earlier PendingIntent with request code 0.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setContentTitle(getText(R.string.app_name).toString())
					.setContentText(Text).setSmallIcon(R.drawable.nty_app).setContentIntent(pendingIntent);
			Bitmap bmp= BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			builder.setLargeIcon(bmp);

			// Android 8.0 and later need a channel for each notification, so the id is set only on
			// those versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder.setChannelId("channel_id_running");
			}

			Notification notification = builder.build();
			// The ongoing flag keeps the user from swiping the notification away.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notificationManager.notify(0, notification);
		} catch (Exception e) {Log.e("SmaCame", "startOnGoingNotification error", e);}
	}

	/**
	 * Cancels id 0 in every case, and id 1 only when isAmazon is false.
	 */
	protected void stopOnGoingNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
		if (!isAmazon)
			notificationManager.cancel(1);
	}

    public static void showAlert(Context context, CharSequence title, CharSequence message, CharSequence btnTitle)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(message);
        // The empty listener leaves the button only to close the dialog.
        builder.setPositiveButton(btnTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    /** ユーザ設定値でアラートダイアログを表示する */
    public static void showAlert(Context context, CharSequence title, CharSequence message, CharSequence btnTitle, DialogInterface.OnClickListener lsnr)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(btnTitle, lsnr).show();
    }

    /**
     * Reads bytes up to the first zero, or the whole array if there is none, and casts each byte
     * to a char rather than decoding a charset; ASCII comes out unchanged, but a negative byte is
     * sign-extended, e.g. 0xC3 becomes U+FFC3.
     */
    protected static String getString(byte[] data) {
        StringBuilder temp = new StringBuilder();
        for(int i=0;i<data.length;i++) {
            if(data[i] == 0)
                break;
            temp.append((char)data[i]);
        }
        return temp.toString();
    }

    /**
     * Splits the int into four bytes, most significant first, and joins them with dots, e.g.
     * 0x01020304 gives 1.2.3.4.
     */
    protected String getVersion(int iVersion){
        byte[] bytes = new byte[4];
        StringBuffer sbVersion = new StringBuffer();
        bytes[3] = (byte)(iVersion & 0xff);
        bytes[2] = (byte)(iVersion >>> 8);
        bytes[1] = (byte)(iVersion >>> 16);
        bytes[0] = (byte)(iVersion >>> 24);
        // Masking with 0xff turns a signed byte back into 0 to 255, so 0xFF prints as 255, not -1.
        sbVersion.append(bytes[0] & 0xff);
        sbVersion.append('.');
        sbVersion.append(bytes[1] & 0xff);
        sbVersion.append('.');
        sbVersion.append(bytes[2] & 0xff);
        sbVersion.append('.');
        sbVersion.append(bytes[3] & 0xff);
        return sbVersion.toString();
    }

    /**
     * Uses only the top two bytes, as major plus minor/100, e.g. 0x01020304 gives 1 + 2/100 =
     * 1.02; the lower two bytes are ignored, and a minor of 10 gives 1.1.
     */
    protected float getFloatVersion(int iVersion) {
        byte[] bytes = new byte[4];
        bytes[3] = (byte)(iVersion & 0xff);
        bytes[2] = (byte)(iVersion >>> 8);
        bytes[1] = (byte)(iVersion >>> 16);
        bytes[0] = (byte)(iVersion >>> 24);
        return ((bytes[0] & 0xff) + (float)(bytes[1] & 0xff)/100);
    }

    /** Check if an activity can handle the intent **/
    public static boolean checkImplicitIntent(Context context, Intent intent){
        // Returns true when at least one activity resolves the intent, so callers can check this
        // before starting it.
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        if (list.size() > 0){
            return true;
        }
        return false;
    }

    
    /** ディスプレイサイズサイズの取得 */
    protected Point getDisplaySize() {
    	// Reads the default display's size in pixels into a Point, with x as width and y as
    	// height.
    	Display disp = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		disp.getSize(point);
		return point;
	}

    /**
     * Treats the device as a TV when the system UI mode is television; the log line is written
     * only when debug logging is enabled for the tag.
     */
    protected boolean isAndroidTV() {
        final UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            if (Log.isLoggable(TAG, Log.DEBUG))
			{
                Log.d(TAG, "Running on a TV Device");
			}
			return true;
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG))
			{
                Log.d(TAG, "Running on a non-TV Device");
			}
			return false;
        }
    }

}
