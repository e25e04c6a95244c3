/*
 * One compile-time flag; because it is static final, code guarded by it drops out when false.
 */
package jp.co.brivetor.smacame;

public class BuildTypeConfig {

    //メモリログ等 グローバル変数出力flag
	public static final boolean Glog_mIsLogOn = false;
}
