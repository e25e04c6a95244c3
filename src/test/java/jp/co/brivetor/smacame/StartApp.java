package jp.co.brivetor.smacame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.messaging.RemoteMessage;
import com.tutk.IOTC.SimHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import tpns.PushServer;

import googleapis.DriveServer;

/**
 * The start command (README): runs the app under Robolectric as its host. It starts the launcher activity,
 * follows every activity started, prints each screen's class and visible texts and, where Robolectric's
 * native graphics runs (x86_64 Linux), writes a PNG of each screen to target/screens/.
 * -Dtaps="OK,..." taps views, dialog buttons, list rows or menu items by their visible text, one after another.
 * -Dtaps="Label=text" types text into the field with that hint. While a progress dialog shows, it waits.
 * -Dcameras="name:uid:security code;..." registers cameras in the app's database before the start.
 * -Dwifi="home,camera AP,..." are the Wi-Fi networks in range (WifiHost plays the system's Wi-Fi).
 * The host plays the push service too: it hands the app a new push token at the start, runs the services the app
 * starts, and runs the push server replacement (stubs/tpns) that the app's setting points at. -Dpush="uid:event type[:alert]"
 * pushes that camera event once the taps are done, then shows the notification posted and taps it.
 * -Dlink="smacame://..." starts the launcher activity with that link instead.
 * -Dupdates=on (or a properties file) starts the update and news servers' replacement (SimHttp) and points the app at it.
 * -Drecorders=<settings file> runs those simulated cloud recorders (RecorderHost; inside build/recorder-net.sh only),
 * and WebHost loads the pages of the app's WebViews. While a progress bar spins, the host waits (up to about 20 s).
 * -Ddropbox=folder starts the replacement of Dropbox's servers on that folder; the host is then the browser of its sign-in.
 * -Ddrive=folder is the Google Drive that the local Drive and OAuth replacement serves (default: an empty one).
 * Not part of the test run.
 */
@RunWith(StartApp.Host.class)
@Config(shadows = WebHost.Titled.class)
public class StartApp {
	public static class Host extends RobolectricTestRunner {
		static final boolean PICTURES = System.getProperty("os.name").toLowerCase().contains("linux")
				&& Arrays.asList("amd64", "x86_64").contains(System.getProperty("os.arch"));
		static {
			if (PICTURES) System.setProperty("robolectric.graphicsMode", "NATIVE");
		}

		public Host(Class<?> testClass) throws InitializationError {
			super(testClass);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final Deque<String> taps = new ArrayDeque<String>();
	private int screens = 0, toasts = 0;
	private ShadowActivity.PermissionsRequest answered;
	private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<Activity, ShadowActivity.IntentForResult>();
	private Dialog waiting;
	private WifiHost wifi;
	private final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();
	private final WebHost web = new WebHost();
	/** Steps waited while a progress bar spun since the last tap; 21 once the screen is shown after the wait. */
	private int spins = 0;
	private final Set<View> endless = new HashSet<View>();

	@Test
	public void start() throws Exception {
		String given = System.getProperty("taps", "");
		for (String t : given.split(",")) if (!t.trim().isEmpty()) taps.add(t.trim());
		for (String c : System.getProperty("cameras", "").split(";")) {
			String[] f = c.split(":");
			if (f.length == 3) new DatabaseManager(app).addDevice(f[0], f[1], "", "", "admin", f[2], 3, 0);
		}
		if (System.getProperty("dropbox") != null) DropboxHost.start(new File(System.getProperty("dropbox")));
		String updates = System.getProperty("updates");
		if (updates != null) {
			String origin = SimHttp.start(updates.equals("on") ? null : updates, 0);
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(LiveViewActivity.PREF_UPDATE_SERVER, origin).commit();
			System.out.println("-- update and news server: " + origin);
		}
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 16, 1 << 15, 1 << 15); // 128 MB free
		String[] aps = System.getProperty("wifi", "HomeNet,CS-QS20-3A7F").split(",");
		wifi = new WifiHost(app, aps[0], Arrays.copyOfRange(aps, 1, aps.length));
		PushServer pushServer = new PushServer();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ThreadTPNS.PREF_URL, pushServer.url()).commit();
		String token = "token-" + UUID.randomUUID();
		System.out.println("-- push service: new token " + token);
		Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(token);
		String push = System.getProperty("push");
		RecorderHost recorders = System.getProperty("recorders") == null ? null : new RecorderHost(System.getProperty("recorders"));
		String drive = System.getProperty("drive");
		DriveServer.start(drive != null ? new File(drive) : Files.createTempDirectory("drive").toFile());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (System.getProperty("link") != null) launcher.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("link")));
		Deque<Activity> back = new ArrayDeque<Activity>();
		Activity current = open(launcher);
		for (int step = 0; step < 400; step++) {
			idle();
			if (answerPermissions(current)) continue;
			if (web.step(current.getWindow().getDecorView())) {
				show(current);
				continue;
			}
			ShadowActivity.IntentForResult forResult = shadowOf(current).peekNextStartedActivityForResult();
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next != null && next.getComponent() != null && singleTop(current, next)) {
				controllers.get(current).newIntent(next);
				show(current);
			} else if (next != null && next.getComponent() != null) {
				if (forResult != null) shadowOf(current).getNextStartedActivityForResult();
				back.push(current);
				requests.put(back.peek(), forResult);
				current = open(next);
				spins = 0;
			} else if (next != null && Intent.ACTION_VIEW.equals(next.getAction()) && System.getProperty("dropbox") != null) {
				System.out.println("-- browser: " + next.getData().getHost() + next.getData().getPath() + ", signed in to the replacement Dropbox");
				controllers.get(current).newIntent(DropboxHost.browse(next));
			} else if (next != null && next.getData() != null) {
				System.out.println("-- system: opens " + next.getDataString());
			} else if (current.isFinishing() && !back.isEmpty()) {
				Activity finished = current;
				current = back.pop();
				spins = 0;
				if (requests.get(current) != null)
					shadowOf(current).receiveResult(requests.get(current).intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
				controllers.get(current).pause().resume();
				show(current);
			} else if (dialog() instanceof ProgressDialog) {
				if (waiting != dialog()) System.out.println("-- waiting: " + collect(dialog().getWindow().getDecorView(), new ArrayList<String>()));
				waiting = dialog();
			} else if (waiting != null) {
				waiting = null; // a wait ended: one more step for what follows it
			} else if (spins < 20 && spinner(current) != null) {
				if (spins++ == 0) System.out.println("-- waiting");
			} else if (spins > 0 && spins <= 20) {
				if (spins == 20) endless.add(spinner(current));
				spins = 21;
				show(current);
			} else if (!taps.isEmpty()) {
				spins = 0;
				String tap = taps.poll();
				if (!tap(current, tap)) System.out.println("-- no \"" + tap + "\" to tap");
				else show(current);
			} else if (push != null) {
				push(push);
				push = null;
			} else {
				break;
			}
		}
		System.out.println("-- push server: " + pushServer.mappings());
		pushServer.stop();
		if (recorders != null) recorders.close();
		System.out.println("-- end");
	}

	/** Runs the main looper 3 s ahead, giving the app's threads (camera connections, frames) real time too. */
	private void idle() throws Exception {
		for (int i = 0; i < 3; i++) {
			runServices();
			Thread.sleep(300);
			wifi.step();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	@SuppressWarnings("unchecked")
	private Activity open(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// its recorder search is a broadcast: only in the run's own network
		if (cls == CloudRecorderSettingActivity.class) RecorderHost.checkNetwork();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		Activity activity = controller.get();
		controllers.put(activity, controller);
		idle();
		show(activity);
		return activity;
	}

	/** A singleTop activity on top takes the intent itself. */
	private boolean singleTop(Activity current, Intent next) throws Exception {
		if (!next.getComponent().getClassName().equals(current.getClass().getName())) return false;
		return (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
				|| app.getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
	}

	/** The system runs the services the app starts. */
	@SuppressWarnings("unchecked")
	private void runServices() throws Exception {
		for (Intent s = shadowOf(app).getNextStartedService(); s != null; s = shadowOf(app).getNextStartedService())
			Robolectric.buildService((Class<? extends Service>) Class.forName(s.getComponent().getClassName()), s).create().startCommand(0, 1);
	}

	/** The push service hands the app a camera event; the notification posted is shown and tapped. */
	private void push(String event) throws Exception {
		String[] f = event.split(":", 3);
		RemoteMessage.Builder msg = new RemoteMessage.Builder("host@push").addData("uid", f[0]).addData("event_type", f[1])
				.addData("event_time", String.valueOf(System.currentTimeMillis() / 1000));
		if (f.length > 2) msg.addData("alert", f[2]);
		System.out.println("-- push: " + event);
		Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(msg.build());
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		if (n == null) {
			System.out.println("-- no notification");
			return;
		}
		System.out.println("-- notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
				+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
		System.out.println("-- tap the notification");
		n.contentIntent.send();
	}

	/** The system's permission dialog: the user allows. */
	private boolean answerPermissions(Activity activity) {
		ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
		if (req == null || req == answered) return false;
		answered = req;
		shadowOf(app).grantPermissions(req.requestedPermissions);
		int[] granted = new int[req.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		System.out.println("-- system: allowed " + Arrays.toString(req.requestedPermissions));
		activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
		return true;
	}

	private Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	private void show(Activity activity) throws Exception {
		idle();
		screens++;
		System.out.println("== screen " + screens + ": " + activity.getClass().getSimpleName());
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		for (String t : texts) System.out.println("   " + t);
		Menu menu = menu(activity);
		if (menu != null) for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible()) System.out.println("   [menu] " + menu.getItem(i).getTitle());
		picture(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && ShadowToast.shownToastCount() > toasts) System.out.println("   [toast] " + toast);
		toasts = ShadowToast.shownToastCount();
		Dialog d = dialog();
		if (d != null) {
			System.out.println("   -- dialog:");
			texts.clear();
			collect(d.getWindow().getDecorView(), texts);
			for (String t : texts) System.out.println("      " + t);
			picture(d.getWindow().getDecorView(), activity.getClass().getSimpleName() + "-dialog");
		}
	}

	private List<String> collect(View v, List<String> out) {
		if (!v.isShown()) return out;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) out.add(t + (v instanceof CompoundButton ? ((CompoundButton) v).isChecked() ? " [on]" : " [off]" : ""));
		} else if (v instanceof WebView && WebHost.page((WebView) v) != null) {
			out.add("[page] " + WebHost.page((WebView) v).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
		} else if (v.getContentDescription() != null) {
			out.add(v.getContentDescription().toString());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	private void picture(View root, String name) throws Exception {
		if (!Host.PICTURES || root.getWidth() == 0 || root.getHeight() == 0) return;
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File dir = new File("target/screens");
		dir.mkdirs();
		File f = new File(dir, String.format("%02d-%s.png", screens, name));
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   (picture " + f.getPath() + ")");
	}

	private boolean tap(Activity activity, String text) throws Exception {
		System.out.println("-- tap \"" + text + "\"");
		Dialog d = dialog();
		int eq = text.indexOf('=');
		if (eq > 0) {
			View field = find(d != null ? d.getWindow().getDecorView() : activity.getWindow().getDecorView(), text.substring(0, eq));
			if (!(field instanceof EditText)) return false;
			((EditText) field).setText(text.substring(eq + 1));
			return true;
		}
		View v = find(d != null ? d.getWindow().getDecorView() : activity.getWindow().getDecorView(), text);
		if (v != null) {
			View item = v;
			for (ViewParent p = v.getParent(); p instanceof View; item = (View) p, p = p.getParent())
				if (p instanceof Spinner) {
					return ((View) p).performClick();
				} else if (p instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) p;
					int pos = list.getPositionForView(item);
					return list.performItemClick(item, pos, list.getItemIdAtPosition(pos));
				}
			while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
			v.performClick();
			return true;
		}
		if (row(d != null ? d.getWindow().getDecorView() : activity.getWindow().getDecorView(), text)) return true;
		Menu menu = menu(activity);
		if (d == null && menu != null) for (int i = 0; i < menu.size(); i++)
			if (text.contentEquals(menu.getItem(i).getTitle())) return activity.onOptionsItemSelected(menu.getItem(i));
		return false;
	}

	/** The options menu, shown in the screen's Toolbar. */
	private Menu menu(Activity activity) {
		View v = activity.findViewById(R.id.toolbar);
		return v instanceof Toolbar ? ((Toolbar) v).getMenu() : shadowOf(activity).getOptionsMenu();
	}

	/** An indeterminate progress bar that shows on the screen or its dialog, and has not been waited for in vain. */
	private ProgressBar spinner(Activity activity) {
		ProgressBar bar = spinner(activity.getWindow().getDecorView());
		return bar != null || dialog() == null ? bar : spinner(dialog().getWindow().getDecorView());
	}

	private ProgressBar spinner(View v) {
		if (!v.isShown()) return null;
		if (v instanceof ProgressBar) return ((ProgressBar) v).isIndeterminate() && !endless.contains(v) ? (ProgressBar) v : null;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ProgressBar bar = spinner(((ViewGroup) v).getChildAt(i));
				if (bar != null) return bar;
			}
		return null;
	}

	/** It, or a view around it, takes taps. */
	private boolean tappable(View v) {
		for (Object p = v; p instanceof View; p = ((View) p).getParent())
			if (((View) p).isClickable() || p instanceof AdapterView) return true;
		return false;
	}

	/** A list row scrolled out of sight: the list scrolls to it and taps it. */
	private boolean row(View v, String text) {
		if (v instanceof AdapterView && !(v instanceof Spinner) && v.isShown()) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getCount(); i++) {
				String t = String.valueOf(list.getItemAtPosition(i));
				if (!t.equals(text) && !t.startsWith(text + "\n")) continue;
				list.setSelection(i);
				return list.performItemClick(null, i, list.getItemIdAtPosition(i));
			}
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (row(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	private View find(View v, String text) {
		if (!v.isShown()) return null;
		if ((v instanceof TextView && (text.contentEquals(((TextView) v).getText()) || ((TextView) v).getText().toString().startsWith(text + "\n")
				|| v instanceof EditText && text.contentEquals(((EditText) v).getHint()))
				|| v instanceof ImageView && text.equals(String.valueOf(v.getContentDescription()))) && tappable(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}
}
