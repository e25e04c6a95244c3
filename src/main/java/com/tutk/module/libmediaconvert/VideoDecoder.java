/*
 * Decodes compressed video frames through a native decoder handle held by the instance, using
 * static native calls on MediaConvert. The nested enum maps each video codec to the integer code
 * those calls take. Create, decode and release share that handle under the instance lock.
 */
package com.tutk.module.libmediaconvert;

public class VideoDecoder {
	/** 画面最大分辨率 **/
	public final static int DECODE_MAX_WIDTH = 1920;
	/**
	 * Public bounds for picture size; nothing in this class checks frames against them.
	 */
	public final static int DECODE_MAX_HEIGHT = 1088;
	public enum VideoCodec
	{
		VIDEO_CODEC_NONE(0),
		VIDEO_CODEC_MPEG4(0x4C),
		VIDEO_CODEC_H263(0x4D),
		VIDEO_CODEC_H264(0x4E),
		VIDEO_CODEC_MJPEG(0x4F),
		VIDEO_CODEC_HEVC(0x50);

		private int mValue = 0;
		private VideoCodec(int value)
		{
			mValue = value;
		}

		public int getValue()
		{
			return mValue;
		}

		/**
		 * Tries each known code in turn, so 0x4E gives VIDEO_CODEC_H264, while 0 or any unlisted
		 * code such as 0x51 gives VIDEO_CODEC_NONE.
		 */
		public static VideoCodec getVideoCodec(int value)
		{
			if(value == VIDEO_CODEC_MPEG4.getValue())
				return VIDEO_CODEC_MPEG4;
			if(value == VIDEO_CODEC_H263.getValue())
				return VIDEO_CODEC_H263;
			if(value == VIDEO_CODEC_H264.getValue())
				return VIDEO_CODEC_H264;
			if(value == VIDEO_CODEC_MJPEG.getValue())
				return VIDEO_CODEC_MJPEG;
			if(value == VIDEO_CODEC_HEVC.getValue())
				return VIDEO_CODEC_HEVC;
			return VIDEO_CODEC_NONE;
		}
	}
    private long mHandle;
    public VideoDecoder(){
    }
    

     final public synchronized boolean create(VideoCodec codec){
    	 mHandle = MediaConvert.nativeCreateVideoDecoder(codec.getValue());
        // A zero handle means no decoder was created.
        return mHandle == 0 ? false:true;
    }

     final public synchronized void release(){
    	 MediaConvert.nativeReleaseVideoDecoder(mHandle);
    }

     /**
      * Returns true only when the native result is positive, so zero and negative results both
      * come back as false and callers cannot tell them apart; outData and a_piFrameInfo are handed
      * straight to the native call.
      */
     final public synchronized boolean decode(byte[] inData,int inSize,byte[] outData,int[] a_piFrameInfo){
        return MediaConvert.nativeDecodeVideo(
                mHandle,
                inData,
                inSize,
                outData,
                a_piFrameInfo) > 0;
    }
}
