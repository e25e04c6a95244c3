package jp.co.brivetor.smacame;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The snapshots of one camera that are kept in the shared MediaStore (Android Q and later): the images in
 * Pictures/SmaCame/&lt;uid&gt;/, newest first. Snapshot files in the album folder itself are not listed here;
 * GridViewGalleryActivity appends those after this list.
 */
public class SmaAlbum {
    private final Context mContext;
    private final String mUid;

    public SmaAlbum(Context context, String uid) {
        mContext = context;
        mUid = uid;
    }

    /** Content URIs of the camera's MediaStore snapshots; an empty, mutable list below Q or when there are none. */
    public List<Uri> getImageList() {
        List<Uri> list = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return list;
        }
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // "/SmaCame/" is PlayOneCameraFragment.SNAP_SHOT_FOLDER
        String[] folder = { Environment.DIRECTORY_PICTURES + "/SmaCame/" + mUid + "/" };
        try (Cursor cursor = mContext.getContentResolver().query(images, new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.RELATIVE_PATH + " = ?", folder, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                list.add(ContentUris.withAppendedId(images, cursor.getLong(0)));
            }
        }
        return list;
    }
}
