/*
 * Looks for new downloadable content and opens the download screen when some is found. Resource
 * updates are checked first, and map updates are checked only when none are found and the maps
 * flag is set. The first provider with updates is passed to BundleDownloadActivity, which is
 * started for a result. With no updates the listener's onNoUpdatesRequired is called, and any
 * IOException calls onUpdateCheckFailed. If the activity is gone or no file path exists, run
 * returns without calling the listener.
 */
package com.melvera.ORV.ResourceDownload;

import android.app.Activity;
import android.content.Intent;

import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Runnable that checks for resource downloads and launches the @c BundleDownloadActivity activity if necessary.
 *
 */
public final class ResourceUpdateRunnable implements Runnable
{
    private static final String LOG_TAG = "ResourceUpdateRunnable";

    /**
     * Completion callback interface for the checker.
     */
    public interface OnCompletedListener
    {
        /**
         * Called if everything is up-to-date.
         */
        void onNoUpdatesRequired();

        /**
         * Called when checking for resources failed.
         */
        void onUpdateCheckFailed();
    }

    /**
     * Weak, so the activity can be collected while a check is running; run reads it twice and
     * stops quietly once it has been cleared.
     */
    private final WeakReference<Activity> mActivity;
    
    private final int mRequestCodeForStartActivity;
    
    private final OnCompletedListener mCompletedListener;
    
    /**
     * Read once from resources; when false the map provider's check is never run.
     */
    private final boolean mCheckForMaps;
    
    /**
     * Constructor
     * @param activity the activity to use for context
     * @param requestCodeForStartActivity the request code to use if any updates are available
     * @param listener the listener that is invoked when the check completes
     */
    public ResourceUpdateRunnable(final Activity activity, final int requestCodeForStartActivity, final OnCompletedListener listener) {
    	super();
    	Assert.assertNotNull(activity);
    	Assert.assertNotNull(listener);
    	mCheckForMaps = activity.getResources().getBoolean(R.bool.DOWNLOAD_MAPS_SEPARATELY);
    	mActivity = new WeakReference<Activity>(activity);
    	mRequestCodeForStartActivity = requestCodeForStartActivity;
    	mCompletedListener = listener;
    }
    
	@Override
	public void run()
	{
		// check for download
        Activity activity = mActivity.get();
        // Neither listener method is called here, so the caller gets no completion callback at
        // all.
        if (activity == null)
        {
            Logger.w(LOG_TAG, "Referenced activity has gone, do nothing");
        }
        else 
        {
        	MainApplication app = (MainApplication)activity.getApplication();
            File path = app.getApplicationFilePath();
            if (path == null)
            {
                Logger.e(LOG_TAG, "Cannot use external files directory, do nothing");
            }
            else 
            {
                BundleProvider resBundleProvider = new ResourceBundleProvider(activity, path);
                BundleProvider mapBundleProvider = new MapBundleProvider(activity, path);

                try {
            	    BundleProvider provider = null;
                    // The && short-circuit means a resource update wins: the map check then never
                    // runs, so only one provider is offered per run.
                    if (resBundleProvider.checkForUpdates())
                    {
                        provider = resBundleProvider;
                    }
                    else if (mCheckForMaps && mapBundleProvider.checkForUpdates())
                    {
                        provider = mapBundleProvider;
                    }
                    
                    if (provider != null)
                    {
                        Logger.d(LOG_TAG, "New version detected or connection failed");
                        // Read again because checkForUpdates makes network calls, and the activity
                        // may have been cleared while they ran.
                        Activity activity2 = mActivity.get();
                        if (activity2 != null)
                        {
                            Intent intent = new Intent(activity2, BundleDownloadActivity.class);
                            // The provider goes in as a Parcelable, carrying the file list, paths
                            // and version code that the check found, so the activity need not
                            // query again.
                            intent.putExtra("BundleDownloadActivity.INTENT_EXTRA_BUNDLE_PROVIDER", provider);
                            intent.putExtra("BundleDownloadActivity.INTENT_EXTRA_TITLE_ID", R.string.ID_BUNDLE_RESOURCES_NEW_VERSION_AVAILABLE_TITLE);
                            activity2.startActivityForResult(intent, mRequestCodeForStartActivity);
                        }
                        else
                        {
                            Logger.w(LOG_TAG, "Referenced activity has gone, do nothing");
                        }
                    }
                    else
                    {
                    	mCompletedListener.onNoUpdatesRequired();
                    }

                } catch (IOException ex) {
                	// A parse failure is also raised as IOException, so it is reported as a failed
                	// check, never as up to date.
                	Logger.e(LOG_TAG, "Failed checking for resource updates", ex);
                	mCompletedListener.onUpdateCheckFailed();
                }
            }
        }
	}
}
