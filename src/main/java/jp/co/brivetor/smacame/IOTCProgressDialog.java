package jp.co.brivetor.smacame;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.MotionEvent;

/**
 * Progress dialog whose static show() keeps at most one instance on screen at a time.
 */
public class IOTCProgressDialog extends ProgressDialog {

    public IOTCProgressDialog(Context context) {
        super(context);
    }

    /**
     * A static reference to the progress dialog.
     */
    private static IOTCProgressDialog instance;

    /**
     * Shows a general-purpose progress dialog.
     *
     * @param context        The context to display this dialog in.
     * @param title          The title of the dialog.
     * @param message        The message of the dialog.
     * @param indeterminate  If true, the progress dialog is set to indeterminate style.
     * @param cancelable     If true, the dialog is cancellable.
     * @return               A new instance of the progress dialog.
     */
    public static IOTCProgressDialog show(Context context, CharSequence title,
                                       CharSequence message, boolean indeterminate, boolean cancelable) {
        // If we already have a progress dialog, remove it.
        if (instance != null) {
            // Dismissing the previous dialog first means a second show() replaces it instead of
            // stacking another dialog on top.
            instance.dismiss();
        }

        // The static reference always points at the most recently shown dialog, which is also the
        // one returned to the caller.
        instance = new IOTCProgressDialog(context);
        if (message != null) {
            instance.setMessage(message);
        }
        if (title != null) {
            instance.setTitle(title);
        }
        instance.setCancelable(cancelable);
        instance.setIndeterminate(indeterminate);
        instance.show();
        return instance;
    }

    /**
     * Prevent touch events to propagate to the views under the progress dialog.
     *
     * @see android.app.Dialog#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

}
