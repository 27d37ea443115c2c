/*
 * Converts date-time strings and epoch milliseconds into display text with SimpleDateFormat and
 * DateFormat. Patterns are parsed with the US locale; output uses either the default locale's
 * medium date style or a pattern from the caller, and failures return null or an empty string
 * depending on the method.
 */
package com.melvera.ORV.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {

    public static String WP_DATE_FORMAT = "yyyy/MM/dd'  'HH:mm:ss";
    public static String WP_WEB_DATE_FORMAT = "yyyy-MM-dd' 'HH:mm:ss";


    public static String IsoDateToReadableDate(String inIsoDate) {
        String patternISO = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        return DateToReadableDate(inIsoDate, patternISO);
    }

    public static String convertDateTimeToLocal(String ISODate) {
        return formatDateTimeToLocal(ISODate, "yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    /**
     * Parses the input as UTC, or uses the current time for null, then reuses the same formatter
     * with the default zone and the caller's pattern. Example: 12:00:00 UTC formatted as "HH:mm"
     * on a device at UTC+2 gives "14:00". Any exception yields an empty string.
     */
    public static String formatDateTimeToLocal(String ISODate, String format) {
        final String patternISO = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        String retCode = "";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(patternISO, Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = ISODate != null ? formatter.parse(ISODate) : new Date();

            formatter.setTimeZone(TimeZone.getDefault());
            formatter.applyPattern(format);
            retCode = formatter.format(date);
        } catch (Exception e) {
        }
        return retCode;
    }

    /**
     * Returns null for a null or unparsable input; otherwise returns only the date, in the default
     * locale's medium style.
     */
    public static String DateToReadableDate(String inDate, String pattern) {
        SimpleDateFormat incomingFormat = null;
        DateFormat outgoingFormat = null;
        String resultDate = null;
        if (inDate != null) {
            incomingFormat = new SimpleDateFormat(pattern, Locale.US);
            Date date = null;
            try {
                date = incomingFormat.parse(inDate);
            } catch (ParseException e) {
                return resultDate;
            }
            outgoingFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            resultDate = outgoingFormat.format(date);
        }
        return resultDate;
    }

    /**
     * time is in milliseconds since the epoch and is formatted in the default zone with US-locale
     * names.
     */
    public static String UnixTimeToReadableDate(long time, String pattern) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        return sdf.format(date);
    }

}
