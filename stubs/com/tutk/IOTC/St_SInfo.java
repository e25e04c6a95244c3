// Stand-in for the camera vendor's SDK, written for this app from its callers; com.tutk.IOTC.Sim simulates the camera.
package com.tutk.IOTC;

public class St_SInfo {
    public int Mode, CorD, RemotePort, TX_count, RX_count, VID, PID, GID, IOTCVersion, NatType, isSecure;
    public byte[] RemoteIP = new byte[17];
}
