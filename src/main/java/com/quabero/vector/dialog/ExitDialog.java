/*
 * The dialog builds a two-button alert and forwards each press unchanged to the activity it is
 * attached to. It keeps no state and decides nothing itself.
 */
package com.quabero.vector.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.quabero.vector.R;

/**
 * Asks before leaving an order with unsaved changes. The hosting activity must implement
 * OnExitDialogClick and gets the button pressed.
 */
public class ExitDialog extends DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Both buttons use this fragment as their listener, so onClick tells them apart only by
        // which: BUTTON_POSITIVE for yes, BUTTON_NEGATIVE for no.
        builder.setTitle(R.string.dialog_exit_title)
                .setMessage(R.string.dialog_exit_message)
                .setPositiveButton(R.string.dialog_exit_yes, this)
                .setNegativeButton(R.string.no, this);
        return builder.create();
    }

    /**
     * The cast throws ClassCastException when the attached activity does not implement
     * OnExitDialogClick.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((OnExitDialogClick) getActivity()).onExitDialogClick(which);
    }

    /**
     * Implemented by the host activity, which decides what each button does.
     */
    public interface OnExitDialogClick {
        void onExitDialogClick(int which);
    }
}
