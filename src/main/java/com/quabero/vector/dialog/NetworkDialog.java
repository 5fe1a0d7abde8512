/*
 * Edits four connection settings (DMS, IP, port and a parameter) that are kept in SharedPref.
 * onCreateDialog fills the fields from the stored values. Saving happens through saveSettings,
 * reached either from the positive button or from the send action on the port field's keyboard.
 * Empty fields leave their stored value untouched. The window resizes for the soft keyboard, and
 * the keyboard is hidden once the dialog closes.
 */
package com.quabero.vector.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quabero.vector.R;
import com.quabero.vector.util.SharedPref;

public class NetworkDialog extends DialogFragment implements DialogInterface.OnClickListener, TextView.OnEditorActionListener {
    private View root;
    private EditText editTextDms;
    private EditText editTextIp;
    private EditText editTextPort;
    private EditText editTextParameter;
    /**
     * Created in onCreateDialog and reused by saveSettings, so saving relies on the dialog having
     * been built first.
     */
    private SharedPref sp;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        sp = new SharedPref(getActivity());
        root = getActivity().getLayoutInflater().inflate(R.layout.dialog_network, null);
        editTextDms = (EditText) root.findViewById(R.id.editTextDms);
        editTextIp = (EditText) root.findViewById(R.id.editTextIp);
        editTextPort = (EditText) root.findViewById(R.id.editTextPort);
        editTextParameter = (EditText) root.findViewById(R.id.editTextParameter);

        editTextDms.setText(sp.getDMS());
        editTextIp.setText(sp.getIP());
        editTextPort.setText(sp.getPort());
        editTextParameter.setText(sp.getParameter());

        // Only the port field gets the editor listener, so only its keyboard send action saves.
        editTextPort.setOnEditorActionListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(root)
                .setTitle(R.string.dialog_network_title)
                .setPositiveButton(R.string.dialog_network_yes, this)
                .setNegativeButton(R.string.dialog_network_no, this);
        Dialog dialog = builder.create();
        // ADJUST_RESIZE shrinks the dialog window while the soft keyboard is up, so the fields
        // stay reachable.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int buttonId) {
        // Every button except the negative one saves, not only the positive one.
        switch (buttonId) {
            case Dialog.BUTTON_NEGATIVE:
                // Cancels first, then hides the keyboard, so the dialog is closed even if hiding
                // the keyboard fails.
                getDialog().cancel();
                hideKeyboard();
                break;
            default:
                saveSettings();
                break;

        }
    }

    private void saveSettings() {
        String valueDms = editTextDms.getText().toString();
        String valueIp = editTextIp.getText().toString();
        String valuePort = editTextPort.getText().toString();
        String valueParameter = editTextParameter.getText().toString();
        // A field cleared to empty does not erase the stored setting; a blank IP field keeps the
        // previously saved IP.
        if (valueDms != null && !valueDms.isEmpty())
            sp.setDMS(valueDms);
        if (valueIp != null && !valueIp.isEmpty())
            sp.setIP(valueIp);
        if (valuePort != null && !valuePort.isEmpty())
            sp.setPort(valuePort);
        if (valueParameter != null && !valueParameter.isEmpty())
            sp.setParameter(valueParameter);
        // Closes the dialog after storing, whichever path called this method.
        getDialog().dismiss();
        hideKeyboard();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns false in every case, so the action is not reported as consumed even after
        // saving.
        boolean handle = false;
        if (actionId == EditorInfo.IME_ACTION_SEND && v.getId() == editTextPort.getId()) {
            saveSettings();
        }
        return handle;
    }

    private void hideKeyboard() {
        // getActivity or getCurrentFocus can return null, for example when no view has focus; the
        // catch logs the failure instead of crashing.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
