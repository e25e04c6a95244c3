/*
 * Reads the 12-byte RIFF header from the shared stream: tag, little-endian size and form type. The
 * stream is left at the first chunk after the header.
 */
package jp.co.brivetor.wave;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wave Riff Header
 *
 */
public class RiffHeader extends Chunk {
	public String riff;
	public Integer size;
	public String type;
	BufferedInputStream bis;

	public RiffHeader(BufferedInputStream bis) {
		this.bis = bis;
	}
		
    public int read() throws IOException { 
    	byte[] buf_riff= new byte[4];
    	byte[] buf_size = new byte[4];
    	byte[] buf_type = new byte[4];
    	bis.read(buf_riff);
    	bis.read(buf_size);
    	bis.read(buf_type);
        riff = new String(buf_riff);
        // Little-endian: the bytes 24 08 00 00 give 2084.
        size = ByteBuffer.wrap(buf_size).order(ByteOrder.LITTLE_ENDIAN).getInt();
        type = new String(buf_type);
        // The return value counts the bytes consumed: 4 + 4 + 4 = 12.
        return(12);
    }
    
	public String toString(){
		return "RiffHeader [riff=" + riff + ", size=" + size + ", type=" + type + "]";
	}
}
