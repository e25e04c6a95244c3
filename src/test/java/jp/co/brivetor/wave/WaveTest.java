package jp.co.brivetor.wave;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Wave reads a WAV file's header, format and samples. */
public class WaveTest {
	@Test
	public void readsBackTheSamplesOfAWavFile() throws Exception {
		byte[] samples = new byte[400];
		for (int i = 0; i < samples.length; i++) samples[i] = (byte) (i * 7);
		File file = File.createTempFile("tone", ".wav");
		AudioInputStream pcm = new AudioInputStream(new ByteArrayInputStream(samples), new AudioFormat(8000, 16, 1, true, false), samples.length / 2);
		AudioSystem.write(pcm, AudioFileFormat.Type.WAVE, file);

		assertArrayEquals(samples, new Wave(file.getPath()).waveData);
		file.delete();
	}
}
