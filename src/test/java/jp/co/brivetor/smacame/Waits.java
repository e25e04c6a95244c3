package jp.co.brivetor.smacame;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The tests' waits for the app's threads, the simulated cameras (stubs/) and the local servers: they look in 50 ms
 * steps, running the main looper before each look, up to 30 s of real time, for a slow or loaded machine.
 */
final class Waits {
	static final int SECONDS = 30;

	/** Runs the main looper until the condition holds. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		until(condition, SECONDS);
	}

	/** As until, up to the seconds given. */
	static void until(BooleanSupplier condition, int seconds) throws InterruptedException {
		waitFor(condition::getAsBoolean, Duration.ZERO, seconds);
	}

	/** As until, the main looper's clock going on 50 ms a step, for the app's timers. */
	static void ticking(BooleanSupplier condition) throws InterruptedException {
		waitFor(condition::getAsBoolean, Duration.ofMillis(50), SECONDS);
	}

	/** Runs the main looper until the supplier gives something other than null or false, and gives that. */
	static <T> T waitFor(Supplier<T> got) throws InterruptedException {
		return waitFor(got, Duration.ZERO, SECONDS);
	}

	private static <T> T waitFor(Supplier<T> got, Duration clock, int seconds) throws InterruptedException {
		for (long end = System.currentTimeMillis() + seconds * 1000L; ; ) {
			shadowOf(Looper.getMainLooper()).idleFor(clock);
			T t = got.get();
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			if (System.currentTimeMillis() > end) throw new AssertionError("still waiting after " + seconds + " s");
			Thread.sleep(50);
		}
	}

	/** Whether the toast was shown, also when a later one followed it before the test looked. */
	static boolean toasted(int id) {
		return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(id));
	}
}
