package com.tutk.IOTC;

import android.graphics.Bitmap;

/** For the tests: the frame a Monitor shows. */
public class Frames {
	public static Bitmap shown(Monitor monitor) {
		return monitor.frame;
	}
}
