package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status. Only the member the app calls.
 */
public final class Status {

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
