/*
 * Tests MyCamera and the SDK's download managers against a camera described in a properties file
 * that cameras writes once and names through sim.cameras, and defaultCameras clears that property
 * after the class. Cam records the channel states and device info replies that reach MyCamera's
 * listener methods in blocking queues, and each test waits on them with poll and a timeout.
 * Cam.open connects, starts channel 0 and requires CONNECTED as the first state after connecting;
 * download tests then fetch the files the properties map to storage paths.
 */
package jp.co.brivetor.smacame;

import static jp.co.brivetor.smacame.Waits.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.LargeDownloadListener;
import com.tutk.IOTC.LargeDownloadManager;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.SingleDownloadManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The app's camera classes against a simulated camera of the SDK stand-in (stubs/), set up by -Dsim.cameras. */
@RunWith(RobolectricTestRunner.class)
public class MyCameraTest {
	/**
	 * CODE is the security code the properties give the camera; Cam passes its password to
	 * MyCamera and open passes it again to start.
	 */
	private static final String UID = "TESTCAM0000000000001", CODE = "4711";
	/**
	 * Seeded with 1, so every run serves the same 150000 bytes as /sd/clip.bin.
	 */
	private static final byte[] CLIP = new byte[150000];

	@BeforeClass
	public static void cameras() throws Exception {
		new Random(1).nextBytes(CLIP);
		File clip = File.createTempFile("clip", ".bin"), props = File.createTempFile("cams", ".properties");
		Files.write(clip.toPath(), CLIP);
		Files.write(props.toPath(), (UID + ".code=" + CODE + "\n" + UID + ".model=CS-QS30\n" + UID + ".version=1.6.2.0\n"
				+ UID + ".tz=-300,New York\n" + UID + ".file./sd/clip.bin=" + clip.toURI() + "\n" + UID + ".file./sd/note.txt=hello\n").getBytes());
		// Set before any test builds a camera.
		System.setProperty("sim.cameras", props.getPath());
	}

	@AfterClass
	public static void defaultCameras() {
		System.clearProperty("sim.cameras");
	}

	/** Records what reaches MyCamera's own listener methods. */
	static class Cam extends MyCamera {
		/**
		 * Blocking queues, so the test thread can wait for values the listener methods add on
		 * their own threads.
		 */
		final BlockingQueue<Integer> channel = new LinkedBlockingQueue<>();
		final BlockingQueue<byte[]> devInfo = new LinkedBlockingQueue<>();

		Cam(String pwd) {
			super("cam", UID, "admin", pwd, "", "", 1, 0);
		}

		@Override
		public void receiveChannelInfo(Camera camera, int ch, int state) {
			super.receiveChannelInfo(camera, ch, state);
			// Connecting is skipped, so the first state polled is the outcome of the connect.
			if (state != CONNECTION_STATE_CONNECTING) channel.add(state);
		}

		@Override
		public void receiveIOCtrlData(Camera camera, int ch, int type, byte[] data) {
			super.receiveIOCtrlData(camera, ch, type, data);
			if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP) devInfo.add(data);
		}

		Cam open(String pwd) throws InterruptedException {
			connect(UID);
			start(0, "admin", pwd);
			// A timeout makes poll return null, whose unboxing then fails the test.
			assertEquals(CONNECTION_STATE_CONNECTED, (int) channel.poll(Waits.SECONDS, TimeUnit.SECONDS));
			return this;
		}
	}

	@Test
	public void connectsAndReceivesDeviceInfo() throws Exception {
		Cam cam = new Cam(CODE).open(CODE);
		// The time zone request goes out before the device info one; getGMTDiff is read only once
		// the device info reply has come.
		cam.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
		cam.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
		byte[] info = cam.devInfo.poll(Waits.SECONDS, TimeUnit.SECONDS);
		// The model name fills the reply's first seven bytes, and the version is read
		// little-endian from byte 32.
		assertEquals("CS-QS30", new String(info, 0, 7));
		assertEquals(0x01060200, Packet.byteArrayToInt_Little(info, 32));
		assertEquals(-300, cam.getGMTDiff());
		cam.disconnect();
	}

	@Test
	public void recorderIsSupportedByItsModels() {
		// Recorder support is decided by the model passed as the fifth argument.
		assertTrue(new MyCamera("cam", UID, "admin", CODE, "", MyCamera.CS_QS50_LTE, 1, 0).getSmacameRecorderSupported());
		assertFalse(new MyCamera("cam", UID, "admin", CODE, "", MyCamera.CS_QR30, 1, 0).getSmacameRecorderSupported());
	}

	@Test
	public void wrongSecurityCodeIsWrongPassword() throws Exception {
		Cam cam = new Cam("0000");
		cam.connect(UID);
		cam.start(0, "admin", "0000");
		// A code other than CODE gives the wrong-password state and leaves channel 0 closed.
		assertEquals(Camera.CONNECTION_STATE_WRONG_PASSWORD, (int) cam.channel.poll(Waits.SECONDS, TimeUnit.SECONDS));
		assertFalse(cam.isChannelConnected(0));
	}

	@Test
	public void singleDownloadManagerGetsFileFromStorage() throws Exception {
		Cam cam = new Cam(CODE).open(CODE);
		SingleDownloadManager dm = new SingleDownloadManager(cam, 0);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// Each chunk is appended in the order it arrives.
		dm.setSingelDownloadListener((buf, n) -> got.write(buf, 0, n));
		// The path goes both into download_list and into the request queue before startDownload.
		dm.download_list.add("/sd/clip.bin");
		dm.mRequestQuene.Enqueue("/sd/clip.bin");
		dm.startDownload();
		// The download is stopped once the whole clip has arrived, then compared byte for byte.
		until(() -> got.size() >= CLIP.length);
		dm.stopDownload();
		assertArrayEquals(CLIP, got.toByteArray());
		cam.disconnect();
	}

	@Test
	public void largeDownloadManagerWritesQueuedFilesAndReportsOnlyThoseWritten() throws Exception {
		Cam cam = new Cam(CODE).open(CODE);
		LargeDownloadManager dm = new LargeDownloadManager(cam, 0);
		File dir = Files.createTempDirectory("dl").toFile(), note = new File(dir, "note.txt"), clip = new File(dir, "clip.bin");
		// A local path in a folder that does not exist: this note cannot be written, and is not
		// reported.
		dm.mRequestQuene.Enqueue("/sd/note.txt", new File(dir, "no/such/folder.txt").getPath());
		dm.mRequestQuene.Enqueue("/sd/note.txt", note.getPath());
		dm.mRequestQuene.Enqueue("/sd/clip.bin", clip.getPath());
		List<String> done = new CopyOnWriteArrayList<>();
		// Two listeners share the download; the second unregisters itself at the first finish, and
		// done still gets note then clip, each once.
		dm.startMultiDownload(new LargeDownloadListener() {
			public void getDownload(byte[] buf, int size, boolean isStart, boolean isEnd) {}
			public void getFinish(String remotePath) { done.add(remotePath); }
		});
		dm.startMultiDownload(new LargeDownloadListener() { // a listener for one file only
			public void getDownload(byte[] buf, int size, boolean isStart, boolean isEnd) {}
			public void getFinish(String remotePath) { dm.unregisterLargeDownload(this); }
		});
		until(() -> done.contains("/sd/clip.bin"));
		dm.stopDownload();
		assertEquals(Arrays.asList("/sd/note.txt", "/sd/clip.bin"), done);
		assertEquals("hello", new String(Files.readAllBytes(note.toPath())));
		assertArrayEquals(CLIP, Files.readAllBytes(clip.toPath()));
		cam.disconnect();
	}
}
