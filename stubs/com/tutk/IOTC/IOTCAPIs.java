// Stand-in for the camera vendor's SDK, written for this app from its callers; com.tutk.IOTC.Sim simulates the camera.
package com.tutk.IOTC;

public class IOTCAPIs {
    // >=0 ok, -1 = no such session
    public static int IOTC_Session_Check(int sid, St_SInfo info) {
        Camera c = Camera.SESSIONS.get(sid);
        Sim s = c == null ? null : c.sim;
        if (s == null) return -1;
        info.Mode = s.mode;
        byte[] ip = s.address().getBytes();
        System.arraycopy(ip, 0, info.RemoteIP, 0, Math.min(ip.length, 16));
        info.RemotePort = 32100;
        return 0;
    }
}
