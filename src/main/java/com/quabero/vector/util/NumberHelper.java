package com.quabero.vector.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class NumberHelper {

    /**
     * Parses string representation of number
     * 
     * @param strValue
     * @return double representation of string number value
     */
    public static double parse(String strValue) {

        double value = 0;
        if (strValue != null && !strValue.isEmpty()) {
            if (strValue.contains(",")) {
                strValue = strValue.replaceAll(",", ".");
            }

            try {
                value = Double.valueOf(strValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return value;
    }

    /**
     * Parses string representation of price as double with two decimal places
     * 
     * @param strValue
     * @return double representation of string number value
     */
    public static double parsePrice(String strValue) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat("0.00", symbols);

        return parse(decimalFormat.format(parse(strValue)));
    }

    /**
     * Parses double price value as string
     * 
     * @param value
     * @return String representation of double price value
     */
    public static String parsePrice(double value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat("0.00", symbols);

        return decimalFormat.format(value);
    }

}
