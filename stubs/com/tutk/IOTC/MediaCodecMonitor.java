// Stand-in for the camera vendor's SDK, written for this app from its callers; com.tutk.IOTC.Sim simulates the camera.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

// The simulation sends decoded frames only, so this draws them as Monitor does.
public class MediaCodecMonitor extends Monitor {
    public MediaCodecMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getVideoWidth() {
        Bitmap b = frame;
        return b == null ? 0 : b.getWidth();
    }

    public int getVideoHeight() {
        Bitmap b = frame;
        return b == null ? 0 : b.getHeight();
    }
}
