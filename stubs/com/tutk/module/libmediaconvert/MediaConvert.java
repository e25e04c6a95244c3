package com.tutk.module.libmediaconvert;

/**
 * Stand-in for the camera vendor's media conversion library: the natives that VideoDecoder,
 * AudioDecoder and AudioEncoder call, served by stubs/jni/mediaconvert.c over FFmpeg.
 * A handle is 0 on failure.
 */
public class MediaConvert {
    static {
        System.loadLibrary("mediaconvert");
    }

    public static native long nativeCreateVideoDecoder(int codec);
    public static native void nativeReleaseVideoDecoder(long handle);
    /** Decodes one access unit to RGB565 in outData; frameInfo gets {width, height}. Above 0 when a picture came out. */
    public static native int nativeDecodeVideo(long handle, byte[] inData, int inSize, byte[] outData, int[] frameInfo);

    public static native long nativeCreateAudioDecoder(int codec, int sampleRate, int channelFmt, int sampleFmt);
    public static native void nativeReleaseAudioDecoder(long handle);
    /** Returns the bytes of PCM written to outData, or below 0 on error. */
    public static native int nativeDecodeAudio(long handle, byte[] inData, int inSize, byte[] outData);

    public static native long nativeCreateAudioEncoder(int codec, int sampleRate, int channelFmt, int sampleFmt);
    public static native void nativeReleaseAudioEncoder(long handle);
    /** Returns the bytes of coded audio written to outData, or below 0 on error. */
    public static native int nativeEncodeAudio(long handle, byte[] inData, int inSize, byte[] outData);
}
