package com.tutk.IOTC;

/**
 * Callback for when a video frame queue count reaches zero.
 */
public abstract interface VideoFrameQueueStatusListener
{
  public abstract void notifyVideoFrameQueueCountZero();
}
