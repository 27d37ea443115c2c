package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult. Only the members the app calls, plus the
 * SERVICE_MISSING code this machine answers with: no Google Play services are installed here.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + mErrorCode + "}";
    }
}
