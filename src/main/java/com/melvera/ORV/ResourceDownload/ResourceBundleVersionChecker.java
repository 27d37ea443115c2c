package com.melvera.ORV.ResourceDownload;

import android.content.Context;
import android.util.SparseArray;

/**
 * Checks and manages the version of locally installed resources, and determines if any new resources should be downloaded.
 *
 */
public final class ResourceBundleVersionChecker extends BundleVersionChecker
{
    private final String mVersionCheckerSavedKey;

    /**
     * Constructor
     *
     * @param context the context to use for SharedPreferences and getting the package manager.
     * @param provider the provider supplying the key the version code is saved under
     */
    public ResourceBundleVersionChecker(final Context context, BundleProvider provider)
    {
        super(context);
        mVersionCheckerSavedKey = provider.getVersionCheckerSavedKey();
    }

    /**
     * Get the version code of the resources that are currently saved locally.
     *
     * @return the current saved version code of the resources. Will be -1 if no version is saved.
     */
    public int getSavedResourceBundleVersionCode()
    {
        // -1 means no version has been saved yet.
        return mPrefs.getInt(mVersionCheckerSavedKey, -1);
    }

    /**
     * Save the version of the resources that were recently installed.
     *
     * @param versionCode the version code to save
     */
    public void saveResourceBundleVersionCode(final int versionCode)
    {
        // Developer builds never persist a version, so the reset to -1 in getFileList has no
        // effect there.
        if (!isDeveloperBuild())
        {
            mPrefs.edit().putInt(mVersionCheckerSavedKey, versionCode).apply();
        }
    }

    /**
     * Get the key for the suitable resource archive that can be retrieved from a sparse array.
     * The suitable resource is the newest resource that is compatible with the current app version.
     * If no resource file is available that is newer than the currently saved version, -1 is returned.
     *
     * @param resourceFileMap the resource file map to examine
     * @return the key for the suitable resource archive. Will be -1 if none is available.
     */
    public int getSuitableResourceKey(final SparseArray<?> resourceFileMap)
    {
        final int currentAppVersionCode = getCurrentApplicationVersionCode();
        final int currentSavedResourceCode = getSavedResourceBundleVersionCode();
        // Starting from the saved code, a key is taken only if it beats the current best and does
        // not exceed the app version. The result is the largest key in that range. Example: saved
        // 3, app 10, keys {2, 5, 12} gives 5.
        int bestKey = currentSavedResourceCode;

        final int size = resourceFileMap.size();
        for (int i = 0; i < size; i++)
        {
            final int key = resourceFileMap.keyAt(i);
            if (canUpdateResources(currentAppVersionCode, bestKey, key))
            {
                bestKey = key;
            }
        }

        // if we are at the currently saved key, return -1 to indicate no newer resource.
        return currentSavedResourceCode == bestKey ? -1 : bestKey;
    }

    /**
     * Check if a new resource file can be updated for the given versions.
     *
     * @param currentAppVersionCode the current version code of the app
     * @param currentResourceVersionCode the current resource version code currently saved
     * @param newResourceVersionCode the new resource version code to check
     * @return true if the new resource can be updated, false otherwise.
     */
    public static boolean canUpdateResources(final int currentAppVersionCode, final int currentResourceVersionCode, final int newResourceVersionCode)
    {
        // Resource codes are compared directly against the app's version code. A bundle numbered
        // above the app's version code is never chosen.
        return ((newResourceVersionCode > currentResourceVersionCode) &&     // new resources are newer than current resources
                (newResourceVersionCode <= currentAppVersionCode));          // new resources are compatible with the current app version
    }
}
