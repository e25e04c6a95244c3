/*
 * Draws the app's name centred in the view and the version string one line below it at half the
 * size; setVersion stores the string, mirrors both into the content description and asks for a
 * redraw.
 */
package jp.co.brivetor.smacame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The splash screen: the app's name with the version string under it.
 */
public class Splash extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String version = "";

	public Splash(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setVersion(String versionName) {
		version = versionName == null ? "" : versionName;
		setContentDescription(getContext().getString(R.string.app_name) + " " + version);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The text size follows the width: on a 1080-pixel-wide view the name is 108 px with its
		// baseline at mid-height, and the version is 54 px, 108 px lower.
		float x = getWidth() / 2f, y = getHeight() / 2f, size = getWidth() / 10f;
		paint.setTextSize(size);
		canvas.drawText(getContext().getString(R.string.app_name), x, y, paint);
		paint.setTextSize(size / 2);
		canvas.drawText(version, x, y + size, paint);
	}
}
