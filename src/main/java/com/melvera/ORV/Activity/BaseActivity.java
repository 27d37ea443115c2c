/*
 * Shared base for the app's activities. It forwards each lifecycle step to a list of ObjectSaver
 * helpers and adapts the window to a WEBLINK client connection. While resumed, it keeps posting a
 * screenshot task to the web cam service. The WebLink build flag and off-screen mode are read in
 * onCreate; they then gate the WLActivity hooks in the lifecycle and window callbacks, plus the
 * listener registration in onStart that onDestroy undoes. cancelRoute tears down active guidance
 * on the shared engine and marks a reached trail destination as completed.
 */
package com.melvera.ORV.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.sdk.WLActivity;
import com.melvera.MobileWebCamHttpService;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.MapPreview.TripContent.TripContentItemInfo;
import com.melvera.ORV.NavigationService.Routing.Destinations.KeyValue;
import com.melvera.ORV.NavigationService.Routing.GuidanceAndAlarmNotifier;
import com.melvera.ORV.R;
import com.melvera.ORV.Update.OTAFooterActivity;
import com.melvera.ORV.Util.ClosableHolder;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.ViewCycler;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.UI.ObjectSaver;
import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements the WEBLINK connection listener so client connects and disconnects reach
 * updateConnectionStatus; registration only happens in WebLink builds.
 */
public class BaseActivity extends Activity implements WEBLINK.IConnectionListener {

    /**
     * Common setup for activities: lets the volume keys control the music
     * stream.
     *
     * @param activity the activity being created
     */
    public static void onCreateActivity(Activity activity,
                                        Bundle savedInstanceState) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    /**
     * @return true if this is a WebLink build and a WebLink client is connected
     */
    public boolean isConnectedToWebLink() {
        return this.mIsWebLink && WEBLINK.instance.isConnectedToClient();
    }
    /**
     * Helpers notified in insertion order at each lifecycle step. The list exists from
     * construction, so a subclass can add entries before calling super.onCreate; entries added
     * after onCreate has run miss its onCreate pass.
     */
    protected List<ObjectSaver> mObjectSavers = new LinkedList<ObjectSaver>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            Logger.v("Lifecycle", this.getClass().getSimpleName()
                            + " onCreate with saved instance");
        } else {
            Logger.v("Lifecycle", this.getClass().getSimpleName()
                            + " onCreate");
        }

        // Both flags are read once per creation. Off-screen mode can only be true in a WebLink
        // build, where an SDK UI mode of 3 is treated as off-screen.
        mIsWebLink = getResources().getBoolean(R.bool.build_configuration_weblink);
        mIsOffScreenMode = (mIsWebLink ? (WEBLINK.instance.getUiMode() == 3) : false);
        if (mIsWebLink && WEBLINK.instance.isConnectedToClient() && mIsOffScreenMode) {
            // The theme has to be set before super.onCreate so the window is built with it; the
            // same ID is handed to WLActivity below.
            setTheme(getTheOffscreenThemeID());
        }

        super.onCreate(savedInstanceState);

        final boolean isPNDApp = OdUtils.isPndApp(this);
        final boolean isPNDHW = OdUtils.isPndHW(this);

        // A PND app build running on hardware that is not PND closes at once, and the return skips
        // intent handling and all saver callbacks.
        if (isPNDApp && !isPNDHW) {
            finish();
            return;
        }

        final Intent intent = getIntent();

        if (mIsWebLink && WEBLINK.instance.isConnectedToClient() && mIsOffScreenMode) {
            // Call processOnCreate early, before calling setContentView and
            // such. This allows WL Activity to customize the parameters used to
            // create the layout.
            WLActivity.setOffscreenThemeID(getTheOffscreenThemeID());
            WLActivity.processOnCreate(this);
        }

        // The extra both sets viewCyclerRunning from its boolean value and registers this activity
        // with ViewCycler; without the extra the flag is reset to false.
        if (intent.hasExtra("com.melvera.ORV.Util.ViewCycler")) {
            viewCyclerRunning = intent.getExtras().getBoolean(
                    "com.melvera.ORV.Util.ViewCycler");
            ViewCycler.setActivity(this);
        } else {
            viewCyclerRunning = false;
        }

        onCreateActivity(this, savedInstanceState);

        for (final ObjectSaver objectSaver : mObjectSavers) {
            objectSaver.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        Logger.v("Lifecycle", this.getClass().getSimpleName() + " onResume");

        super.onResume();

        // With no connected client, activation is requested instead of running the WLActivity
        // resume hook. The system bars are shown only while no client is connected, since
        // showActionBar gets the inverse of the connection state.
        if (mIsWebLink) {
            if (!WEBLINK.instance.isConnectedToClient()) {
                WEBLINK.instance.requestActivation();
            } else if (mIsOffScreenMode) {
                WLActivity.processOnResume(this);
            }

            showActionBar(!WEBLINK.instance.isConnectedToClient());
        }

        final MainApplication app = (MainApplication) getApplication();
        app.getActivityRegistry().appActivityResumed();

        for (final ObjectSaver objectSaver : mObjectSavers) {
            objectSaver.onResume();
        }

        // The flag is cleared before posting because the screenshot runnable stops re-posting
        // itself as soon as it sees mIsPaused set.
        mIsPaused = false;

        // Removing pending callbacks first keeps repeated resumes from starting a second
        // screenshot loop; the zero delay runs the first tick on the next main-loop pass.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 0);

        if(OTAFooterActivity.WaittoShow){
            OTAFooterActivity.showUpdateFooter(this);
        }

        if(this.getResources().getBoolean(R.bool.build_configuration_use_analytic))
            AnalitycsTools.reportActivityIfTrackable(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.v("Lifecycle", this.getClass().getSimpleName()
                        + " onSaveInstanceState");

        super.onSaveInstanceState(outState);

        for (final ObjectSaver objectSaver : mObjectSavers) {
            objectSaver.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onPause() {
        Logger.v("Lifecycle", this.getClass().getSimpleName() + " onPause");
        final MainApplication app = (MainApplication) getApplication();
        app.getActivityRegistry().appActivityPaused();

        if (mIsWebLink && WEBLINK.instance.isConnectedToClient() && mIsOffScreenMode) {
            WLActivity.processOnPause(this);
        }

        super.onPause();

        // Set after super.onPause; the pending screenshot tick then finds it and ends the loop
        // without taking another screenshot.
        mIsPaused = true;
    }

    @Override
    protected void onDestroy() {
        Logger.v("Lifecycle", this.getClass().getSimpleName()
                        + " onDestroy");

        for (final ObjectSaver objectSaver : mObjectSavers) {
            objectSaver.onDestroy(this);
        }

        if (mIsWebLink) {
            WEBLINK.instance.unregisterConnectionListener(this);
        }

        super.onDestroy();
    }

    public MainApplication getMainApp() {
        return (MainApplication) getApplication();
    }

    /**
     * Registers a saver whose result is written into objectToModify. The fallback object is looked
     * up in the application's reference-countable drop by the long ID stored in the intent under
     * Intentkey, or is null when the intent lacks that extra; a null result leaves the holder
     * untouched.
     */
    protected <T extends ReferenceCountable> void addSpecObjectSaver(
            final ClosableHolder<T> objectToModify, String objSaverKey,
            final String Intentkey) {
        addObjectSaver(objSaverKey, new ObjectSaver.Client<T>() {

            ClosableHolder<T> mObjRef = objectToModify;

            @Override
            public T provideFallbackObject() {
                return getIntent().hasExtra(Intentkey) ? (T) getMainApp()
                        .getReferenceCountableDrop().retrieve(
                                getIntent().getLongExtra(Intentkey, 0)) : null;
            }

            @Override
            public void onObjectDetermined(T object) {
                if (object != null)
                    mObjRef.set(object);
            }

        });
    }

    public <T extends ReferenceCountable> void addObjectSaver(
            String variableName, ObjectSaver.Client<T> objectSaverClient) {
        // The saver key is the prefix ObjectSaver_ plus variableName, so a name of route becomes
        // ObjectSaver_route.
        mObjectSavers.add(new ObjectSaver(getMainApp()
                .getReferenceCountableDrop(), "ObjectSaver_"
                + variableName, objectSaverClient));
    }

    private boolean viewCyclerRunning = false;

    public boolean isViewCyclerRunning() {
        return viewCyclerRunning;
    }

    /**
     * The cancel notification is sent even when no engine exists; the rest runs only when both the
     * engine manager and its engine are present.
     */
    public void cancelRoute(){
        GuidanceAndAlarmNotifier.sendCancelRoute(this);
        EngineManager engineManager = EngineManager.getEngineManager();
        if (engineManager != null) {
            Engine engine = engineManager.getEngine();
            if(engine != null) {
                // Must run before setActive(null), because makeTrailCompleted reads the active
                // route director from the same manager.
                makeTrailCompleted(engine.getActiveGuidanceManager());
                engine.getActiveGuidanceManager().setActive(null);
                ((MainApplication)getApplication()).getDistributedRouteManager().completeRoute();
                ((MainApplication)getApplication()).getDistributedRouteManager().participate(false);

                // After guidance is cleared and the distributed route is completed and left, alert
                // tracking stops and both location tracking flags are turned off.
                SafetyAlertsManager alertMgr = engine.getSafetyAlertsManager();
                alertMgr.stopTrackAlerts();

                LocationProvider locProv = engine.getLocationProvider();
                locProv.setTrackRouteMode(false);
                locProv.setFlagUseMMPosForTripAndTrack(false);

                // The route content list is only cleared when a subclass has created it.
                if (mRouteContentList != null)
                    mRouteContentList.clear();
            }
        }
    }

    /**
     * Acts only when the guidance state is destination reached; the finally releases the
     * GuidanceInfo on both the early return and the normal path.
     */
    private void makeTrailCompleted(ActiveGuidanceManager manager) {
        ActiveGuidanceManager.GuidanceInfo info = new ActiveGuidanceManager.GuidanceInfo();
        try{
            manager.getGuidanceInfo(info);
            if (info.getState() != ActiveGuidanceManager.State.STATE_DESTINATION_REACHED) {
                return;
            }
        }
        finally {
            info.release();
        }
        RouteDirector director = manager.getActive();
        if(director != null) {
            try {
                final RouteResult result = director.getRegistered();
                if(result != null) {
                    // Every key of a destination that equals the trail-id key has its first value
                    // parsed as an integer, so a value of 42 marks trail 42 completed. A value
                    // that is not a number throws NumberFormatException, and the finally still
                    // releases the director.
                    for(Location item : result.getDestinations())
                    {
                        final long keyNum = item.numberOfKeys();
                        for(int i = 0; i < keyNum; ++i) {
                            String key =item.keyForIndex(i);
                            if(key.equals(KeyValue.KEY_TRAIL_ID)) {
                                String value = item.valueForKeyAtIndex(key, 0);
                                WPTrailTripManager.makeTrailCompleted(Integer.valueOf(value));
                            }
                        }
                        item.release();
                    }
                }
            }
            finally {
                director.release();
            }
        }
    }

    protected ArrayList<TripContentItemInfo> mRouteContentList = null;

    //<editor-fold desc="WEB-LINK">

    private final int interval = 50;
    /**
     * Created during construction, so it is bound to the looper of the thread that builds the
     * activity, the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Starts true so the screenshot runnable does nothing before the first onResume;
     * isActivityPaused reports it.
     */
    private boolean mIsPaused = true;
    private boolean mIsWebLink = false;
    private boolean mIsOffScreenMode = false;

    // Periodically hands a screenshot to the web cam service while the activity is resumed
    private Runnable runnable = new Runnable() {
        public void run() {
            if(!mIsPaused){
                MobileWebCamHttpService.GetScreenshot(BaseActivity.this);
                handler.postDelayed(runnable, interval);
            }
        }
    };

    /**
     * The bars are hidden on connect and shown on disconnect. In off-screen mode the activity is
     * recreated, so onCreate reads the UI mode again and reapplies the theme and WLActivity setup
     * for the new connection state.
     */
    protected void updateConnectionStatus(boolean isConnectedByButton) {
        showActionBar(!isConnectedByButton);

        if (mIsOffScreenMode) {
            recreate();
        }
    }

    @Override
    public void onClientConnected() {
        // Posted with runOnUiThread because updateConnectionStatus changes window flags and may
        // recreate the activity; it runs at once when already on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateConnectionStatus(true);
            }
        });
    }

    @Override
    public void onClientDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateConnectionStatus(false);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mIsWebLink) {
            WEBLINK.instance.registerConnectionListener(this);
        }
    }

    /**
     * Subclasses may override this to change the off-screen theme; the value is used both for
     * setTheme and for WLActivity.
     */
    protected int getTheOffscreenThemeID() {
        return R.style.Theme_ORV_WebLink;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mIsWebLink && WEBLINK.instance.isConnectedToClient() && mIsOffScreenMode) {
            WLActivity.processOnAttachedToWindow(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // The WLActivity hook runs before super here, the reverse of onAttachedToWindow.
        if (mIsWebLink && WEBLINK.instance.isConnectedToClient() && mIsOffScreenMode) {
            WLActivity.processOnDetachedFromWindow(this);
        }

        super.onDetachedFromWindow();
    }

    /**
     * Updates the input-method state to open or hide the softkeyboard. This
     * method should be called when an input-field gets the focus or looses it.
     *
     * @param focusedView The field that received/lost the focus.
     * @param gainsFocus  True if the field gained the focus and the keyboard
     *                    should be opened. False if the field lost the focus and the keyboard
     *                    should be hidden.
     */
    protected void updateKeyboard(final View focusedView, boolean gainsFocus) {

        if (mIsWebLink && WEBLINK.instance.isConnectedToClient()) {
            // Only show the keyboard if running with WEBLINK, and only if
            // the activity declares an always-visible soft input state.
            // This emulates the behavior of
            // getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE).
            if (gainsFocus) {

                try {
                    final ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(),
                            PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
                    if (activityInfo.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE) {
                        WEBLINK.instance.showKeyboard(focusedView);
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    // Failed to read the PackageItemInfo, take no action.
                }

            } else {
                WEBLINK.instance.hideKeyboard();
            }
        }
    }

    private void showActionBar(boolean show) {
        final View decorView = getWindow().getDecorView();
        // Showing clears all system UI flags; hiding lays content out full screen with stable
        // insets and hides the status bar.
        decorView.setSystemUiVisibility(show ? 0
                : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public File getApplicationFilePath() {
        return((MainApplication)getApplication()).getApplicationFilePath();
    }

    public boolean isActivityPaused(){
        return this.mIsPaused;
    }
    //</editor-fold>

}
