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
     * The rest of a larger body (size 18 or 40) is skipped, so the next reader starts after the chunk.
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
		// The 16-bit fields are unsigned: the bytes FE FF read as 65534.
		format = ByteBuffer.wrap(buf_format).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
		channels = ByteBuffer.wrap(buf_channels).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
		samplerate = ByteBuffer.wrap(buf_samplerate).order(ByteOrder.LITTLE_ENDIAN).getInt();
		bytepersec = ByteBuffer.wrap(buf_bytepersec).order(ByteOrder.LITTLE_ENDIAN).getInt();
		blockalign = ByteBuffer.wrap(buf_blockalign).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
		bitswidth = ByteBuffer.wrap(buf_bitswidth).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
		bis.skip(size - 16);
        return(0);
    }
    
	public String toString(){
		return "FormatChunk [id=" + id + ", size=" + size + ", format=" + format + ", channels=" + channels
				+ ", samplerate=" + samplerate + ", bytepersec=" + bytepersec + ", blockalign="
				+ blockalign + ", bitswidth=" + bitswidth + "]";
	}
}
