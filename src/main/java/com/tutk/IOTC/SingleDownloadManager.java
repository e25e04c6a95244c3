/*
 * Paths queued in mRequestQuene are sent one at a time as cmd 4001 command strings, and the send
 * thread blocks on mLockReady after each. The first reply with command 4001 and a positive channel
 * starts ThreadStartChannel. That thread opens the AV client, stores it in mAVIndex, mChannel and
 * mIsChannelStart, wakes the waiters and starts the read thread. Later replies only send a
 * receive-ready request and wake both the sender and the reader. The read thread polls frames
 * while download_list has entries, hands each to mListener, then parks on mLockReady until the
 * next reply.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

import com.tutk.Logger.Glog;

import jp.co.brivetor.smacame.MyCamera;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Sends each queued request as a Wi-Fi command and streams received frames to one listener. The AV
 * channel is opened from the first matching reply and reused afterwards, logging in with the
 * camera's own account and password, so the camera is a MyCamera.
 */
public class SingleDownloadManager
  implements IRegisterIOTCListener
{
  private static String TAG = "SingleDownloadManager";
  /**
   * -1 until ThreadStartChannel opens a client; ThreadDownload copies it once when it starts.
   */
  private int mAVIndex = -1;
  private Camera mCamera;
  private int mCameraChannel = -1;
  private int mChannel = -1;
  /**
   * Read on the camera callback thread to choose between opening a channel and reusing it.
   * Volatile, so the write made by the start thread is seen there.
   */
  private volatile boolean mIsChannelStart = false;
  /**
   * Shared by the send thread and the read thread; every channel reply notifies both.
   */
  private final Object mLockReady = new Object();
  /**
   * Parks the send thread while the queue is empty; startDownload notifies it.
   */
  private final Object mLockRequest = new Object();
  private SingelDownloadListener mListener;
  public RequestQuene mRequestQuene = new RequestQuene();
  private ThreadDownload mThreadDownload;
  private ThreadSendRequest mThreadSendRequest;
  private ThreadStartChannel mThreadStartChannel;
  /**
   * The read thread keeps reading only while this list has entries; this class only reads its
   * size.
   */
  public List<String> download_list = new ArrayList<>();

  /**
   * Registering here is what lets receiveIOCtrlData see replies; stopDownload unregisters.
   */
  public SingleDownloadManager(Camera camera, int cameraChannel)
  {
    this.mCamera = camera;
    this.mCameraChannel = cameraChannel;
    this.mCamera.registerIOTCListener(this);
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
   * Uses only replies of type 2130706433 from this camera. The channel is read little-endian at
   * offset 8 and the command at offset 12. Example: channel 3 with command 4001 and no open
   * channel starts ThreadStartChannel(3). A channel of 0 or less, or another command, is ignored
   * and leaves the sender waiting.
   */
  public void receiveIOCtrlData(Camera camera, int channel, int type, byte[] data)
  {
    if ((this.mCamera == camera) && (type == 2130706433))
    {
      int downloadChannel = Packet.byteArrayToInt_Little(data, 8);
      int command = Packet.byteArrayToInt_Little(data, 12);
      Glog.I(TAG, "WIFICMD RESP " + downloadChannel + " " + command);
      if (downloadChannel > 0)
        if ((this.mCamera != null) && (command == 4001))
          if (!this.mIsChannelStart)
          {
            // The null check stops a second reply that arrives before the channel opens from
            // starting another start thread; that thread does the notify itself once the client is
            // open.
            if (this.mThreadStartChannel == null)
            {
              this.mThreadStartChannel = new ThreadStartChannel(downloadChannel);
              this.mThreadStartChannel.start();
            }
          }
          else
          {
            // Reuse path: readiness is sent for the channel in this reply, and both the send
            // thread and the read thread are woken.
            this.mCamera.sendIOCtrl(0, 2130706434, AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(downloadChannel));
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

  public void setSingelDownloadListener(SingelDownloadListener listener)
  {
    this.mListener = listener;
  }

  /**
   * Enqueue paths into mRequestQuene first. Only the first call starts the send thread, and every
   * call notifies mLockRequest. A notify the thread misses does no harm, because it rechecks the
   * queue under that lock.
   */
  public void startDownload()
  {
    if (this.mThreadSendRequest == null)
    {
      this.mThreadSendRequest = new ThreadSendRequest();
      this.mThreadSendRequest.start();
    }
    synchronized (this.mLockRequest)
    {
      this.mLockRequest.notifyAll();
    }
  }

  /**
   * The AV client is stopped only through the read thread's copy of the index.
   */
  public void stopDownload()
  {
    if (this.mThreadSendRequest != null)
    {
      this.mThreadSendRequest.stopThread();
      this.mThreadSendRequest.interrupt();
      this.mThreadSendRequest = null;
    }
    if (this.mThreadDownload != null)
    {
      this.mThreadDownload.stopThread();
      this.mThreadDownload.interrupt();
      this.mThreadDownload = null;
    }
    if (this.mThreadStartChannel != null)
    {
      // This thread has no stop flag and is only interrupted; it then stops a channel it opens.
      this.mThreadStartChannel.interrupt();
      this.mThreadStartChannel = null;
    }
    this.mCamera.unregisterIOTCListener(this);
  }

  /**
   * The read thread checks mListener for null before each call, so frames received after this are
   * dropped.
   */
  public void unregisterSingleDownload()
  {
    this.mListener = null;
  }

  /**
   * Reads frames on the client opened by ThreadStartChannel and keeps that client for its
   * lifetime.
   */
  private class ThreadDownload extends Thread
  {
    private int avIndex = -1;
    private int ch = -1;
    private int[] bResend = new int[1];
    private volatile boolean mIsRunning = false;
    private int[] nServType = new int[1];

    private ThreadDownload()
    {
    }

    public void stopThread()
    {
      this.mIsRunning = false;
      if (this.avIndex >= 0)
        AVAPIs.avClientStop(this.avIndex);
    }

    public void run()
    {
      this.mIsRunning = true;
      // Copied once, so the thread does not follow later changes to mAVIndex or mChannel.
      this.avIndex = SingleDownloadManager.this.mAVIndex;
      this.ch = SingleDownloadManager.this.mChannel;
      while (this.mIsRunning)
      {
        // A negative index skips reading and goes straight to waiting.
        if (this.avIndex >= 0)
        {
          while ((SingleDownloadManager.this.download_list.size() > 0) && (this.mIsRunning))
          {
            // A new buffer is allocated for each received frame and not reused after delivery, so
            // a listener may keep the array it is given.
            byte[] buffer = new byte[262144];
            int[] outBufSize = new int[1];
            int[] outFrameSize = new int[1];
            int[] outFrameInfoSize = new int[1];
            byte[] frameInfo = new byte[16];
            int[] frameIndex = new int[1];
            int readSize = -1;
            // poll until a frame has been received
            while ((readSize < 0) && (this.mIsRunning))
            {
              // A readSize of 0 also ends this loop without a listener call; only a negative code
              // keeps polling.
              readSize = AVAPIs.avRecvFrameData2(this.avIndex, buffer, 262144, outBufSize, outFrameSize, frameInfo, 16, outFrameInfoSize, frameIndex);
              Glog.I(SingleDownloadManager.TAG, "nReadSize = " + readSize);
              if ((readSize > 0) && (SingleDownloadManager.this.mListener != null))
                SingleDownloadManager.this.mListener.getDownload(buffer, readSize);
              try
              {
                sleep(200L);
              }
              catch (InterruptedException e)
              {
                e.printStackTrace();
              }
            }
          }
        }
        synchronized (SingleDownloadManager.this.mLockReady)
        {
          try
          {
            // Waits for the next channel reply or for the interrupt from stopDownload; the outer
            // loop then rechecks mIsRunning.
            SingleDownloadManager.this.mLockReady.wait();
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * FIFO of path strings; every method locks the queue.
   */
  public class RequestQuene
  {
    LinkedList<String> ReqList = new LinkedList<>();

    public RequestQuene()
    {
    }

    public synchronized String Dequeue()
    {
      // Returns null on an empty queue instead of throwing.
      return this.ReqList.isEmpty() ? null : this.ReqList.removeFirst();
    }

    public synchronized void Enqueue(String request)
    {
      this.ReqList.addLast(request);
    }

    public synchronized boolean isEmpty()
    {
      return this.ReqList.isEmpty();
    }

    public synchronized void removeAll()
    {
      if (!this.ReqList.isEmpty())
        this.ReqList.clear();
    }
  }

  /**
   * Sends one request and waits for a reply before sending the next, so requests reach the camera
   * one at a time.
   */
  private class ThreadSendRequest extends Thread
  {
    private volatile boolean mIsRunning = false;

    private ThreadSendRequest()
    {
    }

    public void stopThread()
    {
      // Only clears the flag; the interrupt from stopDownload is what ends a wait.
      this.mIsRunning = false;
    }

    public void run()
    {
      this.mIsRunning = true;
      while (this.mIsRunning)
        if (!SingleDownloadManager.this.mRequestQuene.isEmpty())
        {
          // Example: the path a/b.jpg becomes custom=1&cmd=4001&str=a/b.jpg, and that string's
          // length is sent with it.
          String request = "custom=1&cmd=4001&str=" + SingleDownloadManager.this.mRequestQuene.Dequeue();
          Glog.I(SingleDownloadManager.TAG, "send req = " + request);
          SingleDownloadManager.this.mCamera.sendIOCtrl(0, 2130706432, AVIOCTRLDEFs.SMsgAVIoctrlWifiCmdReq.parseContent(SingleDownloadManager.this.mCameraChannel, 0, 0, 4001, 1, 0, request.length(), request));
          synchronized (SingleDownloadManager.this.mLockReady)
          {
            try
            {
              // Woken by receiveIOCtrlData or ThreadStartChannel; if no matching reply comes, the
              // thread stays here until interrupted.
              SingleDownloadManager.this.mLockReady.wait();
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }
          }
        }
        else
          synchronized (SingleDownloadManager.this.mLockRequest)
          {
            try
            {
              // looked at again under the lock, so a startDownload after the look above is not lost
              if (SingleDownloadManager.this.mRequestQuene.isEmpty())
                SingleDownloadManager.this.mLockRequest.wait();
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }
          }
    }
  }

  /**
   * Runs once: opens the AV client for the channel from the first reply, publishes it to the
   * manager, wakes the waiters and starts the read thread.
   */
  private class ThreadStartChannel extends Thread
  {
    private int avIndex = -1;
    private int[] bResend = new int[1];
    private int ch;
    private boolean mIsRunning = false;
    private int[] nServType = new int[1];

    public ThreadStartChannel(int ch)
    {
      this.ch = ch;
    }

    public void run()
    {
      this.mIsRunning = true;
      // Only a positive channel is opened, matching the filter in receiveIOCtrlData.
      if (this.ch > 0)
      {
        this.avIndex = AVAPIs.avClientStart2(SingleDownloadManager.this.mCamera.getMSID(), ((MyCamera)SingleDownloadManager.this.mCamera).getAccount(), ((MyCamera)SingleDownloadManager.this.mCamera).getPassword(), 30, this.nServType, this.ch, this.bResend);
        Glog.I(SingleDownloadManager.TAG, "avClientStart2 " + this.avIndex + " resend =  " + this.bResend[0]);
        // a channel opened after stopDownload interrupted this thread is stopped again
        if ((this.avIndex >= 0) && (isInterrupted()))
          AVAPIs.avClientStop(this.avIndex);
        else if (this.avIndex >= 0)
        {
          // These are written before the volatile mIsChannelStart, so a callback that sees the
          // flag set also sees them.
          SingleDownloadManager.this.mChannel = this.ch;
          SingleDownloadManager.this.mAVIndex = this.avIndex;
          SingleDownloadManager.this.mIsChannelStart = true;
          // Readiness is sent before the notify, in the same order as in the reuse path.
          SingleDownloadManager.this.mCamera.sendIOCtrl(0, 2130706434, AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(this.ch));
          synchronized (SingleDownloadManager.this.mLockReady)
          {
            SingleDownloadManager.this.mLockReady.notifyAll();
          }
          // The read thread is started only if none exists yet.
          if (SingleDownloadManager.this.mThreadDownload == null)
          {
            SingleDownloadManager.this.mThreadDownload = new ThreadDownload();
            SingleDownloadManager.this.mThreadDownload.start();
          }
        }
      }
    }
  }
}
