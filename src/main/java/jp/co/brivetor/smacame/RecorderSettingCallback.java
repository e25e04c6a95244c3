package jp.co.brivetor.smacame;

/**
 * A pair of hooks, preExecute(requestCode) and postExecute(requestCode, response).
 */
public interface RecorderSettingCallback {
	public void preExecute(int requestCode);
	public void postExecute(int requestCode, String response);
}
