package jp.co.brivetor.wave;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wave Format Chunk
 *
 */
public class FormatChunk extends Chunk {
	public String id;
	public Integer size;
	public Integer format;
	public Integer channels;
	public Integer samplerate;
	public Integer bytepersec;
	public Integer blockalign;
	public Integer bitswidth;
	BufferedInputStream bis;

	public FormatChunk(BufferedInputStream bis) {
		this.bis = bis;
	}
	
    /**
     * Reads the fields in their on-disk order, each little-endian: id, size, then a 16-byte body.
     * Nothing past those 16 bytes is consumed, so the next reader starts right after bitswidth.
     */
    public int read() throws IOException { 
		byte[] buf_id= new byte[4];
		byte[] buf_size = new byte[4];
		byte[] buf_format = new byte[2];
		byte[] buf_channels = new byte[2];
		byte[] buf_samplerate = new byte[4];
		byte[] buf_bytepersec = new byte[4];
		byte[] buf_blockalign = new byte[2];
		byte[] buf_bitswidth = new byte[2];
		
		bis.read(buf_id);
		bis.read(buf_size);
		bis.read(buf_format);
		bis.read(buf_channels);
		bis.read(buf_samplerate);
		bis.read(buf_bytepersec);
		bis.read(buf_blockalign);
		bis.read(buf_bitswidth);
		
		id = new String(buf_id);
		size = ByteBuffer.wrap(buf_size).order(ByteOrder.LITTLE_ENDIAN).getInt();
		// getShort is signed, so the 16-bit fields go negative from 32768 up. For example, the
		// bytes FE FF read as -2.
		format = (int)ByteBuffer.wrap(buf_format).order(ByteOrder.LITTLE_ENDIAN).getShort();
		channels = (int)ByteBuffer.wrap(buf_channels).order(ByteOrder.LITTLE_ENDIAN).getShort();
		samplerate = ByteBuffer.wrap(buf_samplerate).order(ByteOrder.LITTLE_ENDIAN).getInt();
		bytepersec = ByteBuffer.wrap(buf_bytepersec).order(ByteOrder.LITTLE_ENDIAN).getInt();
		blockalign = (int)ByteBuffer.wrap(buf_blockalign).order(ByteOrder.LITTLE_ENDIAN).getShort();
		bitswidth = (int)ByteBuffer.wrap(buf_bitswidth).order(ByteOrder.LITTLE_ENDIAN).getShort();
        return(0);
    }
    
	public String toString(){
		return "FormatChunk [id=" + id + ", size=" + size + ", format=" + format + ", channels=" + channels
				+ ", samplerate=" + samplerate + ", bytepersec=" + bytepersec + ", blockalign="
				+ blockalign + ", bitswidth=" + bitswidth + "]";
	}
}
