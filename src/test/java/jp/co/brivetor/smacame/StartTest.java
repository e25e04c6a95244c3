/*
 * Tests the app's start under Robolectric. splashThen runs SplashScreenActivity with a given
 * intent, moves the main looper's clock past the splash's timer and returns the intent the splash
 * started. The launcher test registers two cameras and expects them listed by name. The link test
 * expects the link's query copied into extras only when it carries an action.
 */
package jp.co.brivetor.smacame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs the splash with the given intent and returns the intent it starts after its timer. */
	private Intent splashThen(Intent intent) {
		// Granted before the activity is built, so the splash starts with the notification
		// permission already held.
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
		// Moves the looper's clock on 3 s, which runs the delayed tasks the splash posted within
		// that time; a longer timer would leave nothing started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// This is null if the splash started nothing, and then the callers' next.getComponent()
		// throws instead of failing an assertion.
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void launcherShowsRegisteredCameras() {
		DatabaseManager db = new DatabaseManager(app);
		db.addDevice("Porch", "UID0000000000000001", "", "", "admin", "code1", 3, 0);
		db.addDevice("Garden", "UID0000000000000002", "", "", "admin", "code2", 3, 0);
		// The same intent the home screen would send, resolved from the app's manifest.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

		Intent next = splashThen(launch);
		assertEquals(LiveViewActivity.class.getName(), next.getComponent().getClassName());
		LiveViewActivity main = Robolectric.buildActivity(LiveViewActivity.class, next).setup().get();
		ListView list = main.findViewById(R.id.lstCameraList);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Porch", list.getAdapter().getItem(0));
		assertEquals("Garden", list.getAdapter().getItem(1));
	}

	@Test
	public void linkPassesDeviceAsDevUid() {
		Intent next = splashThen(new Intent(Intent.ACTION_VIEW,
				Uri.parse("smacame://open?action=movie_list&deviceId=ABC&targetTimeS=1&targetTimeE=2")));
		assertEquals(LiveViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("movie_list", next.getStringExtra("action"));
		// The link's deviceId arrives under the extra name dev_uid, while action, targetTimeS and
		// targetTimeE keep their names.
		assertEquals("ABC", next.getStringExtra("dev_uid"));
		assertEquals("1", next.getStringExtra("targetTimeS"));
		assertEquals("2", next.getStringExtra("targetTimeE"));

		Intent plain = splashThen(new Intent(Intent.ACTION_VIEW, Uri.parse("smacame://open?deviceId=ABC")));
		assertEquals(LiveViewActivity.class.getName(), plain.getComponent().getClassName());
		// A link without action gives LiveViewActivity no extras at all, so deviceId alone is not
		// carried over.
		assertNull(plain.getExtras());
	}
}
