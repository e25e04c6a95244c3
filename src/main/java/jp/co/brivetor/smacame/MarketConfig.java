/*
 * Holds constants: a flag fixed to false, a market URL prefix to which a package id is appended,
 * and package and activity names for the Dropbox and Google Drive apps.
 */
package jp.co.brivetor.smacame;

public class MarketConfig {

    public static final boolean IS_AMAZON = false;

    public static final String URL_SCHEME_APP_MARKET = "market://details?id=";
    public static final String PKG_DROPBOX = "com.dropbox.android";
    public static final String CLS_DROPBOX = "com.dropbox.android.activity.DropboxBrowser";
    public static final String PKG_GOOGLE_DRIVE = "com.google.android.apps.docs";
    public static final String CLS_GOOGLE_DRIVE = "com.google.android.apps.docs.app.NewMainProxyActivity";

}
