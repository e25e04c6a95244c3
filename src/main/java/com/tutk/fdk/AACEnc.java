/*
 * Wraps the native fdk_aac encoder behind an int handle: init opens it for a sample rate and
 * channel count, Encode runs input bytes through it, and release frees it, with -1 marking a
 * failed handle.
 */
package com.tutk.fdk;

public class AACEnc {
    private native int nativeInitial(int sampleRate,int channels);
    private native int nativeEncode(int handle,byte[] inData,int inSize,byte[] outData);
    private native void nativeDeInitial(int handle);
    private int mHandle;
    static{
        // A load failure is ignored here, so a missing library shows up only as
        // UnsatisfiedLinkError on the first native call.
        try{
            System.loadLibrary("fdk_aac");
        }catch(UnsatisfiedLinkError e){
        }
    }

    public boolean init(int iSampleRate,int iChannels){
        mHandle = nativeInitial(iSampleRate,iChannels);
        return mHandle == -1 ? false:true;
    }

    public void release(){
        if(mHandle != -1)
            nativeDeInitial(mHandle);
    }

    public int Encode(byte[] inData,int inSize,byte[] outData){
        if(mHandle  == -1)
            return -1;
        return nativeEncode(mHandle,inData,inSize,outData);
    }

}
