package jp.co.brivetor.recommendation;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

/**
 * Builds an Android TV recommendation card: a big-picture notification in the recommendation category, whose
 * picture is the bitmap given, opening the intent given.
 */
public class RecommendationBuilder {
	private Context mContext;
	private int mSmallIcon;
	private int mId;
	private int mPriority;
	private String mTitle;
	private String mDescription;
	private PendingIntent mIntent;
	private Bitmap mBitmap;

	public RecommendationBuilder setContext(Context context) {
		mContext = context;
		return this;
	}

	public RecommendationBuilder setSmallIcon(int resId) {
		mSmallIcon = resId;
		return this;
	}

	/** The id the card is posted under (the caller posts it). */
	public RecommendationBuilder setId(int id) {
		mId = id;
		return this;
	}

	public RecommendationBuilder setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	public RecommendationBuilder setTitle(String title) {
		mTitle = title;
		return this;
	}

	public RecommendationBuilder setDescription(String description) {
		mDescription = description;
		return this;
	}

	public RecommendationBuilder setIntent(PendingIntent intent) {
		mIntent = intent;
		return this;
	}

	public RecommendationBuilder setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		return this;
	}

	public Notification build() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "channel_id_push")
				.setContentTitle(mTitle)
				.setContentText(mDescription)
				.setPriority(mPriority)
				.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
				.setLocalOnly(true)
				.setLargeIcon(mBitmap)
				.setSmallIcon(mSmallIcon)
				.setContentIntent(mIntent);
		return new NotificationCompat.BigPictureStyle(builder).bigPicture(mBitmap).build();
	}
}
