/*
 * On process start, builds the single DataRepository that getRepository hands out, then on Android
 * O and later registers the push and running notification channels.
 */
package jp.co.brivetor.smacame;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import jp.co.brivetor.smacame.data.DataRepository;

/**
 * The application: creates the notification channels once and holds the repository that keeps the push token.
 */
public class SubApp extends Application {
	private DataRepository mRepository;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before the version check so the repository exists on every API level.
		mRepository = new DataRepository(this);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// High importance lets push alerts sound and pop up; the running channel's low importance
		// keeps it silent.
		nm.createNotificationChannel(CompatApiHelper.createNotificationChannel(PlayOneCameraFragment.NOTIFICATION_CHANNEL_ID,
				getText(R.string.channel_push), NotificationManager.IMPORTANCE_HIGH));
		nm.createNotificationChannel(CompatApiHelper.createNotificationChannel(PlayOneCameraFragment.RUNNING_CHANNEL_ID,
				getText(R.string.channel_running), NotificationManager.IMPORTANCE_LOW));
	}

	public DataRepository getRepository() {
		return mRepository;
	}
}
