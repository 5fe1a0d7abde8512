package com.quabero.vector.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateTimeHelper {
    private static final String PATTERN_ESTIMATED_TIME = "dd.MM.yyyy HH:mm";
    private static final String PATTERN_ESTIMATED_TIME_HU = "yyyy.MM.dd HH:mm";
    private static final String PATTERN_TIMESTAMP = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Format the (day, month and year) date string
     * 
     * @param day
     *            date day field value
     * @param month
     *            date month field value
     * @param year
     *            date year field value
     * @param pattern
     *            date pattern
     * @return formatted String representation of date
     */
    public static String timeFormat(Integer day, Integer month, Integer year, String pattern) {
        SimpleDateFormat serviceDF = new SimpleDateFormat(pattern, Locale.GERMAN);

        Calendar serviceDate = new GregorianCalendar(year, month, day);

        return serviceDF.format(serviceDate.getTime());
    }

    /**
     * Converts String to Date
     * 
     * @param d
     *            String representation of the date
     * @param f
     *            format of date string
     * @return Date
     */
    public static Date dateFromString(String d, String f) {
        SimpleDateFormat format = new SimpleDateFormat(f, Locale.GERMAN);
        Date date = null;
        try {
            date = format.parse(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Converts date string between two formats it is returns null if date string parsing fails
     * 
     * @param dateStr
     *            String representation of the date
     * @param formatIn
     *            date string format
     * @param formatOut
     *            required date string format
     * @return date string in the formatOut format
     */
    public static String dateStringFromString(String dateStr, String formatIn, String formatOut) {
        SimpleDateFormat format = new SimpleDateFormat(formatIn, Locale.GERMAN);
        SimpleDateFormat formatOut1 = new SimpleDateFormat(formatOut, Locale.GERMAN);
        Date date;
        String dateOut = null;
        try {
            date = format.parse(dateStr);
            dateOut = formatOut1.format(date);
        } catch (ParseException e) {
        }
        return dateOut;
    }

    /**
     * Method for converting service date string to Date object of formatted date string
     * 
     * @param context
     * @param serviceDate
     *            service date string
     * @return
     */
    public static Date parseServiceDate(Context context, String serviceDate) {
        Date date = null;
        String formatPattern;

        // if current locale is Hungarian we will set pattern accordingly
        if (serviceDate != null && !serviceDate.isEmpty()) {
            if (isHungarian()) {
                if (serviceDate.length() > 7) {
                    formatPattern = "yyyy.MM.dd";
                } else {
                    formatPattern = "yyyy.MM";
                }
            } else {
                if (serviceDate.length() > 7) {
                    formatPattern = "dd.MM.yyyy";
                } else {
                    formatPattern = "MM.yyyy";
                }
            }
            SimpleDateFormat formatter = new SimpleDateFormat(formatPattern, Locale.getDefault());
            try {
                date = formatter.parse(serviceDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    /**
     * Method for formating service date according to current preferences
     * 
     * @param context
     * @param serviceDateString
     * @return
     */
    public static String reformatServiceDate(Context context, String serviceDateString) {
        String reformattedServiceDate = "";
        if (serviceDateString != null && !serviceDateString.isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat(), Locale.getDefault());
            try {
                Date date = sdf.parse(serviceDateString);
                reformattedServiceDate = formatServiceDate(context, date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return reformattedServiceDate;
    }

    /**
     * Method for formating estimated time according to current preferences
     * 
     * @param estimatedTimeString
     * @return
     */
    public static String reformatEstimatedTime(String estimatedTimeString) {
        String reformattedEstimatedTime = "";
        if (estimatedTimeString != null && !estimatedTimeString.isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_TIMESTAMP, Locale.getDefault());
            try {
                Date date = sdf.parse(estimatedTimeString);
                reformattedEstimatedTime = formatEstimatedTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return reformattedEstimatedTime;
    }

    /**
     * Method for formating service date string with day to show in services details view.
     * 
     * @param context
     * @param serviceDateString
     *            service date string in format according to current preferences.
     * @return
     */
    public static String reformatServiceDateWithDay(Context context, String serviceDateString) {
        String reformattedServiceDate = serviceDateString;
        if (serviceDateString != null && !serviceDateString.isEmpty()) {
            if (serviceDateString.split("\\.").length < 3) {
                if (!isHungarian()) {
                    reformattedServiceDate = "01." + serviceDateString;

                } else {
                    reformattedServiceDate = serviceDateString + ".01";
                }
            }
        }
        return reformattedServiceDate;
    }

    /**
     * Formats Date object to String according to current preferences
     * 
     * @param date
     * @return
     */
    public static String formatServiceDate(Context context, Date date) {
        return getServiceDateFormatter(context).format(date);
    }

    /**
     * Formats Date object to String accordeing to current preferences
     * 
     * @param date
     * @return
     */
    public static String formatEstimatedTime(Date date) {
        return getEstimatedTimeFormatter().format(date);
    }

    /**
     * Returns date formatter for service date according to current preferences
     * 
     * @param context
     * @return
     */
    public static SimpleDateFormat getServiceDateFormatter(Context context) {
        SimpleDateFormat sdf = null;
        String dateFormat;
        if (getServiceDateFormat(context) == 0) {
            if (isHungarian()) {
                dateFormat = "yyyy.MM";
            } else {
                dateFormat = "MM.yyyy";
            }

        } else {
            if (isHungarian()) {
                dateFormat = "yyyy.MM.dd";
            } else {
                dateFormat = "dd.MM.yyyy";
            }
        }
        sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        return sdf;
    }

    /**
     * Returns date formatter for estimated time according to current preferences
     * 
     * @return
     */
    public static SimpleDateFormat getEstimatedTimeFormatter() {
        SimpleDateFormat sdf = new SimpleDateFormat(getEstimateTimeFormat(), Locale.getDefault());
        return sdf;
    }

    /**
     * Returns service date format according to current preference setting
     * 
     * @param context
     * @return
     */
    public static int getServiceDateFormat(Context context) {
        SharedPref sp = new SharedPref(context);
        return sp.getServiceDateFormat();
    }

    /**
     * Parses date string according to current locale setting
     * 
     * @param strDate
     * @return
     */
    public static Date stringToDate(String strDate) {
        Date date = null;
        if (strDate != null && !strDate.isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat(isHungarian() ? PATTERN_ESTIMATED_TIME_HU
                    : PATTERN_ESTIMATED_TIME, Locale.getDefault());
            try {
                date = sdf.parse(strDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return date;
    }

    /**
     * Returns formatted date string of date according to pattern
     * 
     * @param date
     * @param formatPattern
     * @return
     */
    public static String dateToString(Date date, String formatPattern) {
        String strDate = null;
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(formatPattern, Locale.getDefault());
            strDate = sdf.format(date);
        }
        return strDate;
    }

    /**
     * Converts timestamp to date
     * 
     * @param timestamp
     * @return
     */
    public static String timestampToDate(String timestamp) {
        String dateString = "";
        if (timestamp != null && !"".equals(timestamp)) {
            SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_TIMESTAMP, Locale.getDefault());

            Date date = null;
            try {
                date = sdf.parse(timestamp);
            } catch (ParseException e) {
                e.printStackTrace();
                return "";
            }

            SimpleDateFormat sdfOut = new SimpleDateFormat(isHungarian() ? PATTERN_ESTIMATED_TIME_HU
                    : PATTERN_ESTIMATED_TIME, Locale.getDefault());
            dateString = sdfOut.format(date);
        }

        return dateString;
    }

    /**
     * Converts date to timestamp
     * 
     * @param date
     * @return
     */
    public static String dateToTimestamp(String date) {
        String dateString = "";
        if (date != null && !"".equals(date)) {
            SimpleDateFormat sdf = new SimpleDateFormat(isHungarian() ? PATTERN_ESTIMATED_TIME_HU
                    : PATTERN_ESTIMATED_TIME, Locale.getDefault());

            Date d = null;
            try {
                d = sdf.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
                return "";
            }

            SimpleDateFormat sdfIn = new SimpleDateFormat(PATTERN_TIMESTAMP, Locale.getDefault());
            String timeStamp = sdfIn.format(d);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(d);
            int offset = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / (1000 * 60);
            StringBuilder sb = new StringBuilder();
            if (offset >= 0) {
                sb.append("+");
            } else {
                sb.append("-");
            }
            int offsetHours = Math.abs(offset) / 60;
            if (offsetHours < 10) {
                sb.append("0");
            }
            sb.append(offsetHours + String.format(Locale.US, ":%02d", Math.abs(offset) % 60));

            dateString = timeStamp + sb.toString();
        }
        return dateString;
    }

    /**
     * Returns format of estimated time according to current locale setting
     * 
     * @return
     */
    public static String getEstimateTimeFormat() {
        return isHungarian() ? PATTERN_ESTIMATED_TIME_HU : PATTERN_ESTIMATED_TIME;
    }

    /**
     * Returns format ot service date according to current setting
     * 
     * @return
     */
    public static String getDateFormat() {
        String dateFormat = "dd.MM.yyyy";
        if (isHungarian()) {
            dateFormat = "yyyy.MM.dd";
        }
        return dateFormat;
    }

    /**
     * Checks if current locale setting is Hungarian
     * 
     * @return true if current locale setting is Hungarian
     */
    public static boolean isHungarian() {
        return "hu".equals(Locale.getDefault().getLanguage());
    }

    /**
     * Month parameter within the date must be valid
     * 
     * @param formattedDate
     *            Date formatted according to current preferences
     * @return
     */
    public static boolean isMonthValid(String formattedDate) {
        String[] dateFields = formattedDate.split("\\.");
        boolean valid = false;
        if (dateFields.length >= 2) {
            String m = (isHungarian() || dateFields.length > 2) ? dateFields[1] : dateFields[0];

            try {
                Integer month = Integer.parseInt(m);
                if (month != null && month >= 1 && month <= 12) {
                    valid = true;
                }
            } catch (NumberFormatException e) {
            }
        }
        return valid;
    }
}
