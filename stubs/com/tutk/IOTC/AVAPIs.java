// Stand-in for the camera vendor's SDK, written for this app from its callers; com.tutk.IOTC.Sim simulates the camera.
package com.tutk.IOTC;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

// AV clients on a session's download channel; frameInfo[12] = 1 on a file's first frame, [13] = 1 on its last.
public class AVAPIs {
    private static final AtomicInteger NEXT = new AtomicInteger(1);
    private static final Map<Integer, Camera> CLIENTS = new ConcurrentHashMap<>();

    // >0 = AV index, -1 = no such session
    public static int avClientStart2(int sid, String account, String password, int timeoutSec, int[] servType, int avChannel, int[] resend) {
        Camera c = Camera.SESSIONS.get(sid);
        Sim s = c == null ? null : c.sim;
        if (s == null) return -1;
        servType[0] = (int) s.service;
        resend[0] = 0;
        int i = NEXT.getAndIncrement();
        CLIENTS.put(i, c);
        return i;
    }

    // >0 = frame size, -1 = nothing yet, -2 = no such client
    public static int avRecvFrameData2(int avIndex, byte[] buf, int bufSize, int[] outBufSize, int[] outFrameSize, byte[] frameInfo,
            int frameInfoSize, int[] outFrameInfoSize, int[] frameIndex) {
        Camera c = CLIENTS.get(avIndex);
        if (c == null) return -2;
        Sim.Chunk k = c.downloads.poll();
        if (k == null) return -1;
        int n = Math.min(k.data.length, bufSize);
        System.arraycopy(k.data, 0, buf, 0, n);
        outBufSize[0] = outFrameSize[0] = n;
        frameInfo[12] = (byte) (k.first ? 1 : 0);
        frameInfo[13] = (byte) (k.last ? 1 : 0);
        outFrameInfoSize[0] = frameInfoSize;
        frameIndex[0] = k.index;
        return n;
    }

    public static void avClientStop(int avIndex) {
        CLIENTS.remove(avIndex);
    }
}
