// Stand-in for the camera vendor's SDK, written for this app from its callers; com.tutk.IOTC.Sim simulates the camera.
package com.tutk.IOTC;

public interface IMonitor {
    void setNonTouchEvent();
    void setMaxZoom(float max);
    void enableDither(boolean on);
    void attachCamera(Camera camera, int avChannel);
    void deattachCamera();
    void cleanFrameQueue();
    void setMediaCodecListener(MediaCodecListener listener);
}
