package com.melvera.ORV.ResourceDownload;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.quanotra.SmartEco.Util.Assert;

public class BundleVersionChecker {
    private static final String SHARED_PREFERENCE_NAME = "BundleVersionChecker";
    private static final String KEY_SAVED_APP_VERSION_CODE
                                = "BundleVersionChecker.KEY_SAVED_APP_VERSION_CODE";
    /**
     * This version code marks a developer build. Saved and current codes then always match, and
     * nothing is written to preferences.
     */
    private static final int DEVELOPER_APP_VERSION_CODE = 9999999;

    protected final SharedPreferences   mPrefs;
    private final int mCurrentApplicationVersionCode;

    public BundleVersionChecker(Context context) {
        Assert.assertNotNull(context);
        mPrefs = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        mCurrentApplicationVersionCode = getApplicationVersionCode(context);
    }

    public static int getApplicationVersionCode(Context context) {
        final String pkgName = context.getPackageName();
        int versionCode = 0;
        try {
            // Stays 0 when the package cannot be found.
            versionCode = context.getPackageManager().getPackageInfo(pkgName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }
        return versionCode;
    }

    public final boolean isDeveloperBuild() {
        return getCurrentApplicationVersionCode() == DEVELOPER_APP_VERSION_CODE;
    }

    /**
     * Gets the last saved application version code.
     *
     * @return  the last saved version code, or DEVELOPER_APP_VERSION_CODE if this is a
     *          developer mode build
     */
    public final int getSavedApplicationVersionCode() {
        return isDeveloperBuild()
                ? DEVELOPER_APP_VERSION_CODE
                : mPrefs.getInt(KEY_SAVED_APP_VERSION_CODE, -1);
    }

    /**
     * Gets the version code associated with the current runtime's app.
     *
     * @return  an integer representing the current apps version code
     */
    public final int getCurrentApplicationVersionCode() {
        return mCurrentApplicationVersionCode;
    }

    /**
     * Saves the current application version code into shared preferences. Note that this
     * is a NO-OP for developer builds.
     */
    public final void saveApplicationVersionCode() {
        if (isDeveloperBuild()) {
            return;
        }

        mPrefs.edit()
                .putInt(KEY_SAVED_APP_VERSION_CODE, mCurrentApplicationVersionCode)
                .apply();
    }
}
