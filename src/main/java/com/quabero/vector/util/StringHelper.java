package com.quabero.vector.util;

import android.content.Context;
import android.util.Patterns;

import com.quabero.vector.R;

import java.util.Locale;

/**
 * Text helpers for the order screens.
 */
public class StringHelper {

    /**
     * The currency sign of the chosen language (the device's when none is chosen), with a
     * leading space.
     */
    public static String getCurrency(Context context) {
        String language = new SharedPref(context).getLanguage();
        if (language.isEmpty()) {
            language = Locale.getDefault().getLanguage();
        }
        int id;
        switch (language) {
            case "hu":
                id = R.string.currency_forint;
                break;
            case "hr":
                id = R.string.currency_kuna;
                break;
            case "pl":
                id = R.string.currency_zloty;
                break;
            case "sr":
                id = R.string.currency_dinar;
                break;
            case "cs":
                id = R.string.currency_koruna;
                break;
            default:
                id = R.string.currency_euro;
        }
        return " " + context.getString(id);
    }

    /**
     * Groups the digits of a mileage by thousands with dots: "12345" shows as "12.345". Text that
     * is not all digits is returned as it is.
     */
    public static String formatMilage(String mileage) {
        if (mileage == null || !mileage.matches("\\d+")) {
            return mileage;
        }
        StringBuilder sb = new StringBuilder(mileage);
        for (int i = sb.length() - 3; i > 0; i -= 3) {
            sb.insert(i, '.');
        }
        return sb.toString();
    }

    public static boolean validateEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
