/*
 * Encodes audio through a native encoder held as a long handle: create opens it for a codec and
 * PCM parameters, encode runs input through it, and release frees it, with all three synchronized
 * on the instance.
 */
package com.tutk.module.libmediaconvert;

import android.util.Log;

public class AudioEncoder extends AudioConvert {
    private long mHandle;
    public AudioEncoder(){
    }

     final public synchronized boolean create(AudioConvert.AudioCodec codec, int iSample, int iChannel, int iSampleFmt){
        // Logs the codec in hex, e.g. AUDIO_CODEC_AAC_ADTS prints as 0x87, followed by rate,
        // channel and format.
        Log.d("TTT",String.format("create audio encoder : 0x%02X , %d ,%d , %d",
                codec.getValue(),
                iSample,
                iChannel,
                iSampleFmt
                ));

        mHandle = nativeCreateAudioEncoder(
                codec.getValue(),
                iSample,
                iChannel,
                iSampleFmt);

        // Zero from the native side means no encoder was created, so encode must not be called.
        return mHandle == 0 ? false:true;
    }

     final public synchronized void release(){
        nativeReleaseAudioEncoder(mHandle);
    }

     final public synchronized int encode(byte[] inData,int inSize,byte[] outData){
        return nativeEncodeAudio(
                mHandle,
                inData,
                inSize,
                outData);
    }
}
