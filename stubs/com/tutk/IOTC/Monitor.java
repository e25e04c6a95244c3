// Stand-in for the camera vendor's SDK, written for this app from its callers; com.tutk.IOTC.Sim simulates the camera.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceView;

// Draws the latest frame of the attached camera channel, or, unattached, of whatever it listens to.
public class Monitor extends SurfaceView implements IMonitor, IRegisterIOTCListener {
    public boolean mEnableDither;
    volatile Bitmap frame;
    private Camera camera;
    private int channel;
    private int background = Color.BLACK;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * Does nothing: this view has no touch handling.
     */
    public void setNonTouchEvent() {
    }

    /**
     * Ignored: onDraw always fits the whole frame into the view, with no zoom.
     */
    public void setMaxZoom(float max) {
    }

    public void enableDither(boolean on) {
        mEnableDither = on;
    }

    public void setMonitorBackgroundColor(int color) {
        background = color;
        postInvalidate();
    }

    /**
     * The listener is never stored, so none of its callbacks are ever called.
     */
    public void setMediaCodecListener(MediaCodecListener listener) {
    }

    public void cleanFrameQueue() {
        frame = null;
        postInvalidate();
    }

    public synchronized void attachCamera(Camera camera, int avChannel) {
        deattachCamera();
        this.camera = camera;
        channel = avChannel;
        camera.registerIOTCListener(this);
    }

    public synchronized void deattachCamera() {
        if (camera != null) camera.unregisterIOTCListener(this);
        camera = null;
    }

    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
        Camera c = this.camera;
        if (bmp == null || c != null && (c != camera || avChannel != channel)) return;
        // a copy: the sender may recycle its bitmap when the next key frame comes
        frame = bmp.copy(bmp.getConfig(), false);
        postInvalidate();
    }

    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int frameNo, byte[] frameInfo, boolean isIFrame, int codecId) {
    }

    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    }

    public void receiveSessionInfo(Camera camera, int resultCode) {
    }

    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    public void receiveIOCtrlData(Camera camera, int avChannel, int ioType, byte[] data) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(background);
        Bitmap b = frame;
        if (b == null || b.getWidth() == 0 || b.getHeight() == 0) return;
        float s = Math.min(getWidth() / (float) b.getWidth(), getHeight() / (float) b.getHeight());
        float w = b.getWidth() * s, h = b.getHeight() * s, x = (getWidth() - w) / 2, y = (getHeight() - h) / 2;
        paint.setDither(mEnableDither);
        canvas.drawBitmap(b, null, new RectF(x, y, x + w, y + h), paint);
    }
}
