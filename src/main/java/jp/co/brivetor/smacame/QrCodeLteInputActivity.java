/*
 * Collects an APN, user name and password for LTE setup, optionally filled from a preset list. It
 * builds them into the quoted text that QrCodeLteDispActivity shows as a QR code. The preset lists
 * are loaded once in onCreate and read by the preset button. When the display screen returns
 * RESULT_OK, this screen passes RESULT_OK up and closes too. Otherwise it stays open with the
 * typed values kept.
 */
package jp.co.brivetor.smacame;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

import jp.co.brivetor.util.ApnInfoUtil;

public class QrCodeLteInputActivity extends BaseCompatActivity {
    private static final String TAG = "SmaCame";
    private Button btnOK,btnCancel, btnPreset;
    private EditText edtAPN, edtUserName, edtUserPwd;
    private static final int REQUEST_CODE_LTE_SETUP = 2;

    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            String apn = edtAPN.getText().toString();
            String usr = edtUserName.getText().toString();
            String pwd = edtUserPwd.getText().toString();
            // Only the APN is required. An empty user name or password still yields a code such as
            // "1","apn","","".
            if (apn.length() == 0) {
                showAlert(QrCodeLteInputActivity.this,
                        getText(R.string.tips_warning),
                        getText(R.string.tips_simAPN),
                        getText(R.string.ok));
            } else {
                Bundle bundle = new Bundle();

                String qrStr = new String();
                // Same quoted format as QrCodeLteDispActivity.generateQR(apn, usr, pwd, px), built
                // here so only the finished string travels in the intent.
                qrStr = "\""+"1\",\"";
                qrStr += apn;
                qrStr += "\",\"";
                qrStr += usr;
                qrStr += "\",\"";
                qrStr += pwd;
                qrStr += "\"";

                bundle.putString("qrText", qrStr);

                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(QrCodeLteInputActivity.this, QrCodeLteDispActivity.class);
                startActivityForResult(intent, REQUEST_CODE_LTE_SETUP);
            }
        }
    };
    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };
    ApnInfoUtil mApnInfoUtil = null;
    List<ApnInfoUtil.ApnInfo> mApnInfoList = null;
    List<String> mApnNameList = null;

    private View.OnClickListener btnPresetOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Shows the preset names, then uses the chosen position to index mApnInfoList. The two
            // lists must be in the same order and length for the fields to match the name picked.
            int count = mApnNameList.size();
            final String[] strAPNList = new String[count];

            for (int i=0; i<count; i++) {
                strAPNList[i] = mApnNameList.get(i);
            }

            new AlertDialog.Builder(QrCodeLteInputActivity.this).
                    setTitle(R.string.txtSelectAPN).
                    setItems(strAPNList, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ApnInfoUtil.ApnInfo apn = mApnInfoList.get(which);
                    Debug.d(TAG, "name:" + apn.name);
                    Debug.d(TAG, "apn:" + apn.apn);
                    Debug.d(TAG, "usr:" + apn.user);
                    edtAPN.setText(apn.apn);
                    edtUserName.setText(apn.user);
                    // Replaces whatever the user had typed in all three fields, including setting
                    // empty values from the preset.
                    edtUserPwd.setText(apn.pass);
                }}).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qr_code_lte_input);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_launcher);
        toolbar.setTitle(R.string.dialog_AddCamera);
        toolbar.setBackgroundColor(0xFFdddddd);

        setSupportActionBar(toolbar);

        //確認
        btnOK = findViewById(R.id.btnOK);
        //取消
        btnCancel = findViewById(R.id.btnCancel);
        //建議
        btnPreset = findViewById(R.id.btnPreset);
        //apn
        edtAPN = findViewById(R.id.edtAPN);
        //username
        edtUserName = findViewById(R.id.edtUserName);
        //userpwd
        edtUserPwd = findViewById(R.id.edtUserPwd);

        btnOK.setOnClickListener(btnOKOnClickListener);

        btnCancel.setOnClickListener(btnCancelOnClickListener);

        btnPreset.setOnClickListener(btnPresetOnClickListener);
        // Loaded here before any click can happen; the preset listener reads both lists without
        // null checks.
        mApnInfoUtil = new ApnInfoUtil(this);
        mApnInfoList = mApnInfoUtil.getApnInfoList();
        mApnNameList = mApnInfoUtil.getApnNameList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancel or back on the display screen returns without RESULT_OK, so this screen stays
        // open.
        if (requestCode == REQUEST_CODE_LTE_SETUP && resultCode == RESULT_OK ) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
