/*
 * Drives LiveViewActivity under Robolectric against the two cameras that each test first writes to
 * the device database, and checks the camera list, the camera held in the static
 * LiveViewActivity.mCamera and the live view of that camera. Each activity built through start is
 * kept in opened, so that close can pause, stop and destroy all of them after the test. liveFrom
 * runs the main looper's queued work, then waits until the live view's progress bar is gone before
 * it reads the nickname shown there.
 */
package jp.co.brivetor.smacame;

import static jp.co.brivetor.smacame.Waits.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.Monitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The main screen lists the simulated cameras (stubs/) and shows the live view of the one selected. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	/**
	 * Used both to add the "Garden" row and to pick that camera through the dev_uid extra.
	 */
	private static final String UID2 = "SIMCAM00000000000002";
	/**
	 * Controllers in the order start built them; close ends each one.
	 */
	private final List<ActivityController<LiveViewActivity>> opened = new ArrayList<>();

	@Before
	public void cameras() {
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		// Rows go into the list in this order, which is why the test finds "Garden" at position 1.
		db.addDevice("Living room", "SIMCAM00000000000001", "", "", "admin", "123456", 3, 0);
		db.addDevice("Garden", UID2, "", "", "admin", "654321", 3, 0);
	}

	private LiveViewActivity start(Intent intent) {
		// setup() brings the new activity to the resumed state; the controller just added is the
		// last one in opened.
		opened.add(Robolectric.buildActivity(LiveViewActivity.class, intent).setup());
		return opened.get(opened.size() - 1).get();
	}

	/** Ends the live views, which disconnects their cameras. */
	@After
	public void close() {
		for (ActivityController<LiveViewActivity> c : opened) c.pause().stop().destroy();
	}

	/** The name on the live view once its first frame has come: the fragment then hides its progress bar. */
	private static String liveFrom(LiveViewActivity main) throws InterruptedException {
		// Work posted to the main thread runs first, so the live view's views are in place before
		// the lookup below.
		shadowOf(Looper.getMainLooper()).idle();
		View live = main.findViewById(R.id.live_view_container);
		until(() -> live.findViewById(R.id.progress).getVisibility() == View.GONE);
		return ((TextView) live.findViewById(R.id.txtNickName)).getText().toString();
	}

	@Test
	public void listsCamerasAndShowsTheSelectedOne() throws Exception {
		LiveViewActivity main = start(new Intent());
		ListView list = main.findViewById(R.id.lstCameraList);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Garden", list.getAdapter().getItem(1));
		// The adapter, DeviceList and CameraList share indexes: entry i of each describes the same
		// camera.
		for (int i = 0; i < 2; i++) {
			assertEquals(list.getAdapter().getItem(i), LiveViewActivity.DeviceList.get(i).NickName);
			assertEquals(LiveViewActivity.CameraList.get(i).getUID(), LiveViewActivity.DeviceList.get(i).UID);
			assertEquals(LiveViewActivity.CameraList.get(i).getUUID(), LiveViewActivity.DeviceList.get(i).UUID);
		}
		// No camera is selected until a row is clicked.
		assertNull(LiveViewActivity.mCamera);

		shadowOf(list).performItemClick(0);
		assertSame(LiveViewActivity.CameraList.get(0), LiveViewActivity.mCamera);
		assertEquals("Living room", liveFrom(main));
		// the picture stays on through a configuration change the screen takes itself, and through a pause
		Monitor monitor = main.findViewById(R.id.softMonitor);
		// A configuration equal to the current one, applied through the controller.
		opened.get(0).configurationChange(new Configuration(main.getResources().getConfiguration()));
		// A false return is taken to mean the monitor is still registered with the camera, as the
		// message calls the other outcome detached.
		assertFalse("the monitor is left detached", LiveViewActivity.mCamera.registerIOTCListener(monitor));
		opened.get(0).pause().resume();
		assertFalse("the monitor is left detached", LiveViewActivity.mCamera.registerIOTCListener(monitor));
		shadowOf(main).clickMenuItem(R.string.optSnapshot);
		// The snapshot folder must hold exactly one file, the one the menu item just wrote.
		assertEquals(1, PlayOneCameraFragment.getSnapshotFolder(main, "SIMCAM00000000000001").list().length);
	}

	@Test
	public void liveViewExtrasSelectTheirCamera() throws Exception {
		// With the live_view action the matching camera is selected as the activity starts, with
		// no click.
		Intent live = new Intent().putExtra("action", "live_view").putExtra("dev_uid", UID2);
		LiveViewActivity main = start(live);
		assertSame(LiveViewActivity.CameraList.get(1), LiveViewActivity.mCamera);
		assertEquals("Garden", liveFrom(main));

		// putExtra replaces dev_uid on the same intent; a UID with no row leaves mCamera null.
		start(live.putExtra("dev_uid", "SIMCAM00000000000009"));
		assertNull(LiveViewActivity.mCamera);
	}
}
