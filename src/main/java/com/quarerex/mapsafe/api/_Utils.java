/*
 * Static helpers for hashing, UUIDs, Base64 and string building; getUserDBFileName relies on
 * getHash to turn an API key and a user id into a database file name.
 */
package com.quarerex.mapsafe.api;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

class _Utils {

    public static final String BOOLEAN_TRUE = "1";
    public static final String BOOLEAN_FALSE = "0";

    private static String getHash(String str) {
        String hashString = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            hashString = hexString.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hashString;
    }

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    public static String getUserDBFileName(String developerUserId, String apiKey) {
        return "mapsafe_" + getHash(apiKey) + "_" + getHash(developerUserId) + ".db";
    }

    public static String Base64Encode(byte[] buff) {
        return Base64.encodeToString(buff, Base64.DEFAULT);
    }

    public static byte[] Base64Decode(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }

    public static String repeatString(String str, int n, String separator) {
        separator = (separator != null)? separator: "";
        // Example: "?", 3, ", " appends "?, " three times, then drops the last two characters to
        // give "?, ?, ?"; n of 0 yields "", and a negative n makes this capacity negative and
        // throws.
        StringBuilder repeated = new StringBuilder((str.length() + separator.length()) * n);
        for(int i = 0; i < n; i++)
            repeated.append(str).append(separator);

        // Drop the trailing separator
        if (n > 0)
            repeated.delete(repeated.length() - separator.length(), repeated.length());
        return repeated.toString();
    }

}
