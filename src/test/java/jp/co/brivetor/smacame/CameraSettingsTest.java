package jp.co.brivetor.smacame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * J6-J8, J23, J24: the camera settings from the main screen's menu, against simulated cameras of this test's own
 * (Hall: firmware 1.58, with an SD card slot; Shed: older firmware, no SD card slot).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
	private static final String HALL = "SIMCAM00000000000071", SHED = "SIMCAM00000000000072";
	private final List<ActivityController<?>> opened = new ArrayList<>();
	private LiveViewActivity main;

	@Before
	public void cameras() throws Exception {
		File f = File.createTempFile("settings-cameras", ".properties");
		f.deleteOnExit();
		try (FileWriter w = new FileWriter(f)) {
			w.write(HALL + ".code=111111\n" + HALL + ".version=1.58.0.0\n" + HALL + ".model=CS-QS50-LTE\n"
					+ HALL + ".wifi=HomeNet,10,82,1;Guest,10,40,0\n" + HALL + ".apn=1,hall.example,,\n"
					+ SHED + ".code=222222\n" + SHED + ".service=0x60002F07\n" + SHED + ".apn=1,shed.example,,\n");
		}
		System.setProperty("sim.cameras", f.getPath());
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		db.addDevice("Hall", HALL, "", "", "admin", "111111", 3, 0);
		db.addDevice("Shed", SHED, "", "", "admin", "222222", 3, 0);
		main = open(LiveViewActivity.class, new Intent());
	}

	@After
	public void close() {
		for (ActivityController<?> c : opened) c.pause().stop().destroy();
		System.clearProperty("sim.cameras");
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c.get();
	}

	private static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Selects the camera and waits for its device info, which follows the connection. */
	private MyCamera select(int index) throws InterruptedException {
		shadowOf((ListView) main.findViewById(R.id.lstCameraList)).performItemClick(index);
		until(() -> LiveViewActivity.mCamera.getModel() != null);
		return LiveViewActivity.mCamera;
	}

	/** Taps the menu item and opens the screen it starts. */
	private ShadowActivity.IntentForResult menu(int item) {
		shadowOf(main).clickMenuItem(item);
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** The screen finishes: its result goes back to the main screen. */
	private void finished(ShadowActivity.IntentForResult request, Activity screen) throws InterruptedException {
		until(screen::isFinishing);
		shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** What the camera reports: sends a request, waits for the reply of the given type. */
	private static byte[] ask(Camera camera, int request, byte[] payload, int reply) throws InterruptedException {
		AtomicReference<byte[]> got = new AtomicReference<>();
		IRegisterIOTCListener l = new IRegisterIOTCListener() {
			public void receiveFrameData(Camera c, int ch, Bitmap bmp) {}
			public void receiveFrameDataForMediaCodec(Camera c, int ch, byte[] b, int n, int no, byte[] i, boolean k, int id) {}
			public void receiveFrameInfo(Camera c, int ch, long b, int r, int o, int n, int i) {}
			public void receiveSessionInfo(Camera c, int state) {}
			public void receiveChannelInfo(Camera c, int ch, int state) {}
			public void receiveIOCtrlData(Camera c, int ch, int type, byte[] data) {
				if (type == reply) got.set(data);
			}
		};
		camera.registerIOTCListener(l);
		camera.sendIOCtrl(0, request, payload);
		until(() -> got.get() != null);
		camera.unregisterIOTCListener(l);
		return got.get();
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void wifiAndTimeZoneAreSetThroughTheCamera() throws Exception {
		MyCamera hall = select(0);
		ShadowActivity.IntentForResult request = menu(R.string.optWifiSetting);
		ManageDeviceWifiActivity wifi = open(ManageDeviceWifiActivity.class, request.intent);
		Spinner ssid = wifi.findViewById(R.id.spinWiFiSSID);
		until(() -> ssid.getCount() == 2); // the screen asks the camera itself
		ssid.setSelection(1);
		((EditText) wifi.findViewById(R.id.edtWiFiPassword)).setText("guest-secret");
		wifi.findViewById(R.id.btnOK).performClick();
		finished(request, wifi);
		// the camera uses Guest now, and the main screen hands on what the camera reported
		byte[] aps = ask(hall, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, new byte[4], AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP);
		assertEquals(1, aps[4 + 36 + 35]);
		until(() -> {
			ArrayList<DeviceWifiAp> list = menu(R.string.optWifiSetting).intent.getParcelableArrayListExtra("deviceWifiApList");
			return list.size() == 2 && list.get(1).status == 1;
		});
		wifi = open(ManageDeviceWifiActivity.class, menu(R.string.optWifiSetting).intent);
		assertEquals("Guest", ((Spinner) wifi.findViewById(R.id.spinWiFiSSID)).getSelectedItem());

		request = menu(R.string.optTimeZone);
		assertEquals(540, request.intent.getIntExtra("GMTDiff", 0));
		assertEquals("Asia/Tokyo", request.intent.getStringExtra("TimeZoneName"));
		ManageTimeZoneActivity zone = open(ManageTimeZoneActivity.class, request.intent);
		shadowOf((ListView) zone.findViewById(R.id.lstTimeZone)).performItemClick(4);
		finished(request, zone);
		until(() -> hall.getGMTDiff() == 60);
		byte[] tz = ask(hall, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent(),
				AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP);
		assertEquals(60, Packet.byteArrayToInt_Little(tz, 8));
		assertEquals("Europe/Paris", new String(tz, 12, 12));

		// OK without a chosen zone sends nothing
		request = menu(R.string.optTimeZone);
		zone = open(ManageTimeZoneActivity.class, request.intent);
		zone.findViewById(R.id.btnOK).performClick();
		finished(request, zone);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(60, hall.getGMTDiff());
	}
}
