/*
 * Tests the main screen's reboot, firmware update and news checks against simulated cameras and an
 * update server run by SimHttp. setUp points the sim.cameras property at a fresh copy of the
 * camera properties and starts a daemon thread. That thread interrupts sleeps made from
 * jp.co.brivetor.util classes, so the app's waits for a camera restart end at once. serve writes
 * the update entries, starts SimHttp and stores its origin as the app's update server preference.
 * Tests then open the main screen with showCamera and answer its dialogs with dialogWith and
 * press. tearDown stops the waker, destroys every opened screen, stops SimHttp and clears the
 * property.
 */
package jp.co.brivetor.smacame;

import static jp.co.brivetor.smacame.Waits.until;
import static jp.co.brivetor.smacame.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.SimHttp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import jp.co.brivetor.util.FirmUpAsyncTask;

/**
 * Reboot, firmware update and news through the main screen, against the simulated cameras (stubs/) and the
 * replacement of the update and news servers (SimHttp) on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
	private static final String LIVING = "SIMCAM00000000000001", ENTRANCE = "SIMCAM00000000000003";
	/**
	 * Both names are resources under SimHttp's updates/ folder; serve copies them into the served
	 * folder.
	 */
	private static final String FIRMWARE = "CS-QS20-1.7.0.0.bin", NEWS = "news-1.01.html";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every screen opened by start(), destroyed in tearDown.
	 */
	private final List<ActivityController<LiveViewActivity>> opened = new ArrayList<>();
	/**
	 * The folder SimHttp serves from, kept so tests can overwrite the firmware file after serve.
	 */
	private File served;
	/**
	 * Base URL of the running SimHttp; the news test expects the page under it.
	 */
	private String origin;
	/**
	 * Daemon thread started in setUp and interrupted in tearDown.
	 */
	private Thread waker;

	/** Fresh simulated cameras; the app's waits for a camera's restart are cut short (their sleeps interrupted). */
	@Before
	public void setUp() throws Exception {
		// Each test points sim.cameras at its own copy of the resource.
		File cameras = tmp.newFile("cameras.properties");
		try (InputStream in = Camera.class.getResourceAsStream("sim-cameras.properties")) {
			Files.copy(in, cameras.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		System.setProperty("sim.cameras", cameras.getPath());
		waker = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				// Every 5 ms it walks all live threads; a thread whose top frame is sleep, called
				// from a jp.co.brivetor.util class, is interrupted. The length check guards the
				// read of stack[1].
				Thread.getAllStackTraces().forEach((t, stack) -> {
					if (stack.length > 1 && stack[0].getMethodName().equals("sleep")
							&& stack[1].getClassName().startsWith("jp.co.brivetor.util.")) t.interrupt();
				});
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					// An interrupt that arrives during this sleep clears the flag, so the loop
					// test would not see it; returning here is what ends the thread on tearDown.
					return;
				}
			}
		});
		// As a daemon the thread cannot keep the JVM running if tearDown is skipped.
		waker.setDaemon(true);
		waker.start();
	}

	@After
	public void tearDown() {
		waker.interrupt();
		for (ActivityController<LiveViewActivity> c : opened) c.pause().stop().destroy();
		SimHttp.stop();
		System.clearProperty("sim.cameras");
	}

	/** Serves the given update entries (updates.properties) from a folder with the firmware and news page. */
	private void serve(String entries) throws Exception {
		// A new folder on each call, so the second serve in a test does not collide with files
		// copied by the first.
		served = tmp.newFolder();
		for (String f : new String[] {FIRMWARE, NEWS}) {
			try (InputStream in = SimHttp.class.getResourceAsStream("updates/" + f)) {
				Files.copy(in, new File(served, f).toPath());
			}
		}
		File props = new File(served, "updates.properties");
		Files.write(props.toPath(), entries.getBytes(StandardCharsets.UTF_8));
		// Passes 0 as the port and keeps the origin that SimHttp returns.
		origin = SimHttp.start(props.getPath(), 0);
		// commit writes the preference synchronously, so a screen opened next reads the new
		// server.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(LiveViewActivity.PREF_UPDATE_SERVER, origin).commit();
	}

	private LiveViewActivity start() {
		opened.add(Robolectric.buildActivity(LiveViewActivity.class).setup());
		// The last controller added is the one just built.
		return opened.get(opened.size() - 1).get();
	}

	/** The main screen showing the camera, once it has reported its device information. */
	private LiveViewActivity showCamera(String name, String uid, String code) throws Exception {
		new DatabaseManager(app).addDevice(name, uid, "", "", "admin", code, 3, 0);
		LiveViewActivity main = start();
		shadowOf((ListView) main.findViewById(R.id.lstCameraList)).performItemClick(0);
		waitFor(() -> main.mModel);
		// mModel is set once the camera has reported its device information, so the version fields
		// are ready to read.
		return main;
	}

	/** The dialog showing this message, once it shows. */
	private Dialog dialogWith(int message) throws InterruptedException {
		// Polls the latest dialog until it is showing with exactly this text; contentEquals is
		// used because getText returns a CharSequence.
		String text = app.getString(message);
		return waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView m = d != null && d.isShowing() ? d.findViewById(android.R.id.message) : null;
			return m != null && text.contentEquals(m.getText()) ? d : null;
		});
	}

	private static void press(Dialog d, int which) {
		(d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether the app's AsyncTasks (the update and news checks) have all ended, their results posted to the main looper. */
	private static boolean checked() {
		// Both conditions are needed: no task running and none waiting in the queue.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
	}

	/**
	 * True while the most recent dialog is showing, whatever it holds.
	 */
	private boolean offered() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	@Test
	public void rebootEndsWithTheCameraConnectedAgain() throws Exception {
		// No update entries, so no offer dialog interrupts the reboot.
		serve("");
		LiveViewActivity main = showCamera("Living room", LIVING, "123456");
		List<Integer> seen = new ArrayList<>();
		Camera other = new Camera(); // another viewer of the camera sees it restart
		other.registerIOTCListener(new IRegisterIOTCListener() {
			public void receiveFrameData(Camera c, int ch, Bitmap b) {
			}

			public void receiveFrameDataForMediaCodec(Camera c, int ch, byte[] buf, int n, int no, byte[] info, boolean i, int codec) {
			}

			public void receiveFrameInfo(Camera c, int ch, long rate, int fps, int online, int count, int incomplete) {
			}

			public void receiveSessionInfo(Camera c, int state) {
				seen.add(state);
			}

			public void receiveChannelInfo(Camera c, int ch, int state) {
			}

			public void receiveIOCtrlData(Camera c, int ch, int type, byte[] data) {
			}
		});
		other.connect(LIVING);
		// The other viewer must be connected before the reboot so that the restart shows up as a
		// session state change.
		waitFor(() -> other.isSessionConnected());

		assertTrue(shadowOf(main).clickMenuItem(R.string.optReboot));
		// The reboot shows a ProgressDialog; it is dismissed once the app's wait for the restart
		// ends.
		Dialog progress = waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog ? ShadowDialog.getLatestDialog() : null);
		waitFor(() -> !progress.isShowing());
		assertTrue(seen.contains(Camera.CONNECTION_STATE_DISCONNECTED));
		// After the restart the app's own camera reconnects its channel 0.
		waitFor(() -> LiveViewActivity.mCamera.isChannelConnected(0));
		other.disconnect();
	}

	@Test
	public void newerFirmwareIsInstalledByTheCamera() throws Exception {
		serve("CS-QS20=v1.70 " + FIRMWARE);
		LiveViewActivity main = showCamera("Living room", LIVING, "123456");
		assertEquals("1.6.2.0", main.getVersion(main.mDeviceVersion));
		press(dialogWith(R.string.msg_FirmUp), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "1.7.0.0".equals(main.getVersion(main.mDeviceVersion)));
		assertTrue(LiveViewActivity.mCamera.isChannelConnected(0));
	}

	@Test
	public void oldFirmwareIsUploadedToTheCamera() throws Exception {
		// The registered stats give external storage 65536 blocks with 32768 free and available,
		// so a free-space check has room for the download.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 16, 1 << 15, 1 << 15);
		serve("CS-QS20=v1.70 " + FIRMWARE);
		LiveViewActivity main = showCamera("Entrance", ENTRANCE, "112233");
		assertEquals("1.0.0.0", main.getVersion(main.mDeviceVersion));
		press(dialogWith(R.string.msg_FirmUp), DialogInterface.BUTTON_POSITIVE);
		// Request code 4 is the app's storage permission request; Robolectric does not answer it,
		// so the test grants the permission and calls back by hand.
		assertEquals(4, shadowOf(main).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main.onRequestPermissionsResult(4, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		// For this older camera a second dialog confirms the update before the firmware is
		// uploaded to it.
		press(dialogWith(R.string.tips_FirmUpdate_Late), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "1.7.0.0".equals(main.getVersion(main.mDeviceVersion)));
	}

	@Test
	public void firmwareThatFailsItsChecksumIsRefused() throws Exception {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 16, 1 << 15, 1 << 15);
		// Granting the permission up front skips the request, so the flow goes straight to the
		// second dialog.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		serve("CS-QS20=v1.70 " + FIRMWARE);
		LiveViewActivity main = showCamera("Entrance", ENTRANCE, "112233");
		press(dialogWith(R.string.msg_FirmUp), DialogInterface.BUTTON_POSITIVE);
		// the file changes on the server after its checksum was given
		Files.write(new File(served, FIRMWARE).toPath(), "firmware CS-QS20 1.7.0.0\ndamaged\n".getBytes(StandardCharsets.UTF_8));
		press(dialogWith(R.string.tips_FirmUpdate_Late), DialogInterface.BUTTON_POSITIVE);
		// The dialog shown is the download error, and the version below is still the old one.
		dialogWith(R.string.tips_FirmDownload_error);
		assertEquals("1.0.0.0", main.getVersion(main.mDeviceVersion));
	}

	@Test
	public void firmwareTheCameraRefusesIsReportedNotSent() throws Exception {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 16, 1 << 15, 1 << 15);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		serve("CS-QS20=v1.70 " + FIRMWARE);
		// a firmware of another model, with its own checksum: the camera answers its upload with 400
		Files.write(new File(served, FIRMWARE).toPath(), "firmware CS-QS50-LTE 1.7.0.0\n".getBytes(StandardCharsets.UTF_8));
		LiveViewActivity main = showCamera("Entrance", ENTRANCE, "112233");
		press(dialogWith(R.string.msg_FirmUp), DialogInterface.BUTTON_POSITIVE);
		press(dialogWith(R.string.tips_FirmUpdate_Late), DialogInterface.BUTTON_POSITIVE);
		// The firmware downloads and passes its checksum, but the camera refuses the upload, so
		// the upload error shows and the version stays.
		dialogWith(R.string.tips_FirmUpload_error);
		assertEquals("1.0.0.0", main.getVersion(main.mDeviceVersion));
	}

	/** A web password (a CS-QV60F's security code) whose Base64 holds a '+'. */
	@Test
	public void cameraWebServerGetsStandardBasicAuth() throws Exception {
		// A loopback server on a free port that records each request's Authorization header and
		// answers 200 with no body.
		HttpServer camera = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		List<String> auth = new ArrayList<>();
		camera.createContext("/", x -> {
			auth.add(x.getRequestHeaders().getFirst("Authorization"));
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		camera.start();
		try {
			String url = "http://127.0.0.1:" + camera.getAddress().getPort();
			assertTrue(new FirmUpAsyncTask(app, url, "", url, "", "", "", 0, "go~home").webuiCheck());
			// The expected header is standard Base64 of admin, a colon and the password in UTF-8;
			// a URL-safe or otherwise escaped encoding would not match.
			assertEquals("Basic " + Base64.getEncoder().encodeToString("admin:go~home".getBytes(StandardCharsets.UTF_8)), auth.get(0));
		} finally {
			// A delay of 0 stops the server without waiting for exchanges in progress.
			camera.stop(0);
		}
	}

	@Test
	public void noOfferWhenNotNewerOrTheServerIsUnreachable() throws Exception {
		serve("CS-QS20=v1.60 " + FIRMWARE);
		LiveViewActivity main = showCamera("Living room", LIVING, "123456");
		assertTrue(shadowOf(main).clickMenuItem(R.string.optFirmUp));
		until(() -> ShadowToast.showedToast(app.getString(R.string.tips_FirmLatest, "1.6.2.0")));
		assertFalse(offered());

		// Serving then stopping leaves the preference on an origin with no server behind it.
		SimHttp.stop();
		serve("CS-QS20=v1.70 " + FIRMWARE);
		SimHttp.stop();
		// The toast count before the check; an equal count afterwards shows the failed check
		// showed no toast.
		int toasts = ShadowToast.shownToastCount();
		assertTrue(shadowOf(main).clickMenuItem(R.string.optFirmUp));
		until(FirmwareTest::checked);
		// The finished tasks post their results; idling runs them before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(offered());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void newerNewsIsToldOnce() throws Exception {
		// A news entry alone; the main screen offers it without any camera registered.
		serve("news=v1.01 " + NEWS);
		LiveViewActivity main = start();
		press(dialogWith(R.string.msg_News), DialogInterface.BUTTON_POSITIVE);
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(origin + "/smacame/news/" + NEWS, page.getDataString());

		// A second main screen checks the same entry again; once its checks end and their results
		// have run, no dialog shows.
		start();
		until(FirmwareTest::checked);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(offered());
	}
}
