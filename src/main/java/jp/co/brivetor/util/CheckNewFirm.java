/*
 * Compares a camera's firmware version with the newest published firmware and, when a newer one
 * exists, walks the user through updating via dialogs. Callers first set the device version and
 * model, an optional camera IP, and the NewFirmInfo. proceedFirmUp then parses both versions as
 * floats and picks a path. Firmware below 1.3, or the listed model, with no IP gets only advice.
 * Otherwise, confirming either sends an upgrade command over the camera link, or, for firmware
 * below 1.3 or that model, asks for storage permission and a second confirmation that starts a
 * FirmUpAsyncTask.
 */
package jp.co.brivetor.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

import jp.co.brivetor.smacame.Debug;
import jp.co.brivetor.smacame.DeviceInfo;
import jp.co.brivetor.smacame.MyCamera;
import jp.co.brivetor.smacame.PCI_IOCTRLDEFs;
import jp.co.brivetor.smacame.PlayOneCameraFragment;
import jp.co.brivetor.smacame.R;

public class CheckNewFirm {
    private static final String TAG = "SmaCame";

    /**
     * The Activity serves both as the dialog context and as the target for permission requests.
     */
    Activity context;
    private MyCamera mCamera = null;
    private DeviceInfo mDevice = null;
    private IFirmUpListener listener = null;
    private Handler handler;

    private String strDeviceVersion;
    private NewFirmInfo newFirmInfo;
    private String camera_ip;
    private String strModel;
    /**
     * Both version fields are set by isExistNewFirm and proceedFirmUp. The dialog listeners read
     * fDeviceVersion later, so they see the value from the most recent parse.
     */
    private float fDeviceVersion;
    private float fNewFirmVersion;

    /**
     * IP, version, model and firmware info start as null and must be set through the setters
     * before a check can give a positive result.
     */
    public CheckNewFirm(Activity activity, MyCamera camera, DeviceInfo device, Handler cmdHandler) {
        context = activity;
        mCamera = camera;
        mDevice = device;
        handler = cmdHandler;

        strDeviceVersion = null;
        newFirmInfo = null;
        camera_ip = null;
        strModel = null;
    }

    public String getDeviceVersion() {
        return strDeviceVersion;
    }

    public void setDeviceInfo(String ver, String model) {
        strDeviceVersion = ver;
        strModel = model;
    }

    public String getCamera_ip() {
        return camera_ip;
    }

    public void setCamera_ip(String camera_ip) {
        this.camera_ip = camera_ip;
    }

    public NewFirmInfo getNewFirmInfo() {
        return newFirmInfo;
    }

    public void setNewFirmInfo(NewFirmInfo newFirmInfo) {
        this.newFirmInfo = newFirmInfo;
    }

    /**
     * Keeps only the part of the device version before its second dot, so 1.2.5 becomes 1.2. The
     * new version drops its first character, so v1.3 becomes 1.3. If that parse fails it falls
     * back to 0, which makes the result false.
     */
    public boolean isExistNewFirm() {
        if ((strDeviceVersion != null) && (newFirmInfo != null)) {
            int nPos = strDeviceVersion.indexOf(".");
            nPos = strDeviceVersion.indexOf(".", nPos + 1);
            fDeviceVersion = Float.parseFloat(strDeviceVersion.substring(0, nPos));
            try {
                fNewFirmVersion = Float.parseFloat(newFirmInfo.version.substring(1));
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                fNewFirmVersion = 0;
            }
            if (fDeviceVersion < fNewFirmVersion) {
                return true; // 新しいファームがある場合
            }
        }
        return false;
    }

    public void proceedFirmUp(boolean isNotify) {
        // With isNotify, a camera already flagged through isNotifyUpdate is skipped. The flag is
        // set below when a prompt is shown, so automatic prompts do not repeat while it stays set.
        // Passing false always continues.
        if (isNotify && mCamera != null && mCamera.isNotifyUpdate()) {
            return;
        }

        // Returns silently when any input is missing; unlike isExistNewFirm, this also guards
        // against a null firmware version string.
        if (strDeviceVersion == null || newFirmInfo == null || newFirmInfo.version == null) {
            return;
        }

        int nPos = strDeviceVersion.indexOf(".");
        nPos = strDeviceVersion.indexOf(".", nPos + 1);
        fDeviceVersion = Float.parseFloat(strDeviceVersion.substring(0, nPos));
        try {
            fNewFirmVersion = Float.parseFloat(newFirmInfo.version.substring(1));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            fNewFirmVersion = 0;
            Log.e(TAG, "Invalid fNewFirmVersion=" + newFirmInfo.version);
        }

        if (fDeviceVersion < fNewFirmVersion) {

            if (isNotify && mCamera != null) {
                mCamera.setIsNotifyUpdate(true);
            }

            // 1.3未満は接続中のカメラにF/Wを送ることが出来ないので、有線接続にすることを推奨する
            if (camera_ip == null && (fDeviceVersion < 1.3F || strModel.equals("CS-QV60F"))) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.HoloAlertDialog));
                alertDialog.setTitle(R.string.dialog_FirmUp);
                alertDialog.setMessage(R.string.msg_FirmUpSuggestion);
                alertDialog.setIcon(android.R.drawable.ic_menu_more);
                alertDialog.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                Dialog dlg = alertDialog.create();
                dlg.setCanceledOnTouchOutside(false);//外側の領域どタッチ・キャンセルされないようにする
                dlg.show();
            } else {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "[4]NewFirm exist::DeviceVersion=" + strDeviceVersion + ", NewFirmVersion=" + newFirmInfo + ", camera_ip=" + camera_ip);
                }

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.HoloAlertDialog));
                alertDialog.setTitle(R.string.dialog_FirmUp);
                if (mCamera.isBattery()) {
                    alertDialog.setMessage(R.string.msg_FirmUp_B);
                } else {
                    alertDialog.setMessage(R.string.msg_FirmUp);
                }
                alertDialog.setIcon(android.R.drawable.ic_menu_more);
                alertDialog.setPositiveButton(R.string.btn_FirmUp_Yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Repeats the test from above, now with camera_ip set. These cases
                            // download the file to external storage before uploading it, so write
                            // permission must be granted first. The request code lets the
                            // activity's permission callback identify this request.
                            if (fDeviceVersion < 1.3F || strModel.equals("CS-QV60F")) {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PlayOneCameraFragment.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FIRM);
                                } else {
                                    showDialog_FirmUpConfirm2();
                                }
                            } else {
                                if (mCamera != null && newFirmInfo != null) {
                                    if (handler != null) {
                                        Message msg;
                                        msg = handler.obtainMessage();
                                        msg.what = PlayOneCameraFragment.PROGRESS_START; // ファームアップ開始
                                        handler.sendMessage(msg);
                                    }

                                    Debug.d(TAG, "PCI_IOCTRLDEFs.IOTYPE_USER_IPCAM_SET_FW_UPGRADE_REQ(" + newFirmInfo.url + ", " + newFirmInfo.checksum + ")");
                                    // Firmwareファイルのダウンロード開始するように要求
                                    mCamera.sendIOCtrl(0, PCI_IOCTRLDEFs.IOTYPE_USER_IPCAM_SET_FW_UPGRADE_REQ,
                                            PCI_IOCTRLDEFs.SMsgAVIoctrlSetFwUpgradeReq.parseContent(newFirmInfo.url, newFirmInfo.checksum));
                                }
                            }
                        }
                    });
                alertDialog.setNegativeButton(R.string.btn_FirmUp_No,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                Dialog dlg = alertDialog.create();
                dlg.setCanceledOnTouchOutside(false);//外側の領域どタッチ・キャンセルされないようにする
                dlg.show();
            }
        }
    }

    public void registerRebootListener(IFirmUpListener listener) {
        this.listener = listener;
    }

    /**
     * Downloads the firmware to newFirm.bin in a SmaCame folder on external storage, then posts it
     * over plain HTTP to camera_ip. The listed model uses port 8080, its own CGI path and form
     * field, and the camera password. Other models use the default port, another path and field,
     * and no password. 200 is passed as the wait-seconds argument. newFirmInfo and strModel are
     * read without checks, so both must already be set.
     */
    public void showDialog_FirmUpConfirm2() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.HoloAlertDialog));
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setTitle(R.string.dialog_FirmUp);
        alertDialog.setMessage(R.string.tips_FirmUpdate_Late);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String firmUrl = newFirmInfo.url;
                String checksum = newFirmInfo.checksum;
                String tempFilename = null;

                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SmaCame/");
                if (!file.exists()) {
                    // mkdir creates only this one folder level, directly under the external
                    // storage root.
                    file.mkdir();
                }
                tempFilename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SmaCame/" + "newFirm" + ".bin";

                String postUrl = "http://" + camera_ip;
                String cgi = null;
                String postFilename = null;
                String pass = null;
                if (strModel.equals("CS-QV60F")) {
                    pass = mCamera.getPassword();
                    postUrl += ":8080";
                    cgi = "/cgi-bin/update.cgi";
                    postFilename = "upfile";
                } else {
                    cgi = "/goform/fw_upload";
                    postFilename = "filename";
                }
                int waitSec = 200;
                FirmUpAsyncTask firmupTask = new FirmUpAsyncTask(context,
                        firmUrl, tempFilename,
                        postUrl, cgi, postFilename,
                        checksum, waitSec,
                        pass);

                if (mCamera != null) {
                    firmupTask.setCamera(mCamera, mDevice);
                }
                // The listener is passed on as it is, including null when registerRebootListener
                // was never called.
                firmupTask.registerRebootListener(listener);
                firmupTask.execute();
            }
        });
        Dialog dlg = alertDialog.create();
        dlg.setCanceledOnTouchOutside(false);//外側の領域どタッチ・キャンセルされないようにする
        dlg.show();
    }

    public void setCamera2() {
    }
}
