package jp.co.brivetor.smacame;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maps the push token to each registered camera's UID at the camera push server, off the UI thread:
 * GET {tpns_url}mapping?uid=UID&amp;token=TOKEN, one camera after another. The server's base URL is the setting
 * "tpns_url" (default preferences; R.string.tpns_url when unset). The UIDs mapped to the token are kept, so each
 * camera is mapped once, and a camera added later is mapped on the next run.
 */
public class ThreadTPNS extends Thread {
	private static final String TAG = "ThreadTPNS";
	public static final String PREF_URL = "tpns_url";
	private static final String PREF_MAPPED_TOKEN = "tpns_mapped_token";
	private static final String PREF_MAPPED_UIDS = "tpns_mapped_uids";
	/** Action of the broadcast that carries the server's answer (HttpGetTool). */
	public static final String ACTION_MAPPING = "jp.co.brivetor.smacame.TPNS_MAPPING";

	private final Context mContext;
	private final String mToken;

	public ThreadTPNS(Context caller, Context context, String token) {
		mContext = context;
		mToken = token;
	}

	@Override
	public void run() {
		if (mToken == null) return;
		synchronized (ThreadTPNS.class) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			Set<String> mapped = new HashSet<String>(mToken.equals(prefs.getString(PREF_MAPPED_TOKEN, null))
					? prefs.getStringSet(PREF_MAPPED_UIDS, Collections.<String>emptySet()) : Collections.<String>emptySet());
			String url = prefs.getString(PREF_URL, mContext.getString(R.string.tpns_url));
			List<String> uids = new ArrayList<String>();
			SQLiteDatabase db = new DatabaseManager(mContext).getReadableDatabase();
			Cursor cursor = db.query(DatabaseManager.TABLE_DEVICE, new String[] { "dev_uid" }, null, null, null, null, null);
			while (cursor.moveToNext()) uids.add(cursor.getString(0));
			cursor.close();
			db.close();
			for (String uid : uids) {
				if (mapped.contains(uid)) continue;
				try {
					String result = new HttpGetTool(mContext, ACTION_MAPPING).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							url + "mapping?uid=" + URLEncoder.encode(uid, "UTF-8") + "&token=" + URLEncoder.encode(mToken, "UTF-8")).get();
					Debug.d(TAG, "mapping " + uid + ": " + result);
					if (result != null) mapped.add(uid);
				} catch (Exception e) {
					Debug.w(TAG, "mapping " + uid + " failed", e);
				}
			}
			prefs.edit().putString(PREF_MAPPED_TOKEN, mToken).putStringSet(PREF_MAPPED_UIDS, mapped).apply();
		}
	}
}
