/*
 * Exercises the cloud recorder settings screen against recorders simulated by RecorderHost. Each
 * test that needs recorders builds its host from a properties file, and @After closes it along
 * with any main screen the test built. open builds the screen and waits for its progress view to
 * be gone; dialog, picker and row then read whichever dialog is showing. The tests cover a
 * set-and-reset round trip started from the main screen's menu, the firmware check and web-page
 * hand-off in the picker, a security code with a quote and a backslash, and a network where no
 * recorder answers.
 */
package jp.co.brivetor.smacame;

import static jp.co.brivetor.smacame.Waits.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import jp.co.brivetor.smacame.cloud.AuthDropboxActivity;
import jp.co.brivetor.smacame.cloud.AuthGoogleDriveActivity;
import jp.co.brivetor.util.Recorder;

/**
 * The cloud recorder settings against the simulated recorders (stubs/recorder): runs only inside the run's own
 * network, through build/recorder-net.sh (.ci/run does).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudRecorderTest {
	private static final String UID = "SIMCAM00000000000001";
	private RecorderHost recorders;
	private ActivityController<LiveViewActivity> main;

	/**
	 * Runs before every test, including noRecorderAnswers, which builds no RecorderHost.
	 */
	@Before
	public void network() throws Exception {
		RecorderHost.checkNetwork();
	}

	@After
	public void close() throws Exception {
		// Both may be null: only some tests build a RecorderHost, and only the first test builds a
		// main screen.
		if (recorders != null) recorders.close();
		if (main != null) main.pause().stop().destroy();
	}

	private static CloudRecorderSettingActivity open(Intent intent) throws InterruptedException {
		final CloudRecorderSettingActivity screen = Robolectric.buildActivity(CloudRecorderSettingActivity.class, intent).setup().get();
		// The screen is usable once its progress view is gone; 30 is the bound passed to until for
		// that wait.
		until(() -> screen.findViewById(R.id.progress).getVisibility() == View.GONE, 30);
		return screen;
	}

	/**
	 * Extras for opening the screen directly, without the main screen; the values match what the
	 * main screen's menu is checked to pass in the first test.
	 */
	private static Intent extras(String uid) {
		return new Intent().putExtra("dev_uid", uid).putExtra("view_pwd", "123456").putExtra("nickname", "Garden")
				.putExtra("smacame_model", "CS-QS20");
	}

	/** A tap: dialog buttons act through the main looper. */
	private static void click(View v) {
		v.performClick();
		// Dialog button actions run through the main looper, so it is idled before anything they
		// change is asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static Switch sw(Activity screen, int id) {
		return (Switch) screen.findViewById(id);
	}

	private static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when no dialog is showing; noRecorderAnswers relies on this to check that
		// opening the screen alone shows none.
		return d != null && d.isShowing() ? (AlertDialog) d : null;
	}

	/** The recorder rows of the picker. */
	private static ListView picker() {
		return (ListView) dialog().findViewById(R.id.lstSearchResult);
	}

	/**
	 * Finds a row by firmware version instead of by position, so the tests do not depend on the
	 * list's order; no match fails the test.
	 */
	private static int row(ListView list, String fwver) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Recorder.RecorderDeviceInfo) list.getAdapter().getItem(i)).FWVER.equals(fwver)) return i;
		throw new AssertionError("no recorder with " + fwver);
	}

	@Test
	public void setsTheCamerasRecorderToRecordToTheChosenCloudAndResetsIt() throws Exception {
		recorders = new RecorderHost("stubs/recorder/recorders.properties", "home");
		// The stored camera is the one the main screen lists at position 0, and its code 123456 is
		// the view_pwd checked below.
		new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Living room", UID, "", "", "admin", "123456", 3, 0);
		main = Robolectric.buildActivity(LiveViewActivity.class).setup();
		// The wait that follows needs both the live view's progress gone and the model known,
		// because the menu item sends the model as "smacame_model".
		shadowOf((ListView) main.get().findViewById(R.id.lstCameraList)).performItemClick(0);
		// the live view shows, and the camera's model, which may come after the first frame, is in
		until(() -> main.get().findViewById(R.id.live_view_container).findViewById(R.id.progress).getVisibility() == View.GONE
				&& LiveViewActivity.mCamera.getModel() != null, 20);
		shadowOf(main.get()).clickMenuItem(R.string.optCloudRecorder);
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(CloudRecorderSettingActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(UID, started.getStringExtra("dev_uid"));
		assertEquals("123456", started.getStringExtra("view_pwd"));
		assertEquals("CS-QS20", started.getStringExtra("smacame_model"));

		// The recorder set up for this camera is found and shown: its cloud is Google Drive, not recording.
		CloudRecorderSettingActivity screen = open(started);
		// The title is the nickname stored in the database, passed on through the main screen's
		// intent.
		assertEquals("Living room", ((androidx.appcompat.widget.Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
		assertEquals("DB-WRT01-CR", text(screen, R.id.txtRecorderModel));
		assertEquals("10.213.13.11", text(screen, R.id.txtRecorderIP));
		assertEquals("Google Drive", text(screen, R.id.txtCloudStorage));
		assertFalse(sw(screen, R.id.swRecording).isChecked());

		// Google Drive: its sign-in screen is started for the recorder's model, and the tokens it hands back are kept.
		screen.findViewById(R.id.btnCloudStorage).performClick();
		// Item 1 of the storage list starts the Google Drive sign-in; item 0, below, starts the
		// Dropbox one.
		shadowOf(dialog().getListView()).performItemClick(1);
		Intent google = shadowOf(screen).getNextStartedActivity();
		assertEquals(AuthGoogleDriveActivity.class.getName(), google.getComponent().getClassName());
		assertEquals("DB-WRT01-CR", google.getStringExtra("model"));
		// Feeds the sign-in result back; the refresh token is in the "cloud_recording" preferences
		// at once, before OK is pressed.
		shadowOf(screen).receiveResult(google, Activity.RESULT_OK, new Intent().putExtra("googletoken", "g-access").putExtra("googlerefresh", "g-refresh"));
		assertEquals("g-refresh", screen.getSharedPreferences("cloud_recording", 0).getString("googlerefresh", null));

		// Dropbox: its sign-in screen hands back the tokens, and recording goes on; the user switches the alert on.
		screen.findViewById(R.id.btnCloudStorage).performClick();
		shadowOf(dialog().getListView()).performItemClick(0);
		Intent auth = shadowOf(screen).getNextStartedActivity();
		assertEquals(AuthDropboxActivity.class.getName(), auth.getComponent().getClassName());
		shadowOf(screen).receiveResult(auth, Activity.RESULT_OK,
				new Intent().putExtra("dropboxtoken", "access-1").putExtra("dropboxrefresh", "refresh-1"));
		assertEquals("Dropbox", text(screen, R.id.txtCloudStorage));
		// A Dropbox result switches recording on without the user touching that switch.
		assertTrue(sw(screen, R.id.swRecording).isChecked());
		sw(screen, R.id.swDownAlert).performClick();
		screen.findViewById(R.id.btnOK).performClick();
		final Activity sending = screen;
		// The screen finishes only once its settings have gone out, so the preferences are read
		// after that point.
		until(sending::isFinishing, 40);
		SharedPreferences prefs = screen.getSharedPreferences("cloud_recording", 0);
		assertEquals("access-1", prefs.getString("dropboxtoken", null));
		// The recorder's address is kept under a key made from "IP_" and the camera UID.
		assertEquals("10.213.13.11", prefs.getString("IP_" + UID, null));

		// The recorder reports what it was set to.
		screen = open(started);
		// Reopening with the same intent reads the state back from the recorder, so these values
		// come from what it kept.
		assertEquals("Dropbox", text(screen, R.id.txtCloudStorage));
		assertTrue(sw(screen, R.id.swRecording).isChecked());
		assertTrue(sw(screen, R.id.swDownAlert).isChecked());

		// Reset clears the app's settings and, 5 s later, the recorder's.
		screen.findViewById(R.id.btnReset).performClick();
		// Confirming the reset clears the model text and the stored Dropbox token at once, before
		// the recorder is told.
		click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("", text(screen, R.id.txtRecorderModel));
		assertNull(prefs.getString("dropboxtoken", null));
		// Advances the main looper's clock by the 5 seconds the recorder reset waits, then waits
		// for its progress view to clear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		final Activity resetting = screen;
		until(() -> resetting.findViewById(R.id.progress).getVisibility() == View.GONE, 10);

		// Now the recorder holds no camera: it is offered in the picker, free.
		screen = open(started);
		assertEquals("", text(screen, R.id.txtRecorderModel));
		// After the reset, the recorder with firmware v1.08.00 holds no camera UID and reports
		// RECORD "0".
		Recorder.RecorderDeviceInfo free = (Recorder.RecorderDeviceInfo) picker().getAdapter().getItem(row(picker(), "v1.08.00"));
		assertEquals("", free.UID);
		assertEquals("0", free.RECORD);
	}

	@Test
	public void pickerRefusesOldFirmwareAndSendsAFullMultiRecorderToItsWebPage() throws Exception {
		recorders = new RecorderHost("stubs/recorder/recorders.properties");
		CloudRecorderSettingActivity screen = open(extras("SIMCAM00000000000002"));
		// The default recorders file yields three rows in the picker.
		assertEquals(3, picker().getAdapter().getCount());

		// The v1.06.00 row is refused with a message naming v1.07, and dismissing it leaves no
		// recorder chosen.
		shadowOf(picker()).performItemClick(row(picker(), "v1.06.00"));
		assertEquals("Update the firmware of DB-WRT01-CR to v1.07 or later to use it.",
				((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("", text(screen, R.id.txtRecorderModel));

		screen.findViewById(R.id.btnSearchRecorder).performClick();
		// A new search refills the list, so the wait needs all three rows back and the dialog's
		// progress2 hidden.
		until(() -> picker().getAdapter().getCount() == 3 && dialog().findViewById(R.id.progress2).getVisibility() == View.GONE, 30);
		shadowOf(picker()).performItemClick(row(picker(), "v1.10.00"));
		click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// Choosing v1.10.00 and confirming starts the web view on that recorder's page, with its
		// model, instead of setting it here.
		Intent web = shadowOf(screen).getNextStartedActivity();
		assertEquals(MyWebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://10.213.13.13/smacam.shtml", web.getStringExtra("url"));
		assertEquals("VR500-CR", web.getStringExtra("model"));
	}

	@Test
	public void aSecurityCodeWithAQuoteOrBackslashReachesTheRecorder() throws Exception {
		File settings = File.createTempFile("recorders", ".properties");
		settings.deleteOnExit();
		Files.write(settings.toPath(), "spare.ip=10.213.13.12\nspare.model=VR500-CR\nspare.slots=2\n".getBytes(StandardCharsets.UTF_8));
		recorders = new RecorderHost(settings.getPath());
		// The code holds a double quote and a backslash; the Recorder is used directly, without
		// any screen.
		new Recorder(UID, "my\"code\\1", "10.213.13.12", "VR500-CR", true)
				.setConfigRecording(null, null, "access-1", "refresh-1", true, "dropbox", null, null, 0);
		// the recorder takes the camera once it has read the SET_CONFIG, and records to Dropbox
		until(() -> {
			// Polls a LAN search for this UID until exactly one recorder holds it with RECORD "2".
			List<Recorder.RecorderDeviceInfo> held = new Recorder().SearchLANRecorderCamera(UID);
			return held.size() == 1 && held.get(0).RECORD.equals("2");
		}, 40);
	}

	@Test
	public void noRecorderAnswers() throws Exception {
		// No RecorderHost is built, so no recorder answers.
		CloudRecorderSettingActivity screen = open(extras(UID));
		assertNull(dialog());
		screen.findViewById(R.id.btnSearchRecorder).performClick();
		assertEquals("Cloud recorders on this network",
				((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		until(() -> dialog().findViewById(R.id.progress2).getVisibility() == View.GONE, 30);
		// The search ends with an empty picker.
		assertEquals(0, picker().getAdapter().getCount());
		dialog().dismiss();
		// With no recorder chosen, OK finishes the screen right away, with no wait.
		screen.findViewById(R.id.btnOK).performClick();
		assertTrue(screen.isFinishing());
	}
}
