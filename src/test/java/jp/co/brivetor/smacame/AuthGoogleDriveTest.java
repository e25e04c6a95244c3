/*
 * Runs the Drive sign-in activity against a local DriveServer, started in a fresh temporary folder
 * before each test and stopped after it. WebHost steps through the pages shown in the activity's
 * window until the activity finishes. The result must be RESULT_OK with a refresh token, and the
 * access token handed back must be accepted, with status 200, by the same server's files endpoint.
 */
package jp.co.brivetor.smacame;

import static jp.co.brivetor.smacame.Waits.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import googleapis.DriveServer;
import jp.co.brivetor.smacame.cloud.AuthGoogleDriveActivity;

/** Linking a Drive account for the cloud recorder: the WebView sign-in returns the tokens the OAuth server issued. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebHost.Titled.class)
public class AuthGoogleDriveTest {
	private DriveServer server;

	@Before
	public void server() throws Exception {
		server = DriveServer.start(Files.createTempDirectory("drive").toFile());
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void returnsTheTokensTheServerIssued() throws Exception {
		Activity auth = Robolectric.buildActivity(AuthGoogleDriveActivity.class, new Intent().putExtra("model", "VR500-CR")).setup().get();
		WebHost web = new WebHost();
		// Each poll lets WebHost act on the current view tree once; the wait ends as soon as the
		// activity is finishing.
		until(() -> {
			web.step(auth.getWindow().getDecorView());
			return auth.isFinishing();
		});
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		Intent tokens = shadowOf(auth).getResultIntent();
		assertNotNull(tokens.getStringExtra("googlerefresh"));
		// Uses the returned access token as a Bearer header against the same server, which shows
		// the token is one that server issued.
		HttpURLConnection drive = (HttpURLConnection) new URL(server.url() + "/drive/v3/files").openConnection();
		drive.setRequestProperty("Authorization", "Bearer " + tokens.getStringExtra("googletoken"));
		assertEquals(200, drive.getResponseCode());
	}
}
