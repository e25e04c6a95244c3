// Stand-in for the camera vendor's SDK, written for this app from its callers; com.tutk.IOTC.Sim simulates the camera.
package com.tutk.IOTC;

public interface CameraListener {
    void OnSnapshotComplete();
}
