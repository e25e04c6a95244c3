/*
 * Draws a 24-hour ruler with a tick and label for each hour, plus a vertical line for each event
 * in the 24 hours after mBeginInterval, coloured by EventType. A minute is DOT_PER_MINUTE units
 * times scale_w, starting at mOffsetRealX, half the display width. setEvents stores the list and
 * origin, reDraw moves the origin and asks for a redraw, and the IChildImageView methods convert
 * between x positions and epoch ms on the same scale.
 */
package jp.co.brivetor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.co.brivetor.smacame.EventListActivity;
import jp.co.brivetor.util.PLog;

public class MinutesImageView extends ChildImageView {
	private static final String TAG = "SmaCame";

	private static final int HOURS_IN_DAY = 24;
	private static final int MINUTES_IN_HOUR = 60;
	private static final int SECONDS_IN_MINUTE = 60;

	private static final int COL_BAR = 0xff00a0e9;
	private static final int COL_BAR_ALERT = 0xffff0000;
	private static final int COL_FRAME = 0x88808080;
	private static final int COL_FRAME_STR = 0x88ffffff;

	/**
	 * Public and static, so a change affects every instance's layout and conversions.
	 */
	public static float scale_w = 1.5f;

	private static final int HOUR_TEXT_HEIGHT = 40;
	private static final int HOUR_TEXT_LEFT = 40;
	private static final int EVENT_LINE_HEIGHT_DIF = 40;

	private static final int BACKGROUND_LINE_Y = 100;

	public static final int DOT_PER_MINUTE = 2;


	/**
	 * setEvents replaces this list with the caller's own list.
	 */
	List<EventListActivity.EventInfo> mEventList = Collections.synchronizedList(new ArrayList<EventListActivity.EventInfo>());
	long mBeginInterval;
	int mDisplayWidth;
	int mDisplayHeight;

	int mOffsetRealY;
	int mOffsetRealX;

	int mSpanEventDays;

	public static String getLocatTimeStr(long eventTimeMin)
	{
		return null;
	}

	public static String getLocatTimeStr2(long min)
	{
		return null;
	}

	public MinutesImageView(Context context) {
		super(context);

		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        mDisplayWidth = disp.getWidth();
        mDisplayHeight = disp.getHeight();

		// Margin of half a screen so 00:00 can sit mid-screen.
		mOffsetRealX = mDisplayWidth / 2;
	}

	/**
	 * 表示するイベント情報を設定する
	 * @param events
	 */
	public void setEvents(List<EventListActivity.EventInfo> events, long origin, int spanday) {
		mEventList = events;
		mBeginInterval = origin;
		mSpanEventDays = spanday;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Widens the view by a full day past the display width: 1440 * 2 * 1.5 = 4320 pixels at
		// scale_w 1.5; height is 150 * scale.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (mDisplayWidth + HOURS_IN_DAY * MINUTES_IN_HOUR * DOT_PER_MINUTE * scale_w), (int) (150 * scale));
		setLayoutParams(params);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawBackground(canvas);
		drawLineEvent(canvas);
	}

	private void drawBackground(Canvas canvas) {
		// 枠
		// 横線
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(COL_FRAME);

		Paint paint_text = new Paint();
		paint_text.setColor(COL_FRAME_STR);
		paint_text.setTextSize(30);
		// Runs 25 times so both 00:00 and 24:00 get a tick.
		for (int hour = 0; hour < HOURS_IN_DAY + 1; hour++) {
			// 時刻表示
			String hourText;
			{
				hourText = String.format(Locale.US, "%1$02d:00", hour);
			}

			canvas.drawLine(mOffsetRealX + hour * MINUTES_IN_HOUR * DOT_PER_MINUTE * scale_w, mOffsetRealY, mOffsetRealX + hour * MINUTES_IN_HOUR * DOT_PER_MINUTE * scale_w, mOffsetRealY + BACKGROUND_LINE_Y * scale, paint);
			// Label shifted 40 pixels left to sit under its tick.
			canvas.drawText(hourText, mOffsetRealX + hour * MINUTES_IN_HOUR * DOT_PER_MINUTE * scale_w - HOUR_TEXT_LEFT, mOffsetRealY + (BACKGROUND_LINE_Y + HOUR_TEXT_HEIGHT) * scale, paint_text);
		}

		// 基準線
		canvas.drawLine(mOffsetRealX, mOffsetRealY + BACKGROUND_LINE_Y * scale, mOffsetRealX + HOURS_IN_DAY * MINUTES_IN_HOUR * DOT_PER_MINUTE * scale_w, mOffsetRealY + BACKGROUND_LINE_Y * scale, paint);
	}

	private void drawLineEvent(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		for (EventListActivity.EventInfo event : mEventList) {
			// Half-open 24-hour window; other days are not drawn.
			if (mBeginInterval <= event.EventTime.getTimeInMillis() && event.EventTime.getTimeInMillis() < mBeginInterval + 24 * 3600 * 1000) {
				// 中線
				if (event.EventType == 0) {
					paint.setColor(COL_BAR);
				}
				else if (event.EventType == 1) {
					paint.setColor(COL_BAR_ALERT);
				}

				// 位置
				int x = (int) ((event.EventTime.getTimeInMillis() - mBeginInterval) / 60 / 1000) * DOT_PER_MINUTE;
				canvas.drawLine(mOffsetRealX + x * scale_w, mOffsetRealY + EVENT_LINE_HEIGHT_DIF * scale, mOffsetRealX + x * scale_w, mOffsetRealY + BACKGROUND_LINE_Y * scale, paint);
			}
		}
	}

	@Override
	public long getTime_origine(int x)
	{
		// Inverse of getScrollX, and like it leaves out mOffsetRealX: x 180 at scale_w 1.5 is 60
		// minutes, so origin plus 3,600,000 ms.
		long time_origine = (long)(mBeginInterval + x / (DOT_PER_MINUTE * scale_w) * SECONDS_IN_MINUTE * 1000);
		return time_origine;
	}

	@Override
	public int getScrollX(long times)
	{
		// Truncates to whole minutes before scaling.
		return (int)((times - mBeginInterval) / 60 / 1000 * DOT_PER_MINUTE * scale_w);
	}

	@Override
	public int getScrollWidth()
	{
		// Width of one day, without the margin.
		return (int)(HOURS_IN_DAY * MINUTES_IN_HOUR * DOT_PER_MINUTE * scale_w);
	}

	@Override
	public long getTime_touchpoint(int x)
	{
		// Unlike getTime_origine, removes the margin first; points left of it clamp to the origin.
		int x_org = x - mOffsetRealX;
		if(x_org < 0)
		{
			x_org = 0;
		}
		long time_origine = (long)(mBeginInterval + x_org / (DOT_PER_MINUTE * scale_w) * (SECONDS_IN_MINUTE * 1000));
		return time_origine;
	}

	@Override
	public void reDraw(long org)
	{
		// Events stay in place; only the time window and the conversions shift.
		mBeginInterval = org;
		invalidate();
	}

	@Override
	public void scrollTo(int x, int y) {

		// Logs each call with a stack trace from a new Throwable.
		PLog.d(TAG, "CustomHorizontalScrollView::scrollTo(" + x +"," + y + ")", new Throwable());
		super.scrollTo(x, y);
	}
}
