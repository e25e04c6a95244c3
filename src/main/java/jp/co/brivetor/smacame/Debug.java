package jp.co.brivetor.smacame;

import android.util.Log;

/**
 * Log wrapper: prints through android.util.Log only while logging is switched on.
 */
public class Debug {
	/** Switch for debug builds; false leaves the log silent. */
	public static boolean isLogOn = true;
	private static final String TAG = "SmaCame";

	public static void d(String msg) { d(TAG, msg); }
	public static void d(String tag, String msg) { if (isLogOn) Log.d(tag, msg); }
	public static void d(String tag, String msg, Throwable tr) { if (isLogOn) Log.d(tag, msg, tr); }
	public static void i(String tag, String msg) { if (isLogOn) Log.i(tag, msg); }
	public static void v(String tag, String msg) { if (isLogOn) Log.v(tag, msg); }
	public static void w(String tag, String msg) { if (isLogOn) Log.w(tag, msg); }
	public static void w(String tag, String msg, Throwable tr) { if (isLogOn) Log.w(tag, msg, tr); }
	public static void e(String tag, String msg) { if (isLogOn) Log.e(tag, msg); }
	public static void e(String tag, String msg, Throwable tr) { if (isLogOn) Log.e(tag, msg, tr); }
}
