/*
 * Presents a Dropbox file as a camera by wrapping CloudeCamera with a DbxClientV2 and reusing a
 * MyCamera's UID. IOTC control and listening calls do nothing here, playback starts from a
 * FileMetadata entry, and getUUID returns null.
 */
package jp.co.brivetor.smacame;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.tutk.IOTC.IRegisterIOTCListener;

public class MyDropboxCamera extends CloudeCamera implements IRegisterIOTCListener {

    private String mUID;
    private String mFileId;
	private static final String TAG = "SmaCame";

	public MyDropboxCamera(DbxClientV2 dbxClientV2, MyCamera camera) {
    	// Passes null in the slot where MyDriveCamera passes its DriveServiceHelper.
    	super(null,dbxClientV2,camera);
		mUID = camera.getUID();
    }


	public void sendIOCtrl(int nAVChannelId, int nIOCtrlType, byte[] abResponseData) {
	}

	public void startListening(int nAVChannelId) {
	}

	public void start(FileMetadata entry) {
		// Passes null where MyDriveCamera passes a file id; only the entry is supplied.
		super.start(null, entry);
	}


	public void startShow(int nAVChannelId, boolean bNoClearBuffer) {
		Debug.d(TAG, "startShow:{uid=" + mUID + ", avChannel=" + nAVChannelId + "}", new Throwable());
		super.startShow(nAVChannelId, bNoClearBuffer, true);	// boolean runSoftwareDecode
	}

	@Override
	public void stop() {
		super.stop();
	}

	@Override
	public void stopShow(int nAVChannelId) {
		super.stopShow(nAVChannelId);
	}


	@Override
	public void pause(boolean flag) {
		super.pause(flag);
	}

	public String getUID() {
		return mUID;
	}

	public String getUUID() {
		return null;
	}

	public void resetEventCount() {

	}
}
