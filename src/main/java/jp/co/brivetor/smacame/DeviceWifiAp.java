/*
 * Holds one Wi-Fi access point entry, made of SSID bytes and four single-byte attributes, built
 * from raw values or an SWifiAp and passed between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor must handle the fields in the same order.
 */
package jp.co.brivetor.smacame;

import android.os.Parcel;
import android.os.Parcelable;

import com.tutk.IOTC.AVIOCTRLDEFs;

/**
 * <h1>アクセスポイントデータ</h1>
 */
public class DeviceWifiAp implements Parcelable {
    public byte[] ssid;
    public byte   mode;
    public byte   enctype;
    public byte   signal;
    public byte   status;

    public static final Parcelable.Creator<DeviceWifiAp> CREATOR = new Parcelable.Creator<DeviceWifiAp>() {
        @Override
        public DeviceWifiAp createFromParcel(Parcel in) {
            return new DeviceWifiAp(in);
        }

        @Override
        public DeviceWifiAp[] newArray(int size) {
            return new DeviceWifiAp[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeByteArray(this.ssid);
        out.writeByte(this.mode);
        out.writeByte(this.enctype);
        out.writeByte(this.signal);
        out.writeByte(this.status);
    }

    /**
     * ParcelからDeviceWifiApを復元します。
     *
     * @param in to read
     */
    private DeviceWifiAp(Parcel in) {
        // readByteArray fills this 32-byte buffer and needs the parceled array length to match it.
        ssid = new byte[32];
        in.readByteArray(this.ssid);
        this.mode = in.readByte();
        this.enctype = in.readByte();
        this.signal = in.readByte();
        this.status = in.readByte();
    }

    /**
     * コンストラクタ
     *
     * @param ssid    SSID
     * @param mode    モード
     * @param enctype 暗号化の種類
     * @param signal  信号強度
     * @param status  ステータス
     */
    public DeviceWifiAp(byte[] ssid, byte mode, byte enctype, byte signal, byte status) {
        this.ssid = new byte[32];

        // The SSID is copied into a zero-filled 32-byte buffer. A 5-byte SSID leaves bytes 5 to 31
        // as zero, and one longer than 32 bytes makes arraycopy throw.
        System.arraycopy(ssid, 0, this.ssid, 0, ssid.length);
        this.mode = mode;
        this.enctype = enctype;
        this.signal = signal;
        this.status = status;
    }

    /**
     * コンストラクタ（コピー元から各種データをコピーします）
     *
     * @param swp AVIOCTRLDEFs.SWifiApのオブジェクトです
     */
    public DeviceWifiAp(AVIOCTRLDEFs.SWifiAp swp) {
        this.ssid = new byte[32];

        // Same copy rule as the raw constructor: over 32 bytes throws, shorter is zero-padded.
        System.arraycopy(swp.ssid, 0, this.ssid, 0, swp.ssid.length);
        this.mode = swp.mode;
        this.enctype = swp.enctype;
        this.signal = swp.signal;
        this.status = swp.status;
    }
}
