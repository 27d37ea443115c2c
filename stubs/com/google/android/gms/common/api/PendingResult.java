package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' PendingResult. Only the member the app calls.
 */
public interface PendingResult<R> {
    void setResultCallback(ResultCallback<R> callback);
}
