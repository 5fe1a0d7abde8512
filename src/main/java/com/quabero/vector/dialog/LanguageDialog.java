/*
 * Lets the user pick the app language from a single-choice list and reports the chosen code to the
 * host activity. The preselected row comes from the language saved in SharedPref, or from the
 * device locale when nothing is saved. valueLanguage tracks the current choice as rows are tapped
 * and is sent through sendData.languageDialogResult on the positive button only. Row indices map
 * to codes in two places, the checked-row chain and the item listener, and both follow the row
 * order of R.array.string_array_language.
 */
package com.quabero.vector.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.quabero.vector.R;
import com.quabero.vector.util.SharedPref;

import java.util.Locale;

public class LanguageDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Starts as the saved or default code, so confirming without tapping a row reports that code
     * unchanged.
     */
    private String valueLanguage;
    public final static String LANGUAGE_HU = "hu";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] languageArray = getResources().getStringArray(R.array.string_array_language);
        // Row 0 stays checked when the code matches no branch. For example, a device locale of
        // "es" preselects English, but valueLanguage keeps "es", so confirming sends "es".
        int chekedLanguage = 0;
        SharedPref sp = new SharedPref(getActivity());
        String defLanguage = Locale.getDefault().getLanguage();
        String language = sp.getLanguage();
        // An empty saved value means no language has been chosen yet.
        if(language.length()<1)
            language=defLanguage;
        valueLanguage = language;

        // Locale.ENGLISH, GERMAN and FRENCH give "en", "de" and "fr" from toString.
        if (language.equals(Locale.ENGLISH.toString())) {
            chekedLanguage = 0;
        } else if (language.equals(Locale.GERMAN.toString())) {
            chekedLanguage = 1;
        } else if (language.equals(Locale.FRENCH.toString())) {
            chekedLanguage = 2;
        } else if (language.equals("pl")) {
            chekedLanguage = 3;
        } else if (language.equals("hr")) {
            chekedLanguage = 4;
        } else if (language.equals(LANGUAGE_HU)) {
            chekedLanguage = 5;
        } else if (language.equals("si")) {
            chekedLanguage = 6;
        } else if (language.equals("sr")) {
            chekedLanguage = 7;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_language_title)
                .setSingleChoiceItems(languageArray, chekedLanguage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping a row only updates valueLanguage, and the dialog stays open
                        // until a button is pressed; an index above 7 leaves the value unchanged.
                        if (which == 0)
                            valueLanguage = Locale.ENGLISH.toString();
                        if (which == 1)
                            valueLanguage = Locale.GERMAN.toString();
                        if (which == 2)
                            valueLanguage = Locale.FRENCH.toString();
                        if (which == 3)
                            valueLanguage = "pl";
                        if (which == 4)
                            valueLanguage = "hr";
                        if (which == 5)
                            valueLanguage = LANGUAGE_HU;
                        if (which == 6)
                            valueLanguage = "si";
                        if (which == 7)
                            valueLanguage = "sr";
                    }
                })
                .setPositiveButton(R.string.dialog_language_yes, this)
                .setNegativeButton(R.string.dialog_language_no, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The negative button closes the dialog without reporting.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            getDialog().cancel();
        } else {
            // The host activity, not a target fragment, must implement sendData; otherwise the
            // cast throws ClassCastException.
            sendData activity = (sendData) getActivity();
            activity.languageDialogResult(valueLanguage);
            getDialog().dismiss();
        }
    }

    public interface sendData {
        void languageDialogResult(String value);
    }
}
