/*
 * The dialog builds a confirmation alert for logging out and hands every button press to the
 * activity hosting it. The activity alone acts on the choice; the fragment holds nothing between
 * calls.
 */
package com.quabero.vector.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.quabero.vector.R;

/**
 * Asks before logging out while an order is open. The hosting activity must implement
 * OnLogoutDialogClick and gets the button pressed.
 */
public class LogoutDialog extends DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // This fragment is the listener for both buttons, so which carries BUTTON_POSITIVE for the
        // logout button and BUTTON_NEGATIVE for the other.
        builder.setTitle(R.string.dialog_logout_title)
                .setMessage(R.string.dialog_logout_message)
                .setPositiveButton(R.string.dialog_logout_yes, this)
                .setNegativeButton(R.string.dialog_logout_no, this);
        return builder.create();
    }

    /**
     * The activity is cast at each click; an activity without OnLogoutDialogClick makes this throw
     * ClassCastException.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((OnLogoutDialogClick) getActivity()).onLogoutDialogClick(which);
    }

    public interface OnLogoutDialogClick {
        void onLogoutDialogClick(int which);
    }
}
