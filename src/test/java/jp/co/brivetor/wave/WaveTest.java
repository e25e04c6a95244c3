/*
 * Checks Wave against WAV files made two ways: by Java Sound's AudioSystem, and by wav, which lays
 * out the RIFF header, format chunk and data chunk by hand so a test can choose the format chunk's
 * size and the declared data size. Each case expects waveData to equal the sample bytes, or a
 * RuntimeException for a data chunk it cannot read. isOpen checks through Linux's /proc that
 * reading left the file closed.
 */
package jp.co.brivetor.wave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Wave reads a WAV file's header, format and samples. */
public class WaveTest {
	@Test
	public void readsBackTheSamplesOfAWavFile() throws Exception {
		byte[] samples = new byte[400];
		// The int product wraps into a byte, e.g. i = 40 gives 280, stored as 24, so the bytes are
		// varied and not all zero.
		for (int i = 0; i < samples.length; i++) samples[i] = (byte) (i * 7);
		File file = File.createTempFile("tone", ".wav");
		// The length is in frames: 400 bytes of 16-bit mono make 200 frames at 8000 Hz, signed and
		// little-endian.
		AudioInputStream pcm = new AudioInputStream(new ByteArrayInputStream(samples), new AudioFormat(8000, 16, 1, true, false), samples.length / 2);
		AudioSystem.write(pcm, AudioFileFormat.Type.WAVE, file);

		assertArrayEquals(samples, new Wave(file.getPath()).waveData);
		assertFalse("the file is left open", isOpen(file));
		file.delete();
	}

	/** Whether this process holds the file open (Linux's /proc). */
	public static boolean isOpen(File file) throws IOException {
		Path path = file.getCanonicalFile().toPath();
		// Each entry in /proc/self/fd is a symbolic link from one of this process's open
		// descriptors to the file it holds.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(path);
				} catch (IOException e) {
					// A descriptor closed between the listing and this read, or one that is not a
					// file, counts as no match.
					return false;
				}
			});
		}
	}

	/** A WAV file of 16-bit mono samples with a format chunk of fmtSize bytes and a data chunk that declares dataSize. */
	private static File wav(byte[] samples, int fmtSize, int dataSize) throws IOException {
		// The 28 bytes are the RIFF header (12) plus the 8-byte headers of the format and data
		// chunks, e.g. fmtSize 18 and 6 samples give 52.
		ByteBuffer b = ByteBuffer.allocate(28 + fmtSize + samples.length).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts all that follows its first 8 bytes: 4 for WAVE, 8 + fmtSize and 8 +
		// the samples.
		b.put("RIFF".getBytes()).putInt(20 + fmtSize + samples.length).put("WAVE".getBytes());
		// PCM, one channel, 8000 Hz, 16000 bytes a second (8000 × 2), 2-byte frames of 16 bits.
		b.put("fmt ".getBytes()).putInt(fmtSize).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
				.putShort((short) 2).putShort((short) 16);
		// A format chunk longer than 16 bytes gets its extra bytes left zero, e.g. 2 for fmtSize
		// 18.
		b.position(b.position() + fmtSize - 16);
		b.put("data".getBytes()).putInt(dataSize).put(samples);
		File file = File.createTempFile("tone", ".wav");
		file.deleteOnExit();
		Files.write(file.toPath(), b.array());
		return file;
	}

	@Test
	public void aFormatChunkOf18BytesIsSkippedWhole() throws Exception {
		byte[] samples = { 1, 2, 3, 4, 5, 6 };
		assertArrayEquals(samples, new Wave(wav(samples, 18, samples.length).getPath()).waveData);
	}

	@Test(expected = RuntimeException.class)
	public void aDataChunkItCannotReadIsAnError() throws Exception {
		// The data chunk declares a size of -1, which Wave is expected to reject with a
		// RuntimeException.
		new Wave(wav(new byte[4], 16, -1).getPath());
	}
}
