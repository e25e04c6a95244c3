package jp.co.brivetor.util;

/** Told when FirmUpAsyncTask has uploaded the new firmware and waited for the camera. */
public interface IFirmUpListener {
	void firmUpdated();
}
