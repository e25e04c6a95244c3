/*
 * Shows a string received in the "qrText" extra as a QR code, used while adding a camera. onCreate
 * draws it at 600 px. Each later window focus change redraws it to fit the laid-out view, because
 * view sizes read in onCreate are not yet known. The window brightness is raised to full. OK
 * returns RESULT_OK, which the calling input screen uses to close as well. Cancel finishes without
 * a result, leaving the caller open.
 */
package jp.co.brivetor.smacame;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

public class QrCodeLteDispActivity extends AppCompatActivity {
    private static final String TAG = "SmaCame";
    /**
     * Static, so it holds the view of the most recently created instance. Each focus change looks
     * it up again before use.
     */
    private static ImageView image_qr;
    private Button btnOK,btnCancel;
    private String mQrText = null;
    private EditText edtAPN, edtUserName, edtUserPwd;

    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            setResult(RESULT_OK);
            finish();
        }
    };
    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_code_lte_disp);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_launcher);
        toolbar.setTitle(R.string.dialog_AddCamera);
        toolbar.setBackgroundColor(0xFFdddddd);

        setSupportActionBar(toolbar);

        Bundle bundle = this.getIntent().getExtras();
        mQrText = bundle.getString("qrText");
        //QRコードを生成する
        image_qr = findViewById(R.id.image_qr);
        Bitmap bmp = null;
        try {
            // If encoding throws, bmp stays null and the view is cleared rather than left with an
            // old image.
            bmp = generateQR(mQrText, 600);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        image_qr.setImageBitmap(bmp);

        Debug.d(TAG,"generateQR h = " + image_qr.getHeight() +", "+ image_qr.getMaxHeight());
        Debug.d(TAG,"generateQR w = " + image_qr.getWidth() +", "+ image_qr.getMaxWidth());

          //確認
        btnOK = findViewById(R.id.btnOK);
        btnOK.setOnClickListener(btnOKOnClickListener);
        //取消
        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(btnCancelOnClickListener);

        // full screen brightness so the QR code is easy to scan
        Window w = getWindow();
        // The window's own attributes are kept; only the brightness changes to 1.0.
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.screenBrightness = 1.0f;
        w.setAttributes(lp);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Debug.d(TAG,"onWindowFocusChanged start generateQR");
        image_qr = findViewById(R.id.image_qr);
        Debug.d(TAG,"generateQR h = " + image_qr.getHeight() +", "+ image_qr.getMaxHeight());
        Debug.d(TAG,"generateQR w = " + image_qr.getWidth() +", "+ image_qr.getMaxWidth());

        // Runs on both gaining and losing focus, so the code is regenerated each time.
        int height = image_qr.getHeight();
        int width = image_qr.getWidth();

        // Only the height is capped before taking the smaller side. A 720x900 view gives 600 and a
        // 500x900 view gives 500, so the square bitmap never exceeds 600 or the view's narrower
        // side.
        if( height >= 600 )
        {
            height = 600;
        }
        Bitmap bmp = null;
        try {
            bmp = generateQR(mQrText, ((width>=height)?height:width) );
        } catch (WriterException e) {
            e.printStackTrace();
        }
        image_qr.setImageBitmap(bmp);
    }

    //QRコードを取得
    public Bitmap generateQR(String apn, String usr, String pwd, int px) throws WriterException {

        String qrStr = new String();
        // Produces the quoted list "1","apn","user","pwd". For example, APN internet with user u
        // and password p gives "1","internet","u","p".
        qrStr = "\""+"1\",\"";
        qrStr += apn;
        qrStr += "\",\"";
        qrStr += usr;
        qrStr += "\",\"";
        qrStr += pwd;
        qrStr += "\"";

        return generateQR(qrStr ,px);
    }
    //QRコードを取得
    public Bitmap generateQR(String qrStr, int px) throws WriterException {
        // Uses the highest QR error-correction level, H. Matrix cells equal to 1 are drawn black
        // and all others white.
        ByteMatrix result = Encoder.encode(qrStr ,ErrorCorrectionLevel.H).getMatrix();

        //ビットマップを作成
        Bitmap bmp = Bitmap.createBitmap(result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888);

        //ビットマップにQRコードを書く
        for (int y = 0; y < result.getHeight(); y++)
        {
            for (int x = 0; x < result.getWidth(); x++)
            {
                bmp.setPixel(x, y, result.get(x, y) == 1 ?0xFF000000 : 0xFFFFFFFF);
            }
        }
        //px,pxのビットマップを作成
        bmp = Bitmap.createScaledBitmap(bmp, px, px, false);
        return bmp;
    }

}
