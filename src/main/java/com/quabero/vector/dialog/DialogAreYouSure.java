/*
 * Prepares an AlertDialog.Builder with a help icon, an "are you sure" title and a cancel button
 * whose listener does nothing, so tapping it only closes the dialog.
 */
package com.quabero.vector.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.quabero.vector.R;

public class DialogAreYouSure {

    private AlertDialog.Builder builder;

    public DialogAreYouSure(Context context) {
        builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_help_black_24dp);
        builder.setTitle(R.string.msg_are_you_sure);
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });
    }

    /**
     * Returns the same builder instance each time, so anything added to it affects every dialog it
     * creates afterwards.
     */
    public AlertDialog.Builder getBuilder() {
        return builder;
    }

}
