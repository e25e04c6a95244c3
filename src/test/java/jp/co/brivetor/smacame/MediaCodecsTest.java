/*
 * Checks the media code under Robolectric: CloudeCamera playing a local H.264 MP4 to a listener,
 * an AAC encoder and decoder round trip, the ADTS frames of AACEnc, the false and -1 returns after
 * a failed create or init, and an MP4 written by MP4V2 and read back with isoparser. The
 * Rgb565Bitmap shadow gives RGB_565 bitmaps real pixels, so the frames CloudeCamera hands on can
 * be checked by colour. play registers a listener, starts the show and waits for the I/O control
 * of type 795 before it stops. annexB builds the start-code streams the MP4V2 test writes.
 */
package jp.co.brivetor.smacame;

import static jp.co.brivetor.smacame.Waits.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.util.Path;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.fdk.AACEnc;
import com.tutk.module.libmediaconvert.AudioConvert;
import com.tutk.module.libmediaconvert.AudioConvert.AudioCodec;
import com.tutk.module.libmediaconvert.AudioDecoder;
import com.tutk.module.libmediaconvert.AudioEncoder;
import com.tutk.module.libmediaconvert.VideoDecoder;
import com.tutk.mp4v2.MP4V2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

/**
 * The media codecs over the native stand-ins in stubs/jni. A JNI library loads into one Robolectric sandbox per JVM:
 * tests that run these libraries share this class's config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaCodecsTest.Rgb565Bitmap.class)
public class MediaCodecsTest {
	/** Robolectric's legacy Bitmap copies 4-byte pixels only; CloudeCamera hands on RGB565 ones. */
	@Implements(Bitmap.class)
	public static class Rgb565Bitmap extends ShadowLegacyBitmap {
		/**
		 * The Bitmap this shadow stands behind, whose size and config the copy reads.
		 */
		@RealObject private Bitmap bitmap;

		@Implementation
		protected void copyPixelsFromBuffer(Buffer src) {
			// Every config other than RGB_565 keeps the legacy copy.
			if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
				super.copyPixelsFromBuffer(src);
				return;
			}
			// Each pixel is one little-endian 16-bit value; the buffer must hold two bytes per
			// pixel, or getShort throws.
			ByteBuffer bytes = ((ByteBuffer) src).order(ByteOrder.LITTLE_ENDIAN);
			int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
			for (int i = 0; i < argb.length; i++) {
				int p = bytes.getShort() & 0xFFFF;
				// Red (5 bits), green (6) and blue (5) are scaled up to 8 bits each, with alpha
				// opaque: p = 0xF800 gives 31 * 255 / 31 = 255 red and none else, so 0xFFFF0000.
				argb[i] = 0xFF000000 | (p >> 11) * 255 / 31 << 16 | (p >> 5 & 63) * 255 / 63 << 8 | (p & 31) * 255 / 31;
			}
			// Rows are written top to bottom with a stride of the bitmap's width.
			bitmap.setPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
	}

	/**
	 * A relative path, so the tests must run from the module's folder.
	 */
	private static final File MP4 = new File("src/test/resources/media/h264-64x48.mp4");

	/** Plays the file through a CloudeCamera until it tells the end of the file; gives the frames it handed on. */
	private static List<Bitmap> play(String path) throws InterruptedException {
		// A Vector, as the listener may add frames off the test thread while this one waits.
		List<Bitmap> frames = new Vector<>();
		// A one-element array, so the anonymous listener can store the reply it receives.
		byte[][] end = new byte[1][];
		CloudeCamera camera = new CloudeCamera(null, null, null);
		camera.registerIOTCListener(new IRegisterIOTCListener() {
			public void receiveFrameData(Camera c, int avChannel, Bitmap bmp) { frames.add(bmp); }
			// Only type 795 is kept; its first byte is checked below.
			public void receiveIOCtrlData(Camera c, int avChannel, int type, byte[] data) { if (type == 795) end[0] = data; }
			public void receiveFrameDataForMediaCodec(Camera c, int ch, byte[] buf, int len, int no, byte[] info, boolean i, int codec) {}
			public void receiveFrameInfo(Camera c, int ch, long bitRate, int frameRate, int online, int count, int incomplete) {}
			public void receiveSessionInfo(Camera c, int resultCode) {}
			public void receiveChannelInfo(Camera c, int ch, int resultCode) {}
		});
		camera.setFile(path);
		camera.startShow(0, false, true);
		// The wait ends only once the type-795 reply has come.
		until(() -> end[0] != null);
		assertEquals(7, end[0][0]); // end of file
		camera.stopShow(0);
		return frames;
	}

	@Test
	public void cloudeCameraHandsTheFramesOfALocalMp4ToItsListener() throws Exception {
		List<Bitmap> frames = play(MP4.getPath());
		// The test file gives six frames of 64 by 48.
		assertEquals(6, frames.size());
		Bitmap first = frames.get(0);
		assertEquals(64, first.getWidth());
		assertEquals(48, first.getHeight());
		// the test picture's bars: blue at x 30, red at x 50
		int blue = first.getPixel(30, 24), red = first.getPixel(50, 24);
		// getPixel returns ARGB, so blue is the low byte and red the byte at bits 16 to 23.
		assertTrue((blue & 255) > 200 && (blue >> 16 & 255) < 50);
		assertTrue((red >> 16 & 255) > 200 && (red & 255) < 50);
	}

	@Test
	public void cloudeCameraEndsFilesItCannotOpenOrTime() throws Exception {
		// a time scale of 600 (the same 15 frames a second) plays all its frames
		byte[] mp4 = Files.readAllBytes(MP4.toPath());
		// ISO-8859-1 maps each byte to one char, so the index of "mdhd" is the byte offset of the
		// box type.
		int mdhd = new String(mp4, StandardCharsets.ISO_8859_1).indexOf("mdhd");
		// For a version 0 mdhd, the time scale sits 16 bytes after the type and the duration 20
		// bytes after it: 240 units at 600 a second is 0.4 s, six frames at 15 a second. The
		// wrapped buffer writes big-endian into the array itself.
		ByteBuffer.wrap(mp4).putInt(mdhd + 16, 600).putInt(mdhd + 20, 240);
		File scaled = File.createTempFile("scaled", ".mp4");
		Files.write(scaled.toPath(), mp4);
		assertEquals(6, play(scaled.getPath()).size());
		// a missing file, and a sample entry the code does not read (avc3), end without frames
		assertEquals(0, play(scaled.getPath() + ".missing").size());
		// The replacement keeps the length, so every other offset in the file stays as it was.
		byte[] avc3 = new String(Files.readAllBytes(MP4.toPath()), StandardCharsets.ISO_8859_1).replace("avc1", "avc3").getBytes(StandardCharsets.ISO_8859_1);
		Files.write(scaled.toPath(), avc3);
		// Only the end reply is checked here, which play itself asserts.
		play(scaled.getPath());
		scaled.delete();
	}

	@Test
	public void audioEncoderThenDecoderRoundTripATone() {
		int rate = AudioConvert.SAMPLE_RATE_16K, hz = 440;
		// One second of 16-bit mono: two bytes per sample.
		byte[] pcm = new byte[rate * 2];
		for (int i = 0; i < rate; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * hz * i / rate));
			// Samples are stored little-endian, low byte first.
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		AudioEncoder encoder = new AudioEncoder();
		assertTrue(encoder.create(AudioCodec.AUDIO_CODEC_AAC_ADTS, rate, AudioConvert.CHANNEL_FMT_MONO, AudioConvert.SAMPLE_FMT_16));
		ByteArrayOutputStream aac = new ByteArrayOutputStream();
		byte[] out = new byte[8192];
		// Fed in 1000-byte chunks; Math.min cuts the last one short when the length is not a
		// multiple of 1000.
		for (int off = 0; off < pcm.length; off += 1000) {
			byte[] chunk = java.util.Arrays.copyOfRange(pcm, off, Math.min(pcm.length, off + 1000));
			int n = encoder.encode(chunk, chunk.length, out);
			assertTrue(n >= 0);
			aac.write(out, 0, n);
		}
		encoder.release();
		byte[] coded = aac.toByteArray();
		// The AAC stream must be under a quarter of the PCM it came from.
		assertTrue(coded.length > 0 && coded.length < pcm.length / 4);

		AudioDecoder decoder = new AudioDecoder();
		assertTrue(decoder.create(AudioCodec.AUDIO_CODEC_AAC_ADTS, rate, AudioConvert.CHANNEL_FMT_MONO, AudioConvert.SAMPLE_FMT_16));
		// Twice the input's size, as room for whatever the decoder returns.
		byte[] back = new byte[pcm.length * 2];
		int n = decoder.decode(coded, coded.length, back);
		decoder.release();
		// At least three quarters of the samples must come back.
		assertTrue("decoded " + n, n >= pcm.length * 3 / 4);
		// the tone comes back: its zero crossings over the middle half second
		ByteBuffer samples = ByteBuffer.wrap(back, 0, n).order(ByteOrder.LITTLE_ENDIAN);
		int crossings = 0;
		// getShort takes a byte index: rate / 2 is the byte offset of sample rate / 4, where the
		// window starts.
		short last = samples.getShort(rate / 2);
		// Samples rate / 4 to 3 * rate / 4 cover the middle half second, read at byte offset 2 *
		// i.
		for (int i = rate / 4 + 1; i < rate * 3 / 4; i++) {
			short s = samples.getShort(2 * i);
			if ((s < 0) != (last < 0)) crossings++;
			last = s;
		}
		// A sine crosses zero twice a cycle: 220 cycles of 440 Hz in half a second give 440
		// crossings, with 22 allowed either way.
		assertEquals(hz, crossings, hz / 20);
	}

	@Test
	public void aacEncEncodesPcmToAdtsFrames() {
		AACEnc enc = new AACEnc();
		assertTrue(enc.init(8000, 1));
		byte[] pcm = new byte[8000 * 2];
		// Only the high byte is set, so each sample is up to 40 * 256 = 10240 with a zero low
		// byte.
		for (int i = 0; i < 8000; i++) pcm[2 * i + 1] = (byte) (40 * Math.sin(2 * Math.PI * 300 * i / 8000));
		byte[] out = new byte[pcm.length];
		int n = enc.Encode(pcm, pcm.length, out);
		enc.release();
		int frames = 0;
		for (int at = 0; at < n; frames++) {
			// Each ADTS frame starts with the 12-bit sync word 0xFFF.
			assertEquals("sync at " + at, 0xFFF, (out[at] & 0xFF) << 4 | (out[at + 1] & 0xF0) >> 4);
			// The 13-bit frame length (two bits of byte 3, all of byte 4, three of byte 5) counts
			// the header, so adding it lands on the next frame.
			at += (out[at + 3] & 3) << 11 | (out[at + 4] & 0xFF) << 3 | (out[at + 5] & 0xFF) >> 5;
			// No frame may run past the n bytes Encode returned.
			assertTrue(at <= n);
		}
		assertTrue("frames " + frames, frames >= 5);
	}

	@Test
	public void failedCreateOrInitIsReported() {
		assertFalse(new VideoDecoder().create(VideoDecoder.VideoCodec.VIDEO_CODEC_NONE));
		assertFalse(new AudioDecoder().create(AudioCodec.AUDIO_CODEC_NONE, 8000, 0, 1));
		AACEnc enc = new AACEnc();
		assertFalse(enc.init(8000, 0));
		// After the failed init, Encode returns -1.
		assertEquals(-1, enc.Encode(new byte[2048], 2048, new byte[2048]));
		enc.release();
	}

	@Test
	public void mp4v2WritesAnMp4ThatIsoparserReadsBack() throws Exception {
		Track source = MovieCreator.build(MP4.getPath()).getTracks().get(0);
		// SPS and PPS come from the source file's sample description.
		AvcConfigurationBox avcC = Path.getPath(source.getSampleDescriptionBox(), "avc1/avcC");
		// head is the SPS and the PPS, each behind a start code.
		byte[] head = annexB(avcC.getSequenceParameterSets().get(0), avcC.getPictureParameterSets().get(0));
		File file = File.createTempFile("record", ".mp4");
		MP4V2 mp4 = new MP4V2();
		mp4.Open(file.getPath());
		mp4.SetVideoTrack(64, 48);
		List<Sample> samples = source.getSamples();
		long[] sync = source.getSyncSamples();
		long last = -1;
		for (int i = 0; i < samples.size(); i++) {
			ByteBuffer sample = samples.get(i).asByteBuffer();
			// Each sample is taken as one NAL unit behind a 4-byte length, which is dropped.
			byte[] nal = new byte[sample.remaining() - 4];
			sample.position(4);
			sample.get(nal);
			// Sync sample numbers start at 1, hence i + 1; the first two sync frames carry SPS and
			// PPS ahead of their unit.
			byte[] frame = i + 1 == sync[0] || i + 1 == sync[1] ? annexB(head, nal) : annexB(nal);
			mp4.WriteVideo(frame, 0, frame.length);
			// Timestamps must grow with each frame written.
			assertTrue(mp4.GetVideoTimeStamp() > last);
			last = mp4.GetVideoTimeStamp();
		}
		Thread close = new Thread(mp4::Close);
		// While the test holds mp4's monitor, Close, which waits for the same monitor, must end up
		// BLOCKED once it has started.
		synchronized (mp4) { // as a frame's write holds it: Close waits for the write
			close.start();
			until(() -> close.getState() != Thread.State.NEW && close.getState() != Thread.State.RUNNABLE);
			assertEquals(Thread.State.BLOCKED, close.getState());
		}
		// Close finishes only after the block above has released the monitor.
		close.join();

		try (IsoFile iso = new IsoFile(file.getPath())) {
			TrackBox track = iso.getMovieBox().getBoxes(TrackBox.class).get(0);
			// The written track must be video, 64 by 48, with every sample and the source's SPS.
			assertEquals("vide", track.getMediaBox().getHandlerBox().getHandlerType());
			assertEquals(64, (int) track.getTrackHeaderBox().getWidth());
			assertEquals(48, (int) track.getTrackHeaderBox().getHeight());
			SampleSizeBox sizes = Path.getPath(track, "mdia/minf/stbl/stsz");
			assertEquals(samples.size(), sizes.getSampleCount());
			AvcConfigurationBox written = Path.getPath(track, "mdia/minf/stbl/stsd/avc1/avcC");
			assertArrayEquals(avcC.getSequenceParameterSets().get(0), written.getSequenceParameterSets().get(0));
		}
		file.delete();
	}

	/** The units joined, each after a start code (a part that is already Annex-B goes as it is). */
	private static byte[] annexB(byte[]... units) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] unit : units) {
			// A unit already starting with 0, 0, 0, 1 (such as head) gets no second start code.
			if (unit.length < 4 || unit[0] != 0 || unit[1] != 0 || unit[2] != 0 || unit[3] != 1) out.write(new byte[] {0, 0, 0, 1}, 0, 4);
			out.write(unit, 0, unit.length);
		}
		return out.toByteArray();
	}
}
