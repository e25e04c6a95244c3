/*
 * Shows one image from a content URI passed in the "uri" extra, titled with the optional
 * "dev_nickname" extra. It decodes the whole stream into a bitmap, places it in the centre of the
 * display, and offers a share action that sends the same URI to other apps. The launching intent
 * must carry extras with "uri". A missing bundle or key fails during onCreate.
 */
package jp.co.brivetor.smacame;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;

import java.io.IOException;
import java.io.InputStream;

public class PhotoViewerActivity extends BaseCompatActivity {
    
    private static final String MYME_TYPE_JPG = "image/jpeg";

    private Uri                 mUri;
    private static final int    OPT_MENU_ITEM_SHARE = Menu.FIRST;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_launcher);

        System.gc();
        Bundle extras = getIntent().getExtras();

        mUri = Uri.parse(extras.getString("uri"));
        String name = extras.getString("dev_nickname");
        if (name != null) {
            toolbar.setTitle(name);
        }
        toolbar.setBackgroundColor(0xFFdddddd);

        setSupportActionBar(toolbar);

        TouchImageView imageView = findViewById(R.id.img_view);

        ContentResolver cr = getApplicationContext().getContentResolver();
        // try-with-resources closes the stream whether or not decoding succeeds.
        try (InputStream in = cr.openInputStream(mUri)) {
            // The centering below reads the view's drawable; content that does not open or
            // decode sets none and leaves the view empty.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            imageView.setImageBitmap(bitmap);
        } catch (IOException e) {
            Log.e("SmaCame", "decodeStream error", e);
        }

        Display dsp = getWindowManager().getDefaultDisplay();
        int dspW = dsp.getWidth();
        int dspH = dsp.getHeight();
        Drawable dw = imageView.getDrawable();
        // Skips positioning when nothing was decoded, so the view stays empty and no matrix is
        // set.
        if (dw == null) return;

        int imgW = dw.getIntrinsicWidth();
        int imgH = dw.getIntrinsicHeight();

        // The subtraction and division run in int before widening, so odd differences lose half a
        // pixel. On a 1080x1920 display an 800x600 image lands at (140, 660). An image larger than
        // the display gets negative offsets and is shifted up or left.
        float imgX = (dspW - imgW) / 2;
        float imgY = (dspH - imgH) / 2;

        Matrix matrix = new Matrix();
        matrix.postTranslate(imgX, imgY);
        imageView.setImageMatrix(matrix);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.add(Menu.NONE, OPT_MENU_ITEM_SHARE, Menu.FIRST, R.string.optShare);
        item.setIcon(android.R.drawable.ic_menu_share);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
        case OPT_MENU_ITEM_SHARE:
            ShareCompat.IntentBuilder intentBld = ShareCompat.IntentBuilder.from(this);
            // Shares the URI the viewer was opened with and always labels it image/jpeg, whatever
            // format the content really has.
            intentBld.setStream(mUri);
            intentBld.setType(MYME_TYPE_JPG);
            intentBld.startChooser();
            
            break;
        }
        
        // The share case still falls through to the superclass, so its return value decides
        // whether the event counts as handled.
        return super.onOptionsItemSelected(item);
    }

}
