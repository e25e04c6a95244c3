package jp.co.brivetor.smacame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import dropboxserver.DropboxServer;
import jp.co.brivetor.smacame.cloud.AuthDropboxActivity;
import jp.co.brivetor.smacame.cloud.DbxRequestConfigFactory;

/** Dropbox: linking an account and playing a camera's recordings, against the replacement of Dropbox's servers (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
	private static final String UID = "SIMCAM00000000000001";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private DropboxServer server;

	@After
	public void stop() {
		if (server != null) server.stop();
	}

	/** The SDK's sign-in screen, started by the app: the browser's step brings back the code, which it exchanges. */
	private static void signIn() throws Exception {
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<AuthActivity> sdk = Robolectric.buildActivity(AuthActivity.class, start).setup();
		shadowOf(Looper.getMainLooper()).idle();
		sdk.newIntent(DropboxHost.browse(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
		assertTrue(sdk.get().isFinishing());
	}

	@Test
	public void linkingReturnsTheTokensOfTheAccount() throws Exception {
		new File(tmp.getRoot(), UID).mkdir();
		server = DropboxHost.start(tmp.getRoot());
		ActivityController<AuthDropboxActivity> link = Robolectric.buildActivity(AuthDropboxActivity.class).setup();
		signIn();
		link.pause().resume();
		assertTrue(link.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(link.get()).getResultCode());
		Intent tokens = shadowOf(link.get()).getResultIntent();

		DbxClientV2 withToken = new DbxClientV2(DbxRequestConfigFactory.getRequestConfig(), tokens.getStringExtra("dropboxtoken"));
		assertEquals(UID, withToken.files().listFolder("").getEntries().get(0).getName());
		DbxCredential refreshed = new DbxCredential("expired", 0L, tokens.getStringExtra("dropboxrefresh"),
				link.get().getString(R.string.DROPBOX_APP_KEY));
		assertEquals(UID, new DbxClientV2(DbxRequestConfigFactory.getRequestConfig(), refreshed).files().listFolder("").getEntries().get(0).getName());
	}
}
