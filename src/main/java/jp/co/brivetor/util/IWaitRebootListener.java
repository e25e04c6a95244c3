package jp.co.brivetor.util;

/** Told when a reboot wait (WaitRebootAsyncTask, AddCsqrAsyncTask) is over. */
public interface IWaitRebootListener {
	void rebooted();
}
