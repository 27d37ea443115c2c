/*
 * Runs and tracks alternative route calculations to a shared destination list, with one slot per
 * supported route option plus the route under active guidance, and keeps the map's routes,
 * destination markers and view rectangle in step with them. startRoutes, the exclusion methods and
 * the traffic detour each put a RouteDirector in mRouteDirector and attach a fresh
 * RouteRequestListener to it. That listener's callbacks post work to the UI thread, fill the
 * RouteCalculationData slot chosen by preset index, and call updateExpeditedRoute to push the next
 * unfinished slot. Shared state changes under mCalculationLock, while callbacks use the listener's
 * own monitor. setEngineAndView must run first, because the slots are built there.
 */
package com.quanotra.SmartEco.Util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.os.SystemClock;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.Common.ReferenceCounted;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.ActiveGuidanceManager.GuidanceInfo;
import com.quanotra.EML.Navigation.DestinationEstimate;
import com.quanotra.EML.Navigation.IRouteDirectorListener;
import com.quanotra.EML.Navigation.LegStatistics;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteExclusion;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.EML.Navigation.Routing.CalcError;
import com.quanotra.EML.Navigation.Routing.CalcType;
import com.quanotra.SmartEco.InteractivityMediator.InteractivityMediator;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.mutable.MutableBoolean;
import com.quanotra.mutable.MutableLong;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class RouteCalcHandler extends ReferenceCounted {

    private static final String TAG = "RouteCalcHandler";

    /* DEBUG only.
     * LOG_EXPEDITION set to true will print a log when the calculation order is expedited.
     */
    private static final boolean LOG_EXPEDITION = false;

    /**
     * When one of these warnings is shown (getWarningIntent), dismissed (handleWarningResult) or
     * found dismissed on the guided route (hideShownActiveRouteWarnings), it is recorded in every
     * slot rather than only the current one, so no other option raises it again.
     */
    private static final Set<Routing.CalcWarning> WARNINGS_SHOWS_ONCE_ACROSS_PRESETS =
    	EnumSet.of(Routing.CalcWarning.CALC_WARNING_RESTRICTED_INT_DEST,
                   Routing.CalcWarning.CALC_WARNING_SNAPPED_OFF_ROAD_INT_DESTS,
                   Routing.CalcWarning.CALC_WARNING_RESTRICTED_FINAL_DEST,
                   Routing.CalcWarning.CALC_WARNING_PEDESTRIAN_INT_DEST,
                   Routing.CalcWarning.CALC_WARNING_PEDESTRIAN_FINAL_DEST,
                   Routing.CalcWarning.CALC_WARNING_OFF_ROAD_FINAL_DEST,
                   Routing.CalcWarning.CALC_WARNING_OFF_ROAD_INT_DEST,
                   Routing.CalcWarning.CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_TOLL_UNAVOIDABLE);

    /**
     * Indexed by RouteOptType ordinal, this gives the preset sent to the engine for each
     * calculated option in startRoutes. The Active entry holds PRESET_COUNT, and the order must
     * track the enum's declaration order.
     */
    static final RouteUserPreferences.Preset[] ROUTE_OPT_PRESET_MAPPING = {
        RouteUserPreferences.Preset.PRESET_COUNT,                   // RouteOptType.Active
        RouteUserPreferences.Preset.PRESET_CAR_FASTEST,             // RouteOptType.Fastest
        RouteUserPreferences.Preset.PRESET_CAR_SHORTEST,            // RouteOptType.Shortest
        RouteUserPreferences.Preset.PRESET_AVOID_FREEWAYS,          // RouteOptType.LeastFreeways
        RouteUserPreferences.Preset.PRESET_PEDESTRIAN,              // RouteOptType.Pedestrian
    };

    /**
     * Result codes at and above Activity.RESULT_FIRST_USER, for a warning screen to report back
     * with; handleWarningResult acts only on RESULT_NOTIFICATION_CONTINUE.
     */
    public static int RESULT_NOTIFICATION_CONTINUE = Activity.RESULT_FIRST_USER;
    public static int RESULT_NOTIFICATION_CANCEL = Activity.RESULT_FIRST_USER + 1;

    /**
     * Route options a handler can hold. Their ordinals index ROUTE_OPT_PRESET_MAPPING,
     * DEFAULT_TYPE_MAPPING and mPresetMap, so adding or reordering constants means updating those
     * arrays too. Active stands for the route read from the active guidance manager, not for a
     * calculated option.
     */
    public enum RouteOptType {
        Active,
        Fastest,
        Shortest,
        LeastFreeways,
        Pedestrian;

        public static EnumSet<RouteOptType> all() {
            return EnumSet.allOf(RouteOptType.class);
        }

        public static EnumSet<RouteOptType> none() {
            return EnumSet.noneOf(RouteOptType.class);
        }

        public static EnumSet<RouteOptType> car() {
            return EnumSet.of(Active, Fastest, Shortest, LeastFreeways);
        }

        public static EnumSet<RouteOptType> ped() {
            return EnumSet.of(Active, Pedestrian);
        }

        /**
         * Returns a copy, so the caller's set is left unchanged; for example, car() with Active
         * removed gives Fastest, Shortest and LeastFreeways.
         */
        public static EnumSet<RouteOptType> noActive(EnumSet<RouteOptType> options) {
            EnumSet<RouteOptType> outOptions = options.clone();
            outOptions.remove(Active);
            return outOptions;
        }

        /**
         * Maps a stored ordinal back to a constant: 2 gives Shortest, while -1 or 5 (past
         * Pedestrian at 4) give defaultValue.
         */
        public static RouteOptType fromInt(int type, RouteOptType defaultValue)
        {
            return (type >= 0 && type < values().length) ? values()[type] : defaultValue;
        }
    }

    /**
     * Default map drawing style per option ordinal, copied into mDisplayedTypeMapping for each
     * instance; Fastest and Pedestrian share AltRoute1.
     */
    private static final MapController.RouteType[] DEFAULT_TYPE_MAPPING  = {
        MapController.RouteType.MainRoute,  // RouteOptType.Active
        MapController.RouteType.AltRoute1,  // RouteOptType.Fastest
        MapController.RouteType.AltRoute2,  // RouteOptType.Shortest
        MapController.RouteType.AltRoute3,  // RouteOptType.LeastFreeways
                MapController.RouteType.AltRoute1,  // RouteOptType.Pedestrian
    };

    /**
     * Returns null for Active, and through the default case, since Active has no engine preset of
     * its own.
     */
    public static RouteUserPreferences.Preset getPreset(RouteOptType option)
    {
        RouteUserPreferences.Preset preset = null;
        switch (option)
        {
            default:
            case Active:
                break;
            case Fastest:
                preset = RouteUserPreferences.Preset.PRESET_CAR_FASTEST;
                break;
            case Shortest:
                preset = RouteUserPreferences.Preset.PRESET_CAR_SHORTEST;
                break;
            case LeastFreeways:
                preset = RouteUserPreferences.Preset.PRESET_AVOID_FREEWAYS;
                break;
            case Pedestrian:
                preset = RouteUserPreferences.Preset.PRESET_PEDESTRIAN;
                break;
        }

        return preset;
    }

    /**
     * Inverse of getPreset for the four real presets. Any other preset value yields null, which
     * initActiveRoute replaces with Fastest.
     */
    public static RouteOptType getRouteOption(RouteUserPreferences.Preset preset)
    {
        RouteOptType type = null;
        switch(preset)
        {
            case PRESET_AVOID_FREEWAYS:
                type = RouteOptType.LeastFreeways;
                break;
            case PRESET_CAR_SHORTEST:
                type = RouteOptType.Shortest;
                break;
            case PRESET_CAR_FASTEST:
                type = RouteOptType.Fastest;
                break;
            case PRESET_PEDESTRIAN:
                type = RouteOptType.Pedestrian;
                break;
        }

        return type;
    }

    /**
     * Director for the calculation in progress, or null when there is none. It is released in
     * cancelAllRoutes, choosePresetAndActivate and fullyReleased.
     */
    private RouteDirector mRouteDirector;
    private ActiveGuidanceManager mActiveGuidanceManager;
    private MapController mMapController;
    private IRouteCalcView mView;
    private Engine mEngine;

    /**
     * Held only through a WeakReference, so the caller must keep the listener reachable elsewhere.
     * Once it is collected, get() in the callbacks returns null and notifications stop.
     */
    public void setGlobalStatusListener(IGlobalStatusListener listener)
    {
        this.mGlobalStatusListener = new WeakReference<IGlobalStatusListener>(listener);
    }


    /**
     * Replaced on every registerAsRouteListener call; null while no director is listening.
     */
    private RouteRequestListener mRouteListener;

    /**
     * Option types, without Active, of the last calculation started; requiresRecalculation
     * compares this against what the view now wants.
     */
    private final EnumSet<RouteOptType> mCalculatedOpts;
    /**
     * Destinations of the current calculation, owned by this handler and released in
     * fullyReleased.
     */
    private final SmartList<com.quanotra.EML.Location> mDestinations;
    /**
     * Destinations of the guided route. The list is rebuilt on each updateActiveRouteResults, with
     * the old list released first, and stays null until guidance has data.
     */
    private SmartList<com.quanotra.EML.Location> mActiveRouteDests;

    /**
     * Tears down under mCalculationLock. The listener goes first, which nulls its native adapter
     * so any callback still queued fails ignoreRouteMessage. Then every slot is destroyed, the map
     * markers are cleared, and the director is detached and released.
     */
    @Override
    protected void fullyReleased()
    {
        synchronized (mCalculationLock)
        {
            Logger.i(TAG, "Destroying RouteCalcHandler");
            InteractivityMediator.getInstance().setImportantEMLTask(false);

            if (mRouteListener != null)
            {
                mRouteListener.destroy();
                mRouteListener = null;
            }

            for (RouteCalculationData d : mPresetInfo)
            {
                if (d != null)
                    d.destroy();
            }

            if(mMapController != null)
            {
                mMapController.setDestinations(null);
            }

            if (mRouteDirector != null)
            {
                Logger.i(TAG, "No longer route listener");

                mRouteDirector.setListener();
                mRouteDirector.release();
                mRouteDirector = null;
            }

            mDestinations.release();
        }
    }


    /**
     * Callbacks are delivered through IRouteCalcView.runOnUiThread. presetPos is the director's
     * preset index, which is the position in mCalculatingPreset and not a RouteOptType ordinal.
     */
    public interface IGlobalStatusListener{
        public void onRouteCalcHandlerCalculationStarted(int presetPos);
        public void onRouteCalcHandlerCalculationFinished(int presetPos);
        public void onRouteCalcHandlerTimeAndDistance(int presetPos,TimeAndDistance[] timeAndDistance);
    }

    /**
     * The view side this handler depends on. It supplies the map controller; the preset sets that
     * decide what is drawn (getVisiblePresets), calculated (getCalculatedPresets) and framed
     * (getRectPresets); the default preferences; and the UI thread for callbacks.
     */
    public interface IRouteCalcView {
        public MapController getMapController();
        public void notifyRouteCalcRectChange(GeographicRect rect);
        public void updateCurrentPreset();
        public void updateBackgroundPreset();

        public Intent getCalcWarningIntent(Activity sourceActivity, Routing.CalcWarning error);
        public Routing.CalcWarning getCalcWarningFromIntent(Intent i);
        public Intent getCalcErrorIntent(Activity sourceActivity, Routing.CalcError error);

        public void runOnUiThread(Runnable action);
        public EnumSet<RouteOptType> getVisiblePresets();
        public EnumSet<RouteOptType> getCalculatedPresets();
        public EnumSet<RouteOptType> getRectPresets();

        public RouteUserPreferences getDefaultRoutePreferences(SharedPreferences settings);
        public IRouteCacheDownloadProgressUpdater getCacheDownloadProgressUpdater();
    }

    /**
     * Optional: the view may return null, and both listener call sites then skip it.
     */
    public interface IRouteCacheDownloadProgressUpdater {
        public void start();
        public void setRouteResult(RouteOptType routeType, RouteResult routeResult);
        public void setOnPathReadyResult(Routing.CalcType requestCalcType, short presetIdx);
    }

    /**
     * Time and distance to one destination, in the engine's units. The pair (-1, -1) marks a
     * destination the guided route has already passed.
     */
    public static class TimeAndDistance
    {
        long mTime;
        long mDistance;
        TimeAndDistance()
        {
        }

        TimeAndDistance(TimeAndDistance other)
        {
            mTime = other.mTime;
            mDistance = other.mDistance;
        }

        TimeAndDistance(long time, long distance)
        {
            set(time, distance);
        }

        void set(long time, long distance)
        {
            mTime = time;
            mDistance = distance;
        }

        public long getTime()
        {
            return mTime;
        }

        public long getDistance()
        {
            return mDistance;
        }
    }

    /**
     * Taken by every method that replaces the director or rebuilds the slots. The listener
     * callbacks do not take it; they synchronize on the listener instead.
     */
    private final Object mCalculationLock = new Object();

    /**
     * Slots of the running calculation, indexed by the director's preset index. Built by
     * startRoutes or the exclusion methods, and read by the listener callbacks and
     * updateExpeditedRoute. Null before the first start and after a start with no destinations.
     */
    private RouteCalculationData[] mCalculatingPreset;
    /**
     * Holds one slot per supported type in RouteOptType order, plus a spare last slot. The spare
     * carries a separate fresh calculation when a type's visible slot is a shadow copy of the
     * guided route. Example: supported {Active, Fastest, Shortest} gives length 4, with the spare
     * at index 3.
     */
    private RouteCalculationData[] mPresetInfo;
    private final int[] mPresetMap;
    /**
     * Uptime at which the current calculation began, used for the elapsed-time logs in the
     * callbacks.
     */
    private long mRouteStartTime;

    /* This array gets changed to point at alternative map route types for display purposes.
     */
    private final MapController.RouteType[] mDisplayedTypeMapping = DEFAULT_TYPE_MAPPING.clone();

    private WeakReference<IGlobalStatusListener> mGlobalStatusListener = new WeakReference<IGlobalStatusListener>(null);


    /**
     * Last rectangle sent to notifyRouteCalcRectChange. It is null before the first update and
     * after clear(), and while it is null initMapView redraws everything.
     */
    private GeographicRect mViewRect;
    /**
     * Option the user is viewing: its slot is drawn undimmed, expedited first, and read by the
     * getCurrent methods.
     */
    private RouteOptType mCurRouteOpt;

    /**
     * Option type the guided route was calculated with, as read in initActiveRoute; the value
     * Active means there is no such route.
     */
    private RouteOptType mActiveRouteType;

    private final Set<RouteOptType> mSupportedTypes;
    /**
     * When true, the map shows and frames the guided route's destinations instead of
     * mDestinations.
     */
    private boolean mShowActiveRouteDests;
    /**
     * Whether startRoutes may copy the guided route into a matching slot. cancelAllRoutes resets
     * it to true; optimisation, the detour methods and forced recalculation set it to false.
     */
    private boolean mAllowActiveRouteShadow;
    /**
     * Set by forceRecalculation and consumed by the next startRoutes. It becomes
     * mAllowActiveRouteShadow = false only after cancelAllRoutes has reset that flag to true,
     * which is why a separate field is needed.
     */
    private boolean mForceNoShadow;

    /**
     * type must be in supportedTypes, or null with an empty set. The slots themselves stay null
     * until setEngineAndView.
     */
    public RouteCalcHandler(
        RouteOptType type,
        boolean showActiveRouteDests,
        Set<RouteOptType> supportedTypes)
    {
        Logger.i(TAG, "Creating RouteCalcHandler");

        mAllowActiveRouteShadow = true;
        mCalculatedOpts = RouteOptType.none();
        mDestinations = new SmartList<Location>();
        mShowActiveRouteDests = showActiveRouteDests;
        mSupportedTypes = supportedTypes;
        if (type == null)
            Assert.assertTrue(supportedTypes.isEmpty());
        else
            Assert.assertTrue(supportedTypes.contains(type));
        mCurRouteOpt = type;
        mPresetInfo = new RouteCalculationData[supportedTypes.size() + 1];
        // Indexed by RouteOptType ordinal and holding a slot in mPresetInfo. Only entries for
        // supported types are filled, in setEngineAndView, so the other entries stay at -1.
        mPresetMap = new int[RouteOptType.values().length];
        Arrays.fill(mPresetMap, -1);
    }

    /**
     * Slots are rebuilt only when the engine changes, so a second call with the same engine just
     * swaps the view and map controller and keeps the results. The Active slot's constructor reads
     * guidance at once. initMapView runs after the lock is released, and it draws only if no
     * rectangle has been set yet.
     */
    public void setEngineAndView(Engine engine, IRouteCalcView view)
    {
        Assert.assertNotNull(engine);
        Assert.assertNotNull(view);
        synchronized(mCalculationLock)
        {
            if (mEngine != engine)
            {
                mEngine = engine;
                mActiveGuidanceManager = mEngine.getActiveGuidanceManager();
                // Example: supported {Fastest, Pedestrian} puts Fastest in slot 0 and Pedestrian
                // in slot 1, so mPresetMap becomes [-1, 0, -1, -1, 1].
                int arrayIdx = 0;
                for (RouteOptType t : RouteOptType.values())
                {
                    if (mSupportedTypes.contains(t))
                    {
                        mPresetMap[t.ordinal()] = arrayIdx;
                        mPresetInfo[arrayIdx] = new RouteCalculationData(t);
                        ++arrayIdx;
                    }
                }
            }

            mView = view;
            mMapController = mView.getMapController();
        }

        initMapView();
    }

    /**
     * Returns the list the map shows, with an extra retain that the caller must release. Returns
     * null when the guided route's destinations are shown but none exist.
     */
    public SmartList<Location> getShownDestinations()
    {
        SmartList<Location> retList = mShowActiveRouteDests ? mActiveRouteDests : mDestinations;

        if (retList != null)
            retList.retain();

        return retList;
    }

    /**
     * Adds a retain for the caller, who must release the list; returns null while there is no
     * guided route data.
     */
    public SmartList<Location> getActiveRouteDestinations()
    {
        if (mActiveRouteDests != null)
            mActiveRouteDests.retain();

        return mActiveRouteDests;
    }

    public RouteOptType getActiveRouteOpt()
    {
        return mActiveRouteType;
    }

    /**
     * Markers are redrawn only when the value actually changes.
     */
    public void setShowActiveRouteDests(boolean showActiveRouteDests)
    {
        if (showActiveRouteDests != mShowActiveRouteDests)
        {
            mShowActiveRouteDests = showActiveRouteDests;
            updateMapDestinations();
        }
    }

    /**
     * No-op when Active is not a supported type, because it then has no slot.
     */
    public void updateActiveRoute()
    {
        RouteCalculationData active = getPresetData(RouteOptType.Active);
        if (active != null)
        {
            active.updateActiveRoute();
        }
    }

    /**
     * Affects the next addToMap call; routes already on the map keep their style until
     * updateMapRoutes redraws them.
     */
    public void setRouteTypeMapping(RouteOptType type, MapController.RouteType displayType)
    {
        mDisplayedTypeMapping[type.ordinal()] = displayType;
    }

    /**
     * Returns null for a type with no slot, and for every type before setEngineAndView fills
     * mPresetMap.
     */
    private RouteCalculationData getPresetData(RouteOptType type)
    {
        int arrayIdx = mPresetMap[type.ordinal()];
        return (arrayIdx >= 0) ? mPresetInfo[arrayIdx] : null;
    }

    public RouteDirector getRouteDirector()
    {
        return mRouteDirector;
    }

    public RouteOptType getCurrentOpt()
    {
        return mCurRouteOpt;
    }

    public boolean isValid(RouteOptType type)
    {
        RouteCalculationData d = getPresetData(type);
        return (d != null)
            ? d.isValid()
            : false;
    }

    // True if the current route opt is valid but its path is not yet complete
    public boolean isCurrentCalculatingPath()
    {
        RouteCalculationData d = getPresetData(mCurRouteOpt);
        return (d != null && d.isValid() && !d.mPathComplete);
    }

    /**
     * Assumes the current option has a slot. destroy invalidates the slot, so both
     * needsPathCompletion and needsGuidanceCompletion become false, and updateExpeditedRoute then
     * pushes the next unfinished slot instead.
     */
    public void cancelCurrentPreset()
    {
        getPresetData(mCurRouteOpt).destroy();
        updateExpeditedRoute();
    }

    /**
     * Each director gets a fresh listener. Destroying the old one first makes any of its late
     * callbacks fail ignoreRouteMessage instead of writing into the new slots. Requires a non-null
     * mRouteDirector.
     */
    private void registerAsRouteListener()
    {
        synchronized(mCalculationLock)
        {
            Assert.assertNotNull(mRouteDirector);

            if (mRouteListener != null) {
                mRouteListener.destroy();
            }

            mRouteListener = new RouteRequestListener();

            mRouteDirector.setListener(mRouteListener);
        }
    }

    public void cancelAllRoutes(boolean includingActive)
    {
        // Captured before the lock, so the rectangle is recomputed after the lock only when a
        // detour rectangle was actually cleared, since that rectangle overrides the normal
        // computation.
        boolean clearedDetour = (mDetourDifferenceRect != null);

        synchronized(mCalculationLock)
        {
            Logger.i(TAG, "Cancelling all routes " +
            		(includingActive ? "including" : "not including") + " active" +
                    " : " + Process.myTid());
            InteractivityMediator.getInstance().setImportantEMLTask(false);
            mDetourOriginalPathPoints = null;
            mDetourRouteStart = null;
            mDetourDifferenceRect = null;

            mAllowActiveRouteShadow = true;

            if (mRouteListener != null)
            {
                mRouteListener.destroy();
                mRouteListener = null;
            }


            if (mRouteDirector != null)
            {
                Logger.i(TAG, "No longer route listener");

                mRouteDirector.setListener();
                mRouteDirector.release();
                mRouteDirector = null;
            }


            // Slots are cleared with retainWarnings true, so shown and dismissed warnings survive
            // a recalculation. With includingActive false, the guided route's slot keeps its data.
            for (RouteCalculationData d : mPresetInfo)
            {
                if (d != null)
                {
                    if (includingActive || d.mRouteType != RouteOptType.Active)
                    {
                        d.clear(true);
                    }
                    // else, leave it be
                }
            }

            mDestinations.clear();

            // The spare slot is dropped; startRoutes creates a new one if a shadow copy is made
            // again.
            mPresetInfo[mPresetInfo.length - 1] = null;
        }

        if (clearedDetour)
        {
            updateMapViewRect();
        }
    }

    /**
     * A slot that is a shadow copy is resolved to its source. When that source is the Active slot,
     * nothing is handed to guidance. Otherwise the dismissed warnings are set on the director
     * before choosePreset, so they stay dismissed under guidance. The method ends by releasing the
     * director and clearing every slot except Active.
     */
    public void choosePresetAndActivate(RouteOptType preset)
    {
        synchronized(mCalculationLock)
        {
            Logger.i(TAG, "Choosing route type " + preset);

            if (mRouteListener != null)
            {
                mRouteListener.destroy();
                mRouteListener = null;
            }

            RouteCalculationData chosenPreset = getPresetData(preset);

            if (chosenPreset.mResultIsCopyOf != null)
                chosenPreset = chosenPreset.mResultIsCopyOf;

            if (chosenPreset.mRouteType != RouteOptType.Active && chosenPreset.isValid())
            {
                Logger.i(TAG, " chosen type maps to " + preset);

                if (mRouteDirector == null)
                {
                    Logger.e(TAG, "Trying to choose a route when we've not got one calculated");
                }
                else
                {
                    for (Routing.CalcWarning w : chosenPreset.mDismissedWarnings)
                        mRouteDirector.setWarningStateDismissed(w, true);
                    mRouteDirector.choosePreset(chosenPreset.mPresetIdx);
                    mActiveGuidanceManager.setActive(mRouteDirector);
                }
            }

            // Nulling mRouteDirector here means cancelAllRoutes below does not release it a second
            // time.
            if (mRouteDirector != null)
            {
                mRouteDirector.release();
                mRouteDirector = null;
            }

            cancelAllRoutes(false);
        }
    }

    /**
     * Switching options redraws the routes so the new current one is undimmed, and moves
     * calculation priority toward it.
     */
    public void setRouteOpt(RouteOptType routeOpt)
    {
        if (mCurRouteOpt != routeOpt)
        {
            mCurRouteOpt = routeOpt;
            updateMapRoutes();
            updateExpeditedRoute();
        }
    }

    /**
     * Removes every drawn route, then redraws the visible ones: the others are drawn dimmed, and
     * the current one is added last, undimmed. The spare last slot is never drawn. Without a view,
     * routes are only removed.
     */
    public void updateMapRoutes()
    {
        for (RouteCalculationData d : mPresetInfo)
        {
            if (d != null && d.mRouteMapId >= 0)
            {
                mMapController.removeRoute(d.mRouteMapId);
                d.mRouteMapId = -1;
            }
        }

        if (mView != null) {
            EnumSet<RouteOptType> preSet = mView.getVisiblePresets();
            for (int i = 0; i < (mPresetInfo.length - 1); ++i)
            {
                RouteCalculationData d = mPresetInfo[i];
                if (d != null && d.mRouteType != mCurRouteOpt && preSet.contains(d.mRouteType))
                    d.addToMap(true);
            }

            // Assumes the current option has a slot whenever it is visible.
            if (preSet.contains(mCurRouteOpt))
            {
                getPresetData(mCurRouteOpt).addToMap(false);
            }

            InteractivityMediator.getInstance().requestImmediateFrame();
        }
    }

    /**
     * Compares destinations pairwise in list order, treating a distanceTo of zero as equal. Two
     * nulls or two empty lists match; [A, B] against [B, A] differ unless A and B coincide.
     */
    private static boolean destinationsAreSame(SmartList<com.quanotra.EML.Location> listA, SmartList<com.quanotra.EML.Location> listB)
    {
        boolean same = true;
        if (listA == null)
        {
            same = (listB == null);
        }
        else if (listB == null)
        {
            same = false;
        }
        else if (listA.size() != listB.size())
        {
            same = false;
        }
        else if (listA.size() != 0)
        {
            Iterator<com.quanotra.EML.Location> iterA = listA.iterator();
            for (Iterator<com.quanotra.EML.Location> iterB = listB.iterator(); iterB.hasNext();)
            {
                com.quanotra.EML.Location locB = iterB.next();
                com.quanotra.EML.Location locA = iterA.next();
                if (locA.distanceTo(locB) > 0)
                {
                    same = false;
                    break;
                }
            }
        }
        return same;
    }

    // This function exists for optimization. If it returns false, then the route will not actually be
    // calculated
    private boolean requiresRecalculation(SmartList<com.quanotra.EML.Location> destinations)
    {
        boolean recalculate = true;

        // Active is removed here to match how startRoutes stores mCalculatedOpts. The running
        // calculation is kept only when both the option set and the destinations match.
        EnumSet<RouteOptType> optsToCalculate = RouteOptType.none();
        optsToCalculate.addAll(mView.getCalculatedPresets());
        optsToCalculate.remove(RouteOptType.Active);

        if (!optsToCalculate.equals(mCalculatedOpts))
        {
            Logger.i(TAG, "requiresRecalculation - Different calculated set " +
                    " : " + Process.myTid());
        }
        else if (!destinationsAreSame(destinations, mDestinations))
        {
            Logger.i(TAG, "requiresRecalculation - Different destinations " +
                    " : " + Process.myTid());
        }
        else
        {
            recalculate = false;
        }
        return recalculate;
    }


    /**
     * Returns true whenever a new calculation was started, even if startRoutes itself returned
     * false.
     */
    public boolean restartRoutesIfRequired(SmartList<com.quanotra.EML.Location> destinations, SharedPreferences settings)
    {
        boolean restarted;
        if (requiresRecalculation(destinations))
        {
            startRoutes(destinations, settings);
            restarted = true;
        }
        else
        {
            restarted = false;
        }
        return restarted;
    }
    /**
     * Copies the destinations first because startRoutes calls cancelAllRoutes, which clears
     * mDestinations before refilling it from the argument; passing mDestinations itself would
     * otherwise refill from an empty list. mForceNoShadow makes this one calculation skip the
     * guided-route shadow.
     */
    public boolean forceRecalculation(SmartList<com.quanotra.EML.Location> destinations, SharedPreferences settings)
    {
        SmartList<com.quanotra.EML.Location> backedUpDestinations = new SmartList<com.quanotra.EML.Location>();
        backedUpDestinations.addAll(destinations);
        mForceNoShadow = true;
        boolean retVal = startRoutes(backedUpDestinations, settings);
        backedUpDestinations.clear();
        return retVal;
    }


    /**
     * Cancels everything except the Active slot, takes the new destinations, and starts one
     * director over all the option types the view wants calculated. Returns false when there are
     * no destinations, no option types, or the engine gives no director.
     */
    public boolean startRoutes(SmartList<com.quanotra.EML.Location> destinations, SharedPreferences settings)
    {
        synchronized(mCalculationLock)
        {
            cancelAllRoutes(false);
            if (mForceNoShadow)
            {
                mForceNoShadow = false;
                mAllowActiveRouteShadow = false;
            }

            boolean retVal;

            mDestinations.addAll(destinations);
            updateMapDestinations();
            updateMapViewRect();
            mCalculatingPreset = null;

            // No director is made for an empty list, so mRouteDirector stays null and startedOK
            // reports false.
            if (mDestinations.size() == 0)
            {
                retVal = false;
            }
            else
            {
                RouteUserPreferencesVector prefs = new RouteUserPreferencesVector();

                short presetIdx = 0;

                mCalculatedOpts.clear();
                mCalculatedOpts.addAll(mView.getCalculatedPresets());
                mCalculatedOpts.remove(RouteOptType.Active);

                if (mCalculatedOpts.isEmpty())
                {
                    retVal = false;
                }
                else
                {
                    // Shadowing: when the guided route goes to the same destinations and its type
                    // is among those calculated, that type's slot is filled from the Active slot
                    // at once. The warnings already handled on the guided route are then marked
                    // shown.
                    boolean hideWarnings = false;
                    if (mAllowActiveRouteShadow &&
                        destinationsAreSame(mActiveRouteDests, mDestinations) &&
                        mCalculatedOpts.contains(mActiveRouteType))
                    {
                        hideWarnings = true;
                        Logger.i(TAG, "Shadowing active route for one type" +
                                " : " + Process.myTid());
                        updateActiveRoute();
                        getPresetData(mActiveRouteType).copyResultsFrom(getPresetData(RouteOptType.Active));
                    }

                    mCalculatingPreset = new RouteCalculationData[mCalculatedOpts.size()];

                    // Indices follow EnumSet iteration order, which is ordinal order. For example,
                    // {Fastest, LeastFreeways} gives Fastest index 0 and LeastFreeways index 1,
                    // and prefs is built in the same order, so index n means the nth preferences.
                    for (Iterator<RouteOptType> iterator = mCalculatedOpts.iterator(); iterator.hasNext();)
                    {
                        RouteOptType presetType = iterator.next();
                        RouteCalculationData preset = getPresetData(presetType);

                        // After cancelAllRoutes, only a shadow copy can be complete here. That
                        // slot keeps showing the copied result, while a fresh slot in the spare
                        // position receives the director's result for that type.
                        if (preset.mComplete)
                        {
                            Assert.assertTrue(mAllowActiveRouteShadow && mActiveRouteType == preset.mRouteType);

                            if (mActiveRouteType != null)
                            {
                                mPresetInfo[mPresetInfo.length - 1] = new RouteCalculationData(mActiveRouteType);
                                preset = mPresetInfo[mPresetInfo.length - 1];
                            }

                        }
                        preset.mErrorShown = false;
                        preset.mPresetIdx = presetIdx++;
                        mCalculatingPreset[preset.mPresetIdx] = preset;
                        RouteUserPreferences newPrefs = mView.getDefaultRoutePreferences(settings);
                        newPrefs.mPreset = ROUTE_OPT_PRESET_MAPPING[preset.mRouteType.ordinal()];
                        prefs.add(newPrefs);
                    }

                    if (hideWarnings)
                        hideShownActiveRouteWarnings();

                    mRouteStartTime = SystemClock.uptimeMillis();

                    // Assumes the current option has a slot. Its index is -1 when that slot is not
                    // in mCalculatingPreset; a shadow copy keeps the Active slot's -1. In that
                    // case preset 0 is expedited and the important-task flag is not set.
                    short expedited = getPresetData(mCurRouteOpt).mPresetIdx;
                    if (expedited >= 0)
                    {
                        InteractivityMediator.getInstance().setImportantEMLTask(true);
                    }
                    else
                        expedited = 0;
                    Logger.i(TAG,
                            "Creating " + mCalculatedOpts.size() +
                            " routes to " +  mDestinations.size() + " destinations" +
                            ", expedited " + expedited +
                            " : " + Process.myTid());

                    for (final com.quanotra.EML.Location l : mDestinations){
                        Logger.i(TAG, "Going to: " + l.getPosition().getLatitude() + ", " + l.getPosition().getLongitude());
                    }

                    mRouteDirector = mEngine.createRouteDirector(mDestinations.getRawList(), prefs, expedited, null);

                    registerAsRouteListener();

                    if (mRouteDirector == null)
                    {
                        retVal = false;
                        Logger.e(TAG, "Failed to create route");
                    }
                    else
                    {
                        retVal = true;
                    }
                }
            }
            return retVal;
        }

    }

    /**
     * Markers follow mShowActiveRouteDests, and a null guided list is passed to the controller as
     * it is.
     */
    private void updateMapDestinations()
    {
        if (mShowActiveRouteDests)
        {
            mMapController.setDestinations(mActiveRouteDests);
        }
        else
        {
            mMapController.setDestinations(mDestinations);
        }
    }

    /**
     * Runs only while mViewRect is null, that is, on first attach or after clear().
     */
    private void initMapView()
    {
        if (mViewRect == null)
        {
            updateMapViewRect();
            updateMapDestinations();
            updateMapRoutes();
        }
    }

    public GeographicRect getViewRect()
    {
        return mViewRect;
    }

    /**
     * A detour difference rectangle, when set, replaces the whole computation, so the view frames
     * only where the paths diverge. Otherwise the rectangle starts at the current GPS position and
     * grows to cover the destinations and the route rectangles of the view's rect presets. The
     * view is told only when a bound changed.
     */
    public void updateMapViewRect()
    {
        if (mView != null)
        {
            GeographicRect viewRect = new GeographicRect();
            if (mDetourDifferenceRect != null)
            {
                viewRect = mDetourDifferenceRect;
            }
            else
            {
                LocationProvider loc_provider = mEngine.getLocationProvider();
                if (loc_provider != null)
                {
                    GPSLocation cur_gps_location = loc_provider.getLocation();
                    viewRect = new GeographicRect(
                            cur_gps_location.getPosition().getLatitude(),
                            cur_gps_location.getPosition().getLongitude());
                    cur_gps_location.release();
                }


                if (mShowActiveRouteDests)
                {
                    if (mActiveRouteDests != null)
                    {
                        for (com.quanotra.EML.Location l : mActiveRouteDests)
                        {
                            viewRect.expandToIncludeCoord(l.getPosition());
                        }
                    }
                }
                if (mDestinations != null)
                {
                    for (Location l : mDestinations)
                    {
                        // Only a destination at exactly (0, 0) is left out. Because the test uses
                        // OR, a point such as (0, 10) is still included.
                        if (l.getPosition().getLatitude() != 0 || l.getPosition().getLongitude() != 0)
                            viewRect.expandToIncludeCoord(l.getPosition());
                    }
                }

                EnumSet<RouteOptType> preSet=mView.getRectPresets();
                for (RouteCalculationData d : mPresetInfo)
                {
                    if (d != null && d.mRouteRect != null && preSet.contains(d.mRouteType))
                    {
                        viewRect.expandToIncludeRect(d.mRouteRect);
                    }
                }
            }

            if (mViewRect == null
                    || mViewRect.getLatMax() != viewRect.getLatMax()
                    || mViewRect.getLatMin() != viewRect.getLatMin()
                    || mViewRect.getLongMax() != viewRect.getLongMax()
                    || mViewRect.getLongMin() != viewRect.getLongMin())
            {
                mViewRect = viewRect;
                mView.notifyRouteCalcRectChange(mViewRect);
            }
        }
    }



    /**
     * Synchronized on the handler object, not on mCalculationLock, and assumes the current option
     * has a slot. Returns at most one intent, with errors taking precedence over warnings. The
     * guided director is asked first when the current slot is a shadow of the guided type; the
     * calculation's director is the fallback.
     */
    public synchronized Intent getPendingMessageIntent(Activity sourceActivity)
    {
        RouteCalculationData data = getPresetData(mCurRouteOpt);
        Intent rv;
        // there's a potential case where you're choosing an option right as active routing
        // is finishing, and so the active guidance has a more up to date warning/error state.
        if (data.mResultIsCopyOf != null && mCurRouteOpt == mActiveRouteType)
        {
            RouteDirector routeDirector = mActiveGuidanceManager.getActive();
            try
            {
                rv = getCalcErrorIntent(routeDirector, true, data, sourceActivity);
                if (rv == null)
                {
                    rv = getWarningIntent(routeDirector, true, data, sourceActivity);
                }
                if (rv != null)
                {
                    return rv;
                }
            }
            finally
            {
                // getActive hands back a director that is released here on every exit, including
                // the early return.
                if (routeDirector != null)
                {
                    routeDirector.release();
                }
            }
        }

        rv = getCalcErrorIntent(mRouteDirector, false, data, sourceActivity);
        if (rv == null)
        {
            rv = getWarningIntent(mRouteDirector, false, data, sourceActivity);
        }
        return rv;
    }

    /**
     * Reports each slot's error once. mErrorShown is set when an intent is made, is reset only
     * when startRoutes or an exclusion method assigns the slot, and also suppresses later warnings
     * for that slot. A slot at index -1 has no preset in this director, so the registered result
     * of preset 0 is queried instead.
     */
    private Intent getCalcErrorIntent(RouteDirector routeDirector, boolean isActiveRoute, RouteCalculationData data, Activity sourceActivity)
    {
        Intent rv = null;

        if (!data.mErrorShown && routeDirector != null)
        {
            Routing.CalcError errorInfo;
            if (data.mPresetIdx < 0)
            {
                errorInfo = routeDirector.getCalcError((short) 0, Routing.CalcType.CALC_TYPE_REGISTERED);
            }
            else
            {
                errorInfo = routeDirector.getCalcError(data.mPresetIdx);
            }

            if (errorInfo != Routing.CalcError.CALC_ERROR_NOT_SET  && mView != null)
            {
                Logger.d(TAG, "Returning an error intent " + errorInfo.name());
                rv = mView.getCalcErrorIntent(sourceActivity, errorInfo);
                data.mErrorShown = true;
            }
        }
        return rv;
    }

    /**
     * Picks one warning of the listed kinds that has not yet been shown for this slot, taking the
     * first one the set yields. Repeated calls walk through the rest one at a time. Example: with
     * a U-turn and a ferry warning and none shown, one call returns the first, the next call the
     * other, and a third call returns null.
     */
    private Intent getWarningIntent(RouteDirector routeDirector, boolean isActiveRoute, RouteCalculationData data, Activity sourceActivity)
    {
        if (!data.mErrorShown && routeDirector != null)
        {
            Intent rv = null;
            Routing.CalcWarning warnInfo = null;
            Set<Routing.CalcWarning> calcWarnings;
            if (isActiveRoute)
            {
                calcWarnings = routeDirector.getCalcWarnings((short)0, Routing.CalcType.CALC_TYPE_REGISTERED);
            }
            else
            {
                calcWarnings = routeDirector.getCalcWarnings(data.mPresetIdx);
            }

            Set<Routing.CalcWarning> newWarnings = calcWarnings;
            newWarnings.removeAll(data.mShownWarnings);

            for (Routing.CalcWarning warn_item : newWarnings)
            {
                switch (warn_item)
                {
                    case CALC_WARNING_RESTRICTED_INT_DEST:
                    case CALC_WARNING_SNAPPED_OFF_ROAD_INT_DESTS:
                    case CALC_WARNING_RESTRICTED_FINAL_DEST:
                    case CALC_WARNING_PEDESTRIAN_INT_DEST:
                    case CALC_WARNING_PEDESTRIAN_FINAL_DEST:
                    case CALC_WARNING_OFF_ROAD_FINAL_DEST:
                    case CALC_WARNING_OFF_ROAD_INT_DEST:
                    case CALC_WARNING_GUIDANCE_CONTAINS_U_TURN:
                    case CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_TOLL:
                    case CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_TOLL_UNAVOIDABLE:
                    case CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_FERRY:
                    case CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_UNSEALED:
                        warnInfo = warn_item;
                        break;
                    default:
                        // Do nothing for these
                        break;
                }
                if (warnInfo != null)
                {
                    break;
                }
            }

            // Marking happens before the intent is built, so the warning counts as shown even when
            // no view is attached to display it.
            if (warnInfo != null)
            {
                if (WARNINGS_SHOWS_ONCE_ACROSS_PRESETS.contains(warnInfo))
                {
                    for (RouteCalculationData d : mPresetInfo)
                    {
                        if (d != null)
                            d.mShownWarnings.add(warnInfo);
                    }
                }
                else
                {
                    data.mShownWarnings.add(warnInfo);
                }
                if (mView != null)
                {
                    rv = mView.getCalcWarningIntent(sourceActivity, warnInfo);
                    Logger.i(TAG, "Warning passed " + warnInfo);
                }
            }
            return rv;
        }
        return null;
    }

    /**
     * Only a continue result records a dismissal; any other code, including
     * RESULT_NOTIFICATION_CANCEL, changes nothing. The dismissals reach the director when
     * choosePresetAndActivate hands a preset to guidance.
     */
    public void handleWarningResult(int resultCode, Intent data)
    {
        if (resultCode == RESULT_NOTIFICATION_CONTINUE && mView != null)
        {
            Routing.CalcWarning warnInfo = mView.getCalcWarningFromIntent(data);
            if (warnInfo != null)
            {
                if (WARNINGS_SHOWS_ONCE_ACROSS_PRESETS.contains(warnInfo))
                {
                    for (RouteCalculationData d : mPresetInfo)
                    {
                        if (d != null)
                            d.mDismissedWarnings.add(warnInfo);
                    }
                }
                else
                {
                    RouteCalculationData presetData = getPresetData(mCurRouteOpt);
                    presetData.mDismissedWarnings.add(warnInfo);
                }
            }
        }
    }

    /**
     * Expedites at most one slot per call, in this priority: current path, other paths, spare
     * path, current guidance, other guidance, spare guidance. The callbacks call it again as each
     * path or guidance completes, so work moves down the list. The important-task flag stays on
     * only while the current path is unfinished.
     */
    private void updateExpeditedRoute()
    {
        if (mRouteDirector != null)
        {
            RouteCalculationData currentRoute = getPresetData(mCurRouteOpt);
            RouteCalculationData shadowed = mPresetInfo[mPresetInfo.length - 1];

            if (currentRoute.needsPathCompletion() ==  false)
            {
                InteractivityMediator.getInstance().setImportantEMLTask(false);
                for (RouteCalculationData d : mCalculatingPreset)
                {
                    if (d.mRouteType != mCurRouteOpt && d.needsPathCompletion())
                    {
                        expeditePreset(d.mPresetIdx);
                        return;
                    }
                }
                if (shadowed != null && shadowed.needsPathCompletion())
                {
                    expeditePreset(shadowed.mPresetIdx);
                    return;
                }
                if (currentRoute.needsGuidanceCompletion())
                {
                    expeditePreset(currentRoute.mPresetIdx);
                    return;
                }
                for (RouteCalculationData d : mCalculatingPreset)
                {
                    if (d.mRouteType != mCurRouteOpt && d.needsGuidanceCompletion())
                    {
                        expeditePreset(d.mPresetIdx);
                        return;
                    }
                }
                if (shadowed != null && shadowed.needsGuidanceCompletion())
                {
                    expeditePreset(shadowed.mPresetIdx);
                    return;
                }
                Logger.i(TAG, "Completed all route calculations");
            }
            else
            {
                InteractivityMediator.getInstance().setImportantEMLTask(true);
                expeditePreset(currentRoute.mPresetIdx);
            }
        }
    }

    private void expeditePreset(short presetIdx)
    {
        if (LOG_EXPEDITION)
            Logger.d(TAG, "Expediting preset " + presetIdx);
        mRouteDirector.expeditePreset(presetIdx);
    }

    /**
     * Long.MIN_VALUE until the current slot's path is ready, and it stays so if the calculation
     * failed.
     */
    public long getCurrentDistance()
    {
        return getPresetData(mCurRouteOpt).mPathDistance;
    }

    public long getCurrentETA()
    {
        return getPresetData(mCurRouteOpt).mPathETA;
    }

    public long getCurrentNextInstruction()
    {
        return getPresetData(mCurRouteOpt).mNextInstruction;
    }
    public boolean isCurrentComplete()
    {
        return getPresetData(mCurRouteOpt).mComplete;

    }

    /**
     * onRouteCalcFinished marks a failed calculation complete, but onPathReady never set its
     * distance, so it keeps the negative Long.MIN_VALUE. Complete together with a negative
     * distance is read as an error.
     */
    public boolean doesCurrentHaveError()
    {
        RouteCalculationData rcd=getPresetData(mCurRouteOpt);
        return rcd.mComplete && rcd.mPathDistance<0;
    }

    /**
     * Returns -1 when the type has no slot, and Long.MIN_VALUE when it has a slot but no path yet.
     */
    public long getDistanceForType(RouteOptType type)
    {
        RouteCalculationData data = getPresetData(type);
        return data != null ? data.mPathDistance : -1;
    }
    public long getETAForType(RouteOptType type)
    {
        RouteCalculationData data = getPresetData(type);
        return data != null ? data.mPathETA : -1;
    }
    /**
     * Returns the slot's own array, not a copy; null when the type has no slot or no estimates
     * yet.
     */
    public TimeAndDistance[] getDistancesAndTimes(RouteOptType type)
    {
        final RouteCalculationData routeCalcData = getPresetData(type);
        return (routeCalcData!=null)?routeCalcData.mDestinationEstimates:null;
    }

    /**
     * Locks mCalculationLock and then the listener, which is the monitor its callbacks and UI
     * runnables take, so none of that listener's callbacks run while destinations and slots are
     * rewritten.
     */
    public boolean optimiseDestinations()
    {
        boolean optimised;
        synchronized(mCalculationLock)
        {    
            if (mRouteListener != null)
            {
                synchronized(mRouteListener)
                {
                    optimised = tryOptimiseDestinations();
                }
            }
            else
            {
                optimised = tryOptimiseDestinations();
            }
        }

        return optimised;
    }

    //not synchronized on calculation lock! Must already be locked
    private boolean tryOptimiseDestinations()
    {
        // Requires a director. On success the director has reordered the destinations, so the
        // shadow no longer holds. The spare slot's own result moves into the guided type's slot
        // and the spare is destroyed. mDestinations is reloaded from the director, and the
        // listener, priorities and map are set up again.
        boolean optimised = true;

        Logger.i(TAG, "Optimising destinations : " + Process.myTid());

        if (mRouteDirector.optimiseDestinations())
        {
            mRouteStartTime = SystemClock.uptimeMillis();

            Logger.i(TAG, "Optimising destinations success : " + Process.myTid());
            mAllowActiveRouteShadow = false;
            if (mPresetInfo[mPresetInfo.length - 1] != null && mActiveRouteType != null)
            {
                getPresetData(mActiveRouteType).copyResultsFrom(mPresetInfo[mPresetInfo.length - 1]);
                mPresetInfo[mPresetInfo.length - 1].destroy();
                mPresetInfo[mPresetInfo.length - 1] = null;
            }

            mDestinations.clear();
            mDestinations.addAllNonRetained(mRouteDirector.getDestinations(true));
            //re-register
            registerAsRouteListener();
            updateExpeditedRoute();

            updateMapDestinations();
            updateMapRoutes();
            updateMapViewRect();

            if (mView != null)
            {
                mView.updateBackgroundPreset();
                mView.updateCurrentPreset();
            }
        }
        else
        {
            Logger.i(TAG, "Optimising destinations failed");
            optimised = false;
        }
        return optimised;
    }

    // Detouring
    GeographicCoord mDetourRouteStart;
    /**
     * The guided route's path points from mDetourRouteStart, taken when the detour began, for
     * comparing against each new path.
     */
    List<GeographicCoord> mDetourOriginalPathPoints;
    /**
     * Area where the new paths differ from the original one; when set, it alone decides the view
     * rectangle.
     */
    GeographicRect mDetourDifferenceRect;

    /**
     * Needs a result in the Active slot; every caller checks that first.
     */
    private void grabDetourRouteStart()
    {
        GPSLocation loc = mEngine.getLocationProvider().getLocation();
        mDetourRouteStart = loc.getPosition();
        loc.release();

        mDetourOriginalPathPoints = getPresetData(RouteOptType.Active).mRouteResult.getPathPoints(mDetourRouteStart);
        mDetourDifferenceRect = null;
    }

    /**
     * True from grabDetourRouteStart until cancelAllRoutes clears the start point.
     */
    public boolean isDetouring()
    {
        return mDetourRouteStart != null;
    }

    /**
     * Assumes both lists are non-empty. It walks forward to the first mismatch and backward from
     * the end to the last one, widens each span by one point on either side within bounds, and
     * unions the points of both spans. The rectangle therefore covers the diverging stretch plus
     * the shared points next to it.
     */
    @SuppressWarnings("null")
    static GeographicRect calcDifference(List<GeographicCoord> a, List<GeographicCoord> b)
    {
        // if one path points list doesn't start at the same place as the other, we'll return somewhere
        // ridiculous because we assume identical start points between what's drawn and what we have stored
        if (!a.get(0).equals(b.get(0)))
        {
            Logger.w(TAG, "calculating the difference between paths that start at different places");
        }
        if (!a.get(a.size()-1).equals(b.get(b.size()-1)))
        {
            Logger.w(TAG, "calculating the difference between paths that end at different places");
        }

        ListIterator<GeographicCoord> aIFwd = a.listIterator();
        ListIterator<GeographicCoord> bIFwd = b.listIterator();

        boolean diverges = false;
        while (aIFwd.hasNext() && bIFwd.hasNext())
        {
            if (!aIFwd.next().equals(bIFwd.next()))
            {
                diverges = true;
                break;
            }
        }

        GeographicRect r = new GeographicRect();
        if (!diverges)
        {
            Logger.e(TAG, "Trying to find the difference between identical path points lists");
            return r;
        }

        ListIterator<GeographicCoord> aIBwd = a.listIterator(a.size());
        ListIterator<GeographicCoord> bIBwd = b.listIterator(b.size());

        while (aIBwd.hasPrevious() && bIBwd.hasPrevious())
        {
            if (!aIBwd.previous().equals(bIBwd.previous()))
                break;
        }

        // Extend the difference out beyond the diverging points by one if we can
        int firstIA = aIFwd.previousIndex();
        int lastIA = aIBwd.nextIndex();

        // Worked example: a = [P,Q,R,S,T] and b = [P,Q,X,S,T]. The forward walk stops after
        // reading R/X, so previousIndex is 2 and then becomes 1. The backward walk also stops at
        // index 2, so nextIndex is 2 and then becomes 3. The span 1 to 3 includes both ends and
        // yields Q,R,S from a and Q,X,S from b.
        if (firstIA > 0)
            firstIA--;
        else
            firstIA = 0;

        if (lastIA < a.size()-1)
            lastIA++;
        else
            lastIA = a.size()-1;

        // b keeps its own indices because the lists can differ in length. For example, a = [P,Q,S]
        // and b = [P,Q,X,S] give a span of 1 to 2 in a (Q,S) and 1 to 3 in b (Q,X,S).
        int firstIB = bIFwd.previousIndex();
        int lastIB = bIBwd.nextIndex();

        if (firstIB > 0)
            firstIB--;
        else
            firstIB = 0;

        if (lastIB < b.size()-1)
            lastIB++;
        else
            lastIB = b.size()-1;

        // the lists a and b should now be similar, except on paths a and b where they diverge

        Logger.i(TAG, "List-A difference from index " + firstIA + " to " + lastIA + " of " + a.size());

        // The span includes both ends, so lastIA itself also widens the rectangle.
        if (firstIA <= lastIA)
        {
            for (GeographicCoord p : a.subList(firstIA, lastIA + 1))
            {
                r.expandToIncludeCoord(p);
            }
        }

        Logger.i(TAG, "List-B difference from index " + firstIB + " to " + lastIB + " of " + b.size());

        if (firstIB <= lastIB)
        {
            for (GeographicCoord p : b.subList(firstIB, lastIB + 1))
            {
                r.expandToIncludeCoord(p);
            }
        }

        return r;
    }

    /**
     * Unions the differences of every valid slot whose path is ready. When the union is not a
     * valid rectangle, the field is nulled and updateMapViewRect falls back to its normal
     * computation.
     */
    private void calcDetourDifferenceRect()
    {
        mDetourDifferenceRect = new GeographicRect();

        for (RouteCalculationData d : mCalculatingPreset)
        {
            if (d.mValid && d.mPathComplete)
            {
                mDetourDifferenceRect.expandToIncludeRect(
                        calcDifference(mDetourOriginalPathPoints, d.mRouteResult.getPathPoints(mDetourRouteStart)));
            }
        }

        if (!mDetourDifferenceRect.isValid())
            mDetourDifferenceRect = null;
    }

    /**
     * Recalculates the guided route with a distance exclusion. The active director is cloned into
     * mRouteDirector, the detour start is recorded, and a single slot, the guided type's, takes
     * preset index 0. Fails, leaving everything but Active cleared, when there is no guided result
     * or the clone refuses the exclusion.
     */
    public boolean startCalculatingExclusion(long distance)
    {
        boolean added = false;

        synchronized(mCalculationLock)
        {
            Logger.i(TAG, "starting an exclusion for " + distance + "m" +
                    " : " + Process.myTid());

            updateActiveRoute();
            if(getPresetData(RouteOptType.Active).mRouteResult == null)
            {
                Logger.i(TAG, "exclusion not added - active route invalid");
                cancelAllRoutes(false);
            }
            else
            {
                if (mRouteDirector != null)
                {
                    cancelAllRoutes(false);
                }

                RouteDirector activeRouteDirector = mActiveGuidanceManager.getActive();
                mRouteDirector = activeRouteDirector.clone();
                activeRouteDirector.release();
                // Recorded now from the Active slot's result, which updateActiveRoute just
                // refreshed, so later paths are compared with the route being left.
                grabDetourRouteStart();

                mDestinations.clear();
                mDestinations.addAllNonRetained(mRouteDirector.getDestinations(true));

                updateMapDestinations();

                mAllowActiveRouteShadow = false;

                // Released in the finally block on both outcomes.
                RouteExclusion exclusion = mActiveGuidanceManager.calculateDistanceExclusion(distance);
                try
                {
                    mCalculatedOpts.clear();
                    mCalculatedOpts.add(mActiveRouteType);

                    // Sized 1, so callbacks for preset 0 land in the guided type's slot.
                    mCalculatingPreset = new RouteCalculationData[1];
                    RouteCalculationData preset = getPresetData(mActiveRouteType);
                    preset.mErrorShown = false;
                    preset.mPresetIdx = 0;
                    mCalculatingPreset[0] = preset;

                    if (mRouteDirector.addExclusion(exclusion))
                    {
                        mRouteStartTime = SystemClock.uptimeMillis();
                        Logger.i(TAG, "exclusion added" +
                                " : " + Process.myTid());

                        registerAsRouteListener();
                        added = true;
                        if (mView != null)
                        {
                            mView.updateBackgroundPreset();
                            mView.updateCurrentPreset();
                        }

                        updateMapRoutes();
                        updateMapViewRect();
                        updateExpeditedRoute();
                    }
                    else
                    {
                        Logger.i(TAG, "exclusion not added");
                        cancelAllRoutes(false);
                    }
                }
                finally
                {
                    exclusion.release();
                }
            }
        }

        return added;
    }

    /**
     * Wraps a single maneuver index in a list for startCalculatingManeuverArrayExclusion.
     */
    public boolean startCalculatingManeuverExclusion(long maneuverIndex, boolean exclude_all_segments_from_maneuver)
    {
        Logger.i(TAG, "starting a exclusion for maneuver " + maneuverIndex +
                " : " + Process.myTid());
        List<Long> idx_array = new ArrayList<Long>();
        idx_array.add(Long.valueOf(maneuverIndex));
        return startCalculatingManeuverArrayExclusion(idx_array, exclude_all_segments_from_maneuver);
    }

    /**
     * Same flow as startCalculatingExclusion, but it excludes maneuvers of the full calculation.
     * It passes the next hidden destination index, read from guidance before the director is
     * cloned.
     */
    public boolean startCalculatingManeuverArrayExclusion(List<Long> idx_array, boolean exclude_all_segments_from_maneuver)
    {
        boolean added;

        synchronized(mCalculationLock)
        {

            updateActiveRoute();

            if (getPresetData(RouteOptType.Active).mRouteResult == null)
            {
                Logger.i(TAG, "exclusion not added - active route invalid");
                cancelAllRoutes(false);
                added = false;
            }
            else
            {
                if (mRouteDirector != null)
                {
                    cancelAllRoutes(false);
                }

                RouteDirector activeRouteDirector = mActiveGuidanceManager.getActive();
                GuidanceInfo guid_info = new GuidanceInfo();
                mActiveGuidanceManager.getGuidanceInfo(guid_info);
                long next_dest = guid_info.getNextHiddenDestinationIx();

                mRouteDirector = activeRouteDirector.clone();
                activeRouteDirector.release();
                grabDetourRouteStart();

                mDestinations.clear();
                mDestinations.addAllNonRetained(mRouteDirector.getDestinations(true));

                updateMapDestinations();

                mAllowActiveRouteShadow = false;
                mCalculatedOpts.clear();
                mCalculatedOpts.add(mActiveRouteType);

                mCalculatingPreset = new RouteCalculationData[1];
                RouteCalculationData preset = getPresetData(mActiveRouteType);
                preset.mErrorShown = false;
                preset.mPresetIdx = 0;
                mCalculatingPreset[0] = preset;

                if (mRouteDirector.addManeuverExclusionArray((short) 0,
                                                             Routing.CalcType.CALC_TYPE_FULL,
                                                             true,
                                                             idx_array,
                                                             exclude_all_segments_from_maneuver,
                                                             next_dest))
                {
                    mRouteStartTime = SystemClock.uptimeMillis();
                    Logger.i(TAG, "exclusion added" +
                            " : " + Process.myTid());

                    registerAsRouteListener();

                    if (mView != null)
                    {
                        mView.updateBackgroundPreset();
                        mView.updateCurrentPreset();
                    }

                    updateMapRoutes();
                    updateMapViewRect();
                    updateExpeditedRoute();
                    added = true;
                }
                else
                {
                    Logger.i(TAG, "exclusion not added");
                    cancelAllRoutes(false);
                    added = false;
                }
            }
        }

        return added;
    }

    // exclusion to invoke traffic recalculation
    public boolean startCalculatingTrafficDetour()
    {

        boolean added = false;

        synchronized(mCalculationLock)
        {
        Logger.i(TAG, "starting a traffic route calculation" +
                " : " + Process.myTid());

        updateActiveRoute();
        if(getPresetData(RouteOptType.Active).mRouteResult == null)
        {
            Logger.i(TAG, "exclusion not added - active route invalid");
            cancelAllRoutes(false);
        }
        else
        {
            if (mRouteDirector != null)
            {
                cancelAllRoutes(false);
            }
            
            RouteDirector activeRouteDirector = mActiveGuidanceManager.getActive();
            mRouteDirector = activeRouteDirector.clone();
            
            RouteUserPreferencesVector prefs = activeRouteDirector.getPrefs(Routing.CalcType.CALC_TYPE_REGISTERED);
            // fall back to the prefs of the full calculation
            if (prefs == null || prefs.isEmpty())
            {
                prefs = activeRouteDirector.getPrefs(Routing.CalcType.CALC_TYPE_FULL);
            }
            
            activeRouteDirector.release();
            
            if(prefs==null || prefs.isEmpty())
            {
            	// we've failed to get the previous route's preferences
            	// give up right now - shouldn't happen
            	Logger.i(TAG, "Didn't manage to fetch the previous route preferences for traffic recalc");
            	cancelAllRoutes(false);
            }
            else
            {
                grabDetourRouteStart();

                mDestinations.clear();
                mDestinations.addAllNonRetained(mRouteDirector.getDestinations(true));
                
                updateMapDestinations();

                mAllowActiveRouteShadow = false;
                mCalculatedOpts.clear();
                mCalculatedOpts.add(mActiveRouteType);

                mCalculatingPreset = new RouteCalculationData[1];
                RouteCalculationData preset = getPresetData(mActiveRouteType);
                preset.mErrorShown = false;
                preset.mPresetIdx = 0;
                mCalculatingPreset[0] = preset;

                // Only the first preferences entry is checked and changed.
                if(!prefs.get(0).mUseTraffic)
                {
                	prefs.get(0).mUseTraffic = true;                
                    mRouteDirector.changePreferences(prefs);
                }
                else
                {
                    mRouteDirector.recalculate();                	
                }

                mRouteStartTime = SystemClock.uptimeMillis();
                Logger.i(TAG, "exclusion added" +
                        " : " + Process.myTid());

                registerAsRouteListener();
                added = true;
                if (mView != null)
                {
                    mView.updateBackgroundPreset();
                    mView.updateCurrentPreset();
                }

                updateMapRoutes();
                updateMapViewRect();
                updateExpeditedRoute();
            }
        }
        }
        
        return added;
    }

    /**
     * False after a failed or empty start, and after cancelAllRoutes or choosePresetAndActivate.
     */
    public boolean startedOK()
    {
        return mRouteDirector != null;
    }

    /**
     * Returns the slot's own result without adding a retain; null when the type has no slot or no
     * result.
     */
    public RouteResult getResult(RouteOptType routeOpt)
    {
        RouteCalculationData data = getPresetData(routeOpt);
        return data == null ? null : data.mRouteResult;
    }

    /**
     * Detaches the view. Route ids are reset without removing the routes from the old map
     * controller, and mViewRect is nulled, so the next setEngineAndView runs initMapView in full.
     */
    public void clear()
    {
        synchronized(mCalculationLock)
        {
            mView = null;
            mMapController = null;
            mViewRect = null;
            for (RouteCalculationData d : mPresetInfo)
            {
                if(d != null)
                    d.mRouteMapId = -1;
            }
        }
    }

    public RouteCalcHandler.IRouteCalcView getRouteCalcView()
    {
        return mView;
    }

    /**
     * State of one option's calculation, filled by the listener callbacks or, for the Active slot,
     * from active guidance; a slot may instead mirror another slot through mResultIsCopyOf.
     */
    private class RouteCalculationData
    {
        final RouteOptType mRouteType;
        /**
         * Position of this slot among the director's presets, or -1 when it has none.
         */
        short mPresetIdx = -1;
        RouteResult mRouteResult;
        /**
         * Set once the path is ready; mComplete is set once guidance is finished or the
         * calculation ends, even with an error.
         */
        boolean mPathComplete;
        boolean mComplete;
        boolean mErrorShown;
        final Set<Routing.CalcWarning> mShownWarnings = EnumSet.noneOf(Routing.CalcWarning.class);
        final Set<Routing.CalcWarning> mDismissedWarnings = EnumSet.noneOf(Routing.CalcWarning.class);
        /**
         * False after destroy, or for an Active slot without guided destinations; invalid slots
         * are never expedited.
         */
        boolean mValid = true;
        TimeAndDistance mDestinationEstimates[];

        /**
         * Long.MIN_VALUE means the value is not known yet.
         */
        long mPathDistance = Long.MIN_VALUE;
        long mPathETA = Long.MIN_VALUE;
        /**
         * Kept at 1 or more by updateActiveRouteResults.
         */
        long mNextInstruction = 1;


        /**
         * Id returned by MapController.addRoute, or -1 while the route is not drawn.
         */
        int mRouteMapId = -1;
        GeographicRect mRouteRect;

        /**
         * The slot this one was copied from. notifyListenersOfChange on that slot refreshes this
         * copy; clearRouteResult unlinks it.
         */
        RouteCalculationData mResultIsCopyOf;

        /**
         * An Active slot loads guidance data immediately, without posting a notification.
         */
        RouteCalculationData(RouteOptType type)
        {
            mRouteType = type;
            if (mRouteType == RouteOptType.Active)
            {
                initActiveRoute(false);
            }

        }

        /**
         * Releases the result and removes the drawn route through the view's map controller;
         * without a view, only the id is reset.
         */
        void clearRouteResult()
        {
            if (mRouteResult != null)
            {
                mRouteResult.release();
                mRouteResult = null;
            }
            if (mRouteMapId >= 0)
            {
                if (mView != null)
                {
                    mView.getMapController().removeRoute(mRouteMapId);
                }
                mRouteMapId = -1;
            }

            mResultIsCopyOf = null;
        }

        /**
         * Shares the source's result with an extra retain and deep-copies the estimates, so later
         * writes to either slot stay separate. It also takes the source's preset index, so the
         * copy answers to the same director preset.
         */
        void copyResultsFrom(RouteCalculationData other)
        {
            clearRouteResult();
            mResultIsCopyOf = other;
            mRouteResult = other.mRouteResult;
            if (mRouteResult != null)
                mRouteResult.retain();

            mPathComplete = other.mPathComplete;
            mRouteRect = other.mRouteRect;
            mValid = other.mValid;
            mComplete = other.mComplete;

            if (other.mDestinationEstimates != null)
            {
                mDestinationEstimates = new TimeAndDistance[other.mDestinationEstimates.length];
                for (int i = 0; i < mDestinationEstimates.length; ++i)
                {
                    mDestinationEstimates[i] = new TimeAndDistance(other.mDestinationEstimates[i]);
                }
            }
            else{
                mDestinationEstimates=null;
            }

            mPathDistance = other.mPathDistance;
            mPathETA = other.mPathETA;

            mPresetIdx = other.mPresetIdx;
            mNextInstruction = other.mNextInstruction;
        }

        /**
         * Rebuilds the Active slot when the guided route's registered result has appeared or
         * differs from the one held; otherwise it only refreshes the figures. Returns early when
         * there was no result and there still is none. Markers are refreshed on a rebuild or when
         * guided destinations exist, and the view rectangle is always refreshed.
         */
        void updateActiveRoute()
        {
            synchronized(mCalculationLock)
            {
                Assert.assertEquals(RouteOptType.Active, mRouteType);
                RouteDirector route = mActiveGuidanceManager.getActive();
                RouteResult newActiveResult = null;
                final int initialDestCount = 0;

                boolean recreate = false;
                try
                {
                    if (route != null)
                    {
                        newActiveResult = route.getRegistered();
                        route.release();
                        route = null;
                    }

                    if (mRouteResult == null)
                    {
                        if (newActiveResult == null)
                            return;

                        recreate = true;

                    }
                    else
                    {
                        if (mRouteResult != null)
                        {
                            recreate = !mRouteResult.isSameAs(newActiveResult);
                        }
                        else
                        {
                            recreate = true;
                        }
                    }
                }
                finally
                {
                    // The references from getActive and getRegistered are released here on every
                    // path, including the early return.
                    if (newActiveResult != null)
                        newActiveResult.release();
                    if(route != null)
                        route.release();
                }

                if(recreate)
                {
                    initActiveRoute(true);
                    updateMapRoutes();
                }
                else
                {
                    updateActiveRouteResults(true);
                }

                if (recreate || mActiveRouteDests.size() != initialDestCount)
                {
                    updateMapDestinations();
                }

                updateMapViewRect();
            }

        }

        /**
         * Reads guidance info into this slot only while guidance is not inactive; otherwise it
         * only resets the rectangle and clamps the instruction index. When notify is set and a
         * completion flag changed, notifyListenersOfChange is posted to the UI thread, and it
         * refreshes the rectangle and routes only if the path flag changed.
         */
        void updateActiveRouteResults(boolean notify)
        {

            mRouteRect = null;
            GuidanceInfo guidanceInfo = new GuidanceInfo();

            mActiveGuidanceManager.getGuidanceInfo(guidanceInfo);

            mNextInstruction = guidanceInfo.getNextInstructionIx();

            if (mNextInstruction < 1)
                mNextInstruction = 1;

            boolean pathCompleteChanged = false;
            boolean completeChanged = false;
            try
            {
                if (guidanceInfo.getState() != ActiveGuidanceManager.State.STATE_INACTIVE)
                {
                    boolean pathComplete = mRouteResult != null && mRouteResult.hasPath();
                    if (mPathComplete != pathComplete)
                    {
                        pathCompleteChanged = true;
                        mPathComplete = pathComplete;
                    }

                    boolean complete = mRouteResult != null && mRouteResult.hasGuidance();
                    if (mComplete != complete)
                    {
                        completeChanged = true;
                        mComplete = complete;
                    }

                    if (mActiveRouteDests != null)
                    {
                        mActiveRouteDests.release();
                    }

                    mActiveRouteDests = new SmartList<com.quanotra.EML.Location>();

                    mActiveRouteDests.addAllNonRetained(guidanceInfo.getOrigDestinations(0));

                    MutableLong distance = new MutableLong();
                    MutableLong time = new MutableLong();
                    guidanceInfo.getTimeAndDistanceToEnd(time, distance);

                    mPathDistance = distance.mValue;
                    mPathETA = time.mValue;

                    guidanceInfo.getTimeAndDistanceToNextDestination(time, distance);

                    GPSLocation loc = mEngine.getLocationProvider().getLocation();

                    if (mRouteResult != null)
                    {
                        // Grown only when too short, so the array can be longer than the
                        // destination list.
                        if (mDestinationEstimates == null || mDestinationEstimates.length < mActiveRouteDests.size())
                        {
                            mDestinationEstimates = new TimeAndDistance[mActiveRouteDests.size()];
                            for (int i = 0; i < mDestinationEstimates.length; ++i)
                            {
                                mDestinationEstimates[i] = new TimeAndDistance();
                            }
                        }

                        // Example: with next destination 1 of 3, time 300 and distance 2000 to it,
                        // and leg 2 taking 600 over 5000, the estimates become [(-1,-1),
                        // (300,2000), (900,7000)]. Passed destinations get (-1,-1), and later ones
                        // accumulate each leg's time and length.
                        for (long i = 0; i < guidanceInfo.getNextDestinationIx(); ++i)
                            mDestinationEstimates[(int) i].set(-1, -1);

                        mDestinationEstimates[(int)guidanceInfo.getNextDestinationIx()].set(time.mValue, distance.mValue);
                        // The rectangle covers the remaining path from the current position up to
                        // the next destination, and is then widened by the bounds of each later
                        // leg.
                        List<GeographicCoord> pathPoints=mRouteResult.getPathPoints(loc.getPosition(), distance.mValue);
                        if (!pathPoints.isEmpty())
                        {
                            mRouteRect = new GeographicRect();
                            for (GeographicCoord x : pathPoints)
                                mRouteRect.expandToIncludeCoord(x);
                        }

                        for (long i = guidanceInfo.getNextDestinationIx() + 1; i < guidanceInfo.getDestinationCount(); ++i)
                        {
                            LegStatistics stats = mRouteResult.getStatistics().leg.get((int)i);
                            if (mRouteRect == null)
                                mRouteRect = new GeographicRect();
                            mRouteRect.expandToIncludeRect(stats.boundsRect);
                            time.mValue += stats.travelTime;
                            distance.mValue += stats.length;
                            mDestinationEstimates[(int)i].set(time.mValue, distance.mValue);
                        }
                    }

                    loc.release();

                }
            }
            finally
            {
                guidanceInfo.release();
                if (notify && (completeChanged || pathCompleteChanged))
                {
                    final boolean didPathComplete = pathCompleteChanged;
                    if (RouteCalcHandler.this.mView != null)
                    {
                        RouteCalcHandler.this.mView.runOnUiThread(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    notifyListenersOfChange(didPathComplete);
                                }
                            });
                    }
                }
            }
        }

        /**
         * Refreshes every slot copied from this one, then tells the view whether the current
         * option, a background option, or both changed. With updateRectAndRoutes set, it also
         * recomputes the rectangle and redraws the routes.
         */
        void notifyListenersOfChange(boolean updateRectAndRoutes)
        {
            boolean currentChanged = false;
            boolean backgroundChanged = false;
            if (mRouteType == mCurRouteOpt)
                currentChanged = true;
            else
                backgroundChanged = true;

            for (RouteCalculationData d : mPresetInfo)
            {
                if (d != null && d.mResultIsCopyOf == this)
                {
                    d.copyResultsFrom(this);
                    if (d.mRouteType == mCurRouteOpt)
                        currentChanged = true;
                    else
                        backgroundChanged = true;
                }
            }

            if (currentChanged && RouteCalcHandler.this.mView != null)
            {
                RouteCalcHandler.this.mView.updateCurrentPreset();
            }

            if (backgroundChanged && RouteCalcHandler.this.mView != null)
            {
                RouteCalcHandler.this.mView.updateBackgroundPreset();
            }

            if (updateRectAndRoutes)
            {
                updateMapViewRect();
                updateMapRoutes();
            }
        }

        /**
         * Starts from cleared data, so without a guided director mActiveRouteType stays Active.
         * Otherwise the type comes from the registered preferences, or else the full ones, and is
         * Fastest when the preset maps to no option. The result is fetched in finally, so it is
         * taken even if reading the preferences throws.
         */
        void initActiveRoute(boolean notify)
        {
            Assert.assertEquals(RouteOptType.Active, mRouteType);
            clearActiveRouteData();

            RouteDirector activeRouteDirector = mActiveGuidanceManager.getActive();
            if (activeRouteDirector != null)
            {
                try
                {
                    RouteUserPreferencesVector prefs = activeRouteDirector.getPrefs(Routing.CalcType.CALC_TYPE_REGISTERED);
                    // fall back to the prefs of the full calculation
                    if (prefs == null || prefs.isEmpty())
                    {
                        prefs = activeRouteDirector.getPrefs(Routing.CalcType.CALC_TYPE_FULL);
                    }
                    if (prefs!=null && !prefs.isEmpty())
                    {
                        mActiveRouteType = getRouteOption(prefs.get(0).mPreset);
                        if (mActiveRouteType == null)
                            mActiveRouteType = RouteOptType.Fastest;
                    }
                }
                finally
                {
                    mRouteResult = activeRouteDirector.getRegistered();
                    activeRouteDirector.release();
                }
            }
            updateActiveRouteResults(notify);

            // The slot is valid only when guidance produced destinations.
            mValid = (mActiveRouteDests != null);
        }

        void clearActiveRouteData()
        {
            mActiveRouteType = RouteOptType.Active;
            if (mActiveRouteDests!=null)
            {
                mActiveRouteDests.release();
                mActiveRouteDests = null;
            }

            clearRouteResult();
        }

        /**
         * With retainWarnings true, shown and dismissed warnings are kept across a recalculation;
         * mErrorShown is not reset here.
         */
        void clear(boolean retainWarnings)
        {
            if (mRouteType == RouteOptType.Active)
            {
                clearActiveRouteData();
            }
            clearRouteResult();
       	    mPathComplete = false;
       	    if (!retainWarnings)
       	    {
            	mShownWarnings.clear();
            	mDismissedWarnings.clear();
       	    }
            mRouteRect = null;
            mValid = true;
            mComplete = false;
            mPathDistance = Long.MIN_VALUE;
            mPathETA = Long.MIN_VALUE;
            mDestinationEstimates = null;
            mPresetIdx = -1;
            mNextInstruction = 1;
        }

        boolean needsPathCompletion()
        {
            return mValid && !mPathComplete;
        }

        boolean needsGuidanceCompletion()
        {
            return mValid && !mComplete;
        }

        /**
         * Draws only a ready path, and removes any existing drawing first so the slot never has
         * two.
         */
        void addToMap(boolean dimmed)
        {
            if (mPathComplete && mRouteResult != null)
            {
                if (mRouteMapId >= 0)
                {
                    mMapController.removeRoute(mRouteMapId);
                }
                mRouteMapId = mMapController.addRoute(mRouteResult, mDisplayedTypeMapping[mRouteType.ordinal()], dimmed);
            }
        }

        /**
         * Idempotent: only a valid slot is cleared, warnings included, and then marked invalid.
         */
        void destroy()
        {
            if (mValid)
            {
                clear(false);
                mValid = false;
            }
        }

        boolean isValid()
        {
            return mValid;
        }
    }

    /**
     * Receives director callbacks through its native adapter. Work that touches slots is posted to
     * the UI thread and done under this object's monitor, which destroy also takes.
     */
    class RouteRequestListener implements IRouteDirectorListener
    {
        private IRouteDirectorListener.NativeAdapter mNativeListener = new  IRouteDirectorListener.NativeAdapter(this);

        /**
         * Ignores every message after destroy, and every calc type other than full.
         */
        public boolean ignoreRouteMessage(CalcType calcType)
        {
            boolean ignore = true;

            if (mNativeListener!=null)
            {   // only full calculations are handled
                if (calcType != Routing.CalcType.CALC_TYPE_FULL)
                {
                    Logger.i(TAG, "Ignoring route calc message for " + calcType +
                            " : " + Process.myTid());
                }
                else
                {
                    ignore = false;
                }
            }

            return ignore;
        }

        /**
         * Runs on the calling thread. It resets the slot at presetIdx, keeping its warnings, and
         * takes the director's result object for it before any path is ready.
         */
        @Override
        public synchronized void onRouteCalcStart(CalcType calcType, short presetIdx)
        {
            if (!ignoreRouteMessage(calcType))
            {
                Logger.i(TAG, "onRouteCalcStart: " + presetIdx +
                        " : " + Process.myTid());

                RouteCalculationData data=mCalculatingPreset[presetIdx];
                data.clear(true);
                data.mPresetIdx = presetIdx;
                data.mRouteResult = mRouteDirector.getResult(presetIdx);

                if (mView != null)
                {
                    mView.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            final IGlobalStatusListener listener=mGlobalStatusListener.get();
                            try {
                                if (listener != null)
                                    listener.onRouteCalcHandlerCalculationStarted(presetIdx);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public synchronized void onRouteCalcProgress(CalcType calcType, short presetIdx, short progress)
        {
            if (!ignoreRouteMessage(calcType))
            {
                Logger.i(TAG, "onRouteCalcProgress: " + progress + ", preset " + presetIdx +
                        " : " + Process.myTid());
            }
        }

        /**
         * Not synchronized: the progress updater is called on the callback thread. The UI runnable
         * rechecks ignoreRouteMessage because the listener may be destroyed between posting and
         * running.
         */
        @Override
        public void onPathReady(final CalcType calcType, final short presetIdx)
        {
            Logger.i(TAG, "onPathReady: " + presetIdx +
                    " : " + Process.myTid());

            if (mView != null)
            {
                IRouteCacheDownloadProgressUpdater progressUpdater = mView.getCacheDownloadProgressUpdater();
                if (progressUpdater != null)
                {
                    progressUpdater.setOnPathReadyResult(calcType, presetIdx);
                    progressUpdater.start();
                }

                mView.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        synchronized(RouteRequestListener.this)
                        {
                            if (ignoreRouteMessage(calcType))
                                return;
                            else
                                Logger.d(TAG, "onPathReady UI run: " + presetIdx +
                                        " : " + Process.myTid());

                            final long elapsedTime = SystemClock.uptimeMillis() - mRouteStartTime;
                            Logger.i(TAG, "Took " + elapsedTime + " ms to calculate path " + presetIdx);

                            // Only a path without an error gets statistics. Its ETA is the path
                            // travel time plus the live and historical traffic delay for leg 0.
                            // The detour rectangle is recomputed before listeners are told, so the
                            // rectangle their refresh uses is current.
                            if (mRouteDirector.getCalcError(presetIdx) == CalcError.CALC_ERROR_NOT_SET)
                            {
                                RouteCalculationData data = mCalculatingPreset[presetIdx];
                                LegStatistics stats = data.mRouteResult.getStatistics().total;

                                data.mRouteRect = stats.boundsRect;
                                data.mPathDistance = stats.length;
                                data.mPathETA = stats.travelTime;

                                MutableBoolean trafficIncludesRoadClosures=new MutableBoolean();
                                data.mPathETA += data.mRouteResult.getTrafficDelayForLeg(0, trafficIncludesRoadClosures);
                                data.mPathETA += data.mRouteResult.getHistTrafficDelayForLeg(0);
                                data.mPathComplete = true;



                                if (isDetouring())
                                {
                                    calcDetourDifferenceRect();
                                }

                                List<DestinationEstimate> estimates = data.mRouteResult.calcDestinationEstimates();
                                data.mDestinationEstimates = new TimeAndDistance[estimates.size()];
                                int i = 0;
                                for (DestinationEstimate de : estimates)
                                {
                                    data.mDestinationEstimates[i++] = new TimeAndDistance(de.mTimeToDestination, de.mDistanceToDestination);
                                }

                                data.notifyListenersOfChange(true);
                                IGlobalStatusListener listener=mGlobalStatusListener.get();
                                if (listener != null)
                                    listener.onRouteCalcHandlerTimeAndDistance(presetIdx, data.mDestinationEstimates);
                                updateExpeditedRoute();
                            }
                        }
                    }
                });
            }
        }

        /**
         * Only refreshes listeners for the slot; there is no rectangle or route redraw, since
         * onPathReady already handled the path.
         */
        @Override
        public synchronized void onFirstGuidanceReady(final CalcType calcType, final short presetIdx)
        {
            Logger.d(TAG, "onFirstGuidanceReady: " + presetIdx +
                    " : " + Process.myTid());
            if (mView != null)
            {
                mView.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        synchronized(RouteRequestListener.this)
                        {
                            if (ignoreRouteMessage(calcType))
                                return;
                            else
                                Logger.d(TAG, "onFirstGuidanceReady UI run: " + presetIdx +
                                        " : " + Process.myTid());

                            final long elapsedTime = SystemClock.uptimeMillis() - mRouteStartTime;
                            Logger.i(TAG, "Took " + elapsedTime + " ms to complete first instructions " + presetIdx);
                            mCalculatingPreset[presetIdx].notifyListenersOfChange(false);
                        }
                    }
                });
            }
        }

        /**
         * Marks the slot complete in finally, so even after an error updateExpeditedRoute moves
         * on. The global finished callback fires only on success.
         */
        @Override
        public void onRouteCalcFinished(final CalcType calcType, final short presetIdx)
        {
            Logger.d(TAG, "onRouteCalcFinished: " + presetIdx + " : " + Process.myTid());

            if (mView != null)
            {
                mView.runOnUiThread(new Runnable()
                {

                    public void run()
                    {
                        synchronized(RouteRequestListener.this)
                        {
                            if (ignoreRouteMessage(calcType))
                            {
                                return;
                            }
                            else
                                Logger.d(TAG, "onRouteCalcFinished UI run: " + presetIdx + " : " + Process.myTid());

                            IRouteCacheDownloadProgressUpdater progressUpdater = mView.getCacheDownloadProgressUpdater();
                            if (progressUpdater != null)
                            {
                                RouteCalculationData data=mCalculatingPreset[presetIdx];
                                progressUpdater.setRouteResult(data.mRouteType, data.mRouteResult);
                                progressUpdater.start();
                            }

                            boolean calcSucceeded = false;
                            try
                            {
                                if (mRouteDirector.getCalcError(presetIdx) == CalcError.CALC_ERROR_NOT_SET)
                                {
                                    final long elapsedTime = SystemClock.uptimeMillis() - mRouteStartTime;

                                    Logger.i(TAG, "Took " + elapsedTime + " ms to complete guidance " + presetIdx);
                                    calcSucceeded = true;
                                }
                            }
                            finally
                            {
                                // the preset is marked complete whether or not it failed
                                RouteCalculationData data=mCalculatingPreset[presetIdx];
                                data.mComplete = true;
                                RouteCalcHandler.this.updateExpeditedRoute();
                                data.notifyListenersOfChange(false);
                            }

                            if (calcSucceeded)
                            {
                                final IGlobalStatusListener listener=mGlobalStatusListener.get();
                                try {
                                    if (listener != null)
                                        listener.onRouteCalcHandlerCalculationFinished(presetIdx);
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        }
        public synchronized IRouteDirectorListener.NativeAdapter getNativeAdapter()
        {
            return mNativeListener;
        }

        /**
         * After this, ignoreRouteMessage returns true for every message, so UI runnables still
         * queued do nothing.
         */
        public synchronized void destroy()
        {
            mNativeListener.destroy();
            mNativeListener = null;
        }
    }

    /**
     * Warnings the user already dismissed on the active route are marked shown for the active
     * route's type. Warnings in WARNINGS_SHOWS_ONCE_ACROSS_PRESETS are marked shown for every preset, so
     * the shadow copy does not prompt again.
     */
    private void
    hideShownActiveRouteWarnings()
    {
        // The director from getActive is released in finally, whether or not the warning walk
        // completes.
        RouteDirector routeDirector = mActiveGuidanceManager.getActive();
        if (routeDirector != null)
        {
            try
            {
                for (Routing.CalcWarning warning :
                    routeDirector.getCalcWarnings((short) 0,
                                                  Routing.CalcType.CALC_TYPE_REGISTERED))
                {
                    if (routeDirector.isWarningStateDismissed(warning))
                    {
                        for (RouteCalculationData d : mPresetInfo)
                        {
                            if (d != null)
                            {
                                if (d.mRouteType == mActiveRouteType ||
                                    WARNINGS_SHOWS_ONCE_ACROSS_PRESETS.contains(warning))
                                {
                                    d.mShownWarnings.add(warning);
                                }
                            }
                        }
                    }
                }
            }
            finally
            {
                routeDirector.release();
            }
        }
    }
}
