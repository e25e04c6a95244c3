/*
 * Both download paths open an AV client on a camera channel with avClientStart2 and poll
 * avRecvFrameData2 every 200 ms, reading bytes 12 and 13 of the frame info as the first-frame and
 * last-frame flags. The single-stream thread uses the channel passed to startDownload. It sends a
 * receive-ready request, hands every frame from a file's first to its last to each listener, and
 * then parks on mLock until startDownload is called again. The multi thread takes one request at a
 * time from mRequestQuene and sends a download request. It blocks on mLockReady until
 * receiveIOCtrlData supplies the channel, then writes the frames to the request's store path and
 * reports the request path.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

import com.tutk.Logger.Glog;

import jp.co.brivetor.smacame.MyCamera;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads files from a camera over a separate AV channel. startDownload forwards one stream to
 * the listeners, and startMultiDownload writes queued requests to local files. The constructor
 * registers for IO control replies and stopDownload unregisters. The AV clients log in with the
 * camera's own account and password, so the camera is a MyCamera.
 */
public class LargeDownloadManager
  implements IRegisterIOTCListener
{
  private static String TAG = "LargeDownloadManager";
  private Camera mCamera;
  /**
   * Camera channel placed in each download request; the AV channel that frames arrive on comes
   * from the camera's reply instead.
   */
  private int mCameraChannel;
  /**
   * Set once the multi thread has opened an AV client; after that, later requests skip
   * avClientStart2 and reuse the thread's existing avIndex.
   */
  private boolean mChannelStarted = false;
  private ArrayList<String> mDownloadList = new ArrayList<>();
  /**
   * Parks the single-stream thread between files; startDownload notifies it.
   */
  private final Object mLock = new Object();
  /**
   * Parks the multi thread while the request queue is empty; startMultiDownload notifies it.
   */
  private final Object mLockMulti = new Object();
  /**
   * Passes the camera's download reply from the IO control callback to the multi thread waiting
   * after its request.
   */
  private final Object mLockReady = new Object();
  /**
   * Public so callers can enqueue requests before calling startMultiDownload; in this class only
   * the multi thread dequeues.
   */
  public RequestQuene mRequestQuene = new RequestQuene();
  private ThreadDownload mThreadDownload;
  private ThreadMultiDownload mThreadMultiDownload;
  /**
   * Copy-on-write, so the download threads can iterate while listeners are added or removed from
   * other threads without a ConcurrentModificationException.
   */
  private CopyOnWriteArrayList<LargeDownloadListener> listeners = new CopyOnWriteArrayList<>();

  /**
   * Registration happens here, so the camera can call receiveIOCtrlData from this point on;
   * stopDownload is the only place that unregisters.
   */
  public LargeDownloadManager(Camera camera, int cameraChannel)
  {
    this.mCamera = camera;
    this.mCameraChannel = cameraChannel;
    this.mCamera.registerIOTCListener(this);
  }

  public void addItem(String item)
  {
    this.mDownloadList.add(item);
  }

  public void receiveChannelInfo(Camera camera, int channel, int state)
  {
  }

  public void receiveFrameData(Camera camera, int channel, Bitmap bitmap)
  {
  }

  public void receiveFrameDataForMediaCodec(Camera camera, int channel, byte[] data, int size, int frameCount, byte[] frameInfo, boolean isIFrame, int codecId)
  {
  }

  public void receiveFrameInfo(Camera camera, int channel, long bitRate, int frameRate, int onlineNumber, int frameCount, int incompleteFrameCount)
  {
  }

  /**
   * Uses only replies of type 2130706437 from this manager's camera. The channel is a
   * little-endian int at offset 4, and byte 8 must be 0; any other value leaves the multi thread
   * waiting. Example: bytes 4 to 7 of 05 00 00 00 with byte 8 = 0 set channel 5 and wake the
   * waiter.
   */
  public void receiveIOCtrlData(Camera camera, int channel, int type, byte[] data)
  {
    if ((this.mCamera == camera) && (type == 2130706437))
    {
      int downloadChannel = Packet.byteArrayToInt_Little(data, 4);
      Glog.I(TAG, "DOWNLOAD_FILE_RESP " + downloadChannel + " perpose " + data[8]);
      if (data[8] == 0)
      {
        // The channel is set before the notify, and the waiter reacquires mLockReady afterwards,
        // so the woken thread sees the new ch.
        if (this.mThreadMultiDownload != null)
          this.mThreadMultiDownload.setChannel(downloadChannel);
        synchronized (this.mLockReady)
        {
          this.mLockReady.notifyAll();
        }
      }
    }
  }

  public void receiveSessionInfo(Camera camera, int resultCode)
  {
  }

  /**
   * The first call starts the single-stream thread on the given channel. Later calls ignore
   * channel and only wake the parked thread, which receives the next file on the client it already
   * opened. A listener passed again is not added twice.
   */
  public void startDownload(int channel, LargeDownloadListener listener)
  {
    if (this.mThreadDownload == null)
    {
      this.mThreadDownload = new ThreadDownload(channel);
      this.mThreadDownload.start();
    }
    else
      synchronized (this.mLock)
      {
        this.mLock.notifyAll();
      }
    if (!this.listeners.contains(listener))
      this.listeners.add(listener);
  }

  /**
   * Fill mRequestQuene with Enqueue before calling. The first call starts the thread; later calls
   * wake it if it is parked on an empty queue. A listener passed again is not added twice.
   */
  public void startMultiDownload(LargeDownloadListener listener)
  {
    if (this.mThreadMultiDownload == null)
    {
      this.mThreadMultiDownload = new ThreadMultiDownload();
      this.mThreadMultiDownload.start();
    }
    else
      synchronized (this.mLockMulti)
      {
        this.mLockMulti.notifyAll();
      }
    if (!this.listeners.contains(listener))
      this.listeners.add(listener);
  }

  /**
   * Each thread gets its flag cleared and its AV client stopped, then an interrupt to break a
   * sleep or wait. The references are dropped, so a later start creates new threads. After
   * unregistering, camera replies no longer reach this manager.
   */
  public void stopDownload()
  {
    if (this.mThreadDownload != null)
    {
      this.mThreadDownload.stopThread();
      this.mThreadDownload.interrupt();
      this.mThreadDownload = null;
    }
    if (this.mThreadMultiDownload != null)
    {
      this.mThreadMultiDownload.stopThread();
      this.mThreadMultiDownload.interrupt();
      this.mThreadMultiDownload = null;
    }
    this.mCamera.unregisterIOTCListener(this);
  }

  /**
   * Threads already iterating keep the copy-on-write snapshot, so a removed listener may still get
   * calls until that loop ends.
   */
  public void unregisterLargeDownload(LargeDownloadListener listener)
  {
    if (this.listeners.contains(listener))
      this.listeners.remove(listener);
  }

  /**
   * Receives one file at a time on a fixed AV channel and passes the raw frames to the listeners
   * without writing anything locally.
   */
  private class ThreadDownload extends Thread
  {
    /**
     * -1 until avClientStart2 returns; stopThread stops the client only when this is 0 or more.
     */
    private int avIndex = -1;
    /**
     * One-element arrays here and in nServType serve as out parameters for avClientStart2.
     */
    private int[] bResend = new int[1];
    /**
     * Volatile so a stopThread call from another thread is seen by both loops in run.
     */
    private volatile boolean mIsRunning = false;
    private int[] nServType = new int[1];
    private int ch;

    public ThreadDownload(int ch)
    {
      this.ch = ch;
    }

    /**
     * Clearing the flag ends both loops at their next check; stopDownload also interrupts the
     * thread to end a sleep or wait.
     */
    public void stopThread()
    {
      this.mIsRunning = false;
      if (this.avIndex >= 0)
        AVAPIs.avClientStop(this.avIndex);
    }

    /**
     * A negative ch skips all work, and the thread ends at once.
     */
    public void run()
    {
      this.mIsRunning = true;
      if (this.ch >= 0)
      {
        // Called once per thread with the argument 30; every later file reuses this avIndex.
        this.avIndex = AVAPIs.avClientStart2(LargeDownloadManager.this.mCamera.getMSID(), ((MyCamera)LargeDownloadManager.this.mCamera).getAccount(), ((MyCamera)LargeDownloadManager.this.mCamera).getPassword(), 30, this.nServType, this.ch, this.bResend);
        while (this.mIsRunning)
        {
          // If the start failed, the thread only logs and parks on mLock; it never retries the
          // start, so each later wake just logs again.
          if (this.avIndex >= 0)
          {
            // A receive-ready request for ch is sent again for every file, before any frame is
            // read.
            LargeDownloadManager.this.mCamera.sendIOCtrl(0, 2130706434, AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(this.ch));
            // Buffers are allocated once per file and reused for every frame; the 262144 and 16
            // sizes are passed as the limits to avRecvFrameData2.
            byte[] buffer = new byte[262144];
            int[] outBufSize = new int[1];
            int[] outFrameSize = new int[1];
            int[] outFrameInfoSize = new int[1];
            byte[] frameInfo = new byte[16];
            int[] frameIndex = new int[1];
            boolean finished = false;
            boolean started = false;
            while ((!finished) && (this.mIsRunning))
            {
              // Only a positive readSize is handled; zero or a negative code falls through to the
              // sleep and the next poll.
              int readSize = AVAPIs.avRecvFrameData2(this.avIndex, buffer, 262144, outBufSize, outFrameSize, frameInfo, 16, outFrameInfoSize, frameIndex);
              Glog.I(LargeDownloadManager.TAG, "nReadSize = " + readSize);
              if (readSize > 0)
              {
                // bytes 12 and 13 of the frame info flag the first and the last frame of a file
                byte start = frameInfo[12];
                byte end = frameInfo[13];
                Glog.I(LargeDownloadManager.TAG, "END = " + end + "START = " + start + " " + frameIndex[0]);
                // frames received before the first frame of a file are skipped
                if (!started)
                {
                  // continue bypasses the sleep, so leading frames are dropped without the 200 ms
                  // delay.
                  if (start != 1)
                    continue;
                  started = true;
                }
                // The 72-byte path is only logged here; unlike the multi thread, those bytes stay
                // in the buffer passed to listeners.
                if ((frameIndex[0] == 0) && (start == 1))
                {
                  String path = new String(buffer, 0, 72);
                  Glog.I(LargeDownloadManager.TAG, "path = " + path);
                }
                if (LargeDownloadManager.this.listeners.size() > 0)
                {
                  // The same buffer is overwritten by the next poll, so a listener must copy any
                  // bytes it keeps before getDownload returns. A frame with both flags set reaches
                  // listeners with isStart and isEnd both true.
                  boolean isStart = start == 1;
                  boolean isEnd = end == 1;
                  Iterator<LargeDownloadListener> iterator = LargeDownloadManager.this.listeners.iterator();
                  while (iterator.hasNext())
                    iterator.next().getDownload(buffer, readSize, isStart, isEnd);
                }
                // Ending this file sends the thread to park on mLock until startDownload wakes it.
                if (end == 1)
                  finished = true;
              }
              try
              {
                // The sleep also follows the last frame of a file, before the thread parks.
                Thread.sleep(200L);
              }
              catch (InterruptedException e)
              {
                e.printStackTrace();
              }
            }
          }
          else
            Glog.I(LargeDownloadManager.TAG, "client start err " + this.avIndex);
          synchronized (LargeDownloadManager.this.mLock)
          {
            try
            {
              // An interrupt here is caught, and the outer loop rechecks mIsRunning; this is how
              // stopDownload ends a parked thread.
              LargeDownloadManager.this.mLock.wait();
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }

  /**
   * Works through queued requests in order, one file at a time, writing each to its store path.
   */
  private class ThreadMultiDownload extends Thread
  {
    private int avIndex = -1;
    private int[] bResend = new int[1];
    /**
     * -1 until receiveIOCtrlData calls setChannel with the channel from the camera's reply.
     */
    private int ch = -1;
    /**
     * Set back to true each time a file is opened, so a file counts as unfinished until its last
     * frame.
     */
    private boolean mIsCorrupt = true;
    /**
     * Request in progress: its req_path is sent and reported, and its store_path is written.
     */
    private LargeDownloadManager.RequestQuene.DownloadInfo mDownloadInfo;
    private volatile boolean mIsRunning = false;
    private int[] nServType = new int[1];
    /**
     * Kept in a field so stopThread can delete the file in progress.
     */
    private String store_path;

    public ThreadMultiDownload()
    {
    }

    /**
     * Called on the camera callback thread outside any lock; the notify that follows under
     * mLockReady makes the value visible to the woken thread.
     */
    public void setChannel(int ch)
    {
      this.ch = ch;
    }

    /**
     * mIsCorrupt turns false after a file's last frame if the whole file was written, so completed
     * files are kept.
     */
    public void stopThread()
    {
      this.mIsRunning = false;
      if (this.avIndex >= 0)
        AVAPIs.avClientStop(this.avIndex);
      // an unfinished file is removed
      if ((this.mIsCorrupt) && (this.store_path != null))
      {
        File file = new File(this.store_path);
        if (file.exists())
          file.delete();
      }
    }

    public void run()
    {
      this.mIsRunning = true;
      while (this.mIsRunning)
        if (!LargeDownloadManager.this.mRequestQuene.isEmpty())
        {
          // The thread blocks after sending until a reply with byte 8 = 0 arrives or it is
          // interrupted.
          this.mDownloadInfo = LargeDownloadManager.this.mRequestQuene.Dequeue();
          // wait for the camera to answer with the download channel; the request goes out under the
          // lock, so the reply's notify cannot come before the wait
          synchronized (LargeDownloadManager.this.mLockReady)
          {
            LargeDownloadManager.this.mCamera.sendIOCtrl(0, 2130706436, AVIOCTRLDEFs.SMsgAVIoctrlDownloadReq.parseContent(LargeDownloadManager.this.mCameraChannel, this.mDownloadInfo.req_path, (byte)0));
            try
            {
              LargeDownloadManager.this.mLockReady.wait();
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }
          }
          // Only the first request that gets a channel opens a client. Later files are read on the
          // same avIndex, while the ready request at the next step uses the latest ch.
          if ((!LargeDownloadManager.this.mChannelStarted) && (this.ch >= 0))
            this.avIndex = AVAPIs.avClientStart2(LargeDownloadManager.this.mCamera.getMSID(), ((MyCamera)LargeDownloadManager.this.mCamera).getAccount(), ((MyCamera)LargeDownloadManager.this.mCamera).getPassword(), 30, this.nServType, this.ch, this.bResend);
          // With no client (ch still -1 or a failed start), the request is dropped without a file
          // or a listener call, and the next one is taken.
          if (this.avIndex >= 0)
          {
            LargeDownloadManager.this.mChannelStarted = true;
            LargeDownloadManager.this.mCamera.sendIOCtrl(0, 2130706434, AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(this.ch));
            byte[] buffer = new byte[262144];
            int[] outBufSize = new int[1];
            int[] outFrameSize = new int[1];
            int[] outFrameInfoSize = new int[1];
            byte[] frameInfo = new byte[16];
            int[] frameIndex = new int[1];
            // Reset for every file.
            this.mIsCorrupt = true;
            // Stored before opening, so stopThread can delete a partial file at any point.
            this.store_path = this.mDownloadInfo.store_path;
            File file = new File(this.store_path);
            FileOutputStream stream;
            try
            {
              stream = new FileOutputStream(file.getPath());
            }
            catch (FileNotFoundException e)
            {
              e.printStackTrace();
              // With a null stream, frames are still read up to the end flag. The first write then
              // throws and marks the file failed.
              stream = null;
            }
            boolean started = false;
            boolean finished = false;
            boolean failed = false;
            while ((!finished) && (this.mIsRunning))
            {
              int readSize = AVAPIs.avRecvFrameData2(this.avIndex, buffer, 262144, outBufSize, outFrameSize, frameInfo, 16, outFrameInfoSize, frameIndex);
              Glog.I(LargeDownloadManager.TAG, "nReadSize = " + readSize);
              if (readSize > 0)
              {
                byte start = frameInfo[12];
                byte end = frameInfo[13];
                Glog.I(LargeDownloadManager.TAG, "END = " + end + "START = " + start + " " + frameIndex[0]);
                if (!started)
                {
                  if (start != 1)
                    continue;
                  started = true;
                }
                try
                {
                  // the first frame of a file begins with a 72 byte path header
                  if (start == 1)
                  {
                    String path = new String(buffer, 0, 72);
                    Glog.I(LargeDownloadManager.TAG, "path = " + path);
                    // Example: a 1000-byte first frame writes 928 bytes from offset 72. A first
                    // frame shorter than 72 bytes gives a negative length, so the write throws and
                    // the file counts as failed.
                    readSize -= 72;
                    stream.write(buffer, 72, readSize);
                  }
                  else
                    stream.write(buffer, 0, readSize);
                }
                catch (Exception e)
                {
                  e.printStackTrace();
                  // Once set, failed stays true for the rest of this file, while later frames are
                  // still written.
                  failed = true;
                }
                // Listeners get the remote path, not the store path, and are told before the
                // stream is closed. A file that could not be opened or written is not reported.
                if (end == 1)
                {
                  // The outcome is decided only at the end frame. A stop before then leaves
                  // mIsCorrupt true, and stopThread deletes the file.
                  this.mIsCorrupt = failed;
                  if ((!failed) && (LargeDownloadManager.this.listeners.size() > 0))
                  {
                    Iterator<LargeDownloadListener> iterator = LargeDownloadManager.this.listeners.iterator();
                    while (iterator.hasNext())
                      iterator.next().getFinish(this.mDownloadInfo.req_path);
                  }
                  finished = true;
                }
              }
              try
              {
                Thread.sleep(200L);
              }
              catch (InterruptedException e)
              {
                e.printStackTrace();
              }
            }
            // The stream is closed whether the loop ended at the end frame or because mIsRunning
            // turned false.
            if (stream != null)
            {
              try
              {
                stream.close();
              }
              catch (IOException e)
              {
                e.printStackTrace();
              }
            }
          }
        }
        else
          synchronized (LargeDownloadManager.this.mLockMulti)
          {
            try
            {
              // Woken by startMultiDownload or by the interrupt from stopDownload; the outer loop
              // then rechecks the flag and the queue.
              LargeDownloadManager.this.mLockMulti.wait();
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }
          }
    }
  }

  /**
   * FIFO of download requests; every method locks the queue, so callers on other threads and the
   * multi thread never interleave inside it.
   */
  public class RequestQuene
  {
    LinkedList<DownloadInfo> ReqList = new LinkedList<>();

    public RequestQuene()
    {
    }

    public synchronized DownloadInfo Dequeue()
    {
      // Returns null on an empty queue instead of throwing.
      return this.ReqList.isEmpty() ? null : this.ReqList.removeFirst();
    }

    public synchronized void Enqueue(String reqPath, String storePath)
    {
      this.ReqList.addLast(new DownloadInfo(reqPath, storePath));
    }

    public synchronized boolean isEmpty()
    {
      return this.ReqList.isEmpty();
    }

    /**
     * Clears pending requests only; a request already dequeued keeps running.
     */
    public synchronized void removeAll()
    {
      if (!this.ReqList.isEmpty())
        this.ReqList.clear();
    }

    /**
     * req_path is sent to the camera and reported to listeners through getFinish; store_path is
     * the local file written.
     */
    public class DownloadInfo
    {
      public String req_path;
      public String store_path;

      public DownloadInfo(String req_path, String store_path)
      {
        this.req_path = req_path;
        this.store_path = store_path;
      }
    }
  }
}
