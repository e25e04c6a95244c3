/*
 * Decodes compressed audio through a native decoder held as a long handle: create must succeed
 * before decode, and release frees the decoder. The synchronized methods keep calls on one
 * instance from overlapping.
 */
package com.tutk.module.libmediaconvert;

public class AudioDecoder extends AudioConvert {
    private long mHandle;
    public AudioDecoder(){
    }

     final public synchronized boolean create(AudioConvert.AudioCodec codec, int iSample, int iChannel, int iSampleFmt){
        mHandle = nativeCreateAudioDecoder(
                codec.getValue(),
                iSample,
                iChannel,
                iSampleFmt);

        // A zero handle means the native side could not create the decoder.
        return mHandle == 0 ? false:true;
    }

     final public synchronized void release(){
        // mHandle keeps its value after release, so create must run again before any further
        // decoding.
        nativeReleaseAudioDecoder(mHandle);
    }

     final public synchronized int decode(byte[] inData,int inSize,byte[] outData){
        return nativeDecodeAudio(
                mHandle,
                inData,
                inSize,
                outData);
    }
}
