/*
 * Adds a DriveServiceHelper field and a sign-in request code for subclasses to use; onCreate only
 * delegates to the parent class.
 */
package jp.co.brivetor.smacame;

import android.os.Bundle;

import jp.co.brivetor.smacame.cloud.DriveServiceHelper;

public class BaseDriveCompatActivity extends BaseCompatActivity {
    private static final String TAG = "SmaCame";
    protected static final int REQUEST_CODE_SIGN_IN = 1;

    protected DriveServiceHelper mDriveServiceHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     }
}
