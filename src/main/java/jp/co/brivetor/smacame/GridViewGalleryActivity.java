/*
 * Shows a grid of photo thumbnails from two sources and lets the user open or delete them.
 * onCreate reads the intent extras, loads album image URIs through SmaAlbum in query, lists a
 * directory in setImagesPath, and binds ImageAdapter to the GridView. IMAGE_FILES and IMAGE_URIS
 * are the shared state: on Android Q and later the grid follows IMAGE_URIS, while earlier versions
 * use IMAGE_FILES. A tap starts PhotoViewerActivity with a URI string. A long press asks for
 * confirmation and then deletes through the adapter, which also drops the matching MediaStore row.
 */
package jp.co.brivetor.smacame;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GridViewGalleryActivity extends BaseCompatActivity {

    private static final String TAG = "SmaCame";

    private String imagesPath;

    private ImageAdapter imageAdapter;
    private GridView gridview;

    private static final int DEFAULT_LIST_SIZE = 20;
    /**
     * Holds "path/name" strings in descending name order. Before Q a grid position indexes this
     * list directly. On Q and later its entries line up with the tail of IMAGE_URIS.
     */
    final List<String> IMAGE_FILES = new ArrayList<>(DEFAULT_LIST_SIZE);
    private String dev_nickname = null;

    /**
     * On Q and later this is the grid's data. query replaces it with SmaAlbum's list, and then
     * setImagesPath appends one FileProvider URI per IMAGE_FILES entry, in the same order.
     */
    List<Uri> IMAGE_URIS = new ArrayList<>(DEFAULT_LIST_SIZE);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        // The extras supply dev_nickname (used as the toolbar title and passed to the viewer),
        // images_path (the directory to list) and snap (the id handed to SmaAlbum).
        Bundle bundle = this.getIntent().getExtras();
        setContentView(R.layout.gridviewgalleryactivity);


        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_launcher);
        this.dev_nickname = bundle.getString("dev_nickname");
        if( dev_nickname != null ){
            toolbar.setTitle( dev_nickname );
        }
        toolbar.setBackgroundColor(0xFFDDDDDD);

        this.setSupportActionBar(toolbar);

        imagesPath = bundle.getString("images_path");

        String uid = bundle.getString("snap");
        // query must run before setImagesPath. query swaps in a new IMAGE_URIS list, so calling it
        // afterwards would discard the file URIs that setImagesPath appends.
        query(uid);
        setImagesPath(imagesPath);
        imageAdapter = new ImageAdapter(this);

        gridview = findViewById(R.id.gridview);
        gridview.setAdapter(imageAdapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(GridViewGalleryActivity.this, PhotoViewerActivity.class);
                intent.putExtra("dev_nickname", dev_nickname);
                String filePath;
                // On Q and later the position indexes IMAGE_URIS, album entries included. Earlier
                // versions index IMAGE_FILES and wrap the path in a FileProvider URI so the viewer
                // can open it.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    intent.putExtra("uri", IMAGE_URIS.get(position).toString());
                }
                else {
                    filePath = IMAGE_FILES.get(position);
                    intent.putExtra("uri",
                            FileProvider.getUriForFile(GridViewGalleryActivity.this, "jp.co.brivetor.smacame.fileprovider", new File(filePath)).toString());
                }
                startActivity(intent);
            }
        });

        gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(final AdapterView<?> parent,
                                           final View view, final int position, final long id) {
                DialogInterface.OnClickListener deleteSnapshotListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Keeps the list mutation and notifyDataSetChanged on the
                                        // main thread, where adapter changes have to happen.
                                        GridViewGalleryActivity.this.runOnUiThread(
                                                new Runnable() {
                                                    public void run() {
                                                        imageAdapter.deleteImageAtPosition(
                                                                position);
                                                    }
                                                }
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };
                AlertDialog.Builder ad = new AlertDialog.Builder(GridViewGalleryActivity.this);
                ad.setMessage(getResources().getString(R.string.dlgAreYouSureToDeleteThisSnapshot));
                ad.setPositiveButton( getResources().getString(R.string.dlgDeleteSnapshotYes) , deleteSnapshotListener);
                ad.setNegativeButton( getResources().getString(R.string.dlgDeleteSnapshotNo ) , deleteSnapshotListener);
                ad.show();
                // Returning true consumes the long press, so the item-click listener does not also
                // open the viewer.
                return true;
            }
        });
    }

    /**
     * Fully decodes every listed file and removes any that BitmapFactory returns null for. Only
     * IMAGE_FILES changes; IMAGE_URIS is left as it was.
     */
    public final void removeCorruptImage() {
        for (Iterator<String> it = IMAGE_FILES.iterator(); it.hasNext();) {
            String imagePath = it.next();
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap == null) // check for NULL
                it.remove();
        }
    }

    /**
     * Rebuilds IMAGE_FILES from the directory listing. The method is synchronized, so two calls
     * cannot interleave their clear and add steps.
     */
    public final synchronized void setImagesPath(String path) {
        IMAGE_FILES.clear();
        File file = new File(path);
        String files[] = file.list();
        int size = 0;
        // File.list() returns null when the path is not a readable directory. In that case size
        // stays 0 and IMAGE_FILES stays empty.
        if (files != null)
            size = files.length;
        if (size > 0) {
            // Descending name order, e.g. c.jpg, b.jpg, a.jpg; IMAGE_URIS gets the same order.
            Arrays.sort(files, Collections.reverseOrder());
            for (String image : files) {
                Log.d(TAG, "ImagesPath::" + path + "/" + image);
                IMAGE_FILES.add(path + "/" + image);
                // The URI is appended after whatever query already put in IMAGE_URIS. This method
                // never clears that list.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    Uri uri = FileProvider.getUriForFile(GridViewGalleryActivity.this, "jp.co.brivetor.smacame.fileprovider", new File(path + "/" + image));
                    IMAGE_URIS.add(uri);
                }
            }
        }
    }

    /**
     * Finds the MediaStore image row whose _data column equals the file's canonical path and
     * deletes it by _id, so the gallery no longer lists the file. Only the first matching row is
     * removed, and no match means nothing is deleted. If getCanonicalPath throws, the error is
     * logged and nothing is deleted.
     */
    private void deleteImageGallery(File file) {
        try {
            String canonicalPath = file.getCanonicalPath();
            String[] mediaStoreImagesMediaProjection = { "_id", "_data" };
            Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    mediaStoreImagesMediaProjection,
                    "_data" + " = ?", new String[] { canonicalPath }, null);

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex("_id");

                // Builds EXTERNAL_CONTENT_URI with the row id appended as the last path segment,
                // which is the form ContentResolver.delete needs to address a single image.
                Uri uri = ContentUris.appendId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        .buildUpon(), cursor.getLong(columnIndex))
                        .build();
                ContentResolver cr = getContentResolver();
                cr.delete(uri, null, null);
            }
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
    }

    class Image {
        private final Uri uri;
        private final String name;
        private final int is_pending;
        private final String relative_path;
        private final String volume_name;
        private final int is_private;

        public Image(Uri uri, String name, int is_pending, String relative_path, String volume_name, int is_private) {
            this.uri = uri;
            this.name = name;
            this.is_pending = is_pending;
            this.relative_path = relative_path;
            this.volume_name = volume_name;
            this.is_private = is_private;
        }
    }

    private void query(String uid) {
        // Replaces IMAGE_URIS with the album's list for this uid. setImagesPath then appends to
        // that returned list.
        SmaAlbum smaAlbum = new SmaAlbum(this, uid);
        IMAGE_URIS = smaAlbum.getImageList();
    }

    /**
     * getCount follows IMAGE_URIS on Q and later and IMAGE_FILES before that. getItem and
     * getItemId return fixed placeholders because the listeners work only with positions.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                return IMAGE_URIS.size();
            }
            else {
                return IMAGE_FILES.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A file-path-only form of getView that reads IMAGE_FILES on every version, with the same
         * sizing and fallback steps.
         */
        public View getView_FILES(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(mContext);
                imageView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, 160));
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }
            Bitmap baseBitmap = null;
            // Get bitmap info, but notice that bitmap is null now
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(IMAGE_FILES.get(position), options);
            // The first decode only fills outWidth and outHeight. For a 4000x3000 photo the result
            // is max(12, 12) = 12, which the decoder rounds down to 8, giving 500x375. A 300x200
            // image gives 0, which the decoder treats as 1 (no scaling).
            int sample_val = Math.max(options.outWidth / 320, options.outHeight / 240);
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample_val;
            baseBitmap = BitmapFactory.decodeFile(IMAGE_FILES.get(position),
                    options);
            // If this entry cannot be decoded, the loop tries entries from the last one backwards
            // and shows the first one that decodes. If none decode, the cell is set to null and
            // shows nothing.
            if (baseBitmap == null) {
                for (int i = this.getCount() - 1; i >= 0; i--) {
                    baseBitmap = BitmapFactory
                            .decodeFile(IMAGE_FILES.get(i), options);
                    if (baseBitmap != null)
                        break;
                }
            }
            imageView.setImageBitmap(baseBitmap);
            return imageView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(mContext);
                imageView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, 160));
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }
            Bitmap baseBitmap = null;
            // Get bitmap info, but notice that bitmap is null now
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            ContentResolver contentResolver = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                contentResolver = getApplicationContext().getContentResolver();
                // On Q and later the stream is opened twice because the bounds-only decode
                // consumes it. An IOException here leaves outWidth and outHeight at -1.
                try (InputStream in = contentResolver.openInputStream(IMAGE_URIS.get(position))) {
                    BitmapFactory.decodeStream(
                            in,
                            null,
                            options);
                } catch (IOException e) {
                    Log.e(TAG, "decodeStream error", e);
                }
            }
            else {
                BitmapFactory.decodeFile(IMAGE_FILES.get(position), options);
            }
            // When the bounds decode failed, both terms are -1/320 and -1/240, which are both 0,
            // so inSampleSize 0 is used and treated as 1.
            int sample_val = Math.max(options.outWidth / 320, options.outHeight / 240);
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample_val;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                try (InputStream in = contentResolver.openInputStream(IMAGE_URIS.get(position))) {
                    baseBitmap = BitmapFactory.decodeStream(
                            in,
                            null,
                            options);
                } catch (IOException e) {
                    Log.e(TAG, "decodeStream error", e);
                    baseBitmap = null;
                }
            }
            else {
                baseBitmap = BitmapFactory.decodeFile(IMAGE_FILES.get(position), options);
            }
            // This has the same backward fallback as getView_FILES. It reads IMAGE_URIS on Q and
            // later and IMAGE_FILES otherwise, and breaks at the first bitmap that decodes.
            if (baseBitmap == null) {
                for (int i = this.getCount() - 1; i >= 0; i--) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        try (InputStream in = contentResolver.openInputStream(IMAGE_URIS.get(i))) {
                            baseBitmap = BitmapFactory.decodeStream(
                                    in,
                                    null,
                                    options);
                        } catch (IOException e) {
                            Log.e(TAG, "decodeStream error", e);
                        }
                    }
                    else {
                        baseBitmap = BitmapFactory.decodeFile(IMAGE_FILES.get(i), options);
                    }
                    if (baseBitmap != null) {
                        break;
                    }
                }
            }
            imageView.setImageBitmap(baseBitmap);
            return imageView;
        }

        /**
         * Deletes by grid position. The entry is removed and the grid refreshed even when
         * File.delete() fails, and the return value reports that result.
         */
        public final boolean deleteImageAtPosition(int index) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // The grid shows IMAGE_URIS: SmaAlbum's MediaStore entries, then one per IMAGE_FILES entry.
                Uri uri = IMAGE_URIS.remove(index);
                // Turns a grid index into an IMAGE_FILES index by subtracting the album count.
                // Example: 3 album URIs and 5 files give 8 entries, and after the remove 7 are
                // left. 7 + 1 - 5 = 3, so grid index 4 becomes file index 1, while grid index 2
                // becomes -1.
                index -= IMAGE_URIS.size() + 1 - IMAGE_FILES.size();
                if (index < 0) {
                    this.notifyDataSetChanged();
                    // A negative index means the entry came from the album. It is deleted through
                    // the ContentResolver, and the result is true only if at least one row was
                    // removed.
                    return getContentResolver().delete(uri, null, null) > 0;
                }
            }
            String filename = IMAGE_FILES.get(index);
            File fileToDelete = new File(filename);
            boolean isSuccess = fileToDelete.delete();
            // refresh image list
            IMAGE_FILES.remove(index);
            this.notifyDataSetChanged();
            // After the file itself is deleted, the MediaStore row that still points at its path
            // is deleted as well.
            deleteImageGallery(fileToDelete);
            return isSuccess;
        }
    }
}
