/*
 * Loads a WAVE file by passing one buffered stream through the RIFF header, format chunk and data
 * chunk readers, in that order. Each reader starts where the previous one stopped, and the data
 * chunk's bytes are kept in waveData.
 */
package jp.co.brivetor.wave;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Wave {
	public byte[] waveData;

	public Wave(String file) {
		
		// An unreadable path fails before any stream is opened.
		if (new File(file).canRead() == false) {
			throw new RuntimeException("NoWaveFile"); 
		}
		
		try (FileInputStream fis = new FileInputStream(file)) {
			BufferedInputStream is = new BufferedInputStream(fis);
			RiffHeader rih = new RiffHeader(is);
			rih.read();
			System.out.println("rih=" + rih.toString());
			
			FormatChunk fmc = new FormatChunk(is);
			fmc.read();
			System.out.println("formatChunk=" + fmc.toString());
			
			// The data chunk is expected to follow the format chunk directly.
			DataChunk dac = new DataChunk(is);
			dac.read();
			System.out.println("dataChunk=" + dac.toString());
			waveData = dac.waveformData;
			
		} catch (FileNotFoundException e) {
			// A missing file is only printed here, so waveData stays null. Other I/O errors are
			// rethrown unchecked.
			e.printStackTrace();
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		return;
	}
	
	public static void main(String [] args) {
		new Wave("bbb.wav");
		System.out.println("bbb.wav \u2013 Information");
	}
}
