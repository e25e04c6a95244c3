/*
 * Draws a bar chart of event counts per hour across several days. setEvents sorts event times into
 * hour slots, counted from local midnight of the start day, and builds one date label per day.
 * onMeasure then sizes the view from the day count and the available height, and onDraw paints the
 * frame, the labels and the bars from that state. Each hour is DOT_PER_HOUR units times the shared
 * scale, shifted right by mOffsetX, and the IChildImageView methods convert between that x axis
 * and epoch milliseconds. setEvents must run before the first draw, because drawBackground reads
 * dateList.
 */
package jp.co.brivetor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.brivetor.smacame.Debug;
import jp.co.brivetor.smacame.EventListActivity;
import jp.co.brivetor.util.CalendarUtil;

public class HoursImageView extends ChildImageView
{
	private static final String TAG = "SmaCame";
	private static final String TAG_PB = "PB";

	private static final int COL_BAR = 0x883333ff;
	private static final int COL_FRAME = 0x88ffffff;
	private static final int COL_FRAME_STR = 0x88ffffff;

	private static final int HOURS_IN_DAY = 24;
	private static final int MINUTES_IN_HOUR = 60;
	private static final int SECONDS_IN_MINUTE = 60;
	private static final int HOUR_TEXT_HEIGHT = 40;
	private static final int DATE_TEXT_HEIGHT = 60;

	private static final int MARGIN_TOP = 50;
	private static final int MARGIN_BOTTOM = 150;

	public static final int DOT_PER_HOUR = 50;

	/**
	 * Maps an hour-slot index (0 at mBeginInterval) to its event count; a key left from a longer
	 * earlier span stays, but drawing reads only keys below mHourMax.
	 */
	HashMap<Integer, Integer> mEventCountmap = new HashMap<Integer, Integer>();

	private int mHourMax = 0;
	/**
	 * Tallest bar's count; drawLineEvent divides the graph height by it.
	 */
	private int mCountMaxPerHour = 0;

	int mMaxDays;
	int mSpanEventDays;

	/**
	 * Local midnight in epoch ms; drawn at x = mOffsetX * scale.
	 */
	private long mBeginInterval;

	/**
	 * Baseline y in pixels, where bars stand and labels start.
	 */
	private int mOriginRealY;
	private int mGraphRealHeight;
	private int mGraphRealWidth;

	/**
	 * Left margin in unscaled units; the drawing and time conversions multiply it by scale.
	 */
	private int mOffsetX;

	private int mWindowWidth;
	private int mWindowHeight;

	private List<String> dateList;

	public HoursImageView(Context context, int spanday)
	{
		super(context);

		mSpanEventDays = spanday;
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		mOffsetX = 100;
	}

	/**
	 * 表示するイベント情報を設定する
	 * @param events
	 */
	public void setEvents(List<EventListActivity.EventInfo> events, long startTime, long stopTime, long selT)
	{
		long spanday = (stopTime - startTime) / 24 / 3600 / 1000;
		// Day columns drawn by drawBackground, which indexes dateList up to this count.
		mMaxDays = mSpanEventDays;

		final Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getDefault());

		// Bucket hours count from local midnight of the day holding startTime.
		cal.setTimeInMillis(startTime);
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);

		mBeginInterval = cal.getTimeInMillis();

		final Calendar cal2 = Calendar.getInstance();
		cal2.setTimeZone(TimeZone.getDefault());

		cal2.setTimeInMillis(selT);
		cal2.set(Calendar.HOUR_OF_DAY,0);
		cal2.set(Calendar.MINUTE,0);
		cal2.set(Calendar.SECOND,0);
		cal2.set(Calendar.MILLISECOND,0);

		long future_days = (cal2.getTimeInMillis() - cal.getTimeInMillis()) / 24 / 3600 / 1000;

		dateList = new ArrayList<String>();
		// Counters restart so a repeated call rebuilds the slots from zero.
		mHourMax = 0;
		mCountMaxPerHour = 0;
		String dateText;
		// One bucket per hour, keys 0 to days*24-1; 3 days gives keys 0..71 and mHourMax 72.
		for(int i = 0; i < mSpanEventDays; i++)
		{
			dateText = String.format(Locale.US, "%1$04d/%2$02d/%3$02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
			dateList.add(dateText);
			cal.add(Calendar.DATE, 1);
			for(int j = 0; j < HOURS_IN_DAY; j++)
			{
				mEventCountmap.put(mHourMax, 0);
				mHourMax++;
			}
		}

		Log.d(TAG, "mBeginInterval=" + CalendarUtil.toStringLongTime(mBeginInterval));
		for(EventListActivity.EventInfo info : events)
		{
			Debug.d(TAG, "EventInfo=" + CalendarUtil.toStringLongTime(info.Time));
			// Earlier events are skipped, and so are later ones past the span, which are not drawn.
			if(info.Time >= mBeginInterval && (info.Time - mBeginInterval) / 3600 / 1000 < mHourMax)
			{
				// Whole hours after the origin, truncated: an event 90 minutes in lands in slot 1.
				int h = (int)((info.Time - mBeginInterval) / 3600 / 1000);
				int cnt = 0;
				{
					Integer stored = mEventCountmap.get(h);
					if(stored != null)
					{
						cnt = stored;
					}
					else
					{
						Debug.w(TAG, "mEventCountmap.get(h) is Null");
					}
				}
				cnt++;
				mEventCountmap.put(h, cnt);
				// Keeps the largest count so the tallest bar can fill the graph height.
				if(mCountMaxPerHour < cnt)
				{
					mCountMaxPerHour = cnt;
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		mWindowHeight = height;

		// Height left after the top and bottom margins; at scale 1.5 and height 1200 this is 1200
		// - 300 = 900.
		mGraphRealHeight = (int)(height - (MARGIN_TOP + MARGIN_BOTTOM) * scale);

		// One hour per DOT_PER_HOUR units: 3 days at scale 1.5 give 72 * 50 * 1.5 = 5400 pixels.
		mGraphRealWidth = (int)(mSpanEventDays * HOURS_IN_DAY * DOT_PER_HOUR * scale);

		// mOffsetX is added here without scale, on both sides.
		int width = mGraphRealWidth + mOffsetX * 2;

		// Baseline sits MARGIN_BOTTOM * scale above the bottom edge.
		mOriginRealY = (int)(mGraphRealHeight + MARGIN_TOP * scale);

		setMeasuredDimension(width, height);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Background first, so bars and counts paint over the frame.
		drawBackground(canvas);
		drawLineEvent(canvas);
	}

	//背景
	private void drawBackground(Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(COL_FRAME);

		Paint paint_text = new Paint();
		paint_text.setColor(COL_FRAME_STR);

		for(int day = 0; day < mMaxDays; day++)
		{
			String dateText = dateList.get(day);

			//日付表示
			paint_text.setTextSize(DATE_TEXT_HEIGHT - 10);
			// Date label at the day's left boundary, below the hour labels.
			canvas.drawText(dateText, (mOffsetX + day * HOURS_IN_DAY * DOT_PER_HOUR) * scale, mOriginRealY + (DATE_TEXT_HEIGHT + HOUR_TEXT_HEIGHT) * scale, paint_text);
			//境界線表示
			if(mWindowHeight > 0)
			{
				// Skipped until a non-zero height has been measured, since the baseline comes from
				// it.
				canvas.drawLine((mOffsetX + day * HOURS_IN_DAY * DOT_PER_HOUR) * scale, MARGIN_TOP * scale, (mOffsetX + day * HOURS_IN_DAY * DOT_PER_HOUR) * scale, mOriginRealY, paint);
			}

			//時刻表示
			for(int hour = 0; hour < HOURS_IN_DAY; hour++)
			{
				String hourText = String.format(Locale.US, "%1$02d", hour);
				paint_text.setTextSize(HOUR_TEXT_HEIGHT - 10);
				canvas.drawText(hourText, (mOffsetX + day * HOURS_IN_DAY * DOT_PER_HOUR + hour * DOT_PER_HOUR) * scale, mOriginRealY + HOUR_TEXT_HEIGHT * scale, paint_text);
			}
		}

		//基準線
		if(mWindowHeight > 0)
		{
			// Baseline spans every day, from the scaled offset to the graph's right end.
			canvas.drawLine(mOffsetX * scale, mOriginRealY, mGraphRealWidth + mOffsetX * scale, mOriginRealY, paint);
		}
	}

	private void drawLineEvent(Canvas canvas)
	{
		// No events in range: nothing to draw, and the division below needs a non-zero maximum.
		if(mCountMaxPerHour == 0)
		{
			return;
		}
		// Pixels per event, in integer division; height 900 with a maximum of 4 gives 225, so the
		// tallest bar reaches the graph top.
		int dispLevel = mGraphRealHeight / mCountMaxPerHour;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(COL_BAR);

		Paint paint_text = new Paint();
		paint_text.setColor(COL_FRAME_STR);
		paint_text.setTextSize(30);

		for(int h = 0; h < mHourMax; h++)
		{
			Integer cnt = mEventCountmap.get(h);
			if(cnt > 0)
			{
				// Slot h is placed by its index alone, so days follow one another; the bar is
				// inset 2 units on each side and ends one pixel above the baseline.
				canvas.drawRect((2 + mOffsetX + h * DOT_PER_HOUR) * scale, mOriginRealY - dispLevel * cnt, (mOffsetX + (h + 1) * DOT_PER_HOUR - 2) * scale, mOriginRealY - 1, paint);
				// Count printed 10 pixels above the bar top.
				canvas.drawText(String.format(Locale.US, "%1$02d", cnt), (10 + mOffsetX + h * DOT_PER_HOUR) * scale, mOriginRealY - dispLevel * cnt - 10, paint_text);
			}
		}
	}

	@Override
	public long getTime_origine(int x)
	{
		int x_org = x - (int)(mOffsetX * scale);
		// Points left of the graph map to mBeginInterval.
		if(x_org < 0)
		{
			x_org = 0;
		}
		// Subtracts mOffsetX scaled, as it is drawn; at scale 1.0, x=150 gives mBeginInterval plus one hour.
		long time_origine = (long)(mBeginInterval + x_org * 3600 * 1000L / (DOT_PER_HOUR * scale));
		return time_origine;
	}

	@Override
	public int getScrollX(long times)
	{
		// Whole days after the origin, though named h; 30 hours gives 1 and the result (100 +
		// 1200) * scale, that day's left boundary.
		int h = (int)((times - mBeginInterval) / 24 / 3600 / 1000);
		return (int)((mOffsetX + h * DOT_PER_HOUR * HOURS_IN_DAY) * scale);
	}

	@Override
	public void reDraw(long base)
	{
		// Changes only the origin used by the conversions; counts and date labels from setEvents
		// stay as they are.
		mBeginInterval = base;
		invalidate();
	}

	@Override
	public long getTime_touchpoint(int touchX)
	{
		// As in getTime_origine, the offset is scaled before it is subtracted.
		int x_org = touchX - (int)(mOffsetX * scale);
		if(x_org < 0)
		{
			x_org = 0;
		}
		// 3600L makes the product long from the first multiplication.
		long time_origine = (long)(mBeginInterval + x_org * 3600L * 1000 / (DOT_PER_HOUR * scale));
		Debug.d(TAG_PB, "time=" + CalendarUtil.toStringLongTime(time_origine));
		return time_origine;
	}

	@Override
	public int getScrollWidth()
	{
		// Always reports zero width.
		return 0;
	}
}
