/*
 * Drives event playback through LiveViewActivity and PlaybackSmartActivity against three cameras,
 * given both as a properties file named by sim.cameras and as rows in the device database. Before
 * each test the default time zone is replaced, so that local time is 18:00 at the current second;
 * close destroys the activities in reverse order, clears the property and restores the zone. open
 * builds an activity to the resumed state and keeps its controller, and link opens the main screen
 * with the movie_list action and then the activity it started. Waits' ticking and toasted are used
 * to wait for screens, frames and toasts.
 */
package jp.co.brivetor.smacame;

import static jp.co.brivetor.smacame.Waits.ticking;
import static jp.co.brivetor.smacame.Waits.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.Frames;
import com.tutk.IOTC.Monitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import jp.co.brivetor.smacame.cloud.EventInfoMp4;
import jp.co.brivetor.util.CalendarUtil;
import jp.co.brivetor.view.HoursImageView;
import jp.co.brivetor.view.MinutesImageView;

/**
 * J13: event playback from the camera's SD card, from the main screen's menu and the movie_list link. The clock's
 * zone is set so that it is 18:00 here: the first camera's events are today at 12:00 and 13:00 and yesterday at 12:00.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * UID1 has the events of the timeline tests, UID2 one event and UID3 none.
	 */
	private static final String UID1 = "SIMCAM00000000000001", UID2 = "SIMCAM00000000000002", UID3 = "SIMCAM00000000000003";
	/**
	 * Controllers in opening order, for close and for pausing the last one.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();
	/**
	 * The default zone before the test, restored by close.
	 */
	private TimeZone zone;

	@Before
	public void cameras() throws Exception {
		zone = TimeZone.getDefault();
		// from the whole second, as the simulated camera dates its events: else 12:00 may come out as 11:59:59
		long day = 86400000L, offset = ((18 * 3600000L - System.currentTimeMillis() / 1000 * 1000) % day + day) % day;
		// Offsets over 12 h turn negative: 20 h becomes -4 h, the same local time.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Test"));
		File sim = File.createTempFile("sim", ".properties");
		try (FileWriter w = new FileWriter(sim)) {
			// UID1 and UID2 each get an event list; UID3 gets only its code.
			w.write(UID1 + ".code=123456\n" + UID1 + ".events=300,3,1;360,1,1;1800,1,1\n");
			w.write(UID2 + ".code=654321\n" + UID2 + ".events=60,1,0\n" + UID3 + ".code=112233\n");
		}
		System.setProperty("sim.cameras", sim.getPath());
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		db.addDevice("Living room", UID1, "", "", "admin", "123456", 3, 0);
		db.addDevice("Garden", UID2, "", "", "admin", "654321", 3, 0);
		db.addDevice("Entrance", UID3, "", "", "admin", "112233", 3, 0);
	}

	@After
	public void close() {
		// In reverse, so a playback screen ends before the main screen that started it.
		for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).pause().stop().destroy();
		System.clearProperty("sim.cameras");
		TimeZone.setDefault(zone);
	}

	private <T extends android.app.Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c.get();
	}

	private static String text(PlaybackSmartActivity psa, int id) {
		return ((TextView) psa.findViewById(id)).getText().toString();
	}

	/** The link's movie_list action, as the splash screen hands it on. */
	private PlaybackSmartActivity link(String uid) {
		LiveViewActivity main = open(LiveViewActivity.class, new Intent().putExtra("action", "movie_list").putExtra("dev_uid", uid));
		// getNextStartedActivity gives the intent the main screen started; opening it hands it on
		// as the splash screen would.
		return open(PlaybackSmartActivity.class, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void timelineOfTwoDaysPlaysAndMovesToTheNextAtTheEnd() throws Exception {
		LiveViewActivity main = open(LiveViewActivity.class, new Intent());
		// Camera 0 is selected first, then the menu item starts playback for it.
		shadowOf((ListView) main.findViewById(R.id.lstCameraList)).performItemClick(0);
		shadowOf(main).clickMenuItem(R.string.optPlayback);
		PlaybackSmartActivity psa = open(PlaybackSmartActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals("Living room", text(psa, R.id.txtNickName));

		// The graph panel turns visible once the events have been loaded.
		ticking(() -> psa.findViewById(R.id.pnlGraph).getVisibility() == View.VISIBLE);
		assertEquals(3, psa.eventInfoList.size());
		Set<Long> days = new HashSet<>();
		// getCalTrim maps each event to the start of its day, so two distinct values mean two
		// days.
		for (EventListActivity.EventInfo e : psa.eventInfoList) days.add(CalendarUtil.getCalTrim(e.EventTime).getTimeInMillis());
		assertEquals(2, days.size());
		assertTrue(text(psa, R.id.graphTime).endsWith(" 12:00:00"));

		// nothing selected: the event nearest noon, today at 12:00, plays (its one second may be over by the first look)
		Monitor monitor = psa.findViewById(R.id.monitor);
		psa.findViewById(R.id.btnPlaySwitch).performClick();
		// " 12:0" allows any minute from 12:00 to 12:09.
		assertTrue(text(psa, R.id.txtSelectedTime).contains(" 12:0"));
		// Frames.shown is null until the monitor has shown a frame.
		ticking(() -> Frames.shown(monitor) != null);
		// at its end the next newer one, at 13:00
		ticking(() -> text(psa, R.id.txtSelectedTime).contains(" 13:0"));
		ticking(() -> toasted(R.string.tips_play_record_continue));
		ticking(() -> toasted(R.string.tips_play_record_end));

		// dragged back by an hour and let go, the timeline plays the event where it stops
		View timeline = psa.findViewById(R.id.minutesScrollView);
		// One hour in pixels: 60 minutes times the dots per minute times the horizontal scale.
		int dx = (int) (60 * MinutesImageView.DOT_PER_MINUTE * MinutesImageView.scale_w);
		float[] xs = { 100, 110, 110 + dx, 110 + dx };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// Events 2 s apart in event time: down at x 100, moves to 110 and 110 + dx, then up there.
		for (int i = 0; i < 4; i++) timeline.dispatchTouchEvent(MotionEvent.obtain(0, 2000L * i, actions[i], xs[i], 30, 0));
		// The status text reads "CLOUD PLAY" once the event at the stopping point plays.
		ticking(() -> "CLOUD PLAY".equals(text(psa, R.id.txtPlayStatus)));
		assertTrue(text(psa, R.id.txtSelectedTime).contains(" 12:0"));
	}

	@Test
	public void linkOpensPlaybackOfItsCamera() {
		LiveViewActivity main = open(LiveViewActivity.class, new Intent().putExtra("action", "movie_list").putExtra("dev_uid", UID2));
		Intent playback = shadowOf(main).getNextStartedActivity();
		assertEquals(PlaybackSmartActivity.class.getName(), playback.getComponent().getClassName());
		// The intent carries the second camera's UUID, nickname and view password.
		assertEquals(LiveViewActivity.CameraList.get(1).getUUID(), playback.getStringExtra("dev_uuid"));
		assertEquals("Garden", playback.getStringExtra("dev_nickname"));
		assertEquals("654321", playback.getStringExtra("view_pwd"));

		main = open(LiveViewActivity.class, new Intent().putExtra("action", "movie_list").putExtra("dev_uid", "SIMCAM00000000000009"));
		// For an unknown UID no activity is started and no camera selected.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNull(LiveViewActivity.mCamera);
	}

	@Test
	public void noEventsInRangeAndARefusedStartAreTold() throws Exception {
		// UID3 has no events, so the search ends with the no-result toast.
		link(UID3);
		ticking(() -> toasted(R.string.tips_search_event_no_result));

		PlaybackSmartActivity psa = link(UID2);
		ticking(() -> psa.eventInfoList.size() == 1);
		psa.findViewById(R.id.btnPlaySwitch).performClick();
		// The one event of UID2 is refused when played: a failed toast, and no frame on the
		// monitor.
		ticking(() -> toasted(R.string.tips_play_record_failed));
		assertNull(Frames.shown((Monitor) psa.findViewById(R.id.monitor)));
	}

	/** The first camera with events today at 12:00 and 13:00 of 30 s each. */
	private static void longEvents() throws Exception {
		// Replaces the properties cameras wrote, so it must run before the first activity is
		// opened; close clears it.
		File sim = File.createTempFile("sim", ".properties");
		try (FileWriter w = new FileWriter(sim)) {
			w.write(UID1 + ".code=123456\n" + UID1 + ".events=300,1,30;360,1,30\n");
		}
		System.setProperty("sim.cameras", sim.getPath());
	}

	@Test
	public void landscapeTimelineLessScreenPlays() throws Exception {
		// Landscape resources for the playback screen opened below.
		RuntimeEnvironment.setQualifiers("+land");
		PlaybackSmartActivity psa = link(UID1);
		ticking(() -> psa.findViewById(R.id.progress).getVisibility() == View.GONE);
		assertEquals(3, psa.eventInfoList.size());
		psa.findViewById(R.id.btnPlaySwitch).performClick();
		ticking(() -> Frames.shown((Monitor) psa.findViewById(R.id.monitor)) != null);
	}

	@Test
	public void playsAgainAfterTheScreenPausesAndAfterAPickInTheHoursGraph() throws Exception {
		longEvents();
		PlaybackSmartActivity psa = link(UID1);
		Monitor monitor = psa.findViewById(R.id.monitor);
		View play = psa.findViewById(R.id.btnPlaySwitch);
		ticking(() -> psa.findViewById(R.id.pnlGraph).getVisibility() == View.VISIBLE);
		play.performClick();
		ticking(() -> Frames.shown(monitor) != null);
		// the screen paused (home), the stop's reply coming meanwhile, and resumed: its play switch answers again
		ActivityController<?> screen = opened.get(opened.size() - 1).pause();
		int[] looks = new int[1];
		// Ten looks through ticking, so the stop's reply arrives while the screen is paused.
		ticking(() -> ++looks[0] > 10);
		screen.resume();
		assertTrue(play.isEnabled());
		// Emptying the monitor's queue lets the next check see only a frame of the new play.
		monitor.cleanFrameQueue();
		play.performClick();
		ticking(() -> Frames.shown(monitor) != null);

		// paused, then the same event picked in the hours graph: play starts it again
		play.performClick();
		ticking(() -> "".equals(text(psa, R.id.txtPlayStatus)) && play.isEnabled());
		// The time of event 1, picked in the hours graph as a touch there would.
		psa.onHorizontalScrollTouchUp(psa.hoursImageView, psa.eventInfoList.get(1).Time);
		ticking(play::isEnabled);
		monitor.cleanFrameQueue();
		play.performClick();
		ticking(() -> Frames.shown(monitor) != null);
	}

	@Test
	public void hoursGraphPlacesAndScalesTheShownDays() {
		HoursImageView hours = new HoursImageView(RuntimeEnvironment.getApplication(), 1);
		long day = CalendarUtil.getCalTrim(java.util.Calendar.getInstance()).getTimeInMillis(), hour = 3600000L;
		List<EventListActivity.EventInfo> events = new ArrayList<>();
		events.add(new EventInfoMp4(1, day + hour, 0));
		// Three events at 06:00 the next day, outside the range shown.
		for (int i = 0; i < 3; i++) events.add(new EventInfoMp4(1, day + 30 * hour, 0)); // the next day, not shown
		// The range is one day, so only the 01:00 event counts and the hourly maximum is 1, not 3.
		hours.setEvents(events, day, day + 24 * hour, day);
		assertEquals(1, (int) ReflectionHelpers.getField(hours, "mCountMaxPerHour"));
		// a day's boundary and back (the offset drawn scaled)
		hours.setEvents(events, day - 6 * 24 * hour, day + 24 * hour, day);
		// Allowed error: 180000 ms, three minutes.
		assertEquals(day - 4 * 24 * hour, hours.getTime_origine(hours.getScrollX(day - 4 * 24 * hour)), 180000); // to the float sum's precision
	}
}
