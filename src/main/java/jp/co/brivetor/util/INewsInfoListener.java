package jp.co.brivetor.util;

/** Receives the news information from NewsInfoAsyncTask. */
public interface INewsInfoListener {
	void receiveNewsInfo(NewsInfoAsyncTask.NewNewsInfo info);
}
