/*
 * Sends log output to the Crashlytics log, passing priority, tag and message through unchanged;
 * getInstance creates one shared instance on first use and returns it afterwards.
 */
package com.melvera.ORV.Util;

import com.crashlytics.android.Crashlytics;
import com.quanotra.Common.LogConsole;

public class CrashlyticsLogger extends LogConsole {

    private static CrashlyticsLogger mStaticInstance = null;

    @Override
    public void output(int priority, String tag, String message) {
        Crashlytics.log(priority, tag, message);
    }

    public static LogConsole getInstance() {
        if (mStaticInstance == null) {
            mStaticInstance = new CrashlyticsLogger();
        }
        return mStaticInstance;
    }

}
