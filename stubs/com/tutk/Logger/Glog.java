// Stand-in for the camera vendor's SDK, written for this app from its callers; com.tutk.IOTC.Sim simulates the camera.
package com.tutk.Logger;

import android.util.Log;

public class Glog {
    private static boolean on = true;

    public static void setLogOn(boolean b) {
        on = b;
    }

    public static void I(String tag, String msg) {
        if (on) Log.i(tag, msg);
    }

    public static void D(String tag, String msg) {
        if (on) Log.d(tag, msg);
    }
}
