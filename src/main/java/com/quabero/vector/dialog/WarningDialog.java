/*
 * One confirmation dialog serves four kinds of warning, chosen by which argument keys are present.
 * onCreate copies the arguments into fields. onCreateDialog shows either confirmMessage alone or
 * message followed by a question. onClick then selects a target fragment interface by testing keys
 * in a fixed order and sends the button code with the matching values.
 */
package com.quabero.vector.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.quabero.vector.R;

public class WarningDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private int newPosition;
    private int oldPosition;
    private String message;
    private String mileage;
    private Bundle args;
    private String confirmMessage;
    private boolean print;
    private boolean email;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is kept because onClick tests whether keys are present, which the defaults
        // below would hide.
        args = getArguments();
        newPosition = args.getInt("newPosition", 0);
        oldPosition = args.getInt("oldPosition", 0);
        message = args.getString("message", "");
        confirmMessage = args.getString("confirmMessage", "");
        mileage = args.getString("mileage", "");
        print = args.getBoolean("print", false);
        email = args.getBoolean("email", false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // An empty or absent message shows confirmMessage alone, without the question. Otherwise
        // the message and the question appear on two lines and confirmMessage is not shown.
        builder.setTitle(R.string.dialog_warning_title)
                .setMessage("".equals(message) ? confirmMessage : message + "\n" + getString(R.string.dialog_warning_message_question))
                .setPositiveButton(R.string.dialog_warning_yes, this)
                .setNegativeButton(R.string.dismiss, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The order decides the callback. "print" without "confirmMessage" goes here; "print" with
        // "confirmMessage" and no "mileage" or "oldPosition" reaches the last branch. With none of
        // these keys no callback runs, but the dialog still closes.
        if (args.containsKey("print") && !args.containsKey("confirmMessage")) {
            OnWarningDialogClick frag = (OnWarningDialogClick) getTargetFragment();
            frag.onWarningDialogClick(which, print, email);
        } else if (args.containsKey("mileage")) {
            // "mileage" wins over "oldPosition" when both keys are present.
            OnMileageWarningDialogClick frag = (OnMileageWarningDialogClick) getTargetFragment();
            frag.onMileageWarningDialogClick(which, mileage);
        } else if (args.containsKey("oldPosition")) {
            OnTabChangeDialogClick frag = (OnTabChangeDialogClick) getTargetFragment();
            frag.onTabChangeDialogClick(which, newPosition, oldPosition);
        } else if (args.containsKey("confirmMessage")) {
            // Each branch casts getTargetFragment to its own interface, so the target must
            // implement the one matching the supplied keys.
            OnFieldsChangedDialogClick frag = (OnFieldsChangedDialogClick) getTargetFragment();
            frag.onFieldsChangedDialogClick(which, print, email);
        }

        // The negative button cancels, while the other buttons dismiss.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            getDialog().cancel();
        } else {
            getDialog().dismiss();
        }
    }

    public interface OnWarningDialogClick {
        void onWarningDialogClick(int which, boolean print, boolean email);
    }

    public interface OnMileageWarningDialogClick {
        void onMileageWarningDialogClick(int which, String mileage);
    }

    public interface OnTabChangeDialogClick {
        void onTabChangeDialogClick(int which, int newPosition, int oldPosition);
    }

    public interface OnFieldsChangedDialogClick {
        void onFieldsChangedDialogClick(int which, boolean print, boolean email);
    }

}
