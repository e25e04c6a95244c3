// Stand-in for the camera vendor's SDK, written for this app from its callers; com.tutk.IOTC.Sim simulates the camera.
package com.tutk.IOTC;

public class St_SInfoEx {
    public int Mode, CorD, RemotePort, TX_count, RX_count, VID, PID, GID, IOTCVersion, LocalNatType, RemoteNatType, RelayType, NetState, RemoteWANPort, isSecure;
    public byte[] RemoteIP = new byte[17], RemoteWANIP = new byte[17];
}
