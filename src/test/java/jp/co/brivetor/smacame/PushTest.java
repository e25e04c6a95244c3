/*
 * Tests the app's push handling under Robolectric. Before each test, two cameras are stored in the
 * app's database. push() builds the data message the messaging service receives, clears earlier
 * notifications and reads back notification id 1. The event tests check its text, channel, TV
 * recommendation form and the intent that opens LiveViewActivity on the camera. The token test
 * starts a PushServer replacement, points ThreadTPNS.PREF_URL at it and waits for each camera's
 * mapping. stop() shuts that server down and clears the system property that the interceptor test
 * uses as its signed-in user, so no test sees another's state.
 */
package jp.co.brivetor.smacame;

import static jp.co.brivetor.smacame.Waits.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import jp.co.brivetor.smacame.data.network.retrofit.authentication.UserIdTokenInterceptor;
import jp.co.brivetor.smacame.gcmclient.RegistrationIntentService;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import tpns.PushServer;

/** Push notifications: a camera's event shown and opened, the push token mapped at the push server, the backend token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String UID1 = "SIMCAM00000000000001", UID2 = "SIMCAM00000000000002";
	/**
	 * Seconds since the epoch: the tests multiply by 1000 for Date and format in the JVM's default
	 * time zone, so the expected text matches only when the app formats in that same zone.
	 */
	private static final long EVENT_TIME = 1700000000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Set only by the token test and stopped in stop(), so a failing assertion still frees the
	 * server.
	 */
	private PushServer server;

	@Before
	public void cameras() {
		DatabaseManager db = new DatabaseManager(app);
		// Order matters: Garden, added second, is expected at index 1 of
		// LiveViewActivity.CameraList in the first test.
		db.addDevice("Living room", UID1, "", "", "admin", "123456", 3, 0);
		db.addDevice("Garden", UID2, "", "", "admin", "654321", 3, 0);
	}

	@After
	public void stop() {
		if (server != null) server.stop();
		System.clearProperty("firebase.auth.user");
	}

	/** Hands the event to the messaging service, as the system does, and returns notification 1 or null. */
	private Notification push(String uid, String type, String alert) {
		RemoteMessage.Builder msg = new RemoteMessage.Builder("test@fcm").addData("uid", uid).addData("event_type", type)
				.addData("event_time", String.valueOf(EVENT_TIME));
		// The alert is optional; the type 3 case sends one that names the camera by its uid.
		if (alert != null) msg.addData("alert", alert);
		// Clearing first makes a null from getNotification(1) mean this message posted nothing,
		// not a leftover from an earlier push in the same test, which the unknown-camera case
		// relies on.
		nm.cancelAll();
		Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(msg.build());
		return shadowOf(nm).getNotification(1);
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void eventOfType1IsShownAndOpensTheMainScreenOnItsCamera() {
		Notification n = push(UID2, "1", null);
		String time = new SimpleDateFormat("HH:mm").format(new Date(EVENT_TIME * 1000));
		assertEquals("The camera paused (" + time + " Garden)", text(n));
		assertEquals("channel_id_push", n.getChannelId());

		// getSavedIntent gives the intent wrapped in the PendingIntent, so it can start the
		// activity directly.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(LiveViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("notify", open.getStringExtra("action"));
		// Starting the screen with the notification's intent must select the pushed camera, not
		// merely any camera.
		ActivityController<LiveViewActivity> main = Robolectric.buildActivity(LiveViewActivity.class, open).setup();
		assertSame(LiveViewActivity.CameraList.get(1), LiveViewActivity.mCamera);
		assertEquals(UID2, LiveViewActivity.mCamera.getUID());
		// Ends the activity's lifecycle so it does not outlive the test.
		main.pause().stop().destroy();
	}

	@Test
	public void otherEventTypesTakeTheirTextAndAnUnknownCameraPostsNothing() {
		assertEquals("Garden has lost power.", text(push(UID2, "17", null)));
		// Both the uid and the alert use the lowercase uid, yet the camera is found and its name
		// replaces the uid in the text.
		assertEquals("Motion on Living room", text(push(UID1.toLowerCase(), "3", "Motion on " + UID1.toLowerCase())));
		// A uid not in the database must post no notification at all.
		assertNull(push("SIMCAM00000000000009", "1", null));
	}

	@Test
	public void onTvTheEventIsARecommendationCard() {
		// Switching the UI mode to television before the push makes the service build the TV form.
		shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		Notification n = push(UID1, "1", null);
		assertEquals(Notification.CATEGORY_RECOMMENDATION, n.category);
		assertEquals("Living room", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// On TV the time carries the full date and seconds, in brackets before the event text.
		String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(EVENT_TIME * 1000));
		assertEquals("[" + time + "] The camera paused", text(n));
		assertEquals("android.resource://jp.co.brivetor.smacame/" + R.raw.alert007, String.valueOf(n.sound));
		assertEquals(LiveViewActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** A new token is mapped at the push server to every camera; the main screen's registration maps one added later. */
	@Test
	public void newTokenIsMappedToEveryCameraAtThePushServer() throws Exception {
		server = new PushServer();
		// commit writes synchronously, so the service reads the replacement's URL when it receives
		// the token.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ThreadTPNS.PREF_URL, server.url()).commit();
		Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
		// The mapping is made off the test thread, so the test waits for each camera before
		// reading the mappings.
		awaitMapped(UID1);
		awaitMapped(UID2);
		// A singleton set means the camera has exactly this token and no other.
		assertEquals(Collections.singleton("token-1"), server.mappings().get(UID1));
		assertEquals(Collections.singleton("token-1"), server.mappings().get(UID2));

		String uid3 = "SIMCAM00000000000003";
		new DatabaseManager(app).addDevice("Entrance", uid3, "", "", "admin", "112233", 3, 0);
		// Creating the main screen starts RegistrationIntentService for the camera added after the
		// token.
		Robolectric.buildActivity(LiveViewActivity.class).create();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records started services, so the test builds and runs it itself, with
		// flags 0 and start id 1.
		Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);
		awaitMapped(uid3);
		assertEquals(Collections.singleton("token-1"), server.mappings().get(uid3));
	}

	private void awaitMapped(String uid) throws InterruptedException {
		// The check goes through Waits.until because the server receives the mapping
		// asynchronously.
		until(() -> server.mappings().containsKey(uid));
	}

	/** The backend's requests carry the signed-in user's ID token; with nobody signed in they fail. */
	@Test
	public void interceptorAddsTheSignedInUsersIdToken() throws Exception {
		// The second interceptor ends the chain instead of the network: it echoes the
		// X-FireIDToken header as the body, so call() returns the token the first interceptor
		// added.
		OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new UserIdTokenInterceptor())
				.addInterceptor(chain -> new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200)
						.message("OK").body(ResponseBody.create(chain.request().header("X-FireIDToken"), null)).build())
				.build();
		System.setProperty("firebase.auth.user", "user-7");
		String token = call(client);
		// The token is a JWT: splitting on dots and URL-safe Base64 decoding the second part, the
		// payload, gives the JSON claims, where sub must be the user set above.
		String claims = new String(java.util.Base64.getUrlDecoder().decode(token.split("\\.")[1]), "UTF-8");
		assertTrue(claims, claims.contains("\"sub\":\"user-7\""));

		// With no user the interceptor's IOException surfaces wrapped in the ExecutionException
		// that Future.get throws.
		System.clearProperty("firebase.auth.user");
		try {
			call(client);
			fail("a request without a signed-in user went out");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof IOException);
			assertEquals("user is null", e.getCause().getMessage());
		}
	}

	/** Off the main thread, as the interceptor's wait for the token requires. */
	private static String call(OkHttpClient client) throws Exception {
		// The call runs on a separate thread, and get() blocks for the body or rethrows its
		// failure as ExecutionException.
		return Executors.newSingleThreadExecutor().submit(() -> {
			try (Response r = client.newCall(new Request.Builder().url("http://127.0.0.1/api").build()).execute()) {
				return r.body().string();
			}
		}).get();
	}
}
