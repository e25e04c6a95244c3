/*
 * Lets the user view and change the APN, user name and password that a camera uses for its LTE
 * connection. onCreate finds the camera and device in LiveViewActivity's shared lists, registers
 * this activity as the camera's IOTC listener and sends a GET request. receiveIOCtrlData passes
 * each reply from that camera to handler, which either fills the fields or closes the screen. OK
 * sends a SET request with the field values, Cancel closes without a result, and the preset button
 * copies an ApnInfoUtil entry into the fields. Cameras at version 1.58 or above use the 128-byte
 * message variants, and others use the 32-byte ones.
 */
package jp.co.brivetor.smacame;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.util.List;

import jp.co.brivetor.util.ApnInfoUtil;

public class LteSettingsActivity extends BaseCompatActivity implements IRegisterIOTCListener {
    private static final String TAG = "SmaCame";
    /**
     * Chooses the message layout. onCreate overwrites it from the cameraVersion extra, or with -1
     * when that extra is absent, and -1 selects the 32-byte messages.
     */
    private float mCameraVersion =0;
    private MyCamera mCamera;
    private DeviceInfo mDevice;
	private Button btnOK, btnCancel, btnPreset;
	private EditText edtAPN, edtUserName, edtUserPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lte_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_launcher);

        Bundle bundle = this.getIntent().getExtras();
        String dev_uuid = bundle.getString("dev_uuid");
        String dev_uid = bundle.getString("dev_uid");
        mCameraVersion = bundle.getFloat("cameraVersion",-1f);

        btnOK = findViewById(R.id.btnOK);
        btnCancel = findViewById(R.id.btnCancel);
        btnPreset = findViewById(R.id.btnPreset);
	    
		edtAPN = findViewById(R.id.edtAPN);
        edtUserName = findViewById(R.id.edtUserName);
        edtUserPwd = findViewById(R.id.edtUserPwd);

        // The fields show the retrieving text in bold italic until a GET reply overwrites them and
        // restores the normal typeface; OK stays disabled until then, so the retrieving text is
        // never sent, nor anything without a camera.
        edtAPN.setText(this.getText(R.string.tips_wifi_retrieving));
        edtAPN.setTypeface(null, Typeface.BOLD_ITALIC);
        edtUserName.setText(this.getText(R.string.tips_wifi_retrieving));
        edtUserName.setTypeface(null, Typeface.BOLD_ITALIC);
        edtUserPwd.setText(this.getText(R.string.tips_wifi_retrieving));
        edtUserPwd.setTypeface(null, Typeface.BOLD_ITALIC);

        btnOK.setOnClickListener(btnOKOnClickListener);
        btnOK.setEnabled(false);
        btnCancel.setOnClickListener(btnCancelOnClickListener);
        btnPreset.setOnClickListener(btnPresetOnClickListener);
        // カメラ一覧から対象のカメラを探す
        for(MyCamera camera : LiveViewActivity.CameraList){
            if( dev_uuid.equalsIgnoreCase(camera.getUUID()) &&
                    dev_uid.equalsIgnoreCase(camera.getUID())){
                mCamera = camera;
                break;
            }
        }
        // デバイス一覧から対象のデバイスを探す
        for (DeviceInfo device : LiveViewActivity.DeviceList) {
            if( dev_uuid.equalsIgnoreCase(device.UUID) &&
                    dev_uid.equalsIgnoreCase(device.UID)){
                mDevice = device;
                break;
            }
        }

        // The title shows the camera name only when a camera was found.
        if(mCamera != null)
            toolbar.setTitle(mCamera.getName());
        // Background color
        toolbar.setBackgroundColor(0xffdddddd);
        setSupportActionBar(toolbar);
        // IOTC接続に異常がある場合は自動再接続を試みる
        if(mCamera!=null && mCamera.isReconnectNeedDisconnect()) {
            mCamera.disconnect();
            mCamera.connect(mCamera.getUID());
            mCamera.start(0, mCamera.getAccount(), mCamera.getPassword());
            try {Thread.sleep(1000);} catch (InterruptedException e1) {}
        }
        // 初期設定値を取得（つまり、SMA側の設定値を吸い取る）
        if(mCamera != null) {
            // Registration comes before the request so that the reply reaches receiveIOCtrlData.
            mCamera.registerIOTCListener(this);
            // For example, version 1.58 sends the _128 GET, whose reply carries 128-byte fields,
            // while 1.57 or the -1 default sends the older request with 32-byte fields. The OK
            // listener applies the same test with the same field, so the GET and SET variants
            // always agree.
            if(mCameraVersion >= 1.58f){
                mCamera.sendIOCtrl(0,
                        PCI_IOCTRLDEFs.IOTYPE_USER_IPCAM_GET_4G_AUTH_INFO_REQ_128,
                        PCI_IOCTRLDEFs.SMsgAVIoctrlGet4gAuthInfoReq_128.parseContent());
            }
            else {
                mCamera.sendIOCtrl(0,
                        PCI_IOCTRLDEFs.IOTYPE_USER_IPCAM_GET_4G_AUTH_INFO_REQ,
                        PCI_IOCTRLDEFs.SMsgAVIoctrlGet4gAuthInfoReq.parseContent());
            }
        }
        // The preset dialog reads the tapped index from the name list into mApnInfoList, so both
        // lists must keep the same order.
        mApnInfoUtil = new ApnInfoUtil(this);
        mApnInfoList = mApnInfoUtil.getApnInfoList();
        mApnNameList = mApnInfoUtil.getApnNameList();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the camera from delivering replies to this finished activity.
        if(mCamera != null)
            mCamera.unregisterIOTCListener(this);
    }

    /**
     * Runs the same restart sequence as onCreate, but without the one-second wait.
     */
    private void reConnect(){
        mCamera.disconnect();
        mCamera.connect(mCamera.getUID());
        mCamera.start(0, mCamera.getAccount(), mCamera.getPassword());
    }

    /**
     * Created with the activity, so it runs on the thread that owns the views. Each message
     * carries the raw reply under data and the camera UUID under requestDevice.
     */
    private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
            String requestDevice = bundle.getString("requestDevice");
			DeviceInfo device = null;
            for (int i = 0; i < LiveViewActivity.DeviceList.size(); i++) {
                if (LiveViewActivity.DeviceList.get(i).UUID.equalsIgnoreCase(requestDevice)) {
                    device = LiveViewActivity.DeviceList.get(i);
                    break;
                }
            }
            MyCamera camera = null;
            for(int i=0;i<LiveViewActivity.CameraList.size();i++){
                if(LiveViewActivity.CameraList.get(i).getUUID().equalsIgnoreCase(requestDevice)){
                    camera = LiveViewActivity.CameraList.get(i);
                    break;
                }
            }

            // msg.what is the IO control type, and any type not listed here is ignored.
            switch (msg.what) {
                case PCI_IOCTRLDEFs.IOTYPE_USER_IPCAM_SET_4G_AUTH_INFO_RESP:
                    // The first little-endian int of the reply is the result: 0 is success, any
                    // other value is told as a failure and the screen stays open.
                    Debug.d(TAG, "IOTYPE_USER_IPCAM_SET_4G_AUTH_INFO_RESP::" + Packet.byteArrayToInt_Little(data, 0));
                    if (Packet.byteArrayToInt_Little(data, 0) != 0) {
                        showAlert(LteSettingsActivity.this, getText(R.string.tips_warning), getText(R.string.tips_APNSetting_failed), getText(R.string.ok));
                        break;
                    }
                    Toast.makeText(LteSettingsActivity.this, LteSettingsActivity.this.getText(R.string.tips_APNSetting_ok).toString(), Toast.LENGTH_SHORT).show();
                    // The caller receives RESULT_OK only after the camera has accepted the SET
                    // request.
                    LteSettingsActivity.this.setResult(Activity.RESULT_OK);
                    finish();
                    break;

                // Legacy reply layout: an int type at offset 0, then a 32-byte APN at 4, user name
                // at 36 and password at 68, 100 bytes in all. BaseCompatActivity.getString turns
                // each field into text.
                case PCI_IOCTRLDEFs.IOTYPE_USER_IPCAM_GET_4G_AUTH_INFO_RESP: {
                    int type = Packet.byteArrayToInt_Little(data, 0);
                    byte[] apn = new byte[32];
					System.arraycopy(data, 4, apn, 0, 32);
					byte[] usr=new byte[32];
					System.arraycopy(data,36, usr, 0, 32);
					byte[] pwd=new byte[32];
					System.arraycopy(data,68, pwd, 0, 32);

					// Only the type, APN and user name are logged, and the password appears as ***
					// in the log.
					Debug.d(TAG, "IOTYPE_USER_IPCAM_GET_4G_AUTH_INFO_RESP::" + type + "::" + BaseCompatActivity.getString(apn) + "::" + BaseCompatActivity.getString(usr)+ "::***");

					edtAPN.setText(BaseCompatActivity.getString(apn));
					edtUserName.setText(BaseCompatActivity.getString(usr));
					edtUserPwd.setText(BaseCompatActivity.getString(pwd));

					edtAPN.setTypeface(null, Typeface.NORMAL);
					edtUserName.setTypeface(null, Typeface.NORMAL);
					edtUserPwd.setTypeface(null, Typeface.NORMAL);
					// Enabling OK here means that only values read from the camera, or typed over
					// them, can be sent.
					btnOK.setEnabled(true);
				}
				break;

			// Applies the same result check, toast, RESULT_OK and close as the legacy SET reply.
			case PCI_IOCTRLDEFs.IOTYPE_USER_IPCAM_SET_4G_AUTH_INFO_RESP_128:
            {
                Debug.d(TAG, "IOTYPE_USER_IPCAM_SET_4G_AUTH_INFO_RESP_128::" + Packet.byteArrayToInt_Little(data, 0));
                if (Packet.byteArrayToInt_Little(data, 0) != 0) {
                    showAlert(LteSettingsActivity.this, getText(R.string.tips_warning), getText(R.string.tips_APNSetting_failed), getText(R.string.ok));
                    break;
                }
                Toast.makeText(LteSettingsActivity.this, LteSettingsActivity.this.getText(R.string.tips_APNSetting_ok).toString(), Toast.LENGTH_SHORT).show();
                LteSettingsActivity.this.setResult(Activity.RESULT_OK);
                finish();
            }
            break;
                // 128-byte layout: type at 0, APN at 4 to 131, user name at 132 to 259 and
                // password at 260 to 387. A reply shorter than 388 bytes makes arraycopy throw.
                case PCI_IOCTRLDEFs.IOTYPE_USER_IPCAM_GET_4G_AUTH_INFO_RESP_128: {
                    int type = Packet.byteArrayToInt_Little(data, 0);
                    byte[] apn = new byte[128];
					System.arraycopy(data, 4, apn, 0, 128);
					byte[] usr=new byte[128];
					System.arraycopy(data,132, usr, 0, 128);
					byte[] pwd=new byte[128];
					System.arraycopy(data,260, pwd, 0, 128);

					Debug.d(TAG, "IOTYPE_USER_IPCAM_GET_4G_AUTH_INFO_RESP_!28::" + type + "::" + BaseCompatActivity.getString(apn) + "::" + BaseCompatActivity.getString(usr)+ "::***");

					edtAPN.setText(BaseCompatActivity.getString(apn));
					edtUserName.setText(BaseCompatActivity.getString(usr));
					edtUserPwd.setText(BaseCompatActivity.getString(pwd));

					edtAPN.setTypeface(null, Typeface.NORMAL);
					edtUserName.setTypeface(null, Typeface.NORMAL);
					edtUserPwd.setTypeface(null, Typeface.NORMAL);
					btnOK.setEnabled(true);
				}
                break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * The frame, session and channel callbacks belong to IRegisterIOTCListener, but this screen
     * uses only IO control replies, so they do nothing.
     */
    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
                                 int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    @Override
    public void receiveIOCtrlData(final Camera camera, int avChannel, int avIOCtrlMsgType,
                                  byte[] data) {
        // Only replies from the camera this screen opened are handled, compared by reference, and
        // replies from any other camera are dropped.
        if(mCamera == camera){
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Debug.d(TAG, "LteSettingsActivity:receiveIOCtrlData:{mCamera=" + mCamera.getName()+", msg.what=" + avIOCtrlMsgType+ "(0x"+Integer.toHexString(avIOCtrlMsgType)+")}");
            }
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", avChannel);
            bundle.putByteArray("data", data);
            bundle.putString("requestDevice", mCamera.getUUID());
            // Each reply gets its own Message, so handler processes replies one at a time, in the
            // order they were posted.
            Message msg = new Message();
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId) {

    }


    //Click on the ok button
    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            final String apn = edtAPN.getText().toString();
            final String usr = edtUserName.getText().toString();
            final String pwd = edtUserPwd.getText().toString();
            // An empty APN is refused with a warning, while the user name and password may be
            // empty.
            if (apn.length() == 0) {
				showAlert(LteSettingsActivity.this, LteSettingsActivity.this.getText(R.string.tips_warning), LteSettingsActivity.this.getText(R.string.tips_simAPN), LteSettingsActivity.this.getText(R.string.ok));
				return;
			}
            //Set Lte
            if(mCameraVersion >= 1.58f){
                mCamera.sendIOCtrl(0,
                        PCI_IOCTRLDEFs.IOTYPE_USER_IPCAM_SET_4G_AUTH_INFO_REQ_128,
                        PCI_IOCTRLDEFs.SMsgAVIoctrlSet4gAuthInfoReq_128.parseContent(1,apn,usr,pwd));
            }
            else{
                mCamera.sendIOCtrl(0,
                        PCI_IOCTRLDEFs.IOTYPE_USER_IPCAM_SET_4G_AUTH_INFO_REQ,
                        PCI_IOCTRLDEFs.SMsgAVIoctrlSet4gAuthInfoReq.parseContent(1, apn, usr, pwd));
            }
        }
    };

    //Click on the cancel button
    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Finishing without setResult leaves the caller with RESULT_CANCELED.
            LteSettingsActivity.this.finish();
        }
    };



    /**
     * Filled in onCreate, before any click can reach the preset listener that reads them.
     */
    ApnInfoUtil mApnInfoUtil = null;
    List<ApnInfoUtil.ApnInfo> mApnInfoList = null;
    List<String> mApnNameList = null;

    // 「APNプリセット」ボタンがクリックされたときのイベントハンドラ
    private View.OnClickListener btnPresetOnClickListener = new View.OnClickListener()
    {
        public void onClick(View v) {
            // Copies the names into an array for setItems, and the dialog lists them in list
            // order.
            int nSize = mApnNameList.size();
            String[] aName = new String[nSize];
            for(int i=0;i<nSize;i++) aName[i]=mApnNameList.get(i);
            new AlertDialog.Builder(LteSettingsActivity.this)
                    .setTitle(R.string.txtSelectAPN)
                    .setItems(aName, new DialogInterface.OnClickListener()
                    {
                        // which is the position of the tapped name and is used directly as the
                        // index into mApnInfoList.
                        public void onClick(DialogInterface dialog, int which) {
                            ApnInfoUtil.ApnInfo apn_info
                                    = mApnInfoList.get(which);
                            Debug.d(TAG,"name:"+apn_info.name);
                            Debug.d(TAG,"apn:"+apn_info.apn);
                            Debug.d(TAG,"usr:"+apn_info.user);
                            Debug.d(TAG,"pwd:***");
                            // Only the field texts change and nothing is sent until OK. The
                            // typeface and OK's enabled state are untouched, so before the GET
                            // reply OK stays disabled.
                            edtAPN.setText(apn_info.apn);
                            edtUserName.setText(apn_info.user);
                            edtUserPwd.setText(apn_info.pass);
                        }
                    })
                    .show();
        }
    };
}
