/*
 * Static wrappers that pass permission checks and requests to the given activity and construct
 * NotificationChannel and CursorWindow objects, so callers reach these framework calls through one
 * place.
 */
package jp.co.brivetor.smacame;

import android.app.NotificationChannel;
import android.database.CursorWindow;

/**
 * Android API 呼び出し用の補助クラス。
 */
public final class CompatApiHelper {
	
	/**
	 * 権限の有無を確認します。
	 * @param act 呼び出し元アクティビティ
	 * @param perm 確認する権限
	 * @return checkSelfPermission() の結果
	 */
	public static int checkPermission(SplashScreenActivity act, String perm) {
		return act.checkSelfPermission(perm);
	}

	/**
	 * NotificationChannel の生成を行います。
	 */
	public static NotificationChannel createNotificationChannel(String name, CharSequence ch_name, int importance){
		return new NotificationChannel(name, ch_name, importance);
	}
	
	/*
	 * 指定サイズの CursorWindow を生成します。
	 */
	public static CursorWindow createCursorWindow(String dbname, long windowSize) {
		// The live view activity calls this with 2 MiB and catches NoSuchMethodError, which is
		// thrown where this two-argument constructor is absent.
		return new CursorWindow(dbname, windowSize);
	}

	public static void placeholder() {
		
	}

	/*
	 * 権限を要求します。
	 */
	public static void requestPermissions(ManageCsqrWifiActivity act, String[] array, int Rcode){
		act.requestPermissions(array, Rcode);
	}

	public static void placeholderAlt() {
	}
}
