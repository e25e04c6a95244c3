/*
 * Robolectric tests of adding a camera. The first drives the whole flow from the live-view menu:
 * pick the camera's access point, enter a wrong and then the right security code, fail once on the
 * home Wi-Fi setup while the camera is silent, succeed after a rescan, then pass the results back
 * and check the camera is stored, listed and selected. The second checks the setup screen keeps OK
 * disabled when the camera reports no access points, also after a pause, and when there is no
 * camera at all.
 */
package jp.co.brivetor.smacame;

import static jp.co.brivetor.smacame.Waits.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by the first test; waitFor steps it each round, so the second test uses Waits.until
	 * instead.
	 */
	private WifiHost host;

	/** Lets the app's threads and the system run until the condition holds (the add flow waits minutes). */
	private <T> T waitFor(Supplier<T> condition) throws InterruptedException {
		// 2000 rounds with a 200 ms sleep give roughly 400 seconds before failing.
		for (int i = 0; i < 2000; i++) {
			host.step();
			shadowOf(Looper.getMainLooper()).idle();
			T t = condition.get();
			// Any non-null value but Boolean.FALSE ends the wait and is returned, so a condition
			// can yield the intent or dialog it found.
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			Thread.sleep(200);
		}
		throw new AssertionError("timed out");
	}

	@Test
	public void addsCameraOverItsAccessPoint() throws Exception {
		// Wi-Fi scan results need a location permission on Android.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// "HomeNet" is the name later expected first in the setup screen's SSID list.
		host = new WifiHost(app, "HomeNet", "CS-QS20-3A7F");
		LiveViewActivity main = Robolectric.buildActivity(LiveViewActivity.class).setup().get();
		assertTrue(shadowOf(main).clickMenuItem(R.string.optAddCamera));
		// The same intent is used at the end to deliver the add screen's result back to main.
		ShadowActivity.IntentForResult toAdd = shadowOf(main).getNextStartedActivityForResult();
		ManageCsqrWifiActivity add = Robolectric.buildActivity(ManageCsqrWifiActivity.class, toAdd.intent).setup().get();

		ListView aps = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.lstSearchResult);
		// Chooses the first access point found, the camera's.
		shadowOf(aps).performItemClick(0);
		((EditText) add.findViewById(R.id.edtNickName)).setText("Entrance");
		// a wrong security code: told, and the app's traffic is no longer bound to the camera's access point
		((EditText) add.findViewById(R.id.edtSecurityCode)).setText("000000");
		add.findViewById(R.id.btnOK).performClick();
		String wrong = app.getString(R.string.tips_err_wrong_password);
		waitFor(() -> {
			TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
			return message != null && wrong.contentEquals(message.getText());
		});
		assertNull(((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getBoundNetworkForProcess());
		host.step();
		((EditText) add.findViewById(R.id.edtSecurityCode)).setText("112233");
		add.findViewById(R.id.btnOK).performClick();

		// The right code makes the add screen start the Wi-Fi setup activity; its intent builds
		// that screen.
		ShadowActivity.IntentForResult toSetup = waitFor(() -> shadowOf(add).getNextStartedActivityForResult());
		AddCsqrActivity setup = Robolectric.buildActivity(AddCsqrActivity.class, toSetup.intent).setup().get();
		Spinner ssids = setup.findViewById(R.id.spinWiFiSSID);
		// The SSID list fills only after the camera answers.
		waitFor(() -> ssids.getCount() > 0);
		assertEquals("HomeNet", ssids.getItemAtPosition(0));
		// the camera stops answering: the first try adds nothing
		ManageCsqrWifiActivity.mCamera.stop(0);
		((EditText) setup.findViewById(R.id.edtWiFiPassword)).setText("home-secret");
		setup.findViewById(R.id.btnOK).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog closing marks the end of the failed attempt, checked by the next
		// line.
		waitFor(() -> !progress.isShowing());
		assertFalse(new DatabaseManager(app).isExistDeviceUIDt("SIMCAM00000000000003"));
		setup.findViewById(R.id.btnReScanAP).performClick();
		// A rescan keeps OK disabled until it has finished.
		waitFor(() -> setup.findViewById(R.id.btnOK).isEnabled());
		((EditText) setup.findViewById(R.id.edtWiFiPassword)).setText("home-secret");
		setup.findViewById(R.id.btnOK).performClick();

		String tips = app.getString(R.string.tips_change_factory_password_csqr);
		// The condition returns the dialog itself once the factory-password tip shows, so its
		// button can be pressed.
		AlertDialog done = waitFor(() -> {
			TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
			return message != null && tips.contentEquals(message.getText()) ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
		});
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric passes no results between these separately built activities, so each is
		// delivered by hand, innermost first.
		shadowOf(add).receiveResult(toSetup.intent, Activity.RESULT_OK, shadowOf(setup).getResultIntent());
		shadowOf(main).receiveResult(toAdd.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());

		assertTrue(new DatabaseManager(app).isExistDeviceUIDt("SIMCAM00000000000003"));
		assertEquals("SIMCAM00000000000003", LiveViewActivity.CameraList.get(0).getUID());
		assertEquals("Entrance", ((ListView) main.findViewById(R.id.lstCameraList)).getAdapter().getItem(0));
		// The new camera also becomes the current one.
		assertEquals(LiveViewActivity.mCamera, LiveViewActivity.CameraList.get(0));
	}

	@Test
	public void setupOffersNothingWithoutAccessPointsOrCamera() throws Exception {
		// Garden reports no access points; its replies reach the screen again after a pause
		ManageCsqrWifiActivity.mCamera = new MyCamera("Garden", "SIMCAM00000000000002", "admin", "654321", "", "", 1, 0);
		ActivityController<AddCsqrActivity> setup = Robolectric.buildActivity(AddCsqrActivity.class,
				new Intent().putExtra("dev_uid", "SIMCAM00000000000002").putExtra("view_pwd", "654321")).setup();
		View spinning = setup.get().findViewById(R.id.progress), ok = setup.get().findViewById(R.id.btnOK);
		// The spinner disappears once the scan of the camera's access points is over.
		until(() -> spinning.getVisibility() == View.GONE);
		assertFalse(ok.isEnabled());
		// After a pause and resume, a rescan must still update the screen and still leave OK
		// disabled.
		setup.pause().resume();
		setup.get().findViewById(R.id.btnReScanAP).performClick();
		until(() -> spinning.getVisibility() == View.GONE);
		assertFalse(ok.isEnabled());
		// Disconnects so this camera does not outlive the test.
		ManageCsqrWifiActivity.mCamera.disconnect();

		ManageCsqrWifiActivity.mCamera = null;
		// With no camera and an empty UID, the screen opens with OK disabled.
		AddCsqrActivity none = Robolectric.buildActivity(AddCsqrActivity.class, new Intent().putExtra("dev_uid", "")).setup().get();
		assertFalse(none.findViewById(R.id.btnOK).isEnabled());
	}
}
