/*
 * Declares a single callback, notifyVideoFrameQueueCountZero, that takes no arguments and returns
 * nothing.
 */
package com.tutk.IOTC;

public interface VideoFrameQueueStatusListener
{
  public void notifyVideoFrameQueueCountZero();
}
