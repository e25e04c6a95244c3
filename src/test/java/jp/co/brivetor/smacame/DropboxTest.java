/*
 * Tests Dropbox account linking, recording search and timeline playback against a local
 * replacement server. Each test first lays out a temporary folder tree of camera id, then yyyyMMdd
 * day folder, then HHmmss.mp4 files, and only then starts the server over that tree. signIn
 * replays the SDK's sign-in: it starts the AuthActivity the app queued, has DropboxHost.browse
 * play the browser, and hands the redirect back. link and timeline build on signIn, and search
 * drives ListFileDropbox directly. The @After method stops the server and clears the properties
 * that start set, so each test must store the started server in the field.
 */
package jp.co.brivetor.smacame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import dropboxserver.DropboxServer;
import jp.co.brivetor.smacame.cloud.AuthDropboxActivity;
import jp.co.brivetor.smacame.cloud.DbxRequestConfigFactory;
import jp.co.brivetor.smacame.cloud.DropboxClientFactory;
import jp.co.brivetor.smacame.cloud.EventInfoMp4_D;
import jp.co.brivetor.smacame.cloud.ListFileDropbox;
import jp.co.brivetor.smacame.cloud.SearchSuccessListener;

/** Dropbox: linking an account and playing a camera's recordings, against the replacement of Dropbox's servers (stubs/). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaCodecsTest.Rgb565Bitmap.class) // the sandbox of the tests that load the codec library
public class DropboxTest {
	/**
	 * Every screen under test is opened on the camera registered with this id, and the Dropbox
	 * tree is laid out under it.
	 */
	private static final String UID = "SIMCAM00000000000001";
	/**
	 * App key used both to start the PKCE sign-in and as the app key of the credential rebuilt
	 * from the refresh token.
	 */
	private static final String KEY = "smacameappkey";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Stays null in a test that never starts a server; stop() then has nothing to undo.
	 */
	private DropboxServer server;

	@After
	public void stop() {
		if (server != null) DropboxHost.stop(server);
	}

	/** The SDK's sign-in screen, started by the app: the browser's step brings back the code, which it exchanges. */
	private static void signIn() throws Exception {
		// The first started activity is the SDK's sign-in screen that the app asked for; reading
		// it removes it from the queue, so the read below gets the next intent.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<AuthActivity> sdk = Robolectric.buildActivity(AuthActivity.class, start).setup();
		// Idling the looper lets AuthActivity run its posted start, which launches the browser's
		// VIEW intent read on the next line.
		shadowOf(Looper.getMainLooper()).idle();
		// newIntent delivers the app address from the redirect as if the browser had returned;
		// AuthActivity exchanges the code it carries and finishes.
		sdk.newIntent(DropboxHost.browse(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
		assertTrue(sdk.get().isFinishing());
	}

	/** Links the account as a screen of the app does, and gives the client of the stored credential. */
	private static DbxClientV2 link() throws Exception {
		// Starts the sign-in from the application context, as a screen of the app does; signIn
		// then completes it.
		Auth.startOAuth2PKCE(RuntimeEnvironment.getApplication(), KEY, DbxRequestConfigFactory.getRequestConfig());
		signIn();
		// The credential is only there once the AuthActivity above has finished the exchange; the
		// factory must be initialised with it before getClient.
		DropboxClientFactory.init(Auth.getDbxCredential());
		return DropboxClientFactory.getClient();
	}

	/** The outcome of a search of the camera's recordings of 7 days from 2026-12-10: the events found, or the message. */
	private static Object search(DbxClientV2 client, String uid) throws Exception {
		// A one-slot array lets the anonymous listener write the outcome; it stays null until
		// either callback fires.
		final Object[] outcome = new Object[1];
		Calendar from = Calendar.getInstance();
		from.set(2026, Calendar.DECEMBER, 10);
		// The range is the 7 days counted from the calendar day set just above.
		ListFileDropbox search = new ListFileDropbox(client, uid, from, 7);
		search.setContext(RuntimeEnvironment.getApplication());
		search.registarSearchSuccessListener(new SearchSuccessListener() {
			public void onSearchSuccess(List<EventListActivity.EventInfo> events) {
				outcome[0] = events;
			}

			public void onSearchFailure(String message) {
				outcome[0] = message;
			}
		});
		search.query();
		// The result is a List on success or a String on failure, so callers compare it with
		// assertEquals against either kind.
		return Waits.waitFor(() -> outcome[0]);
	}

	/**
	 * Reads a private field of the screen or view by reflection through Waits.waitFor, for state
	 * the screens fill in on other threads.
	 */
	private static Object waitFor(Object owner, String field) throws InterruptedException {
		return Waits.waitFor(() -> ReflectionHelpers.getField(owner, field));
	}

	@Test
	public void timelineListsTheRecordingsOfTwoDaysAndPlaysOne() throws Exception {
		// The loop writes two day folders: today's with 093000.mp4, then, after stepping the
		// calendar back one day, yesterday's with 181500.mp4.
		Calendar day = Calendar.getInstance();
		for (String time : new String[]{"093000", "181500"}) {
			File folder = new File(tmp.getRoot(), UID + "/" + new SimpleDateFormat("yyyyMMdd").format(day.getTime()));
			folder.mkdirs();
			Files.copy(new File("src/test/resources/media/h264-64x48.mp4").toPath(), new File(folder, time + ".mp4").toPath());
			Files.write(new File(folder, "snapshot.jpg").toPath(), new byte[1]); // a thumbnail: no recording
			day.add(Calendar.DATE, -1);
		}
		server = DropboxHost.start(tmp.getRoot());
		ActivityController<PlaybackSmartDropboxActivity> screen = timeline(true);

		// The list has two events because the one-byte snapshot.jpg in each folder is not listed;
		// the order asserted below puts today's 093000 first and yesterday's 181500 second.
		List<EventListActivity.EventInfo> events = (List<EventListActivity.EventInfo>) waitFor(screen.get(), "mEventList");
		assertEquals(2, events.size());
		assertEquals("093000.mp4", ((EventInfoMp4_D) events.get(0)).getName());
		assertEquals("181500.mp4", ((EventInfoMp4_D) events.get(1)).getName());
		PlaybackSmartDropboxActivity psd = screen.get();
		psd.findViewById(R.id.btnPlaySwitch).performClick();
		// The monitor's frame field holds the last decoded picture; a width of 64 matches the
		// 64x48 test file.
		Bitmap frame = (Bitmap) waitFor(psd.findViewById(R.id.monitor), "frame");
		assertEquals(64, frame.getWidth());

		// at the ends, yesterday's picked: it plays; paused at once, today's picked in the timeline plays
		TextView status = psd.findViewById(R.id.txtPlayStatus);
		// Waits until the toast that the recording has ended shows, while the looper keeps
		// ticking.
		Waits.ticking(() -> Waits.toasted(R.string.tips_play_record_end));
		// A touch-up on the hours view at yesterday's time picks that recording; the two clicks
		// below start it and pause it at once, so the status is empty.
		psd.onHorizontalScrollTouchUp(psd.hoursImageView, events.get(1).Time);
		psd.findViewById(R.id.btnPlaySwitch).performClick();
		psd.findViewById(R.id.btnPlaySwitch).performClick();
		assertEquals("", status.getText().toString());
		// After a page change, the scroll on the minutes view stops at today's time; that picks
		// today's recording and it starts, shown as CLOUD PLAY.
		psd.onReqNextPage(psd.minutesImageView);
		psd.onHorizontalScrollStopped(psd.minutesImageView, events.get(0).Time);
		assertEquals("CLOUD PLAY", status.getText().toString());
		// at its end, picked again: it plays again
		Waits.ticking(() -> "".equals(status.getText().toString()));
		psd.onHorizontalScrollTouchUp(psd.hoursImageView, events.get(0).Time);
		psd.onHorizontalScrollStopped(psd.minutesImageView, events.get(0).Time);
		assertEquals("CLOUD PLAY", status.getText().toString());
		screen.pause().stop().destroy();

		// the landscape screen, which has no timeline, lists and plays
		RuntimeEnvironment.setQualifiers("+land");
		screen = timeline(false);
		waitFor(screen.get(), "mEventList");
		screen.get().findViewById(R.id.btnPlaySwitch).performClick();
		waitFor(screen.get().findViewById(R.id.monitor), "frame");
		screen.pause().stop().destroy();
	}

	/** The first camera's Dropbox timeline, from the main screen's menu, signing in first or with the stored account. */
	private ActivityController<PlaybackSmartDropboxActivity> timeline(boolean signIn) throws Exception {
		// Registers the camera before the main screen is built, so it is row 0 of its list.
		new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Living room", UID, "", "", "admin", "123456", 3, 0);
		ActivityController<LiveViewActivity> main = Robolectric.buildActivity(LiveViewActivity.class).setup();
		shadowOf((ListView) main.get().findViewById(R.id.lstCameraList)).performItemClick(0);
		// The menu item starts the Dropbox timeline for the selected camera; its intent is
		// captured before the main screen is destroyed.
		shadowOf(main.get()).clickMenuItem(R.string.optPlaybackDropbox);
		Intent start = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(UID, LiveViewActivity.CameraList.get(0).getUID());
		main.pause().stop().destroy();
		ActivityController<PlaybackSmartDropboxActivity> screen = Robolectric.buildActivity(PlaybackSmartDropboxActivity.class, start).setup();
		if (signIn) {
			signIn();
			// Pausing and resuming makes the screen's resume run after the sign-in has finished,
			// so it can pick up the stored credential.
			screen.pause().resume();
		}
		return screen;
	}

	@Test
	public void searchTellsWhatIsMissing() throws Exception {
		// The first camera has no folder, the second has a day folder the search does not reach,
		// and the third has a folder but no recordings; each gives a different outcome below.
		new File(tmp.getRoot(), "SIMCAM00000000000002/20261101").mkdirs();
		new File(tmp.getRoot(), "SIMCAM00000000000003/20261212").mkdirs();
		server = DropboxHost.start(tmp.getRoot());
		DbxClientV2 client = link();
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(app.getString(R.string.tips_uid_folder_not_exist), search(client, UID));
		assertEquals(app.getString(R.string.tips_date_folder_not_exist), search(client, "SIMCAM00000000000002"));
		assertEquals(Collections.emptyList(), search(client, "SIMCAM00000000000003"));
	}

	@Test
	public void linkingReturnsTheTokensOfTheAccount() throws Exception {
		// A single folder at the root makes it the first entry of the root listing checked below.
		new File(tmp.getRoot(), UID).mkdir();
		server = DropboxHost.start(tmp.getRoot());
		ActivityController<AuthDropboxActivity> link = Robolectric.buildActivity(AuthDropboxActivity.class).setup();
		signIn();
		// AuthDropboxActivity reads the finished sign-in on resume, then finishes with RESULT_OK
		// and the tokens as extras.
		link.pause().resume();
		assertTrue(link.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(link.get()).getResultCode());
		Intent tokens = shadowOf(link.get()).getResultIntent();

		DbxClientV2 withToken = new DbxClientV2(DbxRequestConfigFactory.getRequestConfig(), tokens.getStringExtra("dropboxtoken"));
		assertEquals(UID, withToken.files().listFolder("").getEntries().get(0).getName());
		// An access token marked as expiring at time 0 makes the client refresh first, so the
		// listing below goes through the refresh token and KEY.
		DbxCredential refreshed = new DbxCredential("expired", 0L, tokens.getStringExtra("dropboxrefresh"),
				KEY);
		assertEquals(UID, new DbxClientV2(DbxRequestConfigFactory.getRequestConfig(), refreshed).files().listFolder("").getEntries().get(0).getName());
	}
}
