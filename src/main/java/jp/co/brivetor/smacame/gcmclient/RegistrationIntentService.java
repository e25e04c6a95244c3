/*
 * Runs as a foreground IntentService that registers the app's messaging instance ID. onCreate must
 * promote the service to foreground before any work starts. onHandleIntent then runs on the
 * service's worker thread: it takes the ID from the repository, hands it to a ThreadTPNS worker
 * and a static field, checks the mapping list, and subscribes to each topic. It records in the
 * default SharedPreferences whether the token was sent, then broadcasts REGISTRATION_COMPLETE
 * locally so that any listening UI can react.
 */
package jp.co.brivetor.smacame.gcmclient;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import jp.co.brivetor.smacame.DatabaseManager;
import jp.co.brivetor.smacame.Debug;
import jp.co.brivetor.smacame.LiveViewActivity;
import jp.co.brivetor.smacame.R;
import jp.co.brivetor.smacame.SubApp;
import jp.co.brivetor.smacame.ThreadTPNS;

/**
 * instanceIDのアサイン・トピックの登録ができる。
 */
public class RegistrationIntentService extends IntentService {


    private static final String TAG = "RegIntentService";
    /**
     * Each entry is subscribed by subscribeTopics; with this single entry, only the global topic
     * is joined.
     */
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Debug.w("CHECK", "onStartCommand@RegistrationIntentService");

        // Android OSでForegroundに昇格するには、通知の表示が必須 (id 0 is refused; 0 and 1 are the app's other notifications)
        Notification notification = createNotification("Starting RegIntentService");
        startForeground(2, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds the ongoing notification that foreground status requires. SINGLE_TOP makes a tap
     * bring an existing LiveViewActivity forward instead of stacking a new copy. On Android 12 and
     * later a PendingIntent must declare its mutability, which is why FLAG_IMMUTABLE is set.
     */
    private Notification createNotification(String Text) {
        Notification notification = null;

        Intent notificationIntent = new Intent(this, LiveViewActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name).toString())
                .setContentText(Text)
                .setSmallIcon(R.drawable.nty_app)
                .setContentIntent(contentIntent);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

        // Android 8.0 以上
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // From Android 8.0 a notification without a valid channel is not shown, so a channel
            // with this id has to exist before the service starts.
            builder.setChannelId("channel_id_push");
        }
        notification = builder.build();

        // Marking the notification ongoing stops the user from swiping it away while the service
        // runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    /**
     * tokenを送信し、トピックを購読して、完了を通知する。
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The ID may be null when none has been issued yet. That null still goes through both
        // helpers and is recorded below as not sent.
        String token = ((SubApp) getApplication()).getRepository().getInstanceId();
        try {
            sendRegistrationToServer(token);
            subscribeTopics(token);
            // Nothing is sent before the first token has come; the messaging service registers it when it comes.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, token != null).apply();
        } catch (Exception e) {
            Log.d("CHECK", "Failed to complete token refresh", e);
            // Any exception from either helper leaves the flag false. The completion broadcast
            // below is still sent, so the UI gets its signal either way.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }

        // Notify UI that registration has completed.
        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * tokenの紐づけ
     */
    private void sendRegistrationToServer(String token) {
        Context context = getApplicationContext();
        //ワーカースレッド経由でのリクエスト
        new ThreadTPNS(this, context, token).start();

        // Stores the token, which may be null, in a static field that other code can read.
        DatabaseManager.s_GCM_token = token;

        //トークン(mappingList)存在確認・
        LiveViewActivity.check_mapping_list(context);
    }

    /**
     * 指定のTOPICSに購読登録する。
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }
}
