/*
 * Holds shared string keys: a local broadcast action and the name of a SharedPreferences flag.
 */
package jp.co.brivetor.smacame.gcmclient;

public class QuickstartPreferences {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
}
