/*
 * Tests the multi recorder's web page against a simulated recorder started through RecorderHost,
 * and closes it in close() even when a test fails. openAndAsk opens MyWebViewActivity on the
 * recorder's address, lets WebHost load the page and expects the credentials dialog prefilled with
 * the app's own admin and password. The test first cancels that dialog, then answers with the
 * recorder's password and checks the page shown.
 */
package jp.co.brivetor.smacame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The full multi recorder's web page (stubs/recorder, password rec-secret) in MyWebViewActivity, WebHost playing the
 * WebView's loading: runs only inside the run's own network, through build/recorder-net.sh (.ci/run does).
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderWebPageTest {
	/**
	 * Kept in a field so close() can stop the recorder process after any outcome.
	 */
	private RecorderHost recorders;

	@After
	public void close() throws Exception {
		if (recorders != null) recorders.close();
	}

	/** Opens the page; the app's own credentials are refused, so it asks through the dialog. */
	private static WebView openAndAsk(WebHost host) {
		MyWebViewActivity screen = Robolectric.buildActivity(MyWebViewActivity.class, new Intent()
				.putExtra("url", "http://10.213.13.13/smacam.shtml").putExtra("ip", "10.213.13.13").putExtra("model", "VR500-CR"))
				.setup().get();
		// WebHost.step must report that it loaded something, which is what refuses the app's
		// credentials and brings up the dialog.
		assertTrue(host.step(screen.getWindow().getDecorView()));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("admin", ((EditText) d.findViewById(R.id.edtUserName)).getText().toString());
		assertEquals("password", ((EditText) d.findViewById(R.id.edtPassword)).getText().toString());
		return screen.mWebView;
	}

	@Test
	public void asksForTheRecordersPasswordAndShowsThePage() throws Exception {
		// Only the recorder named office from the settings file is started.
		recorders = new RecorderHost("stubs/recorder/recorders.properties", "office");
		WebHost host = new WebHost();

		WebView view = openAndAsk(host);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Running the main looper lets the cancel's result be handled before the page is read.
		shadowOf(Looper.getMainLooper()).idle();
		// After a cancel, no page is loaded.
		assertNull(WebHost.page(view));

		view = openAndAsk(host);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edtPassword)).setText("rec-secret");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the reload with the typed password completes before the page is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		String page = WebHost.page(view);
		// The page must show the model heading, the camera's uid and the recorder's free places
		// count.
		assertTrue(page, page.contains("<h1>VR500-CR</h1>") && page.contains("SIMCAM00000000000101") && page.contains("Free places: 0"));
	}
}
