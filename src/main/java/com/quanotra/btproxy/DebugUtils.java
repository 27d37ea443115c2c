/*
 * Provides tag-based gating for debug logging, plus a hex-and-ASCII dump of byte buffers. One
 * static map from tag to level is shared by all methods and starts with only the default key at
 * HIGHEST. setDebugLevel rebuilds the map, and isLogEnabled reads it to decide whether the doLog
 * overloads write to Log.d. dumpByteBuffer works on its own and formats the buffer's remaining
 * bytes into lines of 16.
 */
package com.quanotra.btproxy;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public abstract class DebugUtils {
    /**
     * Key whose level applies to any tag that has no entry of its own.
     */
    private static final String mDefault = "BTProxyAll";

    private static final Map<String, LogLevel> mLogLevel = new HashMap<String, LogLevel>();

    static {
        mLogLevel.put(mDefault, LogLevel.HIGHEST);
    }

    public static enum LogLevel {
        /** report nothing to us. */
        HIGHEST,

        /** report everything to us. */
        LOWEST
    }

    public static synchronized void setDebugLevel(String TAGS) {
        // specify a list of tags
        if (TAGS == null) {
            return;
        }

        mLogLevel.clear();
        mLogLevel.put(mDefault, LogLevel.HIGHEST);

        // Each listed tag is set to LOWEST, which enables it; listing the default key itself turns
        // on logging for every tag.
        for (String TAG : TAGS.split(",")) {
            mLogLevel.put(TAG, LogLevel.LOWEST);
        }
    }

    public static synchronized String getDebugString() {
        String result = "";
        boolean appendComma = false;
        // Tags come out in HashMap iteration order, not the order they were given in.
        for (String TAG : mLogLevel.keySet()) {
            if (LogLevel.LOWEST == mLogLevel.get(TAG)) {
                if (appendComma) {
                    result += ",";
                }

                result += TAG;
                appendComma = true;
            }
        }
        return result;
    }

    public static void doLog(String TAG, String logString) {
        doLog(LogLevel.LOWEST, TAG, logString);
    }

    public static void doLog(LogLevel logLevel, String TAG, String logString,
            Exception e) {
        if (isLogEnabled(logLevel, TAG)) {
            Log.d(TAG, logString, e);
        }
    }

    public static void doLog(LogLevel logLevel, String TAG, String logString) {
        if (isLogEnabled(logLevel, TAG)) {
            Log.d(TAG, logString);
        }
    }

    public static synchronized boolean isLogEnabled(LogLevel report, String TAG) {

        final LogLevel current;

        if (mLogLevel.containsKey(TAG)) {
            current = mLogLevel.get(TAG);
        } else {
            current = mLogLevel.get(mDefault);
        }

        // HIGHEST has ordinal 0 and LOWEST has ordinal 1. A LOWEST report (1) passes only when the
        // tag's level is LOWEST, while a HIGHEST report (0) always passes.
        if (report.ordinal() <= current.ordinal()) {
            return true;
        }

        return false;

    }

    public static String[] dumpByteBuffer(ByteBuffer byteBuffer) {
        // 0f 00 00 00 04 00 00 00 7c e4 07 00 58 0b 00 00 20
        // 05 00 00 00 53 4d 53 30 00 00 00 00 64 35 0c 00 00
        final int bytesPerLine = 16;
        // Ceiling division: 17 bytes gives (17+15)/16 = 2 lines, and an empty buffer gives an
        // empty array.
        final int numberOfLines = (byteBuffer.remaining() + bytesPerLine - 1)
                / bytesPerLine;
        final int bytesPerLineLength = bytesPerLine * 3 + 1;
        final String out[] = new String[numberOfLines];
        final StringBuffer sbHex = new StringBuffer(bytesPerLineLength);
        final StringBuffer sbAscii = new StringBuffer(bytesPerLine);
        int byteCount = 0;
        int lineCount = 0;

        for (int position = 0; position < byteBuffer.remaining(); position++) {
            if (byteCount == 0) {
                sbHex.append("[");
            } else {
                sbHex.append(" ");
            }

            // The absolute get leaves the buffer's position unchanged.
            final byte value = byteBuffer.get(byteBuffer.position() + position);
            final String hexString = String.format("%02x", value);
            sbHex.append(hexString);

            // Byte is signed, so values of 0x80 and above are negative and print as a dot.
            if ((value >= 0x20) && (value <= 0x7e))
                sbAscii.appendCodePoint(value & 0xff);
            else
                sbAscii.append(".");

            byteCount++;

            // A line is flushed after 16 bytes or at the last byte. A short last line of 1 byte
            // gets 15 three-space pads so its ASCII column lines up.
            if ((byteCount == bytesPerLine)
                    || (position == (byteBuffer.remaining() - 1))) {
                for (int padding = byteCount; padding < bytesPerLine; padding++) {
                    sbHex.append("   ");
                }

                sbHex.append("] ");
                sbHex.append(sbAscii);

                out[lineCount] = sbHex.toString();

                lineCount++;

                sbHex.setLength(0);

                sbAscii.setLength(0);

                byteCount = 0;
            }
        }
        return out;
    }
}
