/*
 * Wraps the IOTC camera client with one device's identity (name, UID, credentials, vendor, model)
 * and the feature queries the app uses to decide what a camera can do. The constructor registers
 * the object as its own IOTC listener. Responses arriving in receiveIOCtrlData then fill the
 * stream list, the event count and the time-zone fields that the getters read. Feature checks
 * combine hard-coded model names with a per-channel service-type bit mask from
 * MygetChannelServiceType, where a clear bit means supported. startShow and stopShow track whether
 * video is showing, and that flag gates the relay timer, which disconnects after a fixed delay and
 * notifies an IRelayDisconnectedListener.
 */
package jp.co.brivetor.smacame;

import android.graphics.Bitmap;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MyCamera extends Camera implements IRegisterIOTCListener {

	public static final String CS_QV40B = "CS-QV40B";
    public static final String CS_QR30 = "CS-QR30";
    public static final String CS_QR30F = "CS-QR30F";
    private static final String KDDI_QR30FK = "CS-QR30F-K";
    public static final String CS_QS10 = "CS-QS10";
    public static final String CS_QS20 = "CS-QS20";
    public static final String CS_QS30 = "CS-QS30";
    public static final String CS_QS50_LTE = "CS-QS50-LTE";
    private static final String KDDI_QR300K = "CS-QR300-K";

    public static final int LEVEL_GUEST = 0;
    public static final int LEVEL_OWNER = 1;
    private static final String TAG = "CameraLib";
    public int LastAudioMode;
	/**
	 * Counts false-to-true changes of the bIsMotionDetected and bIsIOAlarm flags in
	 * receiveIOCtrlData. It goes back to 0 only through resetEventCount.
	 */
	private int mEventCount = 0;
	private int cbSize = 0;
	private int nIsSupportTimeZone = 0;
	private int nGMTDiff = 0;
	/**
	 * A 256-byte buffer overwritten by time-zone responses. Bytes past the latest copy keep
	 * earlier contents, and getTimeZoneString returns this same array rather than a copy.
	 */
	private byte[] szTimeZoneString = new byte[256];
	/**
	 * Random for each instance, so it differs every time a MyCamera is constructed, unlike mUID,
	 * which holds the UID given to the constructor or to connect.
	 */
	private UUID mUUID=UUID.randomUUID();
	/**
	 * Filled only by the stream-list response and emptied by disconnect and by each new
	 * stream-list response. getSupportedStream also locks the list to take a consistent copy.
	 */
	private List<AVIOCTRLDEFs.SStreamDef> mStreamDefs=Collections.synchronizedList(new ArrayList<AVIOCTRLDEFs.SStreamDef>());
    private boolean bIsMotionDetected;
    private boolean bIsIOAlarm;
    private boolean bIsNotifyUpdate = false;

    private String mName;
	private String mUID;
	private String mAcc;
	private String mPwd;
	private String mVendor;
	private String mModel;
	private int mLevel;
	private int mAskPassword;
	/**
	 * Given in milliseconds: 90 * 1000 = 90000 ms, passed straight to Timer.schedule.
	 */
	public static final int RELAY_TIMER = 90 * 1000;
	/**
	 * Static, so one timer slot is shared by every MyCamera instance. While any instance's timer
	 * is pending, startRelayTimer on another instance schedules nothing.
	 */
	private static Timer relayTimer;
	private IRelayDisconnectedListener mRelayDisconnectedListener;
	private int mSelectedChannel;
	/**
	 * Set by both startShow overloads and cleared by stopShow and disConnectTask. startRelayTimer
	 * schedules only while it is true.
	 */
	private boolean isStartShow = false;
	private boolean isLan = false;
	/**
	 * Starts true, and setModel clears it for CS_QV40B. Nothing in this class sets it back to
	 * true.
	 */
	private boolean bSDCardSlotSupported = true;

	public boolean isNotifyUpdate() {
		Debug.d(TAG, "Camera[" + mName + "] isNotifyUpdate=" + bIsNotifyUpdate);
		return bIsNotifyUpdate;
	}

	public void setIsNotifyUpdate(boolean is) {
		bIsNotifyUpdate = is;
	}

	/**
	 * Caches the service type for each AV channel. Only values other than -1 are stored, so a
	 * failed read is retried on the next query.
	 */
	private Map<Integer, Long> myChannelServiceTypeMap = new HashMap<Integer, Long>();

	/**
	 * Stores the arguments as given and registers this object as an IOTC listener so responses
	 * reach receiveIOCtrlData. unregisterIOTCListener() removes that registration.
	 */
	public MyCamera(String name, String uid, String acc, String pwd,
			String vendor, String model, int level,int ask_password) {
		mName = name;
		mUID = uid;
		mAcc = acc;
		mPwd = pwd;
		mVendor = vendor;
		mModel = model;
		mLevel = level;
		mAskPassword = ask_password;
		registerIOTCListener(this);
	}

	public void unregisterIOTCListener() {
		unregisterIOTCListener(this);
	}

	// これもoverrideして
	@Override
	public void connect(String uid) {
		Debug.d(TAG, "connect:{uid=" + uid + "}", new Throwable());
		super.connect(uid);
		// mUID is updated after the base connect, so getUID and later log lines show the UID last
		// connected to, even if it differs from the one given to the constructor.
		mUID = uid;
	}

	// 外から呼ばれるメソッドは全部overrideして
	@Override
	public void connect(String uid, String password) {
		Debug.d(TAG, "connect:{uid=" + uid + "}", new Throwable());
		super.connect(uid, password);
		mUID = uid;
	}
	
	// これもoverrideして
	@Override
	public void disconnect() {
		Debug.d(TAG, "disconnect:{uid=" + mUID + ",name=" + mName + "}", new Throwable());
		super.disconnect();
		// After this, getSupportedStream returns an empty array until the next stream-list
		// response arrives.
		mStreamDefs.clear();
	}
	
	// 外から呼ばれるメソッドは全部overrideして
	@Override
	public void sendIOCtrl(int channel, int avIOCtrlMsgType, byte[] pData) {
		Debug.d(TAG, "sendIOCtrl:{uid=" + mUID + ",name=" + mName + ", avChannel=" + channel + "}");
		super.sendIOCtrl(channel, avIOCtrlMsgType, pData);
	}

	// 外から呼ばれるメソッドは全部overrideして
	@Override
	public void start(int nAVChannelId, String cAccount, String cPassword) {
		Debug.d(TAG, "start:{uid=" + mUID + ",name=" + mName + ", avChannel=" + nAVChannelId + "}", new Throwable());
		super.start(nAVChannelId, cAccount, cPassword);
	}

	// これもoverrideして
	public void startListening(int nAVChannelId) {
		Debug.d(TAG, "startListening:{uid=" + mUID + ",name=" + mName + ", avChannel=" + nAVChannelId + "}");
		super.startListening(nAVChannelId, true);
	}

	// 外から呼ばれるメソッドは全部overrideして
	public void startShow(int nAVChannelId, boolean bNoClearBuffer) {
		isStartShow = true;
		Debug.d(TAG, "startShow:{uid=" + mUID + ",name=" + mName + ", avChannel=" + nAVChannelId + "}", new Throwable());
		super.startShow(nAVChannelId, bNoClearBuffer, true);	// boolean runSoftwareDecode
	}
	
	// 外から呼ばれるメソッドは全部overrideして
	@Override
	public void startShow(int nAVChannelId, boolean bNoClearBuffer, boolean bSoftwareDecode) {
		isStartShow = true;
		Debug.d(TAG, "startShow:{uid=" + mUID + ",name=" + mName + ", avChannel=" + nAVChannelId + ", avNoClearBuf=" + bNoClearBuffer + ", runSoftwareDecode=" + bSoftwareDecode + "}", new Throwable());
		super.startShow(nAVChannelId, bNoClearBuffer, bSoftwareDecode);
	}

	// これもoverrideして
	@Override
	public void startSpeaking(int nAVChannelId) {
		Debug.d(TAG, "startSpeaking:{uid=, avChannel=" + nAVChannelId + mUID + "}", new Throwable());
		super.startSpeaking(nAVChannelId);
	}

	// これもoverrideして
	@Override
	public void stop(int nAVChannelId) {
		Debug.d(TAG, "stop:{uid=" + mUID + ",name=" + mName + ", avChannel=" +	nAVChannelId + "}", new Throwable());
		super.stop(nAVChannelId);
	}

	// これもoverrideして
	@Override
	public void stopListening(int nAVChannelId) {
		Debug.d(TAG, "stopListening:{uid=" + mUID + ",name=" + mName + ", avChannel=" + nAVChannelId + "}", new Throwable());
		super.stopListening(nAVChannelId);
	}

	@Override
	public void stopShow(int nAVChannelId) {
		isStartShow = false;
		Debug.d(TAG, "stopShow:{uid=" + mUID + ",name=" + mName + ", avChannel=" + nAVChannelId + "}", new Throwable());
		super.stopShow(nAVChannelId);
	}

	// 外から呼ばれるメソッドは全部overrideして
	@Override
	public void stopSpeaking(int nAVChannelId) {
		Debug.d(TAG, "stopSpeaking:{uid=" + mUID + ",name=" + mName + ", avChannel=" + nAVChannelId + "}", new Throwable());
		super.stopSpeaking(nAVChannelId);
	}
	
	
	// overrideしなくてもいいメソッド
	@Override
	public boolean isChannelConnected(int nAVChannelId) {
		return super.isChannelConnected(nAVChannelId);
	}

	@Override
	public boolean isSessionConnected() {
		return super.isSessionConnected();
	}

	public String getUUID() {
		return mUUID.toString();
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getUID() {
		return mUID;
	}

	public String getAccount() {
		return mAcc;
	}

	public String getPassword() {
		return mPwd;
	}

	public void setPassword(String password){
		mPwd = password;
	}
	
	public void resetEventCount() {
		mEventCount = 0;
	}

	public int getEventCount() {
		return mEventCount;
	}

	public int getIsSupportTimeZone()
	{
		return nIsSupportTimeZone;
	}

	public int getGMTDiff()
	{
		return nGMTDiff;
	}

	public byte[] getTimeZoneString()
	{
		return szTimeZoneString;
	}

	public AVIOCTRLDEFs.SStreamDef[] getSupportedStream(){
		// Reads the size and copies under the list's own lock, so a concurrent clear or add cannot
		// change the size between the two steps. A new array is returned on each call, and it is
		// empty before any stream response.
		synchronized (mStreamDefs) {
			int numberOfStream=mStreamDefs.size();
			AVIOCTRLDEFs.SStreamDef[] streams=new AVIOCTRLDEFs.SStreamDef[numberOfStream];
			for(int i=0;i<numberOfStream;i++){
				streams[i]=mStreamDefs.get(i);

			}
			return streams;
		}
	}

	@Override
	public void receiveChannelInfo(Camera camera, int nAVChannelId, int nResultCode) {
		Debug.d(TAG, "MyCamera:receiveChannelInfo:{" +
				"camera.getMSID=" + camera.getMSID() + ", " +
				"avChannel=" + nAVChannelId + ", " + "status=" + nResultCode + "}");
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int nAVChannelId, byte[] buf,
			int nLen, int nFrameNo, byte[] pFrameInfo, boolean bIsIFrame, int nCodecId) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int nAVChannelId, long lBitRate,
			int nFrameRate, int nOnlineNm, int nFrameCount, int nIncompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int nResultCode) {
	}

	@Override
	public void receiveIOCtrlData(final Camera camera, final int nAVChannelId, final int nIOCtrlType,
			final byte[] data) {
		// stream list response
		if (nIOCtrlType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP){
			//clear current stream defs
			mStreamDefs.clear();
			//parse stream defs
			int numberOfStream = data.length >= 4 ? Packet.byteArrayToInt_Little(data, 0) : 0;
			// Caps the count by what the payload holds: a 4-byte header, then 8 bytes per
			// definition. For example, a 20-byte payload claiming 5 streams gives min(5, (20-4)/8
			// = 2) = 2, and a payload shorter than 4 bytes gives 0.
			numberOfStream = Math.min(numberOfStream, (data.length - 4) / 8);
			// Definitions are kept only for channel 0 when its service type reports multi-stream;
			// otherwise the list stays empty after the clear above. Each kept definition also
			// starts its channel on the callback's camera, using the stored account and password.
			if(nAVChannelId==0 && getMultiStreamSupported(0)){
				for (int i = 0; i < numberOfStream; i++) {
					byte[] streamDef = new byte[8];
					System.arraycopy(data, 4 + i * 8, streamDef, 0, 8);
					final AVIOCTRLDEFs.SStreamDef def= new AVIOCTRLDEFs.SStreamDef(streamDef);
					mStreamDefs.add(def);
					// start each channel
					camera.start(def.channel,mAcc,mPwd);
				}
			}
		// event report
		}else if(nIOCtrlType==8191){
			// The event code is a little-endian int at byte offset 12. Codes 1 and 3 set the
			// motion and alarm flags, and 4 and 6 clear them. The count rises only when a flag
			// goes from false to true, so reports 1, 1, 1, 4, 1 add 2.
			int iEvent = Packet.byteArrayToInt_Little(data, 12);
			if (iEvent == 1) {
				if (bIsMotionDetected == false) {
					mEventCount ++;
				}
				bIsMotionDetected = true;
			} else if (iEvent == 4) {
				bIsMotionDetected = false;
			} else if (iEvent == 3) {
				if (bIsIOAlarm == false) {
					mEventCount ++;
				}
				bIsIOAlarm = true;
			} else if (iEvent == 6) {
				bIsIOAlarm = false;
			}
		}else if (nIOCtrlType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP)
		{
			// Three little-endian ints (cbSize, support flag, GMT difference) come first, then the
			// string. A payload under 12 bytes changes nothing. The string copy is capped at 256,
			// so a 100-byte payload copies 88 bytes and leaves the rest of the buffer as it was.
			if (data.length >= 12) {
 				byte[] cbSizeBytes = new byte[4];
				byte[] bIsSupportTimeZoneBytes = new byte[4];
				byte[] nGMTDiffBytes = new byte[4];

				System.arraycopy(data, 0, cbSizeBytes, 0, 4);
				cbSize = Packet.byteArrayToInt_Little(cbSizeBytes);

				System.arraycopy(data, 4, bIsSupportTimeZoneBytes, 0, 4);
				nIsSupportTimeZone = Packet.byteArrayToInt_Little(bIsSupportTimeZoneBytes);

				System.arraycopy(data, 8, nGMTDiffBytes, 0, 4);
				nGMTDiff = Packet.byteArrayToInt_Little(nGMTDiffBytes);

				System.arraycopy(data, 12, szTimeZoneString, 0, Math.min(szTimeZoneString.length, data.length - 12));
			}
		}else if(nIOCtrlType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_TIMEZONE_RESP && data.length >= 12)
		{
				// Parsed the same way as the get response. Here the length check is in the branch
				// condition, so a set response shorter than 12 bytes matches no branch and is
				// ignored.
				byte[] cbSizeBytes = new byte[4];
				byte[] bIsSupportTimeZoneBytes = new byte[4];
				byte[] nGMTDiffBytes = new byte[4];

				System.arraycopy(data, 0, cbSizeBytes, 0, 4);
				cbSize = Packet.byteArrayToInt_Little(cbSizeBytes);

				System.arraycopy(data, 4, bIsSupportTimeZoneBytes, 0, 4);
				nIsSupportTimeZone = Packet.byteArrayToInt_Little(bIsSupportTimeZoneBytes);
				
				System.arraycopy(data, 8, nGMTDiffBytes, 0, 4);
				nGMTDiff = Packet.byteArrayToInt_Little(nGMTDiffBytes);

				System.arraycopy(data, 12, szTimeZoneString, 0, Math.min(szTimeZoneString.length, data.length - 12));
		}
	}
	
	@Override
	public String toString() {
		return "MyCamera [mSID=" + getMSID() + "mUID=" + mUID + ", mName=" + mName
				+ ", mVendor=" + mVendor + ", mModel=" + mModel +
				", mUUID=" + mUUID.toString() +
				"]";
	}

	public String getModel() {
		return mModel;
	}

	public boolean isVendorCheck() {
		// True when the vendor is null or empty. It is also true when the vendor matches the same
		// string isPciApi tests (ignoring case) and the model is not one isKddiModel matches.
		return (mVendor == null || mVendor.equals("") || (mVendor.equalsIgnoreCase("Planex") && !isKddiModel()));
	}

	public boolean isPciApi() {
		return (mVendor != null && !mVendor.equals("") && mVendor.equalsIgnoreCase("Planex"));
	}

	public boolean isKddiModel() {
		// Matches the two -K model constants, ignoring case. A null or empty model gives false.
		return (mModel != null && !mModel.equals("") &&
				(mModel.equalsIgnoreCase(KDDI_QR30FK) || mModel.equalsIgnoreCase(KDDI_QR300K)));
	}

	public boolean isDontAskInitPassword() {
		// Only the value 1 skips the initial password prompt. Any other value, including 0,
		// returns false.
		return (mAskPassword == 1);
	}

	public void setAskPassword(int ask_password) {
		mAskPassword = ask_password;
	}

	public void startRelayTimer(IRelayDisconnectedListener listener,
			int nAVChannelId) {
		// The listener and channel are recorded even when nothing is scheduled, so a task already
		// pending for this instance uses the newest values. A timer is scheduled only when the
		// static slot is empty and video is showing.
		mRelayDisconnectedListener = listener;

		mSelectedChannel = nAVChannelId;
		if (relayTimer == null && isStartShow) {
			Debug.w(TAG,"タイマー起動");
			relayTimer = new Timer();
			relayTimer.schedule(new disConnectTask(), RELAY_TIMER);
		}
	}

	public void stopRelayTimer() {
		// Cancels whatever timer is in the shared slot, even one another instance started, and
		// empties the slot so the next startRelayTimer can schedule again.
		if (relayTimer != null) {
			Debug.w(TAG,"タイマー停止");
			relayTimer.cancel();
			relayTimer = null;
		}
	}

	private class disConnectTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's background thread after 90 s. It clears the show flag and the
			// shared slot first, so a new timer can be started. It disconnects only if the
			// selected channel is still connected, then notifies the listener whether or not a
			// disconnect happened.
			isStartShow = false;
			relayTimer = null;
			if (isChannelConnected(mSelectedChannel)) {
				disconnect();
			}
			if(mRelayDisconnectedListener != null){
				mRelayDisconnectedListener.disconnected();
			}
		}
	}

	public int getSessionMode2() {
		My_St_SInfo st_SInfo = new My_St_SInfo();

		// Checks the session named by getMSID(). A negative result returns -1; otherwise the
		// method returns the Mode field of st_SInfo after the call.
		if (IOTCAPIs.IOTC_Session_Check(getMSID(), st_SInfo) >= 0) {

			return st_SInfo.Mode;
		}

		return -1;
	}

	public boolean isLan(){
		return isLan;
	}

	public void setLan(boolean isLan){
		this.isLan = isLan;
		// Any change of LAN state cancels the pending relay timer in the shared slot.
		stopRelayTimer();
	}

	public boolean isStartShow() {
		return isStartShow;
	}

	public void setVendor(String vendor) {
		mVendor = vendor;
	}

	public void setModel(String model) {
		mModel = model;

		// 装着不可銘柄リスト
		if (mModel!=null && mModel.equals(CS_QV40B)) {
			Debug.d(TAG,"model=CS-QV40B->bSDCardSlotSupported = false");
			bSDCardSlotSupported = false;
		}
	}

	public int getArrayResIdEnvironmentMode() {
		if (mModel!=null && mModel.equals(CS_QV40B)) {
			// CS_QV40B gets its own array resource; every other model, including null, gets the
			// default.
			return R.array.environment_mode_b;
		}
		return R.array.environment_mode;
	}

	public boolean isReconnectNeedDisconnect() {
		return (mModel!=null && mModel.equals(CS_QV40B));
	}

	public boolean isCustomVideoQuality() {
		return (mModel!=null && mModel.equals(CS_QV40B));
	}

	public boolean getIsSupportTimeSync() {
		// The inverse of the other CS_QV40B checks, so a null model counts as supporting time
		// sync.
		return (mModel==null || !mModel.equals(CS_QV40B));
	}
	
	public boolean isBattery() {
		return (mModel!=null && mModel.equals(CS_QV40B));
	}



	// caches the service type once the camera has reported a valid one
	private long MygetChannelServiceType(int nAVChannelId) {

		// On a miss, the value is fetched and stored unless it is -1. Since -1 has every bit set,
		// each 0 == (type & bit) check below returns false until a real value is cached. On a hit,
		// the cached value is returned, though getChannelServiceType is still called.
		Long lChannelServiceType = myChannelServiceTypeMap.get(nAVChannelId);

		if (lChannelServiceType == null) {
			lChannelServiceType = getChannelServiceType(nAVChannelId);

			if (lChannelServiceType != -1)
				myChannelServiceTypeMap.put(nAVChannelId, lChannelServiceType);
		} else {
			getChannelServiceType(nAVChannelId);
		}

		return lChannelServiceType;
	}


	public boolean getAudioInSupported(int nAVChannelId) {
		// Each flag query tests one bit, and a clear bit means supported. With type 0x0805, for
		// example, bit 0x1 is set so audio in is false, bit 0x2 is clear so audio out is true, and
		// bit 0x800 is set so multi-stream is false.
		return 0 == (MygetChannelServiceType(nAVChannelId) & 1L);
	}

	public boolean getAudioOutSupported(int nAVChannelId) {
		return 0 == (MygetChannelServiceType(nAVChannelId) & 2L);
	}

	public boolean getPanTiltSupported(int nAVChannelId) {
        if (mModel!=null)
        {
		    // CS_QR30 and CS_QR30F report pan-tilt whatever their service-type bits say. Other
		    // models, including null, fall through to bit 0x4.
		    if (mModel.equals(CS_QR30)) return true;
        	if (mModel.equals(CS_QR30F)) return true;
        }

		return 0 == (MygetChannelServiceType(nAVChannelId) & 4L);
	}

	public boolean getEventListSupported(int nAVChannelId) {
		return 0 == (MygetChannelServiceType(nAVChannelId) & 8L);
	}

	public boolean getPlaybackSupported(int nAVChannelId) {
		return 0 == (MygetChannelServiceType(nAVChannelId) & 0x10L);
	}

	public boolean getWiFiSettingSupported(int nAVChannelId) {
		return 0 == (MygetChannelServiceType(nAVChannelId) & 0x20L);
	}

	public boolean getEventSettingSupported(int nAVChannelId) {
		return 0 == (MygetChannelServiceType(nAVChannelId) & 0x40L);
	}

	public boolean getRecordSettingSupported(int nAVChannelId) {
		return 0 == (MygetChannelServiceType(nAVChannelId) & 0x80L);	
	}

	public boolean getSDCardFormatSupported(int nAVChannelId) {
		return 0 == (MygetChannelServiceType(nAVChannelId) & 0x100L);		
	}

	public boolean getVideoFlipSupported(int nAVChannelId) {
		return 0 == (MygetChannelServiceType(nAVChannelId) & 0x200L);
	}

	public boolean getEnvironmentModeSupported(int nAVChannelId) {
		return 0 == (MygetChannelServiceType(nAVChannelId) & 0x400L);
	}

	public boolean getMultiStreamSupported(int nAVChannelId) {
		return 0 == (MygetChannelServiceType(nAVChannelId) & 0x800L);
	}

	public int getAudioOutEncodingFormat(int nAVChannelId) {
		// A clear 0x1000 bit returns 141 and a set bit returns 139, so an uncached -1 type yields
		// 139.
		if(0 == (MygetChannelServiceType(nAVChannelId) & 0x1000L)) {
			return 141;
		}
		return 139;
	}

	public boolean getVideoQualitySettingSupport(int nAVChannelId) {
		return 0 == (MygetChannelServiceType(nAVChannelId) & 0x2000L);
	}

	public boolean getDeviceInfoSupport(int nAVChannelId) {
		return 0 == (MygetChannelServiceType(nAVChannelId) & 0x4000L);
	}

	public boolean getTimeZoneSupported(int nAVChannelId) {
		return 0 == (MygetChannelServiceType(nAVChannelId) & 0x8000L);
	}

	public boolean getSDCardSlotSupported(int nAVChannelId){
		// CS_QV40B returns false without reading the service type. For other models, bit
		// 0x20000000 decides.
		if(!bSDCardSlotSupported){
			return bSDCardSlotSupported;
		}
		return 0 == (MygetChannelServiceType(nAVChannelId) & 0x20000000L);
	}

	public boolean  getLEDSupported(int nAVChannelId){
		return 0 == (MygetChannelServiceType(nAVChannelId) & 0x40000000L);
	}

	public long  getServiceType(int nAVChannelId){
		// Returns the raw value, which is -1 when no valid type has been read yet.
		return MygetChannelServiceType(nAVChannelId);
	}
	public boolean getNightModeSupported(int nAVChannelId) {
		// Decided by model alone: the channel argument is unused, and null or unlisted models
		// return false.
		if (mModel!=null)
		{
			if (mModel.equals(CS_QS20)) return true;
			if (mModel.equals(CS_QS30)) return true;
			if (mModel.equals(CS_QS50_LTE)) return true;
		}
		return false;
	}

	public boolean getLTESupported(int nAVChannelId) {
		return (mModel!=null && mModel.equals(CS_QS50_LTE));
	}

	public boolean getSmacameRecorderSupported(){
		if(mModel!=null
				&& ( mModel.equals(CS_QS20) || mModel.equals(CS_QS30) || mModel.equals(CS_QS50_LTE) )){
			return true;
		}
		return false;
	}

	public boolean isResStopped() {
		// True for the three recorder models plus CS_QS10.
		return (mModel!=null
				&& (mModel.equals(CS_QS10)
					|| mModel.equals(CS_QS20)
					|| mModel.equals(CS_QS30)
					|| mModel.equals(CS_QS50_LTE) ));
	}

	@Override
	public void receiveFrameData(Camera camera, int nAVChannelId, Bitmap bitmap) {
	}
}
