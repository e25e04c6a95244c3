/*
 * Tests the LTE camera's APN input screen under Robolectric. Each test gets a fresh
 * QrCodeLteInputActivity. The OK test follows the started intent to QrCodeLteDispActivity, reads
 * the shown bitmap's pixels and decodes them with ZXing to check what the camera would read. The
 * other tests check the empty-APN warning and the preset list filled from an asset.
 */
package jp.co.brivetor.smacame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** J5: the LTE camera's APN is entered and shown as a QR code for the camera to read. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeLteTest {
	/**
	 * JUnit makes a new instance for each test, so each test builds and sets up its own screen.
	 */
	private final QrCodeLteInputActivity input = Robolectric.buildActivity(QrCodeLteInputActivity.class).setup().get();

	private EditText field(int id) {
		return input.findViewById(id);
	}

	@Test
	public void okShowsQrCodeOfEnteredApn() throws Exception {
		field(R.id.edtAPN).setText("iot.example.jp");
		field(R.id.edtUserName).setText("user");
		input.findViewById(R.id.btnOK).performClick();

		// The entered values reach the display screen only through this intent.
		Intent next = shadowOf(input).getNextStartedActivity();
		QrCodeLteDispActivity disp = Robolectric.buildActivity(QrCodeLteDispActivity.class, next).setup().get();
		Bitmap qr = ((BitmapDrawable) ((ImageView) disp.findViewById(R.id.image_qr)).getDrawable()).getBitmap();
		int w = qr.getWidth(), h = qr.getHeight();
		int[] pixels = new int[w * h];
		qr.getPixels(pixels, 0, w, 0, 0, w, h);
		// PURE_BARCODE tells ZXing the image holds nothing but the code, as the generated bitmap
		// does.
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
		// Four quoted, comma-separated fields: "1", the APN, the user name and an empty password,
		// since none was typed.
		assertEquals("\"1\",\"iot.example.jp\",\"user\",\"\"", text);
	}

	@Test
	public void emptyApnGivesWarning() {
		input.findViewById(R.id.btnOK).performClick();
		assertEquals(input.getString(R.string.tips_simAPN), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// With no APN, the warning dialog appears and no screen is started.
		assertNull(shadowOf(input).getNextStartedActivity());
	}

	@Test
	public void presetFillsApnFromAsset() {
		input.findViewById(R.id.btnPreset).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		assertEquals("iijmio.jp", field(R.id.edtAPN).getText().toString());
	}
}
