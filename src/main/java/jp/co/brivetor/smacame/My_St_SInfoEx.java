/*
 * Extends the extended IOTC session info with a toString that prints its fields, showing both
 * RemoteIP and RemoteWANIP as text.
 */
package jp.co.brivetor.smacame;

import com.tutk.IOTC.St_SInfoEx;

public class My_St_SInfoEx extends St_SInfoEx {

    /* 引数のIPアドレスを文字列に変換する */
    private String convIpAddr(byte[] destIp) {
        String sourceIp;

        try {
            // Same decoding as in My_St_SInfo: bytes map one to one to ASCII characters and zero
            // padding is kept. A null array is caught, and the address prints as null.
            sourceIp = new String(destIp, "US-ASCII");
        } catch (Exception e) {
            e.printStackTrace();

            sourceIp = null;
        }

        return sourceIp;
    }

    @Override
    public String toString() {
        return "My_St_SInfoEx [Mode=" + Mode + ", CorD=" + CorD + ", RemoteIP="
                + convIpAddr(RemoteIP) + ", RemotePort=" + RemotePort + ", TX_count="
                + TX_count + ", RX_count=" + RX_count + ", VID=" + VID + ", PID=" + PID + ", GID=" + GID
                + ", IOTCVersion=" + IOTCVersion + ", LocalNatType=" + LocalNatType
                + ", RemoteNatType=" + RemoteNatType + ", RelayType=" + RelayType
                + ", NetState=" + NetState + ", RemoteWANIP=" + convIpAddr(RemoteWANIP)
                + ", RemoteWANPort=" + RemoteWANPort + ", isSecure=" + isSecure + "]";
    }

}
