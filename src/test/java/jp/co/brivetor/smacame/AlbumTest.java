/*
 * Checks the snapshot album against a folder holding two real JPEG files. The grid lists both,
 * with the later name at position 0, and tapping that item starts the viewer on that file. A
 * confirmed long press deletes only that file and shrinks the grid to one item. Along the way it
 * checks, through isOpen, that the thumbnails and the full image leave no snapshot file open, and
 * that a viewer started again on the deleted file still sets up.
 */
package jp.co.brivetor.smacame;

import static jp.co.brivetor.wave.WaveTest.isOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** J17: the album of a camera lists its snapshot folder, opens a snapshot and deletes one on a long press. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
	/**
	 * Names the camera's folder under SmaCame and is passed as the "snap" extra.
	 */
	private static final String UID = "UID0000000000000001";

	/**
	 * Writes a blank 64x48 RGB image as JPEG, so the file decodes as a real image and the drawable
	 * assertions below have something to show.
	 */
	private static File snapshot(File folder, String name) throws Exception {
		File file = new File(folder, name);
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	@Test
	public void listsSnapshotsAndDeletesLongPressedOne() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "SmaCame/" + UID);
		folder.mkdirs();
		// The two names sort one before the other; the album puts the later one first, so position
		// 0 below is "newer".
		File older = snapshot(folder, "20250101_080000.jpg");
		File newer = snapshot(folder, "20250102_080000.jpg");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GridViewGalleryActivity.class)
				.putExtra("dev_nickname", "Porch").putExtra("images_path", folder.getPath()).putExtra("snap", UID);
		// setup() drives the activity through create, start and resume, so the grid's adapter is
		// filled before it is read.
		GridViewGalleryActivity album = Robolectric.buildActivity(GridViewGalleryActivity.class, intent).setup().get();
		GridView grid = album.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		// Thumbnails reach the grid through the main looper; idling it first makes child 1's
		// drawable present when asserted.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(((ImageView) grid.getChildAt(1)).getDrawable());
		assertFalse("a snapshot is left open", isOpen(newer) || isOpen(older));

		// Position 0 is the newer snapshot, as the "uri" extra of the started intent shows on the
		// next lines.
		grid.performItemClick(null, 0, 0);
		Intent view = shadowOf(album).getNextStartedActivity();
		assertTrue(view.getStringExtra("uri").endsWith(newer.getName()));
		// Builds the viewer from the very intent the album started, so it opens the file the album
		// chose.
		PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, view).setup().get();
		assertNotNull(((ImageView) viewer.findViewById(R.id.img_view)).getDrawable());
		assertFalse("the snapshot is left open", isOpen(newer));

		// The long press opens a confirmation dialog; deleting happens only after its positive
		// button is clicked.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the deletion and the adapter refresh finish before the file and the count
		// are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(newer.exists());
		assertTrue(older.exists());
		assertEquals(1, grid.getAdapter().getCount());
		// the viewer of a snapshot gone meanwhile shows nothing
		Robolectric.buildActivity(PhotoViewerActivity.class, view).setup();
	}
}
