package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Crashlytics SDK's Crashlytics class (crash reporting, another maker's SDK, not
 * built here). Only the members the app calls. Nothing is reported off this machine: start() does
 * nothing and log() writes to the Android log, as the real log(priority, tag, msg) also does.
 */
public class Crashlytics {

    public static void start(Context context) {
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
