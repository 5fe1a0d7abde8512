/*
 * Converts between Calendar values and strings in a few fixed patterns. The date and date-time
 * patterns switch to year-first order when the default locale's language is Hungarian. Each call
 * builds a new SimpleDateFormat with the default locale, so no formatter is shared between calls.
 * getCalendarFromString reads any of the three shapes the formatters here write, and returns null
 * if none of them parse.
 */
package com.quabero.vector.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeHelperNew {
    private static final String PATTERN_DATE_TIME_HU = "yyyy.MM.dd HH:mm";
    private static final String PATTERN_DATE_TIME = "dd.MM.yyyy HH:mm";

    private static final String PATTERN_DATE_HU = "yyyy.MM.dd";
    private static final String PATTERN_DATE = "dd.MM.yyyy";

    public static final String PATTERN_TIMESTAMP = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String PATTERN_TIMESTAMP_IMAGE = "yyyy-MM-dd HH:mm:ss";
    public static final String PATTERN_TIMESTAMP_FILE_NAME = "yyyy-MM-dd_HHmmss";

    private static boolean isHU() {
        return "hu".equals(Locale.getDefault().getLanguage());
    }

    private static String getPatternDateTime() {
        return isHU() ? PATTERN_DATE_TIME_HU : PATTERN_DATE_TIME;
    }

    private static String getPatternDate() {
        return isHU() ? PATTERN_DATE_HU : PATTERN_DATE;
    }

    private static SimpleDateFormat getSimpleDateFormat(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault());
    }

    public static String getTimeStamp(Calendar calendar) {
        // Adds the zone and daylight offsets in milliseconds and converts them to minutes. For
        // example, 3600000 + 3600000 gives 120, written as +02:00, and -330 gives 5 hours and 30
        // minutes, written as -05:30. The sign is taken before Math.abs so that zones behind UTC
        // keep their minus.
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

        return getSimpleDateFormat(PATTERN_TIMESTAMP).format(calendar.getTime()) + sb.toString();
    }

    public static String getDateTime(Calendar calendar) {
        return getSimpleDateFormat(getPatternDateTime()).format(calendar.getTime());
    }

    public static String getDate(Calendar calendar) {
        return getSimpleDateFormat(getPatternDate()).format(calendar.getTime());
    }

    /**
     * Tries the T-separated timestamp first, then the locale date-time pattern, then the plain
     * date, printing each failure. DateFormat.parse may stop before the end of the text, so a
     * trailing offset such as +02:00 is ignored and the time is read in the default zone.
     */
    public static Calendar getCalendarFromString(String value) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(getSimpleDateFormat(PATTERN_TIMESTAMP).parse(value));
        } catch (ParseException e) {
            e.printStackTrace();
            try {
                calendar.setTime(getSimpleDateFormat(getPatternDateTime()).parse(value));
            } catch (ParseException e1) {
                e1.printStackTrace();
                try {
                    calendar.setTime(getSimpleDateFormat(getPatternDate()).parse(value));
                } catch (ParseException e2) {
                    e2.printStackTrace();
                    calendar = null;
                }
            }
        }
        return calendar;
    }

    /**
     * Uses the current time and keeps only digits, hyphens and an underscore, so the result has no
     * colons and can be used as a file name.
     */
    public static String getFileName() {
        return new SimpleDateFormat(PATTERN_TIMESTAMP_FILE_NAME, Locale.getDefault()).format(new Date());
    }

    public static String getFileTimeStamp(Calendar calendar) {
        return getSimpleDateFormat(PATTERN_TIMESTAMP_FILE_NAME).format(calendar.getTime());
    }
}
