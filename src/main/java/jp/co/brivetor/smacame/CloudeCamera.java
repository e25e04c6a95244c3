/*
 * Plays back a recorded MP4 video as if it were a live camera feed, decoding each frame to a
 * bitmap and handing it to registered listeners. The stream comes from a Drive file id, a Dropbox
 * path and revision, or a local path, tried in that order inside the playback thread, so start or
 * setFile must run before startShow. The playback thread uses Mp4Structure to read the header
 * boxes up to mdat, then reads samples back to back from the same stream, puts them into
 * start-code form with parameter sets, decodes them, and paces them by the computed frame rate.
 * pause and stopShow steer the thread through volatile flags. When playback ends by itself,
 * listeners receive a record-play-end control message.
 */
package jp.co.brivetor.smacame;

import android.graphics.Bitmap;

import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.PropertyBoxParserImpl;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.SyncSampleBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.googlecode.mp4parser.AbstractBox;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;
import com.mp4parser.iso14496.part15.HevcConfigurationBox;
import com.mp4parser.iso14496.part15.HevcDecoderConfigurationRecord;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.VideoFrameQueueStatusListener;
import com.tutk.module.libmediaconvert.VideoDecoder;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import jp.co.brivetor.smacame.cloud.DriveServiceHelper;

public class CloudeCamera {
    private static final String TAG = "SmaCame";

    protected Camera mCamera;
    public boolean mEnableDither = false;

    /**
     * Drive file id; when non-null it takes priority over the Dropbox and local sources in the
     * playback thread.
     */
    String mFileId = null;
    private DriveServiceHelper mDriveServiceHelper;

    /**
     * Dropbox file metadata; its lower-case path and revision select the download when mFileId is
     * null and a Dropbox client was given.
     */
    FileMetadata mFileMetadata = null;
    private DbxClientV2 mDbxClient;
    /**
     * Local file path, used only when neither mFileId nor the Dropbox client is set.
     */
    String mTargetFile = null;

    /**
     * Shared by header parsing and sample reading: Mp4Structure.parse leaves it just past the mdat
     * header, the thread then reads sample data from that position, and run closes it at the end.
     */
    private InputStream mInputStream;

    /**
     * Kept free of duplicates by registerIOTCListener; the playback thread reads it for every
     * decoded frame and for the end notice.
     */
    private List<IRegisterIOTCListener> mIOTCListeners = Collections.synchronizedList(new Vector<IRegisterIOTCListener>());
    ThreadRecvVideo2 threadRecvVideo;

    public CloudeCamera(DriveServiceHelper driveServiceHelper, DbxClientV2 dbxClient, Camera camera) {
        mDriveServiceHelper = driveServiceHelper;
        mDbxClient = dbxClient;
        mCamera = camera;
    }

    public Camera getCamera() {
        return mCamera;
    }

    /**
     * Sets the Drive id and Dropbox metadata that the next playback thread reads; call before
     * startShow.
     */
    protected void start(String fileId, FileMetadata fileMetadata) {
        mFileId = fileId;
        mFileMetadata = fileMetadata;
    }

    public void stop() {

    }

    public void setFile(String file) {
        mTargetFile = file;
    }

    /**
     * Queue-status listeners and the sleep, wake and listening controls below have no effect here.
     */
    public void SetVideoFrameQueueStatusListener(VideoFrameQueueStatusListener listener) {
    }

    public void ResetVideoFrameQueueStatusListener() {
    }

    public void sleepShow(int avChannel) {
    }

    public void wakeupShow(int avChannel) {
    }

    /**
     * Forwards to the current playback thread; has no effect before startShow or after stopShow.
     */
    public void pause(boolean sw) {
        if (threadRecvVideo != null)
            threadRecvVideo.pause(sw);
    }

    public void stopListening(int avChannel) {
    }

    /**
     * Order matters: stopThread clears the run flag, interrupt cuts short any pacing or pause
     * sleep, and join waits until run has closed the stream and released the decoder.
     */
    public void stopShow(int avChannel) {
        if (threadRecvVideo != null) {
            threadRecvVideo.stopThread();
            try {
                threadRecvVideo.interrupt();
                threadRecvVideo.join();
            } catch (InterruptedException e) {
                Debug.e(TAG, "stopShow error", e);
            }

            threadRecvVideo = null;
        }
    }

    /**
     * The parameters are not used; the thread reads the source set by start or setFile and
     * delivers frames on channel mAvChannel, which is -1.
     */
    public void startShow(int avChannel, boolean bResetMediaBuf, final boolean sendIOCtrl) {
        threadRecvVideo = new ThreadRecvVideo2();
        threadRecvVideo.start();
    }

    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Reads exactly size bytes into buffer, looping because one read may return fewer. Example:
     * size 10, the first read returns 6, the next asks for 4 at offset 6 and gets 4, so 10 is
     * returned. End of stream returns -1 even after a partial read; size 0 returns 0 after one
     * zero-length read.
     */
    private int readFull(InputStream inputStream, byte[] buffer, int size) throws IOException {
        int necessaryTotalSize = size;
        int storedTotalSize = 0;
        int storeOffset = 0;

        while (true) {
            int storedSize = inputStream.read(buffer, storeOffset, necessaryTotalSize);
            // ストリームの終端
            if (storedSize < 0) {
                return -1;
            }
            storedTotalSize += storedSize;

            if (storedSize == necessaryTotalSize) break;

            storeOffset += storedSize;
            necessaryTotalSize -= storedSize;
        }

        return storedTotalSize;
    }

    private class ThreadRecvVideo2 extends Thread {
        /**
         * Length of the MP4 NAL length field, and of the Annex B start code that replaces it.
         */
        private final static int  SIZE_SIZE = 4;

        /**
         * Set true at the start of run and false only by stopThread, which first waits for it to
         * become true.
         */
        private volatile boolean bIsRunning = false;
        private volatile boolean bIsPause = false;

        private final static int MAX_BUF_SIZE = 1024*1024;
        /**
         * Milliseconds to sleep per frame: first estimated from fps, then recomputed after every
         * decoded frame.
         */
        long mDevSleepTime;

        int nReadSize = 0;

        /**
         * Never assigned, so every receiveFrameData call gets -1 as the channel.
         */
        int mAvChannel = -1;

        int videoWidth;
        int videoHeight;

        SampleSizeBox sampleSizeBox;

        // 78: H.264, 80: HEVC
        int nCodecId = 78;

        /**
         * Frame rate used for pacing; stays 15 when the media header has a zero timescale or
         * duration.
         */
        long fps = 15;
        long lastTime = 0;

        byte[] recvBoxData = null;

        byte[] srcDataBuf = null;
        int srcDataSize;

        /**
         * Opens the source, parses the headers, then loops over the samples by index until all are
         * read, a size is invalid or stopThread runs; the stream and decoder are released after
         * the loop in each case.
         */
        public void run() {

            System.gc();

            bIsRunning = true;

            VideoDecoder videoDecoder = new VideoDecoder();

            byte[] rgbBuffer = new byte[4177920];

            int[] videoRes = new int[2];
            videoRes[0] = 0;
            videoRes[1] = 0;

            for (int i = 0; i < mIOTCListeners.size(); i++) {
                Debug.i("IOTCamera", "listener.receiveFrameData::" + mIOTCListeners.get(i).getClass().getName());
            }

            // 再生するファイルのストリームを取得する
            try {
                // Source priority: Drive id first, then the Dropbox client with mFileMetadata,
                // then the local path.
                if (mFileId != null) {
                    mInputStream = mDriveServiceHelper.getDrive().files().get(mFileId).executeMediaAsInputStream();
                }
                else if (mDbxClient != null){
                    mInputStream = mDbxClient.files().download(mFileMetadata.getPathLower(), mFileMetadata.getRev()).getInputStream();

                } else {
                    mInputStream = new FileInputStream(mTargetFile);
                }

            } catch (DbxException e) {
                Debug.e(TAG, "executeMediaAsInputStream error", e);
            } catch (IOException e) {
                Debug.e(TAG, "executeMediaAsInputStream error", e);
            }

            // If no stream was opened, parse throws and is caught below, leaving every box null;
            // videoCount is then 0 and the loop exits at once, so listeners still get the end
            // message.
            Mp4Structure mp4Structure = new Mp4Structure();
            byte[] spsBuf = null;       // SPS
            byte[] spsAndPpsBuf = null;       // SPS + PPS
            long timeScale = 0;       // タイム・スケール
            try {
                mp4Structure.parse(mInputStream, 0, 0);

                sampleSizeBox = mp4Structure.getSampleSizeBox();
                sampleSizeBox.getSampleCount();

                TrackHeaderBox trackHeaderBox = mp4Structure.getTrackHeaderBox();
                videoWidth = (int)trackHeaderBox.getWidth();
                videoHeight = (int)trackHeaderBox.getHeight();

                String videoType = mp4Structure.getVideoType();
                AbstractBox videoChildBox = mp4Structure.getVideoChildBox();

                MediaHeaderBox mdhd = mp4Structure.getMediaHeaderBox();
                timeScale = mdhd.getTimescale();
                if (0 != timeScale && 0 != mdhd.getDuration()) {
                    // frames per second: the samples over the track's duration in seconds
                    fps = Math.max(1, sampleSizeBox.getSampleCount() * timeScale / mdhd.getDuration());
                    // Example: 450 samples, timescale 90000 and duration 2700000 give fps 15, and
                    // an initial sleep of (1000 - 750) / 15 = 16 ms.
                    mDevSleepTime = (1000 - (50 * fps)) / fps;
                }

                Debug.d(TAG, "timeScale=" + timeScale +   ", mDevSleepTime=" + mDevSleepTime);

                // A missing sample entry falls back to the H.264 decoder with no parameter sets,
                // so each sample is decoded on its own.
                if(videoType == null) {
                    nCodecId = 78;
                } else{
                    if(videoType.equals("avc1")) {
                        // H.264
                        nCodecId = 78;

                        AvcConfigurationBox childBox = (AvcConfigurationBox) videoChildBox;
                        Debug.d(TAG, childBox.getType() + "=" + childBox.toString());

                        // Only the first SPS and the first PPS are used. spsBuf is a start code
                        // plus the SPS; spsAndPpsBuf is start code, SPS, start code, PPS. A
                        // 10-byte SPS and a 4-byte PPS give 4+10+4+4 = 22 bytes.
                        List<byte[]> spsList = childBox.getSequenceParameterSets();
                        List<byte[]> ppsList = childBox.getPictureParameterSets();

                        int h_length =
                                SIZE_SIZE + spsList.get(0).length
                                        + SIZE_SIZE + ppsList.get(0).length;
                        spsBuf = new byte[SIZE_SIZE + spsList.get(0).length];
                        spsAndPpsBuf = new byte[h_length];

                        spsBuf[0] = 0x00;
                        spsBuf[1] = 0x00;
                        spsBuf[2] = 0x00;
                        spsBuf[3] = 0x01;

                        int cnt = SIZE_SIZE;
                        spsAndPpsBuf[0] = 0x00;
                        spsAndPpsBuf[1] = 0x00;
                        spsAndPpsBuf[2] = 0x00;
                        spsAndPpsBuf[3] = 0x01;

                        for(int i=0; i<spsList.get(0).length; i++) {
                            spsBuf[cnt] = spsList.get(0)[i];
                            spsAndPpsBuf[cnt] = spsList.get(0)[i];
                            cnt++;
                        }

                        spsAndPpsBuf[cnt+0] = 0x00;
                        spsAndPpsBuf[cnt+1] = 0x00;
                        spsAndPpsBuf[cnt+2] = 0x00;
                        spsAndPpsBuf[cnt+3] = 0x01;

                        cnt += SIZE_SIZE;
                        for(int i=0; i<ppsList.get(0).length; i++) {
                            spsAndPpsBuf[cnt] = ppsList.get(0)[i];
                            cnt++;
                        }

                        Debug.d(TAG, "h_length=" + h_length);
                    } else if(videoType.equals("hev1")) {
                        // For HEVC, spsBuf stays null, so non-key frames are sent without a
                        // prefix.
                        nCodecId = 80;

                        HevcConfigurationBox childBox = (HevcConfigurationBox) videoChildBox;
                        Debug.d(TAG, childBox.getType() + "=" + childBox.toString());

                        List<HevcDecoderConfigurationRecord.Array> ppsList = childBox.getArrays();

                        int h_length = 0;
                        for (HevcDecoderConfigurationRecord.Array array : ppsList) {
                            // NAL types 32, 33 and 34 are the H.265 VPS, SPS and PPS. The first
                            // unit of each such array is copied in array order with a start code
                            // before it. The first pass sizes the buffer and the second fills it.
                            if ((array.nal_unit_type == 32) || (array.nal_unit_type == 33) || (array.nal_unit_type == 34)) {
                                h_length += SIZE_SIZE + array.nalUnits.get(0).length;
                            }
                        }
                        spsAndPpsBuf = new byte[h_length];

                        int cnt = 0;
                        for (HevcDecoderConfigurationRecord.Array array : ppsList) {
                            if ((array.nal_unit_type == 32) || (array.nal_unit_type == 33) || (array.nal_unit_type == 34)) {
                                spsAndPpsBuf[cnt+0] = 0x00;
                                spsAndPpsBuf[cnt+1] = 0x00;
                                spsAndPpsBuf[cnt+2] = 0x00;
                                spsAndPpsBuf[cnt+3] = 0x01;

                                cnt += SIZE_SIZE;
                                for(int i=0; i<array.nalUnits.get(0).length; i++) {
                                    spsAndPpsBuf[cnt] = array.nalUnits.get(0)[i];
                                    cnt++;
                                }
                            }
                        }

                        Debug.d(TAG, "h_length=" + h_length);
                    }

                }
            } catch (IOException e) {
                Debug.e(TAG, "ThreadRecvVideo2 error", e);
            }

            // stss lists key frames as 1-based sample numbers. nKeyFrameIdx holds the next one as
            // a 0-based index, and keyFrameCnt counts how many have been used. Example: [1, 31]
            // makes indexes 0 and 30 key frames, then the index becomes -1. Without stss, no
            // sample counts as a key frame.
            SyncSampleBox syncSampleBox = mp4Structure.getSyncSampleBox();
            long[] sampleNumber = (syncSampleBox != null) ? syncSampleBox.getSampleNumber() : new long[0];
            int nKeyFrameIdx = -1;
            int keyFrameCnt = 0;
            if (sampleNumber.length > 0) {
                nKeyFrameIdx = (int)sampleNumber[0] - 1;
                keyFrameCnt++;
            }


            int idx = 0;
            int videoCount = (sampleSizeBox != null) ? (int)sampleSizeBox.getSampleCount() : 0;
            Bitmap bmp = null;

            boolean bCodecCreate = false;

            boolean bBitmapExists = false;

            while (bIsRunning) {
                // 一時停止している間はスレッドを停止
                if(bIsPause) {
                    // 1秒待機
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        Debug.e(TAG, "sleep error", e);
                    }
                    continue;
                }

                Debug.d(TAG, "idx:" + idx);
                if (videoCount <= idx) {
                    break;
                }
                long sampleSize = sampleSizeBox.getSampleSizeAtIndex(idx);
                // Fewer than 4 bytes cannot hold the length field overwritten below, and more than
                // Integer.MAX_VALUE cannot fit an array; either case ends playback without an
                // error.
                if (sampleSize < SIZE_SIZE || sampleSize > Integer.MAX_VALUE) {
                    Debug.w(TAG, "invalid sample size: " + sampleSize);
                    break;
                }
                int frameSize = (int)sampleSize;

                // Box全体のデータ
                try {
                    // Samples are read back to back from where the header parse stopped, so the
                    // stsz sizes in order must match the bytes that follow the mdat header.
                    recvBoxData = new byte[frameSize];
                    nReadSize = readFull(mInputStream, recvBoxData, frameSize);
                    Debug.d(TAG, "----- read(recvBoxData)=" + nReadSize + "::" + frameSize);

                    if(nReadSize == -1) {
                        Debug.w(TAG, " mInputStream.read:: frameSize="+ frameSize+", nReadSize=" + nReadSize);
                    } else {
                        Debug.d(TAG, " mInputStream.read:: frameSize="+ frameSize+", nReadSize=" + nReadSize);
                    }
                } catch (IOException e) {
                    nReadSize = -999;
                    Debug.e(TAG, "InputStream.read error", e);
                }

                // On end of stream (-1) or a read error (-999), the sample is skipped without
                // decoding or pacing, and idx still advances.
                if (0 <= nReadSize) {
                    if(!bCodecCreate) {
                        // The decoder is created lazily from nCodecId when the first sample has
                        // been read.
                        bCodecCreate = videoDecoder.create(VideoDecoder.VideoCodec.getVideoCodec(nCodecId));
                        if(!bCodecCreate) continue;
                    }
                    boolean bIsKeyFrame = false;
                    if (nKeyFrameIdx == idx) {
                        bIsKeyFrame = true;

                        if (sampleNumber.length > keyFrameCnt) {
                            nKeyFrameIdx = (int)sampleNumber[keyFrameCnt] - 1;
                            keyFrameCnt += 1;
                        } else {
                            nKeyFrameIdx = -1;
                        }
                    }


                    // 先頭の４バイトを、0x00, 0x00, 0x00, 0x01に置き換え。
                    recvBoxData[0] = 0x00;
                    recvBoxData[1] = 0x00;
                    recvBoxData[2] = 0x00;
                    recvBoxData[3] = 0x01;

                    byte[] addBuf  =null;
                    // Key frames get the full parameter sets, followed for H.264 by 14 bytes of
                    // 0x0b. Example: a 22-byte prefix and a 5000-byte sample give 22+5000+14 =
                    // 5036 bytes. Other H.264 frames get only the SPS prefix; with no parameter
                    // sets, the sample is copied alone.
                    if(bIsKeyFrame && spsAndPpsBuf != null) {
                        srcDataSize = spsAndPpsBuf.length + frameSize;

                        int padSize = 14;
                        if(nCodecId == 78) {
                            Debug.d(TAG, "dataSize=" + srcDataSize + "=>" + (srcDataSize + padSize));
                            addBuf = new byte[padSize];
                            for (int i = 0; i < padSize; i++) {
                                addBuf[i] = 0x0b;
                            }
                            srcDataSize += padSize;
                        }

                        srcDataBuf= new byte[srcDataSize];

                        System.arraycopy(spsAndPpsBuf, 0, srcDataBuf, 0, spsAndPpsBuf.length);
                        System.arraycopy(recvBoxData, 0, srcDataBuf, spsAndPpsBuf.length, frameSize);


                        if (addBuf != null) {
                            System.arraycopy(addBuf, 0, srcDataBuf, spsAndPpsBuf.length + frameSize, addBuf.length);
                        }

                    } else {
                        if(spsBuf != null) {
                            srcDataSize = spsBuf.length + frameSize;
                            srcDataBuf= new byte[srcDataSize];

                            System.arraycopy(spsBuf, 0, srcDataBuf, 0, spsBuf.length);
                            System.arraycopy(recvBoxData, 0, srcDataBuf, spsBuf.length, frameSize);

                        } else {
                            srcDataSize = frameSize;
                            srcDataBuf= new byte[srcDataSize];

                            System.arraycopy(recvBoxData, 0, srcDataBuf, 0, frameSize);
                        }
                    }

                    Debug.d(TAG, "dataSize=" + srcDataSize);
                    // videoRes receives the decoded width and height; a bitmap is built only when
                    // decoding succeeds and both values are positive.
                    boolean bIsDecodeSuccess = videoDecoder.decode(srcDataBuf, srcDataSize, rgbBuffer, videoRes);
                    if(bIsDecodeSuccess) {
                        Debug.i(TAG, "decode["+(bIsKeyFrame?"I":"P")+"]=" + bIsDecodeSuccess);
                    } else {
                        Debug.e(TAG, "decode["+(bIsKeyFrame?"I":"P")+"]=" + bIsDecodeSuccess);
                    }

                    int nVideoWidth = videoRes[0];
                    int nVideoHeight = videoRes[1];
                    if(bIsDecodeSuccess && (0 < nVideoHeight) && (0 < nVideoWidth)) {

                        // Only the latest bitmap is recycled, and only before a key frame's bitmap
                        // replaces it; bitmaps from other frames are left to garbage collection.
                        if (bIsKeyFrame && (bmp != null) && !bmp.isRecycled() && bBitmapExists) {
                            bmp.recycle();
                            bmp = null;
                            System.gc();
                            bBitmapExists = false;
                        }

                        // A new RGB_565 bitmap is made for each decoded frame and filled from the
                        // start of rgbBuffer; that same object then goes to every listener.
                        ByteBuffer byteBuffer = ByteBuffer.wrap(rgbBuffer);
                        bmp = Bitmap.createBitmap(nVideoWidth, nVideoHeight, Bitmap.Config.RGB_565);
                        bmp.copyPixelsFromBuffer(byteBuffer);

                        if (bmp != null) {
                            bBitmapExists = true;
                        }

                        for(int i=0; i<mIOTCListeners.size(); i++)
                        {
                            mIOTCListeners.get(i).receiveFrameData(mCamera, mAvChannel, bmp);
                        }
                    }

                    // 時刻調整のためのsleep
                    try {

                        // Lag is the time since the previous pass reached this point, so it
                        // includes that pass's sleep; the sleep fills what is left of a 1000/fps
                        // slot. At fps 15, a 20 ms lag gives (1000-300)/15 = 46 ms of sleep, while
                        // a 60 ms lag gives 6 ms, below the 30 ms floor, so no sleep. The first
                        // frame never sleeps.
                        long now = System.currentTimeMillis();
                        if (lastTime > 0) {
                            long nowTimeLag = now - lastTime;
                            long delayTime = 1000 - (nowTimeLag * fps);
                            if(delayTime > 0) {
                                mDevSleepTime = delayTime / fps;
                                if(mDevSleepTime >= 30) {
                                    Thread.sleep(mDevSleepTime);
                                } else {
                                    mDevSleepTime = 0;
                                }
                            } else {
                                mDevSleepTime = 0;
                            }
                        }
                        Debug.d(TAG, "sleep:"+mDevSleepTime);
                        lastTime = now;
                    } catch (InterruptedException e) {
                        Debug.e(TAG, "sleep error", e);
                    }
                }

                ++idx;
                // Dropping the reference lets the assembled frame be reclaimed before the next
                // sample is read.
                srcDataBuf = null;
            }
            Debug.d(TAG, "");

            // bIsRunning is still true only when the loop ended by itself (all samples read or an
            // invalid size), so stopShow produces no end notice.
            if(bIsRunning)
            {
                for(int i=0; i<mIOTCListeners.size(); i++){
                    // IRegisterIOTCListenerに通知
                    IRegisterIOTCListener listener = mIOTCListeners.get(i);
                    Debug.i("IOTCamera", "listener.receiveIOCtrlData::"+listener.getClass().getName());
                    int end_status = AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END;
                    int read_mp4_type = 1;

                    // 12-byte payload: the little-endian end status at offset 0, the value 1 at
                    // offset 4, and zeros in the last 4 bytes; it is sent on channel 0.
                    byte[] data = new byte[12];
                    System.arraycopy(Packet.intToByteArray_Little(end_status), 0, data,	0, 4);
                    System.arraycopy(Packet.intToByteArray_Little(read_mp4_type), 0, data,	4, 4);
                    listener.receiveIOCtrlData(mCamera, 0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP, data);

                }
            }

            // Cleanup runs after every exit from the loop, including one caused by stopThread.
            if(mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (IOException e) {
                    Debug.e(TAG, "stream close error", e);
                }
            }

            if(bCodecCreate) {
                videoDecoder.release();
            }

        }

        /**
         * スレッドを終了させる
         */
        public void stopThread() {
            // Waits in 500 ms steps until run has set the flag, so clearing it cannot be
            // overwritten by a thread that has not reached run yet.
            while(!bIsRunning)
            {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    Debug.e(TAG, "sleep error", e);
                }
            }
            bIsRunning = false;
        }

        /**
         * スレッドを一時停止または再開する
         * @param sw 一時停止の場合はtrue 再開の場合はfalse
         */
        public void pause(boolean sw) {
            bIsPause = sw;
        }
    }

    /**
     * Walks the MP4 boxes recursively and keeps those that playback needs; each getter returns
     * null for a box not met before mdat.
     */
    class Mp4Structure {

        private static final int SIZE_AND_TYPE_LENGTH = 8;
        private SampleSizeBox sampleSizeBox;
        private TrackHeaderBox trackHeaderBox;
        private SyncSampleBox syncSampleBox;
        private VisualSampleEntry visualSampleEntry;
        private MediaHeaderBox mediaHeaderBox;

        /**
         * Boxes whose payload is itself a list of boxes; parse recurses into them.
         */
        List<String> containers = Arrays.asList(
                "moov", "trak", "mdia", "minf", "udta", "stbl");

        /**
         * Reads 8-byte headers (32-bit size, four-character type) and their payloads in a loop. At
         * top level it returns right after the mdat header, leaving the stream at the sample data;
         * nested calls read a ByteArrayInputStream over the parent payload and return when it runs
         * out. A later box of the same type replaces an earlier one, for example from a second
         * track.
         */
        public void parse(InputStream is, int level, long baseoffset) throws IOException {
            Debug.d(TAG, "call parse level=" + level, new Throwable());
            long offset = 0;

            byte[] buffer = new byte[SIZE_AND_TYPE_LENGTH];

            while (null != is) {
                int readLen = is.read(buffer);
                Debug.d(TAG, "read(buffer_8)=" + readLen);

                if( -1 == readLen) {
                    // 呼び出しもとに戻る
                    Debug.d(TAG, "parse return::<" + level + ">");
                    return;
                }
                if ( 0 < readLen && readLen <= SIZE_AND_TYPE_LENGTH) {
                    for(int i=0; i < readLen; i++) {
                        Debug.d(TAG, "read(" + i + ")=" + buffer[i]);
                    }
                }

                // A short header read gets one more read for the rest of the 8 bytes.
                if ((0 < readLen) && (readLen < SIZE_AND_TYPE_LENGTH)) {
                    byte[] restOfHeader = new byte[SIZE_AND_TYPE_LENGTH - readLen];
                    int restLength = is.read(restOfHeader);
                    Debug.d(TAG, "read(restOfHeader)=" + restLength);

                    for(int i=0; i < restLength; i++) {
                        Debug.d(TAG, "read88(" + i + ")=" + restOfHeader[i]);
                        buffer[i+readLen] = restOfHeader[i];
                    }
                }


                ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
                byteBuffer.position(0);

                // 4バイト
                long size = IsoTypeReader.readUInt32(byteBuffer);
                // 4バイト
                String type  = IsoTypeReader.read4cc(byteBuffer);

                Debug.d(TAG, "----- type=" + type + ", size=" + size + ", level=" + level);

                if(type.equals("mdat")) {
                    return;
                }
                if(type.equals("dinf")) {
                    Debug.d(TAG, "type =" + type + "::else");
                }

                // データを取り出し
                byte[] boxData = null;
                int nReadSize = 0;
                // Size covers the whole box including this header. Sizes beyond int range, or
                // nested payloads longer than the parent has left, throw; a size of 8 or less
                // reads no payload.
                if (size > Integer.MAX_VALUE
                        || (is instanceof ByteArrayInputStream && size - SIZE_AND_TYPE_LENGTH > is.available())) {
                    throw new IOException("invalid box size: type=" + type + ", size=" + size);
                }
                if(SIZE_AND_TYPE_LENGTH < size) {
                    boxData = new byte[(int)size - SIZE_AND_TYPE_LENGTH];
                    nReadSize = readFull(is, boxData, (int)size - SIZE_AND_TYPE_LENGTH);
                    Debug.d(TAG, "read(buffer_box)=" + nReadSize + "::" + ((int)size - SIZE_AND_TYPE_LENGTH));
                } else {
                    Debug.d(TAG, "read(buffer_box) dum=0");
                }

                if(containers.contains(type)) {
                    Debug.d(TAG, "[containers::" + type + "]<" + level + ">:read_len=" + nReadSize);

                    // The child call's stream holds only this box's payload, so the end of that
                    // stream marks the end of the container.
                    parse(new ByteArrayInputStream(boxData), level + 1, baseoffset + offset + SIZE_AND_TYPE_LENGTH);
                } else if(type.equals("tkhd")) { // "tkhd" (trackHeaderBox)
                    ByteBuffer boxBuffer = ByteBuffer.wrap(boxData);
                    boxBuffer.position(0);
                    trackHeaderBox = new TrackHeaderBox();
                    trackHeaderBox._parseDetails(boxBuffer);
                    Debug.d(TAG, type + "=" + trackHeaderBox.toString());
                } else if(type.equals("mdhd")) { // "mdhd" (mediaHeaderBox)
                    ByteBuffer boxBuffer = ByteBuffer.wrap(boxData);
                    boxBuffer.position(0);
                    mediaHeaderBox = new MediaHeaderBox();
                    mediaHeaderBox._parseDetails(boxBuffer);
                    Debug.d(TAG, type + "=" + mediaHeaderBox.toString());
                } else if(type.equals("stsd")) { // "stsd" (SampleDescriptionBox)
                    Debug.d(TAG, "[containers::" + type + "]<" + level + ">:read_len=" + nReadSize);

                    // The first 8 bytes of the stsd payload are its version/flags and entry count;
                    // the entries after them are parsed as boxes.
                    parse(new ByteArrayInputStream(boxData, SIZE_AND_TYPE_LENGTH, boxData.length - SIZE_AND_TYPE_LENGTH), level + 1, baseoffset + offset + SIZE_AND_TYPE_LENGTH);
                } else if(type.equals("stss")) { // "stss" (SyncSampleBox)
                    ByteBuffer boxBuffer = ByteBuffer.wrap(boxData);
                    boxBuffer.position(0);
                    syncSampleBox = new SyncSampleBox();
                    syncSampleBox._parseDetails(boxBuffer);
                    Debug.d(TAG, type + "=" + syncSampleBox.toString());

                } else if(type.equals("stsz")) { // "stsz" (SampleSizeBox)
                    ByteBuffer boxBuffer = ByteBuffer.wrap(boxData);
                    boxBuffer.position(0);
                    sampleSizeBox = new SampleSizeBox();
                    sampleSizeBox._parseDetails(boxBuffer);
                    Debug.d(TAG, type + "=" + sampleSizeBox.toString());

                } else if(type.equals("dinf")) {
                    Debug.d(TAG, type + "=" + type + "::else");
                } else if(type.equals("avc1")) {
                    // The sample entry is parsed together with its child boxes; getVideoChildBox
                    // later takes its first child as the codec configuration.
                    ByteBuffer boxBuffer = ByteBuffer.wrap(boxData);
                    boxBuffer.position(0);
                    visualSampleEntry = new VisualSampleEntry("avc1");
                    visualSampleEntry.parse(new MemoryDataSourceImpl(boxBuffer), null, boxData.length, new PropertyBoxParserImpl());
                    Debug.d(TAG, type + "=" + visualSampleEntry.toString());

                } else if(type.equals("hev1")) {
                    ByteBuffer boxBuffer = ByteBuffer.wrap(boxData);
                    boxBuffer.position(0);
                    visualSampleEntry = new VisualSampleEntry("hev1");
                    visualSampleEntry.parse(new MemoryDataSourceImpl(boxBuffer), null, boxData.length, new PropertyBoxParserImpl());
                    Debug.d(TAG, type + "=" + visualSampleEntry.toString());

                } else if(type.equals("avcC")) {
                    // Parsed only for logging; run takes the configuration from the children of
                    // the sample entry.
                    ByteBuffer boxBuffer = ByteBuffer.wrap(boxData);
                    boxBuffer.position(0);
                    AvcConfigurationBox childBox = new AvcConfigurationBox();
                    childBox._parseDetails(boxBuffer);
                    Debug.d(TAG, type + "=" + childBox.toString());
                } else {
                    Debug.d(TAG, type + "=" + type + "::else");
                }
                // offset only feeds the base offset passed to child calls.
                offset += size;
            }
            throw new IOException("[Mp4Structure.parse] inputStream is null");
        }


        public SampleSizeBox getSampleSizeBox () {
            return sampleSizeBox;
        }

        public TrackHeaderBox getTrackHeaderBox() {
            return trackHeaderBox;
        }

        public SyncSampleBox getSyncSampleBox() {
            return syncSampleBox;
        }

        public String getVideoType() {
            String myType = null;
            if(visualSampleEntry != null) {
                myType = visualSampleEntry.getType();
            }
            return myType;
        }

        /**
         * Takes the entry's first child as the configuration box; run casts it to
         * AvcConfigurationBox for avc1 or to HevcConfigurationBox for hev1.
         */
        public AbstractBox getVideoChildBox() {
            AbstractBox childBox = null;
            if(visualSampleEntry != null) {
                childBox = (AbstractBox) visualSampleEntry.getBoxes().get(0);
            }
            return childBox;
        }
        public MediaHeaderBox getMediaHeaderBox() {
            return mediaHeaderBox;
        }
    }

    /**
     * Returns true only when the listener was not already present; a duplicate is ignored.
     */
    public boolean registerIOTCListener(final IRegisterIOTCListener listener)
    {
        Debug.d(TAG, "[CameraLib]::registerIOTCListener", new Throwable());

        boolean ret = false;
        if(!mIOTCListeners.contains(listener))
        {
            Debug.d(TAG, "register IOTC listener::"+listener.getClass().getName());
            mIOTCListeners.add(listener);
            ret = true;
        }

        return ret;
    }

    /**
     * Returns false when the listener was not registered.
     */
    public boolean unregisterIOTCListener(final IRegisterIOTCListener listener)
    {
        Debug.d(TAG, "[CameraLib]::unregisterIOTCListener", new Throwable());

        boolean ret = false;
        if(mIOTCListeners.contains(listener))
        {
            Debug.d(TAG, "unregister IOTC listener");
            mIOTCListeners.remove(listener);
            ret = true;
        }

        return ret;
    }

    /**
     * Always reports connected, for any channel, since nothing here tracks a connection.
     */
    public boolean isSessionConnected()
    {
        return true;
    }

    // a file's playback sends no reply to a stop
    public boolean isResStopped() {
        return false;
    }
    public boolean isChannelConnected(int channel) {
        return true;
    }
    /**
     * These callback-shaped methods do nothing; frames reach listeners only through the playback
     * thread.
     */
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
    }

    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
    }

    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
    }
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    }

    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int offsetPTS, byte[] dataInfoBuf, boolean bIsIFrame, int codecID) {
    }

}
