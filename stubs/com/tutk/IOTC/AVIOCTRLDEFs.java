// Stand-in for the camera vendor's SDK, written for this app from its callers; com.tutk.IOTC.Sim simulates the camera.
package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.TimeZone;

// IO-control types and payloads. Ints are little-endian, strings NUL-padded.
public class AVIOCTRLDEFs {
    // values fixed by the app's own code
    public static final int IOTYPE_USER_IPCAM_LISTEVENT_REQ = 792, IOTYPE_USER_IPCAM_LISTEVENT_RESP = 793;
    public static final int IOTYPE_USER_IPCAM_RECORD_PLAY_CTRL = 794, IOTYPE_USER_IPCAM_RECORD_PLAY_RESP = 795,
            IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP = 795;
    public static final int IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ = 808, IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP = 809;
    // time zone: [0..3] size 268, [4..7] supported, [8..11] minutes from GMT, [12..267] name
    public static final int IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ = 928, IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP = 929,
            IOTYPE_USER_IPCAM_SET_TIMEZONE_REQ = 944, IOTYPE_USER_IPCAM_SET_TIMEZONE_RESP = 945;
    public static final int AVIOCTRL_RECORD_PLAY_PAUSE = 0, AVIOCTRL_RECORD_PLAY_STOP = 1, AVIOCTRL_RECORD_PLAY_END = 7,
            AVIOCTRL_RECORD_PLAY_START = 16;
    public static final int AVIOTC_WIFIAPENC_NONE = 1;

    // values of this stand-in
    // DEVINFO_RESP: [0..15] model, [16..31] vendor, [32..35] version a.b.c.d (a in the top byte), [40..43] total MB, [44..47] free MB
    public static final int IOTYPE_USER_IPCAM_DEVINFO_REQ = 0x5A00, IOTYPE_USER_IPCAM_DEVINFO_RESP = 0x5A01;
    // GET*_REQ: [0..3] channel; GET*_RESP and SET*_REQ: [0..3] channel, [4..7] value; SET*_RESP: [0..3] result, 0 = ok
    public static final int IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ = 0x5A02, IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP = 0x5A03,
            IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ = 0x5A04, IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP = 0x5A05;
    public static final int IOTYPE_USER_IPCAM_GETRECORD_REQ = 0x5A06, IOTYPE_USER_IPCAM_GETRECORD_RESP = 0x5A07,
            IOTYPE_USER_IPCAM_SETRECORD_REQ = 0x5A08, IOTYPE_USER_IPCAM_SETRECORD_RESP = 0x5A09;
    // LISTWIFIAP_RESP: [0..3] count, then SWifiAp records
    public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_REQ = 0x5A0A, IOTYPE_USER_IPCAM_LISTWIFIAP_RESP = 0x5A0B;
    // SETWIFI_REQ: [0..31] ssid, [32..63] password, [64] mode, [65] enctype, [66..75] 0
    public static final int IOTYPE_USER_IPCAM_SETWIFI_REQ = 0x5A0C, IOTYPE_USER_IPCAM_SETWIFI_RESP = 0x5A0D;
    // SETPASSWORD_REQ: [0..31] old, [32..63] new
    public static final int IOTYPE_USER_IPCAM_SETPASSWORD_REQ = 0x5A0E, IOTYPE_USER_IPCAM_SETPASSWORD_RESP = 0x5A0F;
    // GET_AUDIOOUTFORMAT_RESP: [0..3] channel, [4..7] codec
    public static final int IOTYPE_USER_IPCAM_GET_AUDIOOUTFORMAT_REQ = 0x5A10, IOTYPE_USER_IPCAM_GET_AUDIOOUTFORMAT_RESP = 0x5A11;

    static byte[] ints(int size, int... v) {
        ByteBuffer b = Packet.le(size);
        for (int x : v) b.putInt(x);
        return b.array();
    }

    public static class SStreamDef {
        public int index, channel;

        public SStreamDef(byte[] b) {
            index = (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
            channel = (b[2] & 0xFF) | (b[3] & 0xFF) << 8;
        }
    }

    // GMT
    public static class STimeDay {
        public int year, month, day, wday, hour, minute, second;

        public STimeDay(byte[] b) {
            year = (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
            month = b[2];
            day = b[3];
            wday = b[4];
            hour = b[5];
            minute = b[6];
            second = b[7];
        }

        public static byte[] parseContent(int year, int month, int day, int wday, int hour, int minute, int second) {
            return new byte[] {(byte) year, (byte) (year >> 8), (byte) month, (byte) day, (byte) wday, (byte) hour, (byte) minute, (byte) second};
        }

        /**
         * The stub's own helper, not part of the vendor SDK: it gives the eight STimeDay bytes for
         * a UTC instant in milliseconds.
         */
        static byte[] of(long ms) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.setTimeInMillis(ms);
            // Calendar counts months from 0 and weekdays from 1 for Sunday, so January gives 1 and
            // Sunday gives 0 here.
            return parseContent(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.DAY_OF_WEEK) - 1, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        }

        public byte[] toByteArray() {
            return parseContent(year, month, day, wday, hour, minute, second);
        }

        public long getTimeInMillis() {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // Clearing first leaves the milliseconds at 0, so the result is a whole second, read
            // as GMT.
            c.clear();
            c.set(year, month - 1, day, hour, minute, second);
            return c.getTimeInMillis();
        }
    }

    // [0..7] STimeDay, [8] type, [9] status, [10..11] 0
    public static class SAvEvent {
        public static int getTotalSize() {
            return 12;
        }
    }

    // [0..31] ssid, [32] mode, [33] enctype, [34] signal %, [35] status (1 = in use)
    public static class SWifiAp {
        public byte[] ssid;
        public byte mode, enctype, signal, status;

        public SWifiAp(byte[] ssid, byte mode, byte enctype, byte signal, byte status) {
            this.ssid = ssid;
            this.mode = mode;
            this.enctype = enctype;
            this.signal = signal;
            this.status = status;
        }

        public static int getTotalSize() {
            return 36;
        }
    }

    public static class SMsgAVIoctrlDeviceInfoReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    public static class SMsgAVIoctrlGetSupportStreamReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    public static class SMsgAVIoctrlGetAudioOutFormatReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    public static class SMsgAVIoctrlTimeZone {
        public static byte[] parseContent() {
            return ints(268, 268);
        }

        public static byte[] parseContent(int size, int supported, int gmtDiff, byte[] name) {
            byte[] r = ints(268, size, supported, gmtDiff);
            // At most 255 name bytes are copied, so the last of the 256 name bytes always stays 0.
            System.arraycopy(name, 0, r, 12, Math.min(name.length, 255));
            return r;
        }
    }

    public static class SMsgAVIoctrlSetMotionDetectReq {
        public static byte[] parseContent(int channel, int sensitivity) {
            return ints(8, channel, sensitivity);
        }
    }

    public static class SMsgAVIoctrlSetRecordReq {
        public static byte[] parseContent(int channel, int recordType) {
            return ints(8, channel, recordType);
        }
    }

    public static class SMsgAVIoctrlSetPasswdReq {
        public static byte[] parseContent(String oldPassword, String newPassword) {
            byte[] r = new byte[64], o = oldPassword.getBytes(), n = newPassword.getBytes();
            System.arraycopy(o, 0, r, 0, Math.min(o.length, 31));
            System.arraycopy(n, 0, r, 32, Math.min(n.length, 31));
            return r;
        }
    }

    public static class SMsgAVIoctrlGetMotionDetectReq {
        public static byte[] parseContent(int channel) {
            return ints(8, channel);
        }
    }

    public static class SMsgAVIoctrlListWifiApReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    // [0..3] channel, [4..11] start, [12..19] end, [20] event type (2 = all), [21] status
    public static class SMsgAVIoctrlListEventReq {
        public static byte[] parseConent(int channel, long startUtcMs, long endUtcMs, byte eventType, byte status) {
            return Packet.le(24).putInt(channel).put(STimeDay.of(startUtcMs)).put(STimeDay.of(endUtcMs)).put(eventType).put(status).array();
        }
    }

    // [0..3] channel, [4..7] command, [8..11] param, [12..19] STimeDay; the reply: [0..3] command, [4..7] value
    public static class SMsgAVIoctrlPlayRecord {
        public static byte[] parseContent(int channel, int command, int param, byte[] stime) {
            return Packet.le(24).putInt(channel).putInt(command).putInt(param).put(stime, 0, 8).array();
        }
    }

    public static class SMsgAVIoctrlSetClientRecvReadyReq {
        public static byte[] parseContent(int avChannel) {
            return ints(8, avChannel);
        }
    }

    // [0..3] channel, [4..75] path, [76] purpose; the reply: [0..3] channel, [4..7] AV channel, [8] status (0 = ok)
    public static class SMsgAVIoctrlDownloadReq {
        public static byte[] parseContent(int channel, String remotePath, byte purpose) {
            byte[] r = ints(80, channel);
            byte[] p = remotePath.getBytes();
            System.arraycopy(p, 0, r, 4, Math.min(p.length, 71));
            r[76] = purpose;
            return r;
        }
    }

    // [0..3] channel, [4..7] a, [8..11] b, [12..15] command, [16..19] c, [20..23] d, [24..27] length, [28..] text;
    // the reply repeats [0..27] with the AV channel in [8..11]
    public static class SMsgAVIoctrlWifiCmdReq {
        public static byte[] parseContent(int channel, int a, int b, int command, int c, int d, int length, String text) {
            byte[] t = text.getBytes();
            return Packet.le(29 + t.length).putInt(channel).putInt(a).putInt(b).putInt(command).putInt(c).putInt(d).putInt(length).put(t).array();
        }
    }
}
