package jp.co.brivetor.smacame;

import static jp.co.brivetor.smacame.Waits.ticking;
import static jp.co.brivetor.smacame.Waits.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.SignInActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import googleapis.DriveServer;

/**
 * J15, J16: a camera's recordings in Google Drive (the local replacement, stubs/googleapis) on the playback timeline,
 * and one file played alone. The clock's zone is Asia/Tokyo, the zone the app reads Drive's folder and file names in.
 * The decoder's JNI library loads into one sandbox per JVM: this class shares MediaCodecsTest's config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaCodecsTest.Rgb565Bitmap.class)
public class GoogleDriveTest {
	private static final String UID1 = "SIMCAM00000000000001";
	private static final File MP4 = new File("src/test/resources/media/h264-64x48.mp4");
	private final List<ActivityController<?>> opened = new ArrayList<>();
	private TimeZone zone;
	private File drive;
	private DriveServer server;

	@Before
	public void drive() throws Exception {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		drive = Files.createTempDirectory("drive").toFile();
		server = DriveServer.start(drive);
		new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Living room", UID1, "", "", "admin", "123456", 3, 0);
	}

	@After
	public void close() {
		for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).pause().stop().destroy();
		server.stop();
		TimeZone.setDefault(zone);
	}

	/** Stores a recording of 12:00:00 that many days back, as the recorder does; returns its time as the screen shows it. */
	private String record(int daysBack) throws Exception {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -daysBack);
		File dir = new File(drive, "smacam/" + UID1 + "/" + new SimpleDateFormat("yyyyMMdd").format(day.getTime()));
		dir.mkdirs();
		Files.copy(MP4.toPath(), new File(dir, "120000.mp4").toPath());
		return new SimpleDateFormat("yyyy/MM/dd").format(day.getTime()) + " 12:00:00";
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** Answers the sign-in screen that the app started: the user picks the account, or cancels. */
	private void signIn(Activity app, boolean pick) {
		ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
		Activity signIn = open(SignInActivity.class, request.intent);
		ViewGroup choices = (ViewGroup) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
		choices.getChildAt(pick ? 1 : 2).performClick();
		shadowOf(app).receiveResult(request.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
	}

	/** The first camera's Drive timeline, from the main screen's menu. */
	private PlaybackSmartGoogleDriveActivity timeline(boolean signIn) {
		LiveViewActivity main = open(LiveViewActivity.class, new Intent());
		shadowOf((ListView) main.findViewById(R.id.lstCameraList)).performItemClick(0);
		shadowOf(main).clickMenuItem(R.string.optPlaybackGoogleDrive);
		PlaybackSmartGoogleDriveActivity psa = open(PlaybackSmartGoogleDriveActivity.class, shadowOf(main).getNextStartedActivity());
		signIn(psa, signIn);
		return psa;
	}

	@Test
	public void timelineOfTwoDaysPlaysOneAndThatFileAlone() throws Exception {
		String today = record(0), yesterday = record(1);
		PlaybackSmartGoogleDriveActivity psa = timeline(true);
		ticking(() -> psa.findViewById(R.id.pnlGraph).getVisibility() == View.VISIBLE);

		// nothing selected: the recording nearest noon today plays
		psa.findViewById(R.id.btnPlaySwitch).performClick();
		ticking(() -> Frames.shown((Monitor) psa.findViewById(R.id.monitor)) != null);
		TextView selected = psa.findViewById(R.id.txtSelectedTime);
		assertEquals(today, selected.getText().toString());

		// the selected recording alone, by its Drive file id
		selected.performClick();
		PlaybackGoogleDriveActivity one = open(PlaybackGoogleDriveActivity.class, shadowOf(psa).getNextStartedActivity());
		signIn(one, true);
		ticking(() -> Frames.shown((Monitor) one.findViewById(R.id.monitor)) != null);

		// the one before it, the day before
		psa.findViewById(R.id.btnPlayPrev).performClick();
		ticking(() -> yesterday.equals(selected.getText().toString()));
	}

	@Test
	public void singleFilePlaysALocalMp4() throws Exception {
		PlaybackGoogleDriveActivity one = open(PlaybackGoogleDriveActivity.class, new Intent().putExtra("dev_uuid", "")
				.putExtra("dev_nickname", "Living room").putExtra("targetFile", MP4.getAbsolutePath()));
		signIn(one, true);
		ticking(() -> Frames.shown((Monitor) one.findViewById(R.id.monitor)) != null);
	}

	@Test
	public void cancelledSignInNoFolderAndNoRecordingsInRange() throws Exception {
		assertTrue(timeline(false).isFinishing());

		timeline(true);
		ticking(() -> toasted(R.string.tips_smacame_folder_not_exist));

		record(30);
		timeline(true);
		ticking(() -> toasted(R.string.tips_date_folder_not_exist));
	}

	@Test
	public void leavingWhileTheNextRecordingWaitsStartsNothing() throws Exception {
		String today = record(0);
		record(1);
		PlaybackSmartGoogleDriveActivity psa = timeline(true);
		ticking(() -> psa.findViewById(R.id.pnlGraph).getVisibility() == View.VISIBLE);
		// yesterday's plays; at its end today's is selected, to start 2.5 s later
		psa.findViewById(R.id.btnPlayPrev).performClick();
		psa.findViewById(R.id.btnPlaySwitch).performClick();
		TextView selected = psa.findViewById(R.id.txtSelectedTime);
		ticking(() -> today.equals(selected.getText().toString()));
		ActivityController<?> screen = opened.stream().filter(c -> c.get() == psa).findFirst().get();
		opened.remove(screen);
		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(toasted(R.string.tips_play_record_continue));
	}
}
