package com.melvera.ORV.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes and reads the ISO 8601 date-times the trip database keeps, such as "2015-06-01T08:30:00Z"
 * (UTC, the form DateTimeUtils reads back). parse also takes a numeric offset ("+02:00", "+0200")
 * and fractional seconds.
 */
public final class ISO8601DateParser {

    private static final String FORMAT_UTC = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private ISO8601DateParser() {
    }

    public static String toString(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_UTC, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    /**
     * A trailing "Z" means UTC; "+hh:mm", "+hhmm" or "+hh" give the offset; with none the time is
     * read as UTC. Throws ParseException for null or any other form.
     */
    public static Date parse(String input) throws ParseException {
        if (input == null) {
            throw new ParseException("null date", 0);
        }
        String s = input.trim();
        String zone = "+0000";
        if (s.endsWith("Z") || s.endsWith("z")) {
            s = s.substring(0, s.length() - 1);
        } else {
            int t = s.indexOf('T');
            int sign = Math.max(s.lastIndexOf('+'), s.lastIndexOf('-'));
            if (t > 0 && sign > t) {
                String offset = s.substring(sign + 1).replace(":", "");
                if (offset.length() == 2) {
                    offset = offset + "00";
                }
                zone = s.charAt(sign) + offset;
                s = s.substring(0, sign);
            }
        }
        // Fractional seconds are dropped: the stored times count whole seconds.
        int dot = s.indexOf('.');
        if (dot > 0) {
            s = s.substring(0, dot);
        }
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        parser.setLenient(false);
        return parser.parse(s + zone);
    }
}
