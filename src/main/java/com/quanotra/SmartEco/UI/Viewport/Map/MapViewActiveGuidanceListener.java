package com.quanotra.SmartEco.UI.Viewport.Map;

import android.util.Pair;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.EML.Outdoor.TrackPoints;
import com.quanotra.EML.Outdoor.TrackStartFinish;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listener for the ActiveGuidanceManager, working with a single viewport. Draws the navigation route.
 *
 */
public final class MapViewActiveGuidanceListener implements IActiveGuidanceListener {
    private static final String LOG_TAG = "SmartEco";
    private final Engine mEngine;
    /**
     * Created once with this listener and handed out unchanged by getNativeAdapter.
     */
    private final IActiveGuidanceListener.NativeAdapter mNativeAdapter = new NativeAdapter(this);
    private MapViewport mViewport;
    private int mCurrentlyShownRouteID = -1; // -1 when no route is shown
    /**
     * 0 means no special track line is shown.
     */
    private volatile int mCurrentSpecialLineId =0;
    /**
     * Start and finish points added to the viewport, kept so hideRoute can remove them.
     */
    private List<GeographicCoord> mStarFinishPoints = new ArrayList <>(2);  // GeographicCoord
    /**
     * Set by guidance notifications and colour changes, and consumed by update(), so redrawing
     * happens on the thread that calls update.
     */
    private final AtomicBoolean mDisplayedRouteNeedsUpdate = new AtomicBoolean();

    private AtomicBoolean mAlterHightlightColor = new AtomicBoolean(false);

    /*
     * Constructor. The listener is initially created with no viewport attached; a viewport is attached using setViewport.
     */
    public MapViewActiveGuidanceListener(Engine engine) {
        mEngine = engine;
    }

    /*
     * Set the viewport to use as work with. If set to null, the viewport is detached.
     */
    public void setViewport(MapViewport viewport) {
        // Setting the same viewport again is a no-op apart from the warning.
        if (viewport == mViewport) {
            Logger.w(LOG_TAG, "MapViewActiveRouteListener.setViewport() called with the viewport that was already set - is this intentional?");
            return;
        }
        if (mViewport != null) { // detach from the current viewport
            hideRoute();
            mViewport = null;
        }
        if (viewport != null) { // attach to the new viewport
            mViewport = viewport;
            // Cleared because the full redraw below already covers any pending change.
            mDisplayedRouteNeedsUpdate.set(false);
            updateDisplayedRoute();
        }
    }

    /*
     * Needs to be called periodically to service the outstanding update (changed route to be displayed).
     */
    public void update() {
        // Must only be called while a viewport is attached.
        assert mViewport != null;
        // getAndSet clears the flag atomically, so a change notified during the redraw is kept for
        // the next update.
        if (mDisplayedRouteNeedsUpdate.getAndSet(false))
            updateDisplayedRoute();
    }

    /*
     * Hide the displayed route without displaying any route (effectively, the route being displayed will be removed). If there is no displayed route, does nothing.
     */
    private void hideRoute() {
        // Destinations are cleared by setting an empty list. Start and finish points of the
        // registered route are removed by looking the route up again.
        if (mCurrentlyShownRouteID != -1) {
            mViewport.removeRoute(mCurrentlyShownRouteID);
            mCurrentlyShownRouteID = -1;
            final ArrayList<Location> destinations = new ArrayList<Location>();
            mViewport.setDestinations(destinations);
            RouteResult routeResult = getRegisteredRoute();
            if (routeResult != null) {
                List<Location> locations = null;
                try {
                    locations = routeResult.getDestinations();
                    showStartFinishPoint(locations, false);
                } finally {
                    // Each Location and the RouteResult are released even if reading destinations
                    // fails.
                    if (locations != null)
                        for (Location loc : locations)
                            loc.release();
                    routeResult.release();
                }
            }
        }
        // Cleared independently of the route id, since a track line can exist without a shown
        // route.
        if(mCurrentSpecialLineId!=0){
            mViewport.clearSpecialTrackUserData(mCurrentSpecialLineId);
            mCurrentSpecialLineId =0;
        }
        if (!mStarFinishPoints.isEmpty()) {
            for (GeographicCoord item : mStarFinishPoints) {
                mViewport.removePointUserData(item);
            }
            mStarFinishPoints.clear();
        }
    }

    /*
     * Show a route and its active destinations, hiding the currently displayed route first.
     */
    private void showRoute(final RouteResult routeResult, ActiveGuidanceManager activeGuidanceManager) {
        // Hiding first ensures only one route is ever on the viewport.
        hideRoute();
        // The two calls differ only in the fourth argument, chosen by the alternative highlight
        // flag.
        if (mAlterHightlightColor.get()) {
            mCurrentlyShownRouteID = mViewport.addRoute(routeResult, activeGuidanceManager, false, 1, false, true);
        } else {
            mCurrentlyShownRouteID = mViewport.addRoute(routeResult, activeGuidanceManager, false, 0, false, true);
        }
        final ActiveGuidanceManager.GuidanceInfo guidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
        // The next destination index is read before the guidance info is released.
        final long nextdestIdx;
        try {
            activeGuidanceManager.getGuidanceInfo(guidanceInfo);
            nextdestIdx = guidanceInfo.getNextDestinationIx();
        } finally {
            guidanceInfo.release();
        }
        // Only destinations from the next one onward are shown. Each is released after the
        // viewport has been given the list.
        final List<Location> destinations = routeResult.getDestinations(nextdestIdx);
        try {
            showStartFinishPoint(destinations,true);
            mViewport.setDestinations(destinations);
        } finally {
            for (final Location destination : destinations)
                destination.release();
        }
    }

    /**
     * Scans each destination's keys. For "StartFinish", points are added and remembered when
     * isShow is true, and removed otherwise. A "TrackPoints" line is added only when more than one
     * destination exists.
     */
    void showStartFinishPoint(List<Location> destinations,boolean isShow) {
        if(destinations!=null) {
            for (Location item : destinations) {
                long keyNum = item.numberOfKeys();
                String key;
                for (int i = 0; i < keyNum; i++) {
                    key = item.keyForIndex(i);
                    if (key.equals("StartFinish")) {
                        // Only the first value stored under the key is parsed.
                        List<Pair<Integer, GeographicCoord>> list = TrackStartFinish.parce(item.valueForKeyAtIndex(key, 0));
                        if (list != null && list.size() > 0) {
                            for (Pair<Integer, GeographicCoord> p : list) {
                                if (isShow) {
                                    mViewport.addHighlightPointUserData(p.second, p.first, 1);
                                    mStarFinishPoints.add(p.second);
                                }else{
                                    mViewport.removePointUserData(p.second);
                                }
                            }
                        }
                    }
                    else if (key.equals("TrackPoints")) {
                        if(isShow && destinations.size()>1) {
                            List<GeographicCoord> list = TrackPoints.parseToGeographicCoord(item.valueForKeyAtIndex(key, 0));
                            if (list != null) {
                                mCurrentSpecialLineId = mViewport.addSpecialTrackUserData(list, "");
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * Update the route displayed on the viewport so that it corresponds to the routeDirector currently registered with the active route manager (which might be null).
     */
    private void updateDisplayedRoute() {
        // Hides even when no route is registered, so unregistering a route clears the display.
        hideRoute();
        final ActiveGuidanceManager activeGuidanceManager = mEngine.getActiveGuidanceManager();
        final RouteResult registeredRoute = getRegisteredRoute();
        if (registeredRoute != null) {
            try {
                showRoute(registeredRoute, activeGuidanceManager);
            } finally {
                registeredRoute.release();
            }
        }
    }


    /*
     * Retrieves the route result currently registered.
     *
     * @return The route result, or null if none registered.
     */
    private RouteResult getRegisteredRoute() {
        // The director is released after reading it. The caller owns and must release the returned
        // RouteResult.
        final RouteDirector currentRouteDirector = mEngine.getActiveGuidanceManager().getActive();
        if (currentRouteDirector == null)
            return null;
        else {
            try {
                return currentRouteDirector.getRegistered();
            } finally {
                currentRouteDirector.release();
            }
        }
    }

    /**
     * Only flags the change; the redraw happens in the next update().
     */
    @Override
    public void onActiveRouteChange() {
        mDisplayedRouteNeedsUpdate.set(true);
    }

    @Override
    public void notifyCalculationFailure(RouteDirector d, Routing.CalcType t, Routing.CalcError e) {
        // not handled by this listener
    }

    @Override
    public NativeAdapter getNativeAdapter() {
        return mNativeAdapter;
    }

    public boolean isCurrentlyShownRoute() {
        // True exactly when a route id is held, since -1 marks no route.
        return mCurrentlyShownRouteID >= 0;
    }

    /***
     * Change Alter Route highlight color
     * @param set whether to use the alternative highlight color
     */
    public void setAlterHightlightColor(boolean set) {
        // The new colour takes effect when the next update() redraws the route.
        mAlterHightlightColor.set(set);
        mDisplayedRouteNeedsUpdate.set(true);
    }


}
