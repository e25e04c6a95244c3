/*
 * Fills the one-camera screen with an idle view when there is no camera to play. onCreate reads
 * the name and the TV flag from the arguments, and onCreateView picks the TV or phone layout from
 * that flag. setupView then shows the soft monitor area with touch turned off. It hides the hard
 * monitor, the progress bar and the replay button, and blanks the title.
 */
package jp.co.brivetor.smacame;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tutk.IOTC.IMonitor;

import javax.annotation.Nullable;

public class NoCameraFragment extends OneCameraFragment {

    // Render for Monitor
    private LinearLayout mSoftMonitorLayout;
    private LinearLayout mHardMonitorLayout;
    private IMonitor mSoftMonitor = null;

    /**
     * タイトルのカメラ名
     */
    private TextView txtNickName = null;
    private ProgressBar progressBar = null;
    private ImageView btnRePlay;

    /**
     * Static, so the flag is shared by every instance and lasts until another instance created
     * with arguments sets it. An instance created without arguments keeps whatever value was set
     * last.
     */
    public static boolean isAndroidTV = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 引数取得
        String nickname = "dev_nickname";
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The name is only logged, and a missing name key gives null.
            nickname = arguments.getString("name");
            isAndroidTV = arguments.getBoolean("isAndroidTV", false);
        }

        Debug.w(TAG, "----- onCreate{name=" + nickname + " -----");
    }

    /**
     * View生成
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = null;

        // Both layouts must provide every id that setupView looks up, or setupView throws.
        if (isAndroidTV) {
            root = inflater.inflate(R.layout.play_one_camera_tv, container, false);
        } else {
            root = inflater.inflate(R.layout.play_one_camera, container, false);
        }

        setupView(root);

        return root;
    }

    /**
     * 表示初期化
     */
    private void setupView(View root) {

        // Monitor
        mSoftMonitorLayout = root.findViewById(R.id.softMonitorLayout);
        mHardMonitorLayout = root.findViewById(R.id.hardMonitorLayout);

        mSoftMonitor = root.findViewById(R.id.softMonitor);
        mSoftMonitor.setNonTouchEvent();

        mSoftMonitorLayout.setVisibility(View.VISIBLE);
        mHardMonitorLayout.setVisibility(View.GONE);

        // タイトル
        txtNickName = root.findViewById(R.id.txtNickName);
        txtNickName.setText("");

        // プログレスバー
        progressBar = root.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        // RePlay
        btnRePlay = root.findViewById(R.id.btnRePlay);
        btnRePlay.setVisibility(View.GONE);
    }

}
