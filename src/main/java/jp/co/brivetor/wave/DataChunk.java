/*
 * Reads a WAVE data chunk from a buffered stream shared with the other readers. It reads a
 * four-byte id, then a little-endian size, then up to that many sample bytes into waveformData.
 */
package jp.co.brivetor.wave;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wave Data Chunk
 *
 */

public class DataChunk extends Chunk {
	public String id;
	public Integer size;
	public byte[] waveformData;
	BufferedInputStream bis;
	
	public DataChunk(BufferedInputStream bis) {
		this.bis = bis;
	}

	public int read() throws IOException {
		byte[] buf_id= new byte[4];
		byte[] buf_size = new byte[4];
		bis.read(buf_id);
		bis.read(buf_size);
		id = new String(buf_id);
		size = ByteBuffer.wrap(buf_size).order(ByteOrder.LITTLE_ENDIAN).getInt();
		if (size < 0) {
			throw new IOException("Invalid data chunk size: " + size);
		}
		// The starting capacity is capped at 8192 so a large declared size does not allocate its
		// full length up front. The buffer grows as bytes arrive.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] buf = new byte[8192];
		int remaining = size;
		while (remaining > 0) {
			int n = bis.read(buf, 0, Math.min(buf.length, remaining));
			// If the stream ends early, the copy stops, so waveformData can be shorter than size.
			if (n < 0) {
				break;
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		waveformData = out.toByteArray();
		return(0);
	}
	
	public String toString(){
		return "DataChunk [id=" + id + ", size=" + size + "]";
	}
}
