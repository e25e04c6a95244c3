package jp.co.brivetor.smacame;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** 非同期処理を行うスレッドプール	 */
public class AppExecutors {
	/** ファイルI/Oスレッド */
    public Executor diskIO = Executors.newSingleThreadExecutor();
    /** ネットワーク処理スレッド */
    public Executor networkIO = Executors.newFixedThreadPool(3);
}
