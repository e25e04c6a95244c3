package jp.co.brivetor.smacame.data;

import android.content.Context;
import android.preference.PreferenceManager;

import jp.co.brivetor.smacame.DatabaseManager;
import jp.co.brivetor.smacame.ThreadTPNS;

/**
 * Keeps the push token (FCM registration token) and registers it with the camera push server (ThreadTPNS).
 * RegistrationIntentService, which the main screen starts, registers the token kept here.
 */
public class DataRepository {
	private static final String PREF_INSTANCE_ID = "fcm_token";
	private final Context mContext;

	public DataRepository(Context context) {
		mContext = context;
	}

	/** Keeps the new token and maps it to the cameras at the push server. */
	public void registerInstanceId(String fcmToken) {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(PREF_INSTANCE_ID, fcmToken).apply();
		DatabaseManager.s_GCM_token = fcmToken;
		new ThreadTPNS(mContext, mContext, fcmToken).start();
	}

	/** @return the token kept, or null before the first one has come */
	public String getInstanceId() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREF_INSTANCE_ID, null);
	}
}
