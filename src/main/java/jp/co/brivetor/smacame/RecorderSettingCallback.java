package jp.co.brivetor.smacame;

/**
 * A pair of hooks, preExecute(option) and postExecute(option, szPara).
 */
public interface RecorderSettingCallback {
	public void preExecute(int option);
	public void postExecute(int option, String szPara);
}
