/*
 * Shared helpers for one-camera fragments: turning device byte and int fields into text, detecting
 * TV mode and reading the display size. The helpers that call getActivity need the fragment to be
 * attached.
 */
package jp.co.brivetor.smacame;

import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;

import androidx.fragment.app.Fragment;

/**
 * OneCamera共通クラス
 *
 */
public class OneCameraFragment extends Fragment {

    public static final String TAG = "SmaCame";

    /**
     * byte[] to String
     *
     * @param bytes
     */
    protected static String getString(byte[] bytes) {
        StringBuilder str = new StringBuilder();
        byte temp;
        // Stops at the first zero byte, so {'A','B',0,'C'} gives AB. Each byte is cast straight to
        // char, so a byte above 0x7F becomes a char in the FFxx range rather than a decoded
        // character.
        for (int i = 0; i < bytes.length; i++) {
            temp = bytes[i];
            if (temp == 0)
                break;
            str.append((char) temp);
        }
        return str.toString();
    }

    /**
     * int to String
     *
     * @param version
     */
    protected String getVersion(int version) {
        byte[] int_arr = new byte[4];
        StringBuffer strVersion = new StringBuffer();

        // Splits the int big-endian, highest byte first, so 0x01020304 gives 1.2.3.4.
        int_arr[3] = (byte)version;
        int_arr[2] = (byte)(version >>> 8);
        int_arr[1] = (byte)(version >>> 16);
        int_arr[0] = (byte)(version >>> 24);

        // The 0xFF mask turns the signed bytes back into the range 0 to 255, so a 0xFF byte prints
        // as 255 rather than -1.
        strVersion.append(int_arr[0] & 0xFF).append('.');
        strVersion.append(int_arr[1] & 0xFF).append('.');
        strVersion.append(int_arr[2] & 0xFF).append('.');
        strVersion.append(int_arr[3] & 0xFF);

        return strVersion.toString();
    }

    /**
     * TVかどうかを返す。
     *
     * @return
     */
    protected boolean isAndroidTV() {
        boolean result = true;
        // Throws if the fragment is not attached, because getActivity then returns null.
        UiModeManager uiModeMan = (UiModeManager)getActivity().getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeMan.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            result = true;
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Debug.d(TAG, "Running on a non-TV Device");

            result = false;
        }

        return result;
    }

    /**
     * 概要　　: 画面とサイズを取得する
     */
    protected Point getDisplaySize() {
        // Also needs an attached fragment. Each call returns a new Point filled with the default
        // display's size in pixels.
        Display disp = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        disp.getSize(point);
        return point;
    }

    /**
     * Stop
     */
    public void stopPlay() {

    }

    /**
     * 概要　: アラート表示
     */
    public static void showAlert(Context context, CharSequence title, CharSequence message, CharSequence positiveButtonText, DialogInterface.OnClickListener lsnr) {
    }
}
