// Stand-in for the camera vendor's SDK, written for this app from its callers; com.tutk.IOTC.Sim simulates the camera.
package com.tutk.IOTC;

public interface LargeDownloadListener {
    void getDownload(byte[] buf, int size, boolean isStart, boolean isEnd);
    void getFinish(String remotePath);
}
