/*
 * Writes audio and video frames into an MP4 file through the native LocalRecord library, keyed by
 * an int handle that Open sets. Open has to come first, because every other method passes mHandle,
 * which is 0 until then. Track setup, frame writes and timestamp queries follow, and Close ends
 * the file. Close and the two write methods are synchronized on the instance, while Open, the
 * track setters and the timestamp getters are not.
 */
package com.tutk.mp4v2;

public class MP4V2 {

    public MP4V2(){
    }

    /**
     * The native call returns a boolean that is dropped here, so a failed track setup is not
     * reported to the caller.
     */
    public void SetVideoTrack(int iVideoWidth, int iVideoHeight){
        nativeSetVideoTrack(mHandle,iVideoWidth,iVideoHeight);
    }

    public void SetAudioTrack(int iSampleRate, int iChannel){
        nativeSetAudioTrack(mHandle,iSampleRate,iChannel);
    }

    // 打开一个文件句柄，用来返回句柄
    public void Open(String a_strFilePath){
        // Replaces any earlier handle without closing it first.
        mHandle = nativeOpen(a_strFilePath);
    }

    synchronized public void Close(){
        nativeClose(mHandle);
    }

    // 写入一帧视频
    synchronized public void WriteVideo(byte[] a_byData,int a_iStart,int a_iLen){
        // Takes a start offset and a length, so the frame can sit anywhere inside a larger array.
        nativeWriteH264Video(mHandle,a_byData,a_iStart,a_iLen);
    }

    // 写入一帧音频
    synchronized public void WriteAudio(byte[] a_byData,int a_iStart,int a_iLen){
        nativeWriteH264Audio(mHandle,a_byData,a_iStart,a_iLen);
    }

    public long GetVideoTimeStamp(){
        return nativeGetVideoTimeStamp(mHandle);
    }

    public long GetAudioTimeStamp(){
        return nativeGetAudioTimeStamp(mHandle);
    }

    private int mHandle;
    static{
        try{
            // A failed load is printed and otherwise ignored, so the first native call would then
            // throw UnsatisfiedLinkError.
            System.loadLibrary("LocalRecord");
        }catch(UnsatisfiedLinkError e){
            e.printStackTrace();
        }
    }

    private native int nativeOpen(String a_strFilePath);
    private native void  nativeClose(int a_pMP4);
    private native boolean nativeSetVideoTrack(int a_pMP4,int a_iVideoWidth, int a_iVideoHeight);
    private native boolean nativeSetAudioTrack(int a_pMP4,int a_iSampleRate, int a_iChannel);
    private native void nativeWriteH264Video(int a_pMP4,byte[] a_byData,int a_iStart,int a_iLen);
    private native void nativeWriteH264Audio(int a_pMP4,byte[] a_byData,int a_iStart,int a_iLen);
    private native long nativeGetVideoTimeStamp(int a_pMP4);
    private native long nativeGetAudioTimeStamp(int a_pMP4);
}
