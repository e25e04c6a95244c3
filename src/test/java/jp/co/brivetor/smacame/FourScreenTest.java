/*
 * Registers three cameras, opens the four-screen activity, and checks that the first three
 * containers each hold a PlayOneCameraFragment. Each of those shows its camera's name, in
 * registration order, and the fourth container holds a NoCameraFragment.
 */
package jp.co.brivetor.smacame;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The four-screen view: one live view per registered camera, the slots left over show no camera. */
@RunWith(RobolectricTestRunner.class)
public class FourScreenTest {
	@Test
	public void oneSlotPerCameraThenNoCamera() {
		String[] names = { "Living room", "Garden", "Porch" };
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		// The ids end in 1, 2 and 3, matching the order of the names.
		for (int i = 0; i < 3; i++) db.addDevice(names[i], "SIMCAM0000000000000" + (i + 1), "", "", "admin", "123456", 3, 0);

		ActivityController<LiveView4ScreenActivity> screen = Robolectric.buildActivity(LiveView4ScreenActivity.class).setup();
		LiveView4ScreenActivity four = screen.get();
		FragmentManager fm = four.getSupportFragmentManager();
		// Containers in slot order; slot i is expected to show the camera registered i-th.
		int[] slots = { R.id.fragment_container_1, R.id.fragment_container_2, R.id.fragment_container_3 };
		for (int i = 0; i < 3; i++) {
			Fragment live = fm.findFragmentById(slots[i]);
			assertEquals(PlayOneCameraFragment.class, live.getClass());
			assertEquals(names[i], ((TextView) four.findViewById(slots[i]).findViewById(R.id.txtNickName)).getText().toString());
		}
		assertEquals(NoCameraFragment.class, fm.findFragmentById(R.id.fragment_container_4).getClass());
		screen.pause().stop().destroy();
	}
}
