// Stand-in for the camera vendor's SDK, written for this app from its callers; com.tutk.IOTC.Sim simulates the camera.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

// One session with one camera. Listeners are called on this camera's worker thread, in order.
public class Camera {
    public static final int CONNECTION_STATE_NONE = 0, CONNECTION_STATE_CONNECTING = 1, CONNECTION_STATE_CONNECTED = 2,
            CONNECTION_STATE_DISCONNECTED = 3, CONNECTION_STATE_UNKNOWN_DEVICE = 4, CONNECTION_STATE_WRONG_PASSWORD = 5,
            CONNECTION_STATE_TIMEOUT = 6, CONNECTION_STATE_UNSUPPORTED = 7, CONNECTION_STATE_CONNECT_FAILED = 8,
            CONNECTION_STATE_UNKNOWN_LICENSE = 9;
    static final Map<Integer, Camera> SESSIONS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_SID = new AtomicInteger(1);

    public boolean mEnableDither;
    private final List<IRegisterIOTCListener> listeners = new CopyOnWriteArrayList<>();
    private final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "IOTCamera");
        t.setDaemon(true);
        return t;
    });
    private final Map<Integer, ScheduledFuture<?>> shows = new ConcurrentHashMap<>();
    final Set<Integer> channels = ConcurrentHashMap.newKeySet();
    final Queue<Sim.Chunk> downloads = new ConcurrentLinkedQueue<>();
    volatile Sim sim;
    private volatile int sid = -1, gen;
    private int frames;
    // playback, touched on the worker thread only
    int playChannel = -1;
    long[] playEvent;
    long playPos;
    boolean paused;

    {
        worker.setKeepAliveTime(5, TimeUnit.SECONDS);
        worker.allowCoreThreadTimeOut(true);
    }

    private static Context context;

    /**
     * Only keeps the application context for SearchLAN and returns 0; nothing native is started
     * here, unlike the vendor SDK's init, which brings up its IOTC and AV modules.
     */
    public static int init(Context c) {
        context = c.getApplicationContext();
        return 0;
    }

    /**
     * Returns 0 without releasing anything, since init set nothing up.
     */
    public static int uninit() {
        return 0;
    }

    // On a camera's own access point only that camera answers; elsewhere the cameras on the LAN.
    public static st_LanSearchInfo[] SearchLAN() {
        List<st_LanSearchInfo> r = new ArrayList<>();
        String ssid = context == null ? "" : ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
        boolean onAp = false;
        for (Sim s : Sim.all().values()) onAp |= !s.ap.isEmpty() && ssid.equals('"' + s.ap + '"');
        for (Sim s : Sim.all().values()) {
            if (onAp ? !ssid.equals('"' + s.ap + '"') : s.mode != Sim.LAN) continue;
            st_LanSearchInfo i = new st_LanSearchInfo();
            byte[] u = s.uid.getBytes();
            System.arraycopy(u, 0, i.UID, 0, Math.min(u.length, 20));
            r.add(i);
        }
        return r.toArray(new st_LanSearchInfo[0]);
    }

    public void connect(String uid) {
        open(uid);
    }

    /**
     * The password is ignored here; only start compares a channel password, with the simulated
     * camera's code.
     */
    public void connect(String uid, String password) {
        open(uid);
    }

    private void open(String uid) {
        int g = gen;
        worker.execute(() -> {
            if (g != gen) return;
            if (sim != null) {
                session(CONNECTION_STATE_CONNECTED);
                return;
            }
            session(CONNECTION_STATE_CONNECTING);
            pause(300);
            Sim s = Sim.all().get(uid == null ? "" : uid.trim());
            for (int i = 0; s != null && s.down && i < 300; i++) pause(100); // a restarting camera answers once it is up
            synchronized (this) {
                if (g != gen) return;
                if (s != null && s.down) {
                    session(CONNECTION_STATE_TIMEOUT);
                    return;
                }
                if (s != null) {
                    sim = s;
                    sid = NEXT_SID.getAndIncrement();
                    SESSIONS.put(sid, this);
                }
            }
            session(s != null ? CONNECTION_STATE_CONNECTED : CONNECTION_STATE_UNKNOWN_DEVICE);
        });
    }

    public synchronized void disconnect() {
        gen++;
        SESSIONS.remove(sid);
        sid = -1;
        sim = null;
        channels.clear();
        downloads.clear();
        for (ScheduledFuture<?> f : shows.values()) f.cancel(false);
        shows.clear();
        playEvent = null;
    }

    // The camera s restarts: a session with it ends.
    void drop(Sim s) {
        synchronized (this) {
            if (sim != s) return;
            disconnect();
        }
        worker.execute(() -> session(CONNECTION_STATE_DISCONNECTED));
    }

    public void start(int avChannel, String account, String password) {
        int g = gen;
        worker.execute(() -> {
            Sim s = sim;
            if (g != gen || s == null) return;
            channel(avChannel, CONNECTION_STATE_CONNECTING);
            pause(100);
            boolean ok = s.code.equals(password);
            synchronized (this) {
                if (g != gen) return;
                if (ok) channels.add(avChannel);
            }
            channel(avChannel, ok ? CONNECTION_STATE_CONNECTED : CONNECTION_STATE_WRONG_PASSWORD);
        });
    }

    public void stop(int avChannel) {
        channels.remove(avChannel);
        worker.execute(() -> channels.remove(avChannel));
    }

    public void startShow(int avChannel, boolean bNoClearBuffer, boolean bSoftwareDecode) {
        // Frames arrive as ready Bitmaps from Sim.frame every 200 ms rather than being decoded
        // from a video stream, and both flags are ignored.
        shows.computeIfAbsent(avChannel, ch -> worker.scheduleWithFixedDelay(() -> frame(ch), 0, 200, TimeUnit.MILLISECONDS));
    }

    public void stopShow(int avChannel) {
        ScheduledFuture<?> f = shows.remove(avChannel);
        if (f != null) f.cancel(false);
    }

    private void frame(int ch) {
        Sim s = sim;
        Bitmap b = s != null && channels.contains(ch) ? s.frame(this, ch) : null;
        if (b == null) return;
        int n = ++frames;
        each(l -> {
            l.receiveFrameData(this, ch, b);
            // The bit rate 800, frame rate 5 and one viewer are fixed values, not measured ones.
            l.receiveFrameInfo(this, ch, 800, 5, 1, n, 0);
        });
    }

    // no audio in the simulation
    public void startListening(int avChannel, boolean b) {
    }

    public void stopListening(int avChannel) {
    }

    public void startSpeaking(int avChannel) {
    }

    public void stopSpeaking(int avChannel) {
    }

    public void sendIOCtrl(int avChannel, int ioType, byte[] payload) {
        int g = gen;
        byte[] d = payload == null ? new byte[0] : payload.clone();
        worker.execute(() -> {
            pause(50); // network latency; callers wait for replies after sending
            Sim s = sim;
            if (g == gen && s != null && channels.contains(avChannel)) s.ioctrl(this, ioType, d);
        });
    }

    void reply(int ioType, byte[] data) {
        each(l -> l.receiveIOCtrlData(this, 0, ioType, data));
    }

    private void session(int state) {
        each(l -> l.receiveSessionInfo(this, state));
    }

    private void channel(int ch, int state) {
        each(l -> l.receiveChannelInfo(this, ch, state));
    }

    private void each(Consumer<IRegisterIOTCListener> c) {
        for (IRegisterIOTCListener l : listeners) {
            try {
                c.accept(l);
            } catch (RuntimeException e) {
                Log.e("IOTCamera", "listener failed", e);
            }
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isSessionConnected() {
        return sim != null;
    }

    public boolean isChannelConnected(int avChannel) {
        return sim != null && channels.contains(avChannel);
    }

    public boolean registerIOTCListener(IRegisterIOTCListener listener) {
        return !listeners.contains(listener) && listeners.add(listener);
    }

    public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
        return listeners.remove(listener);
    }

    public void debugDispmIOTCListeners(String tag) {
        Log.d("IOTCamera", tag + ": " + listeners);
    }

    // no snapshots in the simulation
    public void SetCameraListener(CameraListener listener) {
    }

    public int getMSID() {
        return sid;
    }

    public int getAVChannelCount() {
        return channels.size();
    }

    // -1 = unknown; a set bit = not supported
    public long getChannelServiceType(int avChannel) {
        Sim s = sim;
        return s != null && channels.contains(avChannel) ? s.service : -1;
    }

    // 0 P2P, 1 relay, 2 LAN; -1 without a session
    public int getSessionMode() {
        Sim s = sim;
        return s == null ? -1 : s.mode;
    }
}
