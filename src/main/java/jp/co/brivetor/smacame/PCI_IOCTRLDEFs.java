/*
 * Defines the device command codes this app adds on top of the base AVIOCTRLDEFs set, and static
 * builders that pack each request's payload into a fixed-size byte array. Each response code is
 * its request code plus one, so a caller sends a request code with the matching parseContent bytes
 * and waits for the next code up. Most builders start from a fresh zero-filled buffer and keep no
 * state between calls. The firmware builder is the exception: it stores its last encoded strings
 * in static fields. Strings are encoded with String.getBytes, so the platform default charset
 * decides their byte lengths.
 */
package jp.co.brivetor.smacame;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;
import com.tutk.core.convert.int32_t;

public class PCI_IOCTRLDEFs extends AVIOCTRLDEFs {

	// for 64 ver
	public static final int IOTYPE_USER_IPCAM_SETWIFI_REQ_64 =				0x8000;
	public static final int IOTYPE_USER_IPCAM_SETWIFI_RESP_64 =				0x8001;	//S3WIFI_APWifiStatusReplyMode

	public static final int IOTYPE_USER_IPCAM_GETWIFI_REQ_64 =				0x8002;	//NULL
	public static final int IOTYPE_USER_IPCAM_GETWIFI_RESP_64 =				0x8003;//S3WIFI_APWifiGetSetupMode

	public static final int IOTYPE_USER_IPCAM_SET_LEDMODE_REQ =	 			0x8004; //for 用於從用戶設置開啟LED 模式的基本信息
	public static final int IOTYPE_USER_IPCAM_SET_LEDMODE_RESP = 			0x8005;
	public static final int IOTYPE_USER_IPCAM_GET_LEDMODE_REQ = 			0x8006;
	public static final int AVIOCTRL_LEDMODE_NORMAL = 						0x00;	//LED Enable status
	public static final int AVIOCTRL_LEDMODE_DISABLE = 						0x01;   //LED Disable status
	public static final int IOTYPE_USER_IPCAM_GET_LEDMODE_RESP = 			0x8007;

	public static final int IOTYPE_USER_IPCAM_GET_RTC_REQ=0x8008;				//獲取系統時間
	public static final int IOTYPE_USER_IPCAM_GET_RTC_RESP=0x8009;
	public static final int IOTYPE_USER_IPCAM_SET_RTC_REQ=0x800A;				//更新系統時間
	public static final int IOTYPE_USER_IPCAM_SET_RTC_RESP=0x800B;

	public static final int IOTYPE_USER_IPCAM_REBOOT_REQ = 0x800C;          	//for 將 IP Cam 重啟，從頭開始
	public static final int IOTYPE_USER_IPCAM_REBOOT_RESP = 0x800D;

	public static final int IOTYPE_USER_IPCAM_SET_FW_UPGRADE_REQ = 0x8010;  	//for 用於通知設備準備下載固件。
	public static final int IOTYPE_USER_IPCAM_SET_FW_UPGRADE_RESP = 0x8011;

	public static final int IOTYPE_USER_IPCAM_SET_4G_AUTH_INFO_REQ = 0x8012;  	//set SIM parameter
	public static final int IOTYPE_USER_IPCAM_SET_4G_AUTH_INFO_RESP = 0x8013;
	public static final int IOTYPE_USER_IPCAM_GET_4G_AUTH_INFO_REQ = 0x8014;  	//Get SIM parameter
	public static final int IOTYPE_USER_IPCAM_GET_4G_AUTH_INFO_RESP = 0x8015;

	public static final int IOTYPE_USER_IPCAM_SET_4G_AUTH_INFO_REQ_128 = 0x8020;  //set SIM parameter (max 128Byte)
	public static final int IOTYPE_USER_IPCAM_SET_4G_AUTH_INFO_RESP_128 = 0x8021;
	public static final int IOTYPE_USER_IPCAM_GET_4G_AUTH_INFO_REQ_128 = 0x8022;  //Get SIM parameter (max 128Byte)
	public static final int IOTYPE_USER_IPCAM_GET_4G_AUTH_INFO_RESP_128 = 0x8023;

	public static final int IOTYPE_USER_IPCAM_GET_4G_IMSI_INFO_REQ = 0x8016;  	//Get SIM parameter IMSI
	public static final int IOTYPE_USER_IPCAM_GET_4G_IMSI_INFO_RESP = 0x8017;
	public static final int IOTYPE_USER_IPCAM_GET_4G_SIGNAL_INFO_REQ = 0x8018; 	//Get SIM parameter ECIO
	public static final int IOTYPE_USER_IPCAM_GET_4G_SIGNAL_INFO_RESP = 0x8019;

	//AV_IOCTRL_FOR_X_MANUFACTURE
	public static final int IOTYPE_XM_SETNIGHTMODE_REQ=0x722;                //晝夜設定請求
	public static final int IOTYPE_XM_SETNIGHTMODE_RESP=0x723;
	public static final int IOTYPE_XM_GETNIGHTMODE_REQ=0x724;                 //晝夜設定請求讀取
	public static final int IOTYPE_XM_GETNIGHTMODE_RESP=0x725;                //晝夜設定讀取回應
//晝(圖片是黑白)夜切換模式
	private static final int NIGHTMODE_DAYTIME=0;
	private static final int NIGHTMODE_LIGHT=1;
	private static final int NIGHTMODE_AUTO=2;

	public static final int SIMAUTHPREF_NONE=0;                //非授權(無)
	public static final int SIMAUTHPREF_ON=1;                //授權

	//授權首選項（simAuthPref）：0:loop,1:Authentication:PAP,2:Authentication:CHAP
	//SSID&Password：如果值等於“-“，則該值不受此操作影響。32 字元
	//APN account：如果值等於“-“，則該值不受此操作影響。32 字元
	//APN Password："如果值等於“-“，則該值不受此操作影響。32 字元
	//保留位（reserved）:0 x00
	public static class SMsgAVIoctrlSet4gAuthInfoReq {
		/**
		 * Builds a 101-byte (32*3+5) payload: _simAuthPref in bytes 0..3, APN at 4..35, user name
		 * at 36..67, password at 68..99, and byte 100 left at zero. Each string is cut to 32
		 * bytes. A string of exactly 32 bytes fills its field with no zero after it, while a
		 * shorter one such as "internet" (8 bytes) fills 4..11 and leaves 12..35 zero.
		 */
		public static byte[] parseContent(int _simAuthPref,String _simAPN, String _userName, String _userPWD) {
			byte[] mbuf = new byte[32*3+5];
			for(int i=0;i<32*3+5;i++)
			{
				mbuf[i] = 0;
			}
			int tmpLen = 0;
			System.arraycopy(int32_t.toByteArray(_simAuthPref), 0, mbuf, 0, 4);
			// Encoded byte length rather than char count, so a multi-byte character counts for
			// each of its bytes toward the 32-byte cap.
			tmpLen = _simAPN.getBytes().length;
			if(tmpLen > 32)
			{
				tmpLen=32;
			}
			System.arraycopy(_simAPN.getBytes(), 0, mbuf, 4, tmpLen);
			tmpLen = _userName.getBytes().length;
			if(tmpLen > 32)
			{
				tmpLen=32;
			}
			System.arraycopy(_userName.getBytes(), 0, mbuf, 32+4, tmpLen);
			tmpLen = _userPWD.getBytes().length;
			if(tmpLen > 32)
			{
				tmpLen=32;
			}
			System.arraycopy(_userPWD.getBytes(), 0, mbuf, 32*2+4, tmpLen);
			return mbuf;
		}
	}

	public static class SMsgAVIoctrlGet4gAuthInfoReq {
		public static byte[] parseContent() {
			// Sends a zero-filled 268-byte payload. Its size differs from the 101-byte set payload
			// above.
			return new byte[268];
		}
	}

	// same layout as SMsgAVIoctrlSet4gAuthInfoReq, each string field up to 128 bytes
	public static class SMsgAVIoctrlSet4gAuthInfoReq_128 {
		/**
		 * Same packing as the 32-byte version with 128-byte fields: 389 bytes in total, APN at 4,
		 * user name at 132, password at 260, and byte 388 left at zero.
		 */
		public static byte[] parseContent(int _simAuthPref,String _simAPN, String _userName, String _userPWD) {
			byte[] mbuf = new byte[128*3+5];
			for(int i=0;i<128*3+5;i++)
			{
				mbuf[i] = 0;
			}
			int tmpLen = 0;
			System.arraycopy(int32_t.toByteArray(_simAuthPref), 0, mbuf, 0, 4);
			tmpLen = _simAPN.getBytes().length;
			if(tmpLen > 128)
			{
				tmpLen=128;
			}
			System.arraycopy(_simAPN.getBytes(), 0, mbuf, 4, tmpLen);
			tmpLen = _userName.getBytes().length;
			if(tmpLen > 128)
			{
				tmpLen=128;
			}
			System.arraycopy(_userName.getBytes(), 0, mbuf, 128+4, tmpLen);
			tmpLen = _userPWD.getBytes().length;
			if(tmpLen > 128)
			{
				tmpLen=128;
			}
			System.arraycopy(_userPWD.getBytes(), 0, mbuf, 128*2+4, tmpLen);
			return mbuf;
		}
	}

	public static class SMsgAVIoctrlGet4gAuthInfoReq_128 {
		public static byte[] parseContent() {
			// Zero-filled and sized like the 128-byte set payload, 389 bytes.
			return new byte[128*3+5];
		}
	}

	public static class SMsgAVIoctrlGetSignalInfoReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlGetImsiInfoReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public class SMsgAVIoctrlSetWifiResp64{
		byte result;
		byte []reserved =new byte[4];
	}
    //無線網路ＳＳＩＤ登記（ＢＴＳ）

	public static class SMsgAVIoctrlSetWifiReq64 {
		byte[] ssid = new byte[32];
		byte[] password = new byte[64];
		byte mode;//0 auto,1 adhoc,2 Infrastructure
		byte enctype;//0 is NONE,1 is WEP,2 is TKIP,3 is AES
		byte[] reserved = new byte[10];

		/**
		 * Lays out 108 bytes: ssid at 0..31, password at 32..95, mode at 96, enctype at 97, and
		 * 98..107 left zero. Both arrays are copied whole, so ssid must be at most 32 bytes and
		 * password at most 64. A longer ssid runs into the password field, and an array running
		 * past byte 107 makes arraycopy throw.
		 */
		public static byte[] parseContent(byte[] ssid, byte[] password ,byte mode, byte enctype) {
			byte[] buf = new byte[108];

			System.arraycopy(ssid, 0, buf, 0, ssid.length);
			System.arraycopy(password, 0, buf, 32, password.length);
			buf[96] = mode;
			buf[97] = enctype;

			return buf;
		}
	}

	public static class SMsgAVIoctrlGetLedModeReq{
		int channel;
		byte[] reserved=new byte[4];

		public static byte[] parseContent(int channel) {
			byte[] buf = new byte[8];

			// Only bytes 0..3 carry the channel. Bytes 4..7 stay zero, matching the four reserved
			// bytes.
			System.arraycopy(Packet.intToByteArray_Little(channel), 0, buf, 0, 4);

			return buf;
		}
	}

	public static class SMsgAVIoctrlSetLedModeReq{
		int channel;
		byte blueledmode;//enable disable ,on off
		byte[] reserved = new byte[3];

		public static byte[] parseContent(int channel ,byte blueledmode) {
			byte[] buf = new byte[8];

			System.arraycopy(Packet.intToByteArray_Little(channel), 0, buf, 0, 4);
			// Byte 4 is taken as given; AVIOCTRL_LEDMODE_NORMAL (0) and AVIOCTRL_LEDMODE_DISABLE
			// (1) are the values defined here.
			buf[4] = blueledmode;

			return buf;
		}
	}

	public static class SMsgAVIoctrlSetRtcReq{
		public static byte[] parseContent( long rtc) {
			byte[] buf = new byte[4];

			// The cast keeps only the low 32 bits of rtc, so values above Integer.MAX_VALUE wrap
			// to negative ints before packing.
			System.arraycopy(Packet.intToByteArray_Little((int)rtc), 0, buf, 0, 4);

			return buf;
		}
	}

	public static class SMsgAVIoctrlSetFwUpgradeReq{
		static byte[] fwUrl = new byte[128];
		static byte[] fwMd5 = new byte[33];

		/**
		 * Builds 162 bytes: the URL field at 0..127 and the MD5 field at 128..160, each followed
		 * by a zero terminator. The URL is copied only when it has fewer than 127 chars and the
		 * MD5 only when it has fewer than 33. Otherwise that field stays all zero without any
		 * error. A 32-char MD5 ends at 159 with its terminator at 160.
		 */
		public static byte[] parseContent(String fwUrlStr, String fwMd5Str) {
			byte[] buf = new byte[162];

			int fwUrlLen = fwUrlStr.length();
			int fwMd5Len=fwMd5Str.length();


			// Overwrites the static field on every call, so concurrent callers share and replace
			// the same array.
			fwUrl = fwUrlStr.getBytes();
			if(fwUrlLen < 127)
			{
				System.arraycopy(fwUrl, 0, buf, 0, fwUrlLen);
				buf[fwUrlLen] = 0x00;
			}

			fwMd5=fwMd5Str.getBytes();
			if(fwMd5Str.length() < 33)
			{
				System.arraycopy(fwMd5, 0, buf,128, fwMd5Len);
				buf[128+fwMd5Len] = 0x00;
			}
			return buf;
		}
	}

	//AV_IOCTRL_FOR_X_MANUFACTURE
	public static class SMsgXMSetNightmodeReq{
		int channel;
		byte nightmode;
		byte[] reserved=new byte[3];

		public static byte[] parseContent(int channel,byte nightmode)
		{

			byte[] buf = new byte[8];

			// Bytes 0..3 hold the channel and byte 4 the mode. Bytes 5..7 stay zero as the
			// reserved part.
			System.arraycopy(Packet.intToByteArray_Little(channel), 0, buf, 0, 4);
			buf[4] = nightmode;

			return buf;
		}
	}

	public static class SMsgXMSetNightmodeResp
	{
		int result;
		byte[] reserved=new byte[4];
	}

	public static class SMsgXMGetNightmodeReq
	{
		int channel;
		byte[] reserved=new byte[4];

		public static byte[] parseContent(int channel)
		{
			byte[] buf = new byte[8];

			// Packs the channel with int32_t.toByteArray, not the Packet helper used by the set
			// request.
			System.arraycopy(int32_t.toByteArray(channel), 0, buf, 0, 4);

			return buf;
		}
	}

	public static class SMsgXMGetNightmodeResp
	{
		int channel;
		byte contrast;
		byte[] reserved=new byte[3];
	}



}
