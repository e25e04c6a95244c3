package jp.co.brivetor.util;

import android.util.Log;

/**
 * Log wrapper of the playback timeline views: prints through android.util.Log only while logging is
 * switched on.
 */
public class PLog {
	public static boolean isLogOn = true;

	public static void d(String tag, String msg, Throwable tr) { if (isLogOn) Log.d(tag, msg, tr); }
}
