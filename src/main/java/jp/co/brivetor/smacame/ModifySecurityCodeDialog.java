/*
 * Builds an alert dialog whose content view is inflated from the modify_security_code layout and
 * whose title is the string passed in.
 */
package jp.co.brivetor.smacame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class ModifySecurityCodeDialog extends AlertDialog {
    protected ModifySecurityCodeDialog(Context context, String title) {
        super(context);

        LayoutInflater inflater =
                (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.modify_security_code, null);
        super.setView(layout);
        
        setTitle(title);
    }
}
