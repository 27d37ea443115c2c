package com.melvera.ORV.Util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity that the view cycler is showing. Activities started by the cycler carry the
 * boolean extra "com.melvera.ORV.Util.ViewCycler" and register themselves here when created.
 */
public final class ViewCycler {

    private static WeakReference<Activity> sActivity = new WeakReference<Activity>(null);

    private ViewCycler() {
    }

    /**
     * Held weakly, so a registered activity that finishes can still be collected.
     */
    public static synchronized void setActivity(Activity activity) {
        sActivity = new WeakReference<Activity>(activity);
    }
}
