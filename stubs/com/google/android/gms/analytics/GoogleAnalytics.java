package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Play services' GoogleAnalytics (com.google.android.gms.analytics), a library
 * of another maker that is not built here. Only the members the app calls. No hit ever leaves this
 * machine: trackers keep what they are given and send nothing.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private boolean mDryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * The real method reads the tracker's settings from the XML resource; here the id only names
     * the tracker.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }

    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    /**
     * Nothing is queued for sending on this machine, so there is nothing to dispatch.
     */
    public void dispatchLocalHits() {
    }
}
