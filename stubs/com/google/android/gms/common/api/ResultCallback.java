package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' ResultCallback. Only the member the app implements.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
