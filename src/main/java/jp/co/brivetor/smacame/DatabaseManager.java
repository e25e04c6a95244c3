package jp.co.brivetor.smacame;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.BaseColumns;

/**
 * The app's SQLite store: table "device", one row per registered camera, in insertion order.
 */
public class DatabaseManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "smacame.db";
	private static final int DB_VERSION = 1;
	public static final String TABLE_DEVICE = "device";
	/** The push token, set by RegistrationIntentService and by the repository when a new token comes. */
	public static String s_GCM_token;

	public DatabaseManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_DEVICE + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " dev_nickname TEXT, dev_uid TEXT, dev_name TEXT, dev_pwd TEXT, view_acc TEXT, view_pwd TEXT,"
				+ " event_notification INTEGER, camera_channel INTEGER, snapshot BLOB,"
				+ " ask_format_sdcard INTEGER DEFAULT 0, vendor TEXT, model TEXT, ask_password INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static ContentValues deviceValues(String dev_nickname, String dev_uid, String dev_name, String dev_pwd,
			String view_acc, String view_pwd, int event_notification, int camera_channel) {
		ContentValues values = new ContentValues();
		values.put("dev_nickname", dev_nickname);
		values.put("dev_uid", dev_uid);
		values.put("dev_name", dev_name);
		values.put("dev_pwd", dev_pwd);
		values.put("view_acc", view_acc);
		values.put("view_pwd", view_pwd);
		values.put("event_notification", event_notification);
		values.put("camera_channel", camera_channel);
		return values;
	}

	/** @return the new row's _id */
	public long addDevice(String dev_nickname, String dev_uid, String dev_name, String dev_pwd,
			String view_acc, String view_pwd, int event_notification, int camera_channel) {
		SQLiteDatabase db = getWritableDatabase();
		long id = db.insert(TABLE_DEVICE, null, deviceValues(dev_nickname, dev_uid, dev_name, dev_pwd,
				view_acc, view_pwd, event_notification, camera_channel));
		db.close();
		return id;
	}

	public void updateDeviceInfoByDBID(long db_id, String dev_uid, String dev_nickname, String dev_name, String dev_pwd,
			String view_acc, String view_pwd, int event_notification, int camera_channel) {
		SQLiteDatabase db = getWritableDatabase();
		db.update(TABLE_DEVICE, deviceValues(dev_nickname, dev_uid, dev_name, dev_pwd, view_acc, view_pwd,
				event_notification, camera_channel), BaseColumns._ID + " = ?", new String[] { String.valueOf(db_id) });
		db.close();
	}

	public boolean isExistDeviceUIDt(String dev_uid) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_DEVICE, new String[] { BaseColumns._ID }, "dev_uid = ? COLLATE NOCASE",
				new String[] { dev_uid }, null, null, null);
		boolean exists = cursor.getCount() > 0;
		cursor.close();
		db.close();
		return exists;
	}

	public void updateDeviceVendorByUID(String dev_uid, String vendor, String model) {
		ContentValues values = new ContentValues();
		values.put("vendor", vendor);
		values.put("model", model);
		SQLiteDatabase db = getWritableDatabase();
		db.update(TABLE_DEVICE, values, "dev_uid = ? COLLATE NOCASE", new String[] { dev_uid });
		db.close();
	}

	public static Bitmap getBitmapFromByteArray(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
