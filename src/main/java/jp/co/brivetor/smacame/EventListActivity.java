package jp.co.brivetor.smacame;

import com.tutk.IOTC.AVIOCTRLDEFs;

import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;

/**
 * Holds the event types that the playback screens share: a recorded event and its order. No screen
 * of this name is started.
 */
public class EventListActivity {

	/** One recorded event: its type, its time in ms and as the camera's GMT STimeDay, and its status. */
	public static class EventInfo {
		public int EventType;
		public long Time;
		public AVIOCTRLDEFs.STimeDay EventTime;
		public int EventStatus;

		public EventInfo(int evtType, long time, int evtStatus) {
			EventType = evtType;
			Time = time;
			EventStatus = evtStatus;
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
			cal.setTimeInMillis(time);
			EventTime = new AVIOCTRLDEFs.STimeDay(AVIOCTRLDEFs.STimeDay.parseContent(cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK) - 1,
					cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
		}

		public EventInfo(int evtType, AVIOCTRLDEFs.STimeDay evtTime, int evtStatus) {
			EventType = evtType;
			EventTime = evtTime;
			Time = evtTime.getTimeInMillis();
			EventStatus = evtStatus;
		}
	}

	/** Newest first: index + 1 is the next older event, index - 1 the next newer one. */
	public static class EventInfoComparator implements Comparator<EventInfo> {
		@Override
		public int compare(EventInfo event1, EventInfo event2) {
			return Long.compare(event2.Time, event1.Time);
		}
	}
}
