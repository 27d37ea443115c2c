package com.solrelio.weblink.sdk;

import android.app.Activity;

/**
 * Stand-in for the WebLink head-unit SDK's WLActivity helpers (another maker's SDK, not built
 * here), which render an activity off screen for a connected head unit. Only the members the app
 * calls. The app calls the process* methods only while WEBLINK reports a connected client, which
 * never happens on this machine, so they have nothing to do.
 */
public final class WLActivity {

    private static int sOffscreenThemeID;

    private WLActivity() {
    }

    public static void setOffscreenThemeID(int themeID) {
        sOffscreenThemeID = themeID;
    }

    public static void processOnCreate(Activity activity) {
    }

    public static void processOnResume(Activity activity) {
    }

    public static void processOnPause(Activity activity) {
    }

    public static void processOnAttachedToWindow(Activity activity) {
    }

    public static void processOnDetachedFromWindow(Activity activity) {
    }
}
