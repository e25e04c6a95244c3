package jp.co.brivetor.smacame;

import static jp.co.brivetor.smacame.Waits.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Menu;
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
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * J6-J8, J23, J24: the camera settings from the main screen's menu, against simulated cameras of this test's own
 * (Hall: firmware 1.58, with an SD card slot; Shed: older firmware, no SD card slot, a hidden network in its Wi-Fi list).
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
					+ SHED + ".code=222222\n" + SHED + ".service=0x60002F07\n" + SHED + ".apn=1,shed.example,,\n"
					+ SHED + ".wifi=,10,30,0;ShedNet,10,82,1\n");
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

	/** What a camera reports: the replies by type, and its channel's state. */
	private static class Reports implements IRegisterIOTCListener {
		final Map<Integer, byte[]> replies = new ConcurrentHashMap<>();
		volatile int channel;

		public void receiveFrameData(Camera c, int ch, Bitmap bmp) {}
		public void receiveFrameDataForMediaCodec(Camera c, int ch, byte[] b, int n, int no, byte[] i, boolean k, int id) {}
		public void receiveFrameInfo(Camera c, int ch, long b, int r, int o, int n, int i) {}
		public void receiveSessionInfo(Camera c, int state) {}
		public void receiveChannelInfo(Camera c, int ch, int state) {
			channel = state;
		}
		public void receiveIOCtrlData(Camera c, int ch, int type, byte[] data) {
			replies.put(type, data);
		}
	}

	/**
	 * Selects the camera and waits for its device info and the replies to the rest of the live view's first
	 * requests, the recording mode last, so that none of them is taken for the reply to a later request.
	 */
	private MyCamera select(int index) throws InterruptedException {
		MyCamera camera = LiveViewActivity.CameraList.get(index);
		Reports reports = new Reports();
		camera.registerIOTCListener(reports);
		shadowOf((ListView) main.findViewById(R.id.lstCameraList)).performItemClick(index);
		until(() -> reports.replies.containsKey(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_RESP) && camera.getModel() != null);
		camera.unregisterIOTCListener(reports);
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
		Reports reports = new Reports();
		camera.registerIOTCListener(reports);
		camera.sendIOCtrl(0, request, payload);
		until(() -> reports.replies.containsKey(reply));
		camera.unregisterIOTCListener(reports);
		return reports.replies.get(reply);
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
		opened.remove(opened.size() - 1).pause().stop().destroy();
		assertFalse(hall.unregisterIOTCListener(wifi)); // the closed screen no longer listens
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
		shadowOf((ListView) zone.findViewById(R.id.lstTimeZone)).performItemClick(13);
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

	@Test
	public void wifiRescanSelectsTheNetworkInUse() throws Exception {
		select(1);
		ManageDeviceWifiActivity wifi = open(ManageDeviceWifiActivity.class, menu(R.string.optWifiSetting).intent);
		// Shed reports a hidden network, then the one it uses, the only one listed
		View rescan = wifi.findViewById(R.id.btnReScanAP);
		rescan.performClick();
		until(rescan::isEnabled);
		assertEquals("ShedNet", ((Spinner) wifi.findViewById(R.id.spinWiFiSSID)).getSelectedItem());
	}

	private static String text(byte[] data, int offset, int size) {
		return BaseCompatActivity.getString(Arrays.copyOfRange(data, offset, offset + size));
	}

	@Test
	public void apnIsSetInBothRequestSizes() throws Exception {
		// no camera to ask: nothing to send
		Intent unknown = new Intent().putExtra("dev_uuid", "-").putExtra("dev_uid", "-");
		assertFalse(open(LteSettingsActivity.class, unknown).findViewById(R.id.btnOK).isEnabled());
		for (int i = 0; i < 2; i++) {
			MyCamera camera = select(i);
			ShadowActivity.IntentForResult request = menu(R.string.optLteSetting);
			// Hall's firmware 1.58 takes the requests with 128-byte fields, Shed's older one those with 32-byte fields
			int get = i == 0 ? 0x8022 : 0x8014, size = i == 0 ? 128 : 32;
			LteSettingsActivity lte = open(LteSettingsActivity.class, request.intent);
			EditText apn = lte.findViewById(R.id.edtAPN);
			until(() -> apn.getText().toString().endsWith(".example"));
			assertTrue(lte.findViewById(R.id.btnOK).isEnabled());
			// the camera refuses a setting: told, and the screen stays
			lte.receiveIOCtrlData(camera, 0, get - 1, new byte[] { 1, 0, 0, 0 });
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(lte.getString(R.string.tips_APNSetting_failed), alert());
			assertFalse(lte.isFinishing());
			if (i == 1) {
				apn.setText("");
				lte.findViewById(R.id.btnOK).performClick();
				assertEquals(lte.getString(R.string.tips_simAPN), alert());
				assertEquals("shed.example", text(ask(camera, get, new byte[4], get + 1), 4, size));
			}
			apn.setText("apn" + i + ".example.jp");
			((EditText) lte.findViewById(R.id.edtUserName)).setText("user" + i);
			lte.findViewById(R.id.btnOK).performClick();
			until(lte::isFinishing);
			byte[] auth = ask(camera, get, new byte[4], get + 1);
			assertEquals("apn" + i + ".example.jp", text(auth, 4, size));
			assertEquals("user" + i, text(auth, 4 + size, size));
		}
	}

	@Test
	public void presetsAreSavedAndApplied() throws Exception {
		MyCamera hall = select(0);
		ShadowActivity.IntentForResult request = menu(R.string.optMimamoriSetting);
		MimamoriSettingActivity presets = open(MimamoriSettingActivity.class, request.intent);
		assertEquals(View.VISIBLE, presets.findViewById(R.id.pnlRecordingMode_1).getVisibility());
		((EditText) presets.findViewById(R.id.edtActionName_1)).setText("Away");
		((Spinner) presets.findViewById(R.id.spinMotionDetection_1)).setSelection(3);
		((Spinner) presets.findViewById(R.id.spinRecordingMode_1)).setSelection(1);
		presets.findViewById(R.id.btnOK).performClick();
		finished(request, presets);
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
		assertEquals("Away", menu.findItem(R.string.actionNameAlarmModeOn).getTitle().toString());
		shadowOf(main).clickMenuItem(R.string.actionNameAlarmModeOn);
		assertEquals(75, Packet.byteArrayToInt_Little(ask(hall, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ, new byte[4],
				AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP), 4));
		assertEquals(1, Packet.byteArrayToInt_Little(ask(hall, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_REQ, new byte[4],
				AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_RESP), 4));

		// Shed has no SD card slot: no recording rows, and a preset sets its motion detection alone
		MyCamera shed = select(1);
		presets = open(MimamoriSettingActivity.class, menu(R.string.optMimamoriSetting).intent);
		assertEquals(View.GONE, presets.findViewById(R.id.pnlRecordingMode_1).getVisibility());
		assertEquals(View.GONE, presets.findViewById(R.id.pnlRecordingMode_2).getVisibility());
		shadowOf(main).clickMenuItem(R.string.actionNameAlarmModeOff);
		assertEquals(0, Packet.byteArrayToInt_Little(ask(shed, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ, new byte[4],
				AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP), 4));
		assertEquals(1, Packet.byteArrayToInt_Little(ask(shed, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_REQ, new byte[4],
				AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_RESP), 4));
	}

	/** Whether the camera accepts the security code. */
	private static boolean accepts(String uid, String code) throws InterruptedException {
		Camera c = new Camera();
		Reports reports = new Reports();
		c.registerIOTCListener(reports);
		c.connect(uid);
		c.start(0, "admin", code);
		until(() -> reports.channel == Camera.CONNECTION_STATE_CONNECTED || reports.channel == Camera.CONNECTION_STATE_WRONG_PASSWORD);
		boolean ok = c.isChannelConnected(0);
		c.disconnect();
		return ok;
	}

	@Test
	public void securityCodeChangesOnlyWhenCheckedAndConfirmed() throws Exception {
		MyCamera hall = select(0);
		// a wrong old code, then a confirmation that differs: the messages, and nothing is sent
		String[][] entries = { { "000000", "333333", "333333" }, { "111111", "333333", "444444" }, { "111111", "333333", "333333" } };
		int[] messages = { R.string.tips_err_wrong_password, R.string.tips_security_code_not_confirmed };
		for (int i = 0; i < entries.length; i++) {
			shadowOf(main).clickMenuItem(R.string.optModifySecurityCode);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.edtOldSecurityCode)).setText(entries[i][0]);
			((EditText) dialog.findViewById(R.id.edtNewSecurityCode)).setText(entries[i][1]);
			((EditText) dialog.findViewById(R.id.edtConfirmSecurityCode)).setText(entries[i][2]);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			if (i < messages.length) assertEquals(main.getString(messages[i]), alert());
		}
		until(() -> "333333".equals(hall.getPassword()));

		// the main screen, started again, connects with the stored code; the camera accepts only the new one
		main = open(LiveViewActivity.class, new Intent());
		select(0);
		assertEquals("333333", LiveViewActivity.mCamera.getPassword());
		assertFalse(accepts(HALL, "111111"));
		assertTrue(accepts(HALL, "333333"));
	}
}
