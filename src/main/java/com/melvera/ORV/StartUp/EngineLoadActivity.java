/*
 * Drives application start-up until the engine is loaded, choosing one path: finish at once, open
 * the resource download screen, run a resource update check after an app upgrade, or start
 * NavigatorService directly. An EngineManager init listener waits for the outcome and is
 * registered before NavigatorService is started on each path that starts it. On success, a
 * background task finishes setup; then search and offboard services are configured on the engine,
 * the store is initialised, and the activity finishes. On failure the error is routed to the
 * download screen or to an error notification activity. onDestroy unregisters the listener through
 * a weak reference to the manager.
 */
package com.melvera.ORV.StartUp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melvera.ORV.ErrorNotificationActivity;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.NavigationService.NavigatorService;
import com.melvera.ORV.R;
import com.melvera.ORV.ResourceDownload.BundleDownloadActivity;
import com.melvera.ORV.ResourceDownload.BundleDownloadService;
import com.melvera.ORV.ResourceDownload.BundleVersionChecker;
import com.melvera.ORV.ResourceDownload.MapBundleProvider;
import com.melvera.ORV.ResourceDownload.ResourceBundleProvider;
import com.melvera.ORV.ResourceDownload.ResourceUpdateRunnable;
import com.melvera.ORV.Trial.TrailPeriodChecker;
import com.melvera.ORV.Update.UpdateInfoSaver;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.ViewCycler;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.OffboardFactoryConfig;
import com.quanotra.EML.Searching.SearchFactoryParams;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Begins and monitors engine load.
 * Displays error messages on failure.
 */
public final class EngineLoadActivity extends Activity {
    private static final String LOG_TAG = "EngineLoadActivity";

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Attributes
    //////////////////////////////////////////////////////////////////////////////////////////////
    private static final int REQUEST_CODE_BUNDLE_DOWNLOAD = 0;

    /**
     * Stays null whenever onCreate leaves before registering the listener, so onDestroy has
     * nothing to unregister. Being weak, it does not keep the manager reachable from this
     * activity.
     */
    private WeakReference<EngineManager> mEngineManagerRef;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG,"onCreate...");
        super.onCreate(savedInstanceState);
        boolean swPND = OdUtils.isPndApp(this);
        boolean hwPND = OdUtils.isPndHW(this);
        // A PND app build on hardware that is not a PND device closes immediately, without setting
        // a result or starting any load.
        if (swPND && !hwPND) {
            finish();
        } else {
            Intent intent = getIntent();
            boolean VC_running = false;
            // A true ViewCycler extra hands this activity to ViewCycler and returns before any
            // engine work. A false or absent extra continues with the normal load.
            if (intent.hasExtra("com.melvera.ORV.Util.ViewCycler")) {
                VC_running = intent.getExtras().getBoolean("com.melvera.ORV.Util.ViewCycler");
                if (VC_running) {
                    ViewCycler.setActivity(this);
                    return;
                }
            }

            // If an earlier launch already loaded the engine, success is reported at once and
            // nothing is loaded again.
            if (((MainApplication)getApplication()).getEngineLoadState() == MainApplication.EngineLoadState.SUCCESS) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                MainApplication application = (MainApplication)getApplication();
                // A new load must start with no engine stored in the application; the attempt is
                // recorded before any branch runs.
                Assert.assertNull(application.getEngine());
                application.setEngineLoadAttempted();
                
                EngineManager engineManager = EngineManager.getEngineManager();
                // Registered here, before any of the three branches below, so every path that
                // starts NavigatorService already has the listener in place.
                engineManager.registerInitListener(mEngineInitListener);
                mEngineManagerRef = new WeakReference<EngineManager>(engineManager);

                MainApplication app = (MainApplication) getApplication();
                File serverFile = new File(app.getApplicationFilePath() + "/servers.xml");
                // Without servers.xml under the application file path, the resource download
                // screen opens instead of the service. Its outcome arrives in onActivityResult.
                if (!serverFile.exists()) {
                    startDownloadActivity(false);
                }else if (checkIfNewApplicationIsInstalled()) {
                    Logger.i(LOG_TAG, "Installed new version of the application, check for new resources");
                    ResourceUpdateRunnable updateRunnable = new ResourceUpdateRunnable(this, 0, new ResourceUpdateRunnable.OnCompletedListener() {
                        @Override
                        public void onNoUpdatesRequired() {
                            Logger.d(LOG_TAG,"Completed resource bundle update");
                            BundleVersionChecker updateChecker = new BundleVersionChecker(getApplicationContext());
                            // Saving the current version code makes the next launch compare equal
                            // versions, so it no longer counts as an upgrade.
                            updateChecker.saveApplicationVersionCode();
                            clearUpdateCache();
                            Logger.d(LOG_TAG,"Start NavigatorService...");
                            startService(new Intent(EngineLoadActivity.this, NavigatorService.class));
                        }

                        @Override
                        public void onUpdateCheckFailed() {
                            // A failed check closes the activity; the listener stays registered
                            // until onDestroy removes it.
                            finish();
                            
                        }
                    });
                    Thread resourceUpdateThread = new Thread(updateRunnable, "Resource update check");
                    resourceUpdateThread.start();
                } else {
                    // Plain launch: no download and no upgrade check is needed, so the update
                    // cache is cleared and the service starts directly.
                    clearUpdateCache();
                    Logger.d(LOG_TAG,"Start NavigatorService...");
                    startService(new Intent(this, NavigatorService.class));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        MainApplication application = (MainApplication) getApplication();
        // Resume is reported after super.onResume, and pause is reported before super.onPause, so
        // the registry's view brackets the activity's active period.
        application.getActivityRegistry().appActivityResumed();
    }

    @Override
    protected void onPause() {
        MainApplication application = (MainApplication) getApplication();
        application.getActivityRegistry().appActivityPaused();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The reference is null when onCreate returned early (the PND mismatch, ViewCycler or
        // already-loaded cases), so there is no listener to remove.
        if(mEngineManagerRef != null) {
            EngineManager engineManager = mEngineManagerRef.get();
            if(engineManager != null) {
                engineManager.removeInitListener(mEngineInitListener);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the bundle download request is handled; any other request code falls through the
        // switch untouched.
        switch (requestCode) {
            case REQUEST_CODE_BUNDLE_DOWNLOAD: {
                // After a successful download, the version code is saved so the next launch does
                // not treat the same build as an upgrade.
                if (resultCode == Activity.RESULT_OK) {
                    // Stop the bundle download service
                    Intent serviceIntent = new Intent(this, BundleDownloadService.class);
                    stopService(serviceIntent);
                    // Save current version of application
                    BundleVersionChecker checker = new BundleVersionChecker(getApplicationContext());
                    checker.saveApplicationVersionCode();
                    // Restart engine manager init
                    EngineManager engineManager = EngineManager.getEngineManager();
                    // The reference is refreshed before registering so onDestroy unregisters from
                    // the manager returned now.
                    mEngineManagerRef = new WeakReference<EngineManager>(engineManager);
                    engineManager.registerInitListener(mEngineInitListener);

                    // Clear cache
                    clearUpdateCache();           

                    // Start the navigation service
                    startService(new Intent(this, NavigatorService.class));

                } else {
                    // Any result other than RESULT_OK closes this activity without it setting a
                    // result.
                    finish();
                }
            }

            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Ignore back button request while activity is running.
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Private Methods
    //////////////////////////////////////////////////////////////////////////////////////////////
    private void onEngineReady(Engine engine) {
        Assert.assertNotNull(engine);

        // Runs on the UI thread from onPostExecute. The search factory is configured on the engine
        // before the engine is stored in the application.
        setupSearchFactory(getApplicationContext());

        final MainApplication application = (MainApplication) getApplication();
        application.setEngine(engine);

        // The outcome of the store initialisation decides the activity result. On failure, the
        // generic startup error screen opens and RESULT_OK is never set.
        application.getStoreInstance().initialise(new BaseStoreInstance.InitialiseHandler() {
            @Override
            public void onResult(boolean result) {
               if (!result) {
                Intent intent = new Intent(EngineLoadActivity.this, ErrorNotificationActivity.class);

                intent.putExtra("RouteCalcNotificationActivity.title", R.string.ID_STARTUP_UNDEFINED_TITLE);

                Logger.d(LOG_TAG, "StoreInstance initialization failure");
                startActivity(intent);
               }
               else
               {
                   Logger.d(LOG_TAG, "Engine started.");
                   // Only this branch sets RESULT_OK and configures offboard search, which means
                   // offboard is set up only after a successful store initialisation.
                   setResult(Activity.RESULT_OK);
                   setupOffboard(getApplicationContext());
               }

                // finish the activity whether success or not
                finish();
            }
        });
    }

    //return true: a newer version of the application has been installed.
    private boolean checkIfNewApplicationIsInstalled() {
        // Developer builds never count as upgraded, so they skip the resource update check.
        BundleVersionChecker checker = new BundleVersionChecker(getApplicationContext());
        if(checker.isDeveloperBuild()) {
            return false;
        }

        int newVersion = checker.getCurrentApplicationVersionCode();
        int oldVersion = checker.getSavedApplicationVersionCode();
        Logger.d(LOG_TAG, String.format("App version: %d, old app version: %d", newVersion, oldVersion));

        // A saved code of 0 or less never counts as an upgrade. For example, saved 41 and current
        // 42 gives true; saved 42 and current 42 gives false; saved 0 and current 42 gives false.
        return oldVersion > 0 && newVersion > oldVersion;
    }

    /**
     * Runs on the UI thread via runOnUiThread and maps each engine error to the next screen.
     */
    private void onEngineInitFailed(Engine.Error error) {
        Logger.d(LOG_TAG, "Engine start error: " + error);

        switch (error) {
            // An unknown error opens the resource download (missingMap false) and keeps this
            // activity open to receive the result in onActivityResult.
            case ERROR_UNKNOWN:
                startDownloadActivity(false);
                break;

            // A map load error shows the missing-map title; a map security error shows the license
            // title. Both close this activity behind the notification.
            case ERROR_MAP_LOAD: {
                Intent intent = new Intent(this, ErrorNotificationActivity.class);

                intent.putExtra("RouteCalcNotificationActivity.title", R.string.ID_STARTUP_MISSING_TITLE);
                startActivity(intent);
                finish();
            }break;

            case ERROR_MAP_SECURITY: {
                Intent intent = new Intent(this, ErrorNotificationActivity.class);

                intent.putExtra("RouteCalcNotificationActivity.title", R.string.ID_STARTUP_LICENSE_TITLE);
                startActivity(intent);
                finish();
            }break;
            // A user interruption closes the activity with no notification.
            case ERROR_USERINTERRUPTED:
                finish();
                break;

            // Every other error shows the generic startup error title.
            default: {
                Intent intent = new Intent(this, ErrorNotificationActivity.class);

                intent.putExtra("RouteCalcNotificationActivity.title", R.string.ID_STARTUP_UNDEFINED_TITLE);
                startActivity(intent);
                finish();
            }break;
        }
    }

    /**
     * Receives the result of engine initialization
     */
    private final EngineManager.EngineInitListener mEngineInitListener = new EngineManager.EngineInitListener() {
        // Both callbacks move their final work onto the UI thread: completion through an AsyncTask
        // whose onPostExecute calls onEngineReady, and failure through runOnUiThread.
        @Override
        public void onEngineInitComplete(final Engine engine) {
            final MainApplication application = (MainApplication) getApplication();

            AsyncTask<Void, Void, Void> completeInit = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Route manager setup and the trial period check run in the background before
                    // onEngineReady is called with the engine.
                    application.initDistributedRouteManager();
                    TrailPeriodChecker trailChecker = new TrailPeriodChecker(EngineLoadActivity.this);

                    // Short-circuit order means updateTrialPeriod is called only for an expired
                    // trial whose date is not yet final. The date is marked final only if that
                    // update returns true.
                    if (trailChecker.isExpired() && !trailChecker.isExpireDateFinal() && trailChecker.updateTrialPeriod()) {
                        trailChecker.markExpireDateAsFinal();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    onEngineReady(engine);
                }
            };

            completeInit.execute();
        }

        @Override
        public void onEngineInitFailed(final Engine.Error error) {
            EngineLoadActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The explicit qualifier is required here. Unqualified, the call would resolve
                    // to the listener's own onEngineInitFailed and post itself again instead of
                    // reaching the activity's handler.
                    EngineLoadActivity.this.onEngineInitFailed(error);
                }
            });
        }
    };

    /**
     * Each offboard request format is the geocoding server URL with a string resource appended.
     * The config goes to the engine held by EngineManager, so this is called only from
     * onEngineReady once the engine exists.
     */
    private static void setupOffboard(Context context) {
        int categoryFormatId = R.string.OFFBOARD_CATEGORY_SEARCH_FORMAT;
        int keywordFormatId = R.string.OFFBOARD_KEYWORD_SEARCH_FORMAT;
        int geocodeFormatId = R.string.OFFBOARD_REVERSE_GEOCODE_FORMAT;
        int batchGeocodeFormatId = R.string.OFFBOARD_BATCH_REVERSE_GEOCODE_FORMAT;
        if(keywordFormatId != 0 && categoryFormatId != 0 && geocodeFormatId != 0) {
            OffboardFactoryConfig config = new OffboardFactoryConfig();
            String server = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.GeocodingServer);
            config.mKeywordRequestFormat = server + context.getString(keywordFormatId);
            config.mPoiCategoryRequestFormat = server + context.getString(categoryFormatId);
            config.mReverseGeocodeRequestFormat = server + context.getString(geocodeFormatId);
            config.mBatchReverseGeocodeRequestFormat = server + context.getString(batchGeocodeFormatId);
            
            EngineManager engineManager = EngineManager.getEngineManager();
            engineManager.getEngine().configureOffboard(config);
        }
    }

    private void setupSearchFactory(Context context) {
        Resources resources = context.getResources();

        // Parameters are built from the default provider name and two string arrays, one of map
        // names and one of provider names.
        SearchFactoryParams factoryParams = new SearchFactoryParams(resources.getString(R.string.SEARCH_FACTORY_DEFAULT_PROVIDER),
                Arrays.asList(resources.getStringArray(R.array.SEARCH_FACTORY_MAP_NAMES)),
                Arrays.asList(resources.getStringArray(R.array.SEARCH_FACTORY_PROVIDER_NAMES)));

        try {
            EngineManager manager = EngineManager.getEngineManager();
            Engine engine = manager.getEngine();
            engine.configureSearchFactory(factoryParams);
        }
        finally {
            factoryParams.release();
        }
    }

    /**
     * True would choose the map provider and missing-map title; every call in this class passes
     * false, which selects the resource provider. The result returns to onActivityResult under
     * REQUEST_CODE_BUNDLE_DOWNLOAD.
     */
    private void startDownloadActivity(boolean missingMap) {
        Intent intent = new Intent(this, BundleDownloadActivity.class);
        // Use separate data providers for resources and map downloads
        MainApplication app = (MainApplication) getApplication();
        File path = app.getApplicationFilePath();

        if (missingMap) {
            intent.putExtra("BundleDownloadActivity.INTENT_EXTRA_BUNDLE_PROVIDER",
                    new MapBundleProvider(this, path));
            intent.putExtra("BundleDownloadActivity.INTENT_EXTRA_TITLE_ID",
                    R.string.ID_STARTUP_MISSING_TITLE);
        } else {
            intent.putExtra("BundleDownloadActivity.INTENT_EXTRA_BUNDLE_PROVIDER",
                    new ResourceBundleProvider(this, path));
            intent.putExtra("BundleDownloadActivity.INTENT_EXTRA_TITLE_ID",
                    R.string.ID_MAG_STARTUP_RESOURCE_MISSING_TITLE);
        }
        
        startActivityForResult(intent, REQUEST_CODE_BUNDLE_DOWNLOAD);
    }

    private void clearUpdateCache() {
        UpdateInfoSaver updateInfoSaver = new UpdateInfoSaver(this);

        // Clear update cache if application version equal version from saved update info file
        UpdateInfoSaver.UpdateInfo updateInfo  = updateInfoSaver.read();
        // Work is done only when the saved update info was written for the version now running;
        // otherwise both the info and the pending file list are left in place.
        if (null !=  updateInfo && updateInfo.getVersion() == BundleVersionChecker.getApplicationVersionCode(this)) {

            updateInfoSaver.clearUpdateInfo();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The preference holds a comma-separated list whose first entry is a full path. The
            // other entries are names in that entry's directory, the part before its last slash.
            String toBeDeleted = prefs.getString("OTAUpdates.WaittoBeDeletedFiles", "");
            if(!toBeDeleted.equals("")){
                String[] toBeDeletedArray = toBeDeleted.split(",");
                if(toBeDeletedArray == null || toBeDeletedArray.length == 0){
                return;}

                String path = toBeDeletedArray[0].substring(0,toBeDeletedArray[0].lastIndexOf("/"));
                // Entries are deleted from last down to index 1, and the first entry is deleted
                // afterwards. For example, "/d/a.zip,b.dat,c.dat" removes /d/c.dat, then /d/b.dat,
                // then /d/a.zip.
                for(int i = toBeDeletedArray.length - 1; i > 0; i--){
                    File delete = new File(path, toBeDeletedArray[i]);
                    if(delete.exists()){
                        Log.d(LOG_TAG, "delete " + delete.getAbsolutePath());
                        delete.delete();
                    }

                }
                File delete = new File(toBeDeletedArray[0]);
                if(delete.exists()){
                    Log.d(LOG_TAG, "delete " + delete.getAbsolutePath());
                    delete.delete();
                }
                // Delete results are not checked, so the list is dropped whether or not each file
                // was actually removed.
                prefs.edit().remove("OTAUpdates.WaittoBeDeletedFiles").apply();
            }
        }
    }
}
