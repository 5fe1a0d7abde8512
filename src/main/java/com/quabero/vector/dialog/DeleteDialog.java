/*
 * Asks the user to confirm clearing one labelled field, reading the label and key from the
 * arguments in onCreate. Either button sends the target fragment the button code and a one-entry
 * map from the key to an empty string, then closes the dialog.
 */
package com.quabero.vector.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.quabero.vector.R;

import java.util.HashMap;
import java.util.Map;

public class DeleteDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private String label;
    private String key;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an arguments bundle; a missing "label" or "key" entry yields null.
        label = getArguments().getString("label");
        key = getArguments().getString("key");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The label is formatted into the delete message resource.
        builder.setTitle(R.string.dialog_field_delete_title)
                .setMessage(getString(R.string.dialog_field_delete_message, label))
                .setPositiveButton(R.string.dialog_field_delete_yes, this)
                .setNegativeButton(R.string.dialog_field_delete_no, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        OnDeleteDialogClick frag = (OnDeleteDialogClick) getTargetFragment();
        // HashMap accepts a null key, so a missing "key" argument still produces a one-entry map.
        Map<String, String> customerData = new HashMap<String, String>();
        customerData.put(key, "");
        // Sent for both buttons; the receiver uses which to decide whether to clear the field.
        frag.onDeleteDialogClick(which, customerData);

        if (which == DialogInterface.BUTTON_NEGATIVE) {
            getDialog().cancel();
        } else {
            getDialog().dismiss();
        }
    }

    public interface OnDeleteDialogClick {
        void onDeleteDialogClick(int which, Map<String, String> customerData);
    }
}
