/*
 * Turns each incoming push message into a system notification for a registered camera.
 * onMessageReceived wraps the data payload in a PushMessage and hands it to showNotification.
 * showNotification looks the uid up in the local device table, builds the alert text from the
 * event type and the device nickname, and posts either a TV recommendation card or a phone
 * notification depending on the UI mode. The event_notification column of the matched row chooses
 * the sound, vibration or light defaults. Messages whose uid has no row in the table are dropped
 * without a notification.
 */
package jp.co.brivetor.smacame;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import jp.co.brivetor.recommendation.RecommendationBuilder;

public class MyFirebaseMessagingService extends FcmRegistrationTokenService {

    private static final String TAG = "MyFcmListenerService";

    /**
     * Push Message 受信
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        // Message data payload: {key=value}
        Map<String, String> data = remoteMessage.getData();

        // UID
        String uid = data.get("uid");

        // Message
        String alert = data.get("alert");

        // 詳細
        PushMessage pmg = new PushMessage(data);
        // Logs every parsed field, including the current-time event_time used when the payload had
        // no usable value.
        Debug.d("CHECK", "PushMessage=" + pmg.toString());

        // Show Notification
        showNotification(uid, pmg);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     */
    private void sendNotification(String message) {
        // CLEAR_TOP closes any activities above an existing LiveViewActivity in its task instead
        // of stacking a second copy.
        Intent intent = new Intent(this, LiveViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once, so a tap after it has fired
        // does nothing.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.nty_app)
                .setContentTitle("GCM Message")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // Notification channels exist from API 26 (O). On those versions a notification must name
        // a channel, and a channel with this id must already exist for it to appear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId("channel_id_push");
        }

        Notification notification = notificationBuilder.build();

        NotificationManager notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Fixed id 0, so each call replaces the notification this method posted last, and it stays
        // apart from the id 1 used by showNotification.
        notificationManager.notify(0 /* ID of notification */, notification);
    }

    /**
     * Show Notification !!
     *
     * @param dev_uid UID
     * @param pmg Push message
     */
    private void showNotification(String dev_uid, PushMessage pmg) {
        // A null event_type or default-branch alert throws inside this block. The catch below
        // logs it and nothing is posted. A null uid matches no row, so nothing is posted either.
        try {

            // Nick name
            String dev_nickname = null;

            DatabaseManager databaseManager = new DatabaseManager(this);
            // Columns are read by position below, so index 1 is dev_nickname, index 2 is dev_uid
            // and index 7 is event_notification.
            String[] columns =
                    {"_id", "dev_nickname",
                            "dev_uid", "dev_name",
                            "dev_pwd", "view_acc",
                            "view_pwd", "event_notification",
                            "camera_channel"};
            SQLiteDatabase db = databaseManager.getReadableDatabase();
            Cursor cursor = db.query("device", columns, null, null, null, null, null);

            int eventNotification = -1;
            // The scan stops at the first row whose uid matches ignoring case, so payload uid
            // abc123 matches a stored ABC123. eventNotification is read before the compare, so
            // after a match it holds that row's setting.
            while (cursor.moveToNext()) {
                String sUID = cursor.getString(2);
                eventNotification = cursor.getInt(7);
                if (sUID.equalsIgnoreCase(dev_uid)) {
                    dev_nickname = cursor.getString(1);
                    break;
                }
            }

            // Closed right after the scan, before the text and the notification are built, so a
            // failure in those later steps does not leave them open.
            cursor.close();
            db.close();

            // リストから消えていたら、表示しない
            if (dev_nickname == null) {
                // An empty device table also ends here, with nothing posted.
                return;
            }

            String alert = null;
            // Read once and reused both for the alert text and for the choice of notification
            // builder.
            boolean isAndroidTV = isAndroidTV();

            // 一時停止
            if (pmg.event_type.equals("1")) {
                // On TV the time and nickname are left out of the text, because the card already
                // shows the nickname as its title and the date in its description.
                if (isAndroidTV) {
                    // テレビのお知らせ
                    alert = getString(R.string.pmg_event_type_1);
                } else {
                    // 一時停止表示
                    alert = getText(R.string.pmg_event_type_1) + " (" + toTimeStr(pmg.event_time) + " " + dev_nickname + ")";
                }
            }
            // 電源切れ
            else if (pmg.event_type.equals("17")) {
                // Event type 17 uses the pmg_event_type_11 string as a format pattern whose
                // placeholder receives the nickname.
                alert = String.format(getText(R.string.pmg_event_type_11).toString(),
                        dev_nickname);
                // デフォルト
            } else {
                // 通常文字列
                alert = pmg.alert;

                // 置き換え
                alert = alert.replace(dev_uid, dev_nickname);
            }

            NotificationManager notificationManager =
                    (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            // These extras tell LiveViewActivity that the launch came from a notification and
            // which device to open.
            Bundle bundle = new Bundle();
            bundle.putString("action", "notify");
            bundle.putString("dev_uid", dev_uid);

            Intent intent = new Intent(MyFirebaseMessagingService.this, LiveViewActivity.class);
            intent.putExtras(bundle);
            // Request code 0 and the same target class make every push resolve to one pending
            // intent. FLAG_UPDATE_CURRENT replaces its extras, so a tap opens the device of the
            // latest push.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0 /* Request code */,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            //Create Notification
            Notification notification = null;

            // TV card with id 1, the nickname as its title and "[yyyy/MM/dd HH:mm:ss] alert" as
            // its description.
            if (isAndroidTV) {
                // TV用
                RecommendationBuilder builder = new RecommendationBuilder()
                        .setContext(getApplicationContext())
                        .setSmallIcon(R.drawable.ic_small)
                        .setId(1)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setTitle(dev_nickname)
                        .setDescription("[" + toDateStr(pmg.event_time) + "] " + alert)
                        .setIntent(pendingIntent);

                builder.setBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.notify_banner));

                notification = builder.build();

                // Only settings 1 and 3 add sound on TV. The sound is a raw resource, addressed
                // through an android.resource URI built from the package name and the resource id.
                if (eventNotification == 1 || eventNotification == 3) {   // Sound
                    Uri defaultSoundUri = Uri.parse("android.resource://jp.co.brivetor.smacame/" + R.raw.alert007);
                    notification.sound = defaultSoundUri;
                }

            } else {
                // Phone用
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setTicker(getString(R.string.app_name))
                        .setSmallIcon(R.drawable.nty_alert)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(alert)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId("channel_id_push");
                }

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.setBigContentTitle(getString(R.string.app_name));
                bigTextStyle.bigText(alert);

                builder.setStyle(bigTextStyle);
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_alert));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId("channel_id_push");
                }

                // 0 - サイレント
                if (eventNotification == 0) {
                    int defaults = 0;
                    defaults |= NotificationCompat.DEFAULT_LIGHTS;
                    builder.setDefaults(defaults);
                    // 1 - 音
                } else if (eventNotification == 1) {
                    int defaults = 0;
                    defaults |= NotificationCompat.DEFAULT_SOUND;
                    builder.setDefaults(defaults);
                    // 2 - バイブレーション
                } else if (eventNotification == 2) {
                    int defaults = 0;
                    defaults |= NotificationCompat.DEFAULT_VIBRATE;
                    builder.setDefaults(defaults);
                } else {
                    // それ以外 - ALL
                    builder.setDefaults(Notification.DEFAULT_ALL);
                }

                notification = builder.build();
            }

            Debug.d(TAG, "notification=" + notification);
            // Id 1 is used on both paths, so a new push replaces the previous one instead of
            // stacking.
            notificationManager.notify(1, notification);

        } catch (Exception e) {
            // Any failure in the lookup, the text building or the posting is only logged, and the
            // message is not retried.
            Log.e(TAG, "showNotification error", e);
        }
    }

    private String toDateStr(long l_date) {
        // event_time is in seconds, so it is scaled to milliseconds; 90 becomes 90000 ms. The
        // pattern uses the device's default time zone and locale.
        Date date = new Date(l_date * 1000);
        String dateStr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);
        return dateStr;
    }

    private String toTimeStr(long l_date) {
        // Same seconds-to-milliseconds scaling, keeping only the hour and minute in 24-hour form.
        Date date = new Date(l_date * 1000);
        String dateStr = new SimpleDateFormat("HH:mm").format(date);
        return dateStr;
    }

    /**
     * Push Message
     */
    private class PushMessage {

        // UID
        String uid;

        // 通知メッセージ
        String alert;

        // 送信元
        String from;

        // 通知音
        String sound;

        // 発生時刻(long)
        long event_time;
        /**
         * Raw payload text of event_time, kept so the log shows what arrived even when parsing
         * fell back to the current time.
         */
        String s_event_time;

        // イベントタイプ
        String event_type;

        // collapse key
        String collapse_key;

        /**
         * Bundle variant of the Map constructor below, with the same keys and the same event_time
         * fallback.
         */
        public PushMessage(Bundle data) {
            uid = data.getString("uid");
            alert = data.getString("alert");
            from = data.getString("from");
            sound = data.getString("sound");

            s_event_time = data.getString("event_time");
            try {
                // A missing key gives null, and Long.parseLong throws NumberFormatException for
                // null as well as for text such as 12:00. Both cases fall back to the current time
                // in seconds.
                event_time = Long.parseLong(s_event_time);
            } catch (NumberFormatException e) {
                event_time = Calendar.getInstance().getTimeInMillis() / 1000;
            }

            event_type = data.getString("event_type");
            collapse_key = data.getString("collapse_key");
        }

        @Override
        public String toString() {
            return "PushMessage{" +
                    "uid='" + uid + '\'' +
                    ", alert='" + alert + '\'' +
                    ", from='" + from + '\'' +
                    ", sound='" + sound + '\'' +
                    ", event_time=" + event_time +
                    ", s_event_time='" + s_event_time + '\'' +
                    ", event_type='" + event_type + '\'' +
                    ", collapse_key='" + collapse_key + '\'' +
                    '}';
        }

        /**
         * Used by onMessageReceived with the FCM data map. Each value is cast to String, and a
         * missing key leaves its field null.
         */
        public PushMessage(Map data) {
            uid = (String)data.get("uid");
            alert = (String)data.get("alert");
            from = (String)data.get("from");
            sound = (String)data.get("sound");

            s_event_time = (String)data.get("event_time");
            try {
                event_time = Long.parseLong(s_event_time);
            } catch (NumberFormatException e) {
                event_time = Calendar.getInstance().getTimeInMillis() / 1000;
            }

            event_type = (String)data.get("event_type");
            collapse_key = (String)data.get("collapse_key");
        }
    }

    /**
     * TVかどうかを返す。
     *
     * @return
     */
    protected boolean isAndroidTV() {
        boolean result = true;
        UiModeManager uiModeMan = (UiModeManager)getSystemService(UI_MODE_SERVICE);
        // Television UI mode selects the TV card and the shorter alert text in showNotification.
        if (uiModeMan.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Running on a TV Device");
            }
            result = true;
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Running on a non-TV Device");
            }
            result = false;
        }
        return result;
    }
}
