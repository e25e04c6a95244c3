package jp.co.brivetor.util;

/** Receives the update server's firmware information from FirmInfoAsyncTask. */
public interface IFirmInfoListener {
	void receiveFirmInfo(NewFirmInfo info);
}
