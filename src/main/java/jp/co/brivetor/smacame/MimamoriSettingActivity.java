/*
 * Edits two numbered action settings, suffixed _1 and _2, each made of a name, a motion detection
 * choice and a recording mode choice, all kept in the default SharedPreferences. onCreate loads
 * the saved values, or defaults when nothing is stored, into the widgets. It hides the recording
 * mode panels when the launching Intent says there is no SD card slot. OK writes the six values
 * back under the same keys and also returns them to the caller as Intent extras with RESULT_OK,
 * while Cancel just closes. Tapping the title text five times offers to wipe every stored
 * preference.
 */
package jp.co.brivetor.smacame;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.util.Map;

public class MimamoriSettingActivity extends BaseCompatActivity {

    /**
     * Number of taps on the title text needed before the clear-settings dialog appears; the check
     * uses >=, so every tap after the fifth shows the dialog again.
     */
    private static final int TO_DEVELOPER_MODE_COUNT = 5;

    // SharedPreferences
    private SharedPreferences settings;

    // ウィジットの宣言
    private EditText edtActionName_1;
    private TextView edtActionName_2;
    private Spinner spinMotionDetection_1;
    private Spinner spinMotionDetection_2;
    private Spinner spinRecordingMode_1;
    private Spinner spinRecordingMode_2;
    private Button btnOK;
    private Button btnCancel;

    /**
     * Tap counter for the title text; it is never reset, so it keeps counting for the life of this
     * Activity instance.
     */
    private int nShowMessageCount = 0;
    /**
     * Set from the launching Intent in onCreate; false hides both recording mode panels.
     */
    private boolean isSDCardSlotSupported = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 画面フォーマットを付与する
        setContentView(R.layout.mimamori_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_launcher);
        toolbar.setBackgroundColor(0xFFDDDDDD);
        setSupportActionBar(toolbar);

        // デフォルトのSharedPreferencesを取得する
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // テキストビューを規定回数クリックすると設定削除の確認ダイアログを表示する
        TextView titleAlarmMode = findViewById(R.id.txtAlarmModeOff);
        titleAlarmMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps 1 to 4 only raise the count; tap 5 and each later tap build and show the
                // dialog.
                nShowMessageCount++;
                if (nShowMessageCount >= TO_DEVELOPER_MODE_COUNT) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            MimamoriSettingActivity.this);

                    // アラートダイアログのタイトルを設定します
                    alertDialogBuilder.setTitle(R.string.txtClearMimamoriSetting);
                    // アラートダイアログのメッセージを設定します
                    alertDialogBuilder.setMessage(R.string.msgClearMimamoriSetting);
                    // アラートダイアログを出す
                    alertDialogBuilder
                        .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences.Editor editor = settings.edit();
                                    // getAll lists every key in the default preferences file, so
                                    // the loop removes all of them, not only the six keys this
                                    // screen writes.
                                    Map <String, ?> allSettings = settings.getAll();

                                    // With nothing stored the editor is left unused and nothing is
                                    // committed; either way the Activity then closes.
                                    if(allSettings.size() > 0) {
                                        // 設定削除
                                        for (String key : allSettings.keySet()) {
                                            editor.remove(key);
                                        }
                                        // Preferenceを確定
                                        editor.commit();
                                    }

                                    // Closes without calling setResult, so the caller gets
                                    // RESULT_CANCELED and no extras even though the settings were
                                    // cleared.
                                    finish();
                                }
                            })
                        .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only dismisses the dialog; the tap counter keeps its value,
                                    // so the next tap on the title reopens it.
                                    dialog.cancel();
                                }
                            }).show();
                }
            }
        });

        // 以前に保存したデータの読み込み、何も保存していなければ既定値を使用する
        String actionName_1 = settings.getString("actionName_1", getString(R.string.actionNameAlarmModeOn));
        String actionName_2 = settings.getString("actionName_2", getString(R.string.actionNameAlarmModeOff));

        // Defaults are spinner positions in the motion_detection and recording_mode arrays:
        // setting _1 starts at position 2 and setting _2 at position 0.
        int motionDetection_1 = settings.getInt("motionDetection_1", 2);
        int motionDetection_2 = settings.getInt("motionDetection_2", 0);

        int recordingMode_1 = settings.getInt("recordingMode_1", 2);
        int recordingMode_2 = settings.getInt("recordingMode_2", 0);


        // 各Widgetの設定
        edtActionName_1 = findViewById(R.id.edtActionName_1);
        spinMotionDetection_1 = findViewById(R.id.spinMotionDetection_1);
        spinRecordingMode_1 = findViewById(R.id.spinRecordingMode_1);

        edtActionName_2 = findViewById(R.id.edtActionName_2);
        spinMotionDetection_2 = findViewById(R.id.spinMotionDetection_2);
        spinRecordingMode_2 = findViewById(R.id.spinRecordingMode_2);

        btnOK = findViewById(R.id.btnOK);
        btnCancel = findViewById(R.id.btnCancel);

        // 初期値設定
        edtActionName_1.setText(actionName_1);
        edtActionName_2.setText(actionName_2);

        // Each adapter is attached before setSelection, so that the stored position indexes an
        // entry of the array resource.
        initMotionDetection();
        spinMotionDetection_1.setSelection(motionDetection_1);
        spinMotionDetection_2.setSelection(motionDetection_2);

        initRecordingMode();
        spinRecordingMode_1.setSelection(recordingMode_1);
        spinRecordingMode_2.setSelection(recordingMode_2);


        // イベントの設定
        btnOK.setOnClickListener(btnOKOnClickListener);
        btnCancel.setOnClickListener(btnCancelOnClickListener);

        // 親 Activity からSDカードの有無の情報の取得
        Intent intent = getIntent();
        // A missing extra counts as supported, so the panels stay visible unless the caller passes
        // false explicitly.
        isSDCardSlotSupported = intent.getBooleanExtra("isSDCardSlotSupported", true);

        // isSDCardSlotSupported が false の場合、録画モード関連のウィジェットを非表示にする
        if(!isSDCardSlotSupported) {
            LinearLayout layoutRecordingMode_1 = findViewById(R.id.pnlRecordingMode_1);
            LinearLayout layoutRecordingMode_2 = findViewById(R.id.pnlRecordingMode_2);

            // This only hides the panels; the recording spinners still hold their loaded
            // positions, and OK still saves them.
            layoutRecordingMode_1.setVisibility(View.GONE);
            layoutRecordingMode_2.setVisibility(View.GONE);
        }
    }

    private void initMotionDetection() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.motion_detection, android.R.layout.simple_spinner_item);
        // このAdapterのリソースはAndroidが標準で用意しているものを使用します
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // AdapterをSpinnerのアイテムとして登録します
        spinMotionDetection_1.setAdapter(adapter);
        // Both spinners share one adapter, so they always list the same entries.
        spinMotionDetection_2.setAdapter(adapter);
    }

    private void initRecordingMode() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.recording_mode, android.R.layout.simple_spinner_item);
        // このAdapterのリソースはAndroidが標準で用意しているものを使用します
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // AdapterをSpinnerのアイテムとして登録します
        spinRecordingMode_1.setAdapter(adapter);
        spinRecordingMode_2.setAdapter(adapter);
    }

    /**
     * Reads the current widget state, persists it with a synchronous commit, then hands the same
     * values back to the caller before closing.
     */
    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String actionName_1 = edtActionName_1.getText().toString();
            String actionName_2 = edtActionName_2.getText().toString();
            // Positions, not labels, are stored, so reordering the array resources changes what
            // previously saved values mean.
            int motionDetection_1 = spinMotionDetection_1.getSelectedItemPosition();
            int motionDetection_2 = spinMotionDetection_2.getSelectedItemPosition();
            int recordingMode_1 = spinRecordingMode_1.getSelectedItemPosition();
            int recordingMode_2 = spinRecordingMode_2.getSelectedItemPosition();

            // SharedPreferencesに保存
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("actionName_1", actionName_1);
            editor.putString("actionName_2", actionName_2);
            editor.putInt("motionDetection_1", motionDetection_1);
            editor.putInt("motionDetection_2", motionDetection_2);
            editor.putInt("recordingMode_1", recordingMode_1);
            editor.putInt("recordingMode_2", recordingMode_2);

            // 変更を確定
            editor.commit();

            // 親Activityに設定を変更したことを反映
            Bundle data = new Bundle();
            // The caller receives the same six values under the same keys as the preferences, so
            // it can apply them without rereading storage.
            data.putString("actionName_1", actionName_1);
            data.putString("actionName_2", actionName_2);
            data.putInt("motionDetection_1", motionDetection_1);
            data.putInt("motionDetection_2", motionDetection_2);
            data.putInt("recordingMode_1", recordingMode_1);
            data.putInt("recordingMode_2", recordingMode_2);

            Intent intent = new Intent();
            intent.putExtras(data);
            // RESULT_OK is set only on this path; Cancel and the clear-settings dialog finish
            // without a result.
            MimamoriSettingActivity.this.setResult(RESULT_OK, intent);

            finish();
        }
    };

    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Discards edits: nothing is written and no result is set, so the caller sees
            // RESULT_CANCELED.
            finish();
        }
    };
}
