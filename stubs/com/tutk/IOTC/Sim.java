// Stand-in for the camera vendor's SDK, written for this app from its callers; com.tutk.IOTC.Sim simulates the camera.
package com.tutk.IOTC;

import static com.tutk.IOTC.AVIOCTRLDEFs.*;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

// A simulated camera, as set in sim-cameras.properties beside this class or in the file named by -Dsim.cameras.
final class Sim {
    static final int LAN = 2, PLAY_CHANNEL = 1, DOWNLOAD_CHANNEL = 2, CHUNK = 65536, EVENTS_PER_PACKET = 10;
    static final long RESTART_MS = 2000; // a quick restart: down this long, then up again
    private static Map<String, Sim> cams;
    private static String source;

    final String uid, name, model, vendor, ip, ap;
    final int total, free, mode, color;
    volatile int version;
    volatile boolean down; // restarting: nothing answers
    private int web; // the port of the camera's web server (SimHttp), once started
    final long service;
    String code, tzName, apn, apnUser, apnPwd;
    int motion, record, tzDiff, apnType;
    private final List<byte[]> aps = new ArrayList<>();
    private final List<long[]> events = new ArrayList<>();
    private final Map<String, String> files = new HashMap<>();

    static final class Chunk {
        final byte[] data;
        final int index;
        final boolean first, last;

        Chunk(byte[] data, int index, boolean first, boolean last) {
            this.data = data;
            this.index = index;
            this.first = first;
            this.last = last;
        }
    }

    static synchronized Map<String, Sim> all() {
        String f = System.getProperty("sim.cameras");
        if (cams != null && (f == null ? source == null : f.equals(source))) return cams;
        cams = new TreeMap<>();
        source = f;
        Properties p = new Properties();
        try (InputStream in = f != null ? new FileInputStream(f) : Sim.class.getResourceAsStream("sim-cameras.properties")) {
            p.load(new InputStreamReader(in, UTF_8));
            for (String k : p.stringPropertyNames()) {
                if (k.endsWith(".code")) cams.put(k.substring(0, k.length() - 5), new Sim(p, k.substring(0, k.length() - 5)));
            }
        } catch (Exception e) {
            Log.e("IOTCamera", "no simulated cameras from " + (f != null ? f : "sim-cameras.properties"), e);
        }
        return cams;
    }

    private Sim(Properties p, String u) {
        uid = u;
        code = get(p, "code", "");
        name = get(p, "name", u);
        model = get(p, "model", "CS-QS20");
        vendor = get(p, "vendor", "Planex");
        ip = get(p, "ip", "");
        ap = get(p, "ap", "");
        version = version(get(p, "version", "1.0.0.0"));
        String[] s = get(p, "storage", "0,0").split(",");
        total = Integer.parseInt(s[0].trim());
        free = Integer.parseInt(s[1].trim());
        mode = Arrays.asList("p2p", "relay", "lan").indexOf(get(p, "mode", "lan"));
        color = Color.parseColor(get(p, "color", "#455A64"));
        service = Long.decode(get(p, "service", "0x40002F07"));
        motion = Integer.parseInt(get(p, "motion", "50"));
        record = Integer.parseInt(get(p, "record", "1"));
        s = get(p, "tz", "540,Asia/Tokyo").split(",", 2);
        tzDiff = Integer.parseInt(s[0].trim());
        tzName = s[1];
        s = get(p, "apn", "1,,,").split(",", 4);
        apnType = Integer.parseInt(s[0].trim());
        apn = s[1];
        apnUser = s[2];
        apnPwd = s[3];
        for (String w : get(p, "wifi", "").split(";")) {
            if (w.isEmpty()) continue;
            String[] f = w.split(",");
            byte[] r = text(new byte[36], 0, 32, f[0]);
            r[32] = 2;
            r[33] = Byte.parseByte(f[1].trim());
            r[34] = Byte.parseByte(f[2].trim());
            r[35] = Byte.parseByte(f[3].trim());
            aps.add(r);
        }
        long now = System.currentTimeMillis() / 1000 * 1000;
        for (String e : get(p, "events", "").split(";")) {
            if (e.isEmpty()) continue;
            String[] f = e.split(",");
            events.add(new long[] {now - Long.parseLong(f[0].trim()) * 60000, Integer.parseInt(f[1].trim()), Long.parseLong(f[2].trim()) * 1000});
        }
        for (String k : p.stringPropertyNames()) {
            if (k.startsWith(u + ".file.")) files.put(k.substring(u.length() + 6), p.getProperty(k));
        }
    }

    private static int version(String dotted) {
        int v = 0;
        for (String x : dotted.split("\\.")) v = v << 8 | Integer.parseInt(x.trim());
        return v;
    }

    // The address the camera reports: its ip key, else this machine with the port of its web server.
    synchronized String address() {
        if (!ip.isEmpty()) return ip;
        try {
            if (web == 0) web = SimHttp.camera(this);
        } catch (Exception e) {
            Log.e("IOTCamera", "no web server for " + uid, e);
        }
        return web == 8080 ? "127.0.0.1" : "127.0.0.1:" + web;
    }

    // Restarts: drops every session at once, is down for RESTART_MS, then comes back with the given version.
    void reboot(int next) {
        down = true;
        for (Camera c : Camera.SESSIONS.values()) c.drop(this);
        new Thread(() -> {
            Camera.pause(RESTART_MS);
            version = next;
            down = false;
        }, "IOTCamera-reboot").start();
    }

    // The version of a firmware file for this model, from its first line "firmware <model> <version>"; -1 if it is none.
    int firmwareVersion(byte[] firmware) {
        String[] f = firmware == null ? new String[0] : new String(firmware, UTF_8).split("\\s+", 4);
        return f.length < 3 || !f[0].equals("firmware") || !f[1].equals(model) || !f[2].matches("\\d+(\\.\\d+){3}") ? -1 : version(f[2]);
    }

    private String get(Properties p, String key, String def) {
        return p.getProperty(uid + "." + key, def).trim();
    }

    Bitmap frame(Camera c, int ch) {
        long t = System.currentTimeMillis();
        String line = "LIVE";
        if (ch == c.playChannel) {
            long[] e = c.playEvent;
            if (e == null) return null;
            if (!c.paused && (c.playPos += 200) >= e[2]) {
                c.playEvent = null;
                c.reply(IOTYPE_USER_IPCAM_RECORD_PLAY_RESP, ints(12, AVIOCTRL_RECORD_PLAY_END, 0));
            }
            t = e[0] + c.playPos;
            line = "PLAYBACK";
        }
        Bitmap b = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        Canvas k = new Canvas(b);
        k.drawColor(color);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setTextSize(36);
        k.drawText(name, 24, 60, p);
        k.drawText(line + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(t)), 24, 110, p);
        return b;
    }

    synchronized void ioctrl(Camera c, int type, byte[] d) {
        switch (type) {
            case IOTYPE_USER_IPCAM_DEVINFO_REQ: {
                ByteBuffer b = Packet.le(48);
                b.position(32);
                byte[] r = b.putInt(version).putInt(0).putInt(total).putInt(free).array();
                c.reply(IOTYPE_USER_IPCAM_DEVINFO_RESP, text(text(r, 0, 16, model), 16, 16, vendor));
                break;
            }
            case IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ:
                c.reply(IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP, ints(12, 1, 0)); // one stream on channel 0
                break;
            case IOTYPE_USER_IPCAM_GET_AUDIOOUTFORMAT_REQ:
                c.reply(IOTYPE_USER_IPCAM_GET_AUDIOOUTFORMAT_RESP, ints(8, 0, (service & 0x1000) == 0 ? 141 : 139));
                break;
            case IOTYPE_USER_IPCAM_SET_TIMEZONE_REQ:
                tzDiff = i32(d, 8);
                tzName = str(d, 12, 256);
                // then answered as GET
            case IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ:
                c.reply(type + 1, text(ints(268, 268, 1, tzDiff), 12, 256, tzName));
                break;
            case IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ:
                c.reply(IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP, ints(8, i32(d, 0), motion));
                break;
            case IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ:
                motion = i32(d, 4);
                c.reply(IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP, ints(8, 0));
                break;
            case IOTYPE_USER_IPCAM_GETRECORD_REQ:
                c.reply(IOTYPE_USER_IPCAM_GETRECORD_RESP, ints(8, i32(d, 0), record));
                break;
            case IOTYPE_USER_IPCAM_SETRECORD_REQ:
                record = i32(d, 4);
                c.reply(IOTYPE_USER_IPCAM_SETRECORD_RESP, ints(8, 0));
                break;
            case IOTYPE_USER_IPCAM_LISTWIFIAP_REQ: {
                ByteBuffer b = Packet.le(4 + 36 * aps.size()).putInt(aps.size());
                for (byte[] a : aps) b.put(a);
                c.reply(IOTYPE_USER_IPCAM_LISTWIFIAP_RESP, b.array());
                break;
            }
            case IOTYPE_USER_IPCAM_SETWIFI_REQ:
            case 0x8000: // SETWIFI_REQ_64: [0..31] ssid, [32..95] password, [96] mode, [97] enctype
                c.reply(type == 0x8000 ? 0x8001 : IOTYPE_USER_IPCAM_SETWIFI_RESP, ints(8, wifi(str(d, 0, 32))));
                break;
            case IOTYPE_USER_IPCAM_SETPASSWORD_REQ: {
                boolean ok = str(d, 0, 32).equals(code);
                if (ok) code = str(d, 32, 32);
                c.reply(IOTYPE_USER_IPCAM_SETPASSWORD_RESP, ints(8, ok ? 0 : 1));
                break;
            }
            case 0x8014: // GET_4G_AUTH_INFO_REQ
            case 0x8022: { // GET_4G_AUTH_INFO_REQ_128
                int n = type == 0x8022 ? 128 : 32;
                c.reply(type + 1, text(text(text(ints(4 + 3 * n, apnType), 4, n, apn), 4 + n, n, apnUser), 4 + 2 * n, n, apnPwd));
                break;
            }
            case 0x8012: // SET_4G_AUTH_INFO_REQ: [0..3] auth type, then APN, user, password
            case 0x8020: { // SET_4G_AUTH_INFO_REQ_128
                int n = type == 0x8020 ? 128 : 32;
                apnType = i32(d, 0);
                apn = str(d, 4, n);
                apnUser = str(d, 4 + n, n);
                apnPwd = str(d, 4 + 2 * n, n);
                c.reply(type + 1, ints(8, 0));
                break;
            }
            case 0x8010: // SET_FW_UPGRADE_REQ: [0..127] URL, [128..160] MD5; the reply [0..3]: 0 ok, 1 not fetched, 2 wrong MD5
                firmware(c, str(d, 0, 128), str(d, 128, 33));
                break;
            case IOTYPE_USER_IPCAM_LISTEVENT_REQ:
                listEvents(c, d);
                break;
            case IOTYPE_USER_IPCAM_RECORD_PLAY_CTRL:
                play(c, i32(d, 4), d.length >= 20 ? new STimeDay(Arrays.copyOfRange(d, 12, 20)).getTimeInMillis() : 0);
                break;
            case 0x7F000000: { // Wi-Fi command 4001 "...&str=<path>": the file, as is, on the download channel
                String t = str(d, 28, d.length);
                int at = t.indexOf("str=");
                byte[] f = i32(d, 12) == 4001 && at >= 0 ? file(t.substring(at + 4)) : null;
                if (f != null) queue(c, f, null);
                byte[] r = Arrays.copyOf(d, 28);
                System.arraycopy(Packet.intToByteArray_Little(f != null ? DOWNLOAD_CHANNEL : -1), 0, r, 8, 4);
                c.reply(0x7F000001, r);
                break;
            }
            case 0x7F000004: { // download: a 72-byte path header, then the file
                String path = str(d, 4, 72);
                byte[] f = file(path);
                if (f != null) queue(c, f, text(new byte[72], 0, 72, path));
                byte[] r = ints(12, i32(d, 0), DOWNLOAD_CHANNEL);
                r[8] = (byte) (f != null ? 0 : 1);
                c.reply(0x7F000005, r);
                break;
            }
            default: // 0x7F000002 (ready) and unknown types: no reply
        }
    }

    private int wifi(String ssid) {
        byte[] hit = null;
        for (byte[] a : aps) if (str(a, 0, 32).equals(ssid)) hit = a;
        if (hit == null) return 1;
        for (byte[] a : aps) a[35] = (byte) (a == hit ? 1 : 0);
        return 0;
    }

    private void firmware(Camera c, String url, String md5) {
        new Thread(() -> {
            int r = 1;
            byte[] f = null;
            try (InputStream in = new URL(url).openStream()) {
                f = in.readAllBytes();
                r = md5(f).equalsIgnoreCase(md5) ? 0 : 2;
            } catch (Exception e) {
                // not fetched
            }
            int v = r == 0 ? firmwareVersion(f) : -1;
            if (v < 0 && r == 0) r = 1;
            c.reply(0x8011, ints(8, r));
            if (r == 0) reboot(v);
        }, "IOTCamera-firmware").start();
    }

    static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private void listEvents(Camera c, byte[] d) {
        long from = new STimeDay(Arrays.copyOfRange(d, 4, 12)).getTimeInMillis(), to = new STimeDay(Arrays.copyOfRange(d, 12, 20)).getTimeInMillis();
        List<long[]> hit = new ArrayList<>();
        for (long[] e : events) if (e[0] >= from && e[0] <= to && (d[20] == 2 || e[1] == d[20])) hit.add(e);
        int n = hit.size(), packets = Math.max(1, (n + EVENTS_PER_PACKET - 1) / EVENTS_PER_PACKET);
        for (int p = 0; p < packets; p++) {
            int k = Math.min(EVENTS_PER_PACKET, n - p * EVENTS_PER_PACKET);
            ByteBuffer b = Packet.le(12 + 12 * k).putInt(i32(d, 0)).putInt(n).put((byte) p).put((byte) (p == packets - 1 ? 1 : 0)).put((byte) k).put((byte) 0);
            for (int i = 0; i < k; i++) {
                long[] e = hit.get(p * EVENTS_PER_PACKET + i);
                b.put(STimeDay.of(e[0])).put((byte) e[1]).put(new byte[3]);
            }
            c.reply(IOTYPE_USER_IPCAM_LISTEVENT_RESP, b.array());
        }
    }

    private void play(Camera c, int command, long time) {
        int value = 0;
        if (command == AVIOCTRL_RECORD_PLAY_START) {
            value = -1;
            for (long[] e : events) {
                if (Math.abs(e[0] - time) < 1000 && e[2] > 0) { // a recording of 0 s can't be read
                    c.playEvent = e;
                    c.playPos = 0;
                    c.paused = false;
                    c.playChannel = value = PLAY_CHANNEL;
                }
            }
        } else if (command == AVIOCTRL_RECORD_PLAY_PAUSE) {
            c.paused = !c.paused;
        } else if (command == AVIOCTRL_RECORD_PLAY_STOP) {
            c.playEvent = null;
        }
        c.reply(IOTYPE_USER_IPCAM_RECORD_PLAY_RESP, ints(12, command, value));
    }

    private byte[] file(String path) {
        String v = files.get(path);
        if (v == null || !v.matches("(file|https?|jar):.*")) return v == null ? null : v.getBytes(UTF_8);
        try (InputStream in = new URL(v).openStream()) {
            return in.readAllBytes();
        } catch (Exception e) {
            return null;
        }
    }

    private static void queue(Camera c, byte[] f, byte[] head) {
        byte[] all = f;
        if (head != null) {
            all = Arrays.copyOf(head, head.length + f.length);
            System.arraycopy(f, 0, all, head.length, f.length);
        }
        int i = 0, off = 0;
        do {
            int n = Math.min(CHUNK, all.length - off);
            c.downloads.add(new Chunk(Arrays.copyOfRange(all, off, off + n), i, i == 0, off + n >= all.length));
            off += n;
            i++;
        } while (off < all.length);
    }

    static int i32(byte[] d, int off) {
        return d.length >= off + 4 ? Packet.byteArrayToInt_Little(d, off) : 0;
    }

    static String str(byte[] d, int off, int max) {
        int e = off, end = Math.min(d.length, off + max);
        while (e < end && d[e] != 0) e++;
        return e > off ? new String(d, off, e - off, UTF_8) : "";
    }

    static byte[] text(byte[] r, int off, int max, String s) {
        byte[] b = s.getBytes(UTF_8);
        System.arraycopy(b, 0, r, off, Math.min(b.length, max - 1));
        return r;
    }
}
