package jp.co.brivetor.smacame;

import android.graphics.Bitmap;

/**
 * A registered camera as stored in the device table. UUID is the getUUID() of its MyCamera.
 */
public class DeviceInfo {
	public long DBID;
	public String UUID;
	public String NickName;
	public String UID;
	public String View_Account;
	public String View_Password;
	public String Status;
	public int EventNotification;
	public int ChannelIndex;
	public Bitmap Snapshot;
	public boolean ShowTipsForFormatSDCard = false;

	public DeviceInfo(long DBID, String UUID, String NickName, String UID, String View_Account, String View_Password,
			String Status, int EventNotification, int ChannelIndex, Bitmap Snapshot) {
		this.DBID = DBID;
		this.UUID = UUID;
		this.NickName = NickName;
		this.UID = UID;
		this.View_Account = View_Account;
		this.View_Password = View_Password;
		this.Status = Status;
		this.EventNotification = EventNotification;
		this.ChannelIndex = ChannelIndex;
		this.Snapshot = Snapshot;
	}
}
