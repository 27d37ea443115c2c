/*
 * Drives a route with several destinations as a state machine. setRoute merges the user's route
 * and places the index just before the first entry. start and keepOn call action, which dispatches
 * on mState to pick the next destination, build a segment for it and pass the segment's locations
 * to the route helper for calculation. changeState posts action to mHandler for each transient
 * state, so the walk advances one handler message at a time, while ARRIVED and ERROR stop and wait
 * for keepOn. Calculation results come back through MyRouteStartHelper into the same state
 * machine, and listeners hear of progress through mNotifier.
 */
package com.melvera.ORV.NavigationService.Routing.RouteController;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.EntityOrigin;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IDestination;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IRoute;
import com.melvera.ORV.NavigationService.Routing.Destinations.LocationCreator;
import com.melvera.ORV.NavigationService.Routing.RouteController.IRouteControllerListener.RouteControllerData;
import com.melvera.ORV.NavigationService.Routing.RouteController.Segment.IRouteSegment;
import com.melvera.ORV.Util.OdUtils;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.DistributedRoute.DistributedRouteManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.EML.Outdoor.GeoPos;

import java.util.EnumSet;
import java.util.List;

public class MultidestRouteController implements IRouteController
{
    /**
     * Kept apart from -1 because -1 is the normal "before the first entry" position on a forward
     * route (getPreviousIndex(0) = -1), from which selectNextDestination advances to 0; -2 means
     * no walk in progress and makes selectNextDestination do nothing.
     */
    private static final int INVALID_DESTINATION_INDEX = -2;
    private static final String LOG_TAG = "MultidestRouteController";

    /**
     * States in this set stop the automatic chain: changeState sets the waiting flag instead of
     * posting action, so progress resumes only when keepOn is called.
     */
    private final EnumSet<IRouteController.State> mWaitForUserResponce = EnumSet.of(IRouteController.State.ARRIVED, IRouteController.State.ERROR);

    private Destinations.IRoute mRoute;//this his route that result of user request merged route (so single destination could be represented by several entities)
    /**
     * reverseRoute reverses this route and rebuilds mRoute from it.
     */
    private Destinations.IRoute mFullRoute;//this his route that result of user request and contains bigger part of all destinations from that route

    private State mState = IRouteController.State.IDLE;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the controller, so
     * action runs on that thread; listener callbacks go through the main-looper handler inside
     * mNotifier instead.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mActionRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            action();
        }
    };

    private final Engine mEngine;
    private final ActiveGuidanceManager mActiveGuidanceManager;
    private final LocationResolver mLocationResolver;
    private final MyRouteStartHelper mRouteHelper;
    private final DistributedRouteManager mDistributedRouteManager;

    private final RouteControllerNotifier mNotifier = new RouteControllerNotifier(new Handler(Looper.getMainLooper()));
    private IRouteControllerActionListener mActionListener = null;

    /**
     * Direction flag for the index helpers; setRoute resets it to false because reversal is
     * applied to the route object itself before merging.
     */
    private boolean mbIsReversed = false;
    private RouteType mRequiredPathRouteType = RouteType.P2P;
    private RouteType mRequiredInterSegmentRouteType = RouteType.P2P;
    private boolean mbUseExternalNav = false;

    private IRouteSegment mCurrentSegment = null;
    private IDestination mCurrentDestination = null;
    /**
     * One-shot carry-over of a segment whose reached status must survive re-selection;
     * routeToDestination and reverseRoute set it, and selectSegment consumes it.
     */
    private IRouteSegment mStoredSegment = null;
    private int mCurrentDestinationIndex = INVALID_DESTINATION_INDEX;
    /**
     * Set after the first failed calculation, so the retry in routeCalculationFailed asks for
     * locations with the vehicle network disallowed; selectDestination clears it for each new
     * destination.
     */
    private boolean mbVNRouteFailed = false;
    /**
     * True while the controller waits for keepOn, either after halt or on entering ARRIVED or
     * ERROR; action clears it.
     */
    private boolean mbIsWaitingForResponce = false;
    private boolean mbIsPaused = false;
    private RouteUserPreferences.Preset mRoutePreset = RouteUserPreferences.Preset.PRESET_CAR_FASTEST;

    public MultidestRouteController(Engine engine, DistributedRouteManager drManager)
    {
        if (engine == null)
        {
            throw new IllegalArgumentException("Engine should not be null");
        }
        mEngine = engine;

        mActiveGuidanceManager = mEngine.getActiveGuidanceManager();
        mLocationResolver = mEngine.getLocationResolver();
        mRouteHelper = new MyRouteStartHelper(mEngine);
        mDistributedRouteManager = drManager;
    }

    /**
     * Read by startRoute, so it applies from the next calculation on.
     */
    public void setRoutePreset(RouteUserPreferences.Preset preset)
    {
        mRoutePreset = preset;
    }

    @Override
    public void setRoute(IRoute route, boolean isReversed)
    {
        if (route.isReversed() != isReversed)
        {
            route.reverse();
        }

        // The merged route is rebuilt from route.actual() after any reversal, so its order already
        // follows the requested direction.
        mRoute = Destinations.getMergedRoute(route.actual(), !OdUtils.isPND(mNotifier.onContextNeeded()), true);
        mFullRoute = route;

        Destinations.dump(route);
        Destinations.dump(mRoute);

        mbIsReversed = false;
        // Example: for a 3-entry route this sets the index to -1, so the first
        // selectNextDestination moves to entry 0.
        mCurrentDestinationIndex = getPreviousIndex(getFirstIndex());
    }

    /**
     * Tears down guidance from any earlier calculation: clears the active and helper directors,
     * completes and leaves the distributed route, stops alert tracking and resets both
     * location-provider flags. startRoute calls it before every new calculation.
     */
    private void cancelRouting()
    {
        mActiveGuidanceManager.setActive(null);
        mRouteHelper.clearRouteDirector();
        mDistributedRouteManager.completeRoute();
        mDistributedRouteManager.participate(false);

        SafetyAlertsManager alertMgr = mEngine.getSafetyAlertsManager();
        alertMgr.stopTrackAlerts();

        LocationProvider locProv = mEngine.getLocationProvider();
        locProv.setTrackRouteMode(false);
        locProv.setFlagUseMMPosForTripAndTrack(false);

        if (mActionListener != null)
        {
            mActionListener.onRouteControllerRouteCanceled();
        }
    }

    @Override
    public IRoute getRoute()
    {
        return mRoute;
    }

    @Override
    public boolean isReversed()
    {
        return mRoute.isReversed();
    }

    @Override
    public int getCurrentDestinationIndex()
    {
        return mCurrentDestinationIndex;
    }

    public IRouteSegment getCurrentSegment()
    {
        return mCurrentSegment;
    }

    @Override
    public void setListener(IRouteControllerListener listener)
    {
        mNotifier.setListener(listener);
    }

    @Override
    public void setListener(IRouteControllerActionListener listener)
    {
        mActionListener = listener;
    }

    @Override
    public void destroy()
    {
        // Queued actions are dropped first, so a posted step cannot run after teardown.
        mHandler.removeCallbacksAndMessages(null);

        RouteDirector director = mActiveGuidanceManager.getActive();
        if (director != null)
        {
            // The active director is detached only when it is the one this controller's helper
            // created; a director from elsewhere stays active, but the reference obtained here is
            // released in both cases.
            if (mRouteHelper.getRouteDirector() != null && director.isSameAs(mRouteHelper.getRouteDirector()))
            {
                mActiveGuidanceManager.setActive(null);
                    Log.e(LOG_TAG, "Route director cleared");
            }
            else
            {
                    Log.e(LOG_TAG, "Route director stays");
            }
            director.release();
        }
        else
        {
                Log.e(LOG_TAG,"No active route director");
        }

        mRouteHelper.destroy();
        mNotifier.setListener(null);
        mNotifier.destroy();
    }

    @Override
    public void pause()
    {
        // Repeated calls are ignored, so the listener hears onRouteControllerPaused once per pause
        // and resume cycle.
        if (!mbIsPaused)
        {
            mbIsPaused = true;
            mActiveGuidanceManager.pause();
            if (mActionListener != null)
            {
                mActionListener.onRouteControllerPaused();
            }
        }
    }

    @Override
    public void start()
    {
        if (mRoute != null)
        {
                Log.e(LOG_TAG,"start()");
            // An index of -2 (after finishRoute or a cancel) is moved to the before-first position
            // and onRouteStarted is sent; a walk already in progress keeps its index, and no start
            // is announced.
            if (!isDestIndexValid(mCurrentDestinationIndex))
            {
                mCurrentDestinationIndex = getPreviousIndex(getFirstIndex());
                mNotifier.onRouteStarted(this, new RouteControllerData(mRoute, mCurrentDestinationIndex));
            }

            // action is also called directly, because changeState posts nothing when the state is
            // already IDLE.
            changeState(IRouteController.State.IDLE);

            action();
        }
    }

    /**
     * Ends the walk after the last entry: index -2 turns later selectNextDestination calls into
     * no-ops, and FINISHED is entered before listeners are told.
     */
    private void finishRoute()
    {
            Log.e(LOG_TAG, "finishRoute()");
        changeState(IRouteController.State.FINISHED);
        mCurrentDestination = null;
        mCurrentSegment = null;
        mCurrentDestinationIndex = INVALID_DESTINATION_INDEX;
        mNotifier.onRouteFinished(this, new RouteControllerData(mRoute));
    }

    private boolean selectNextDestination()
    {
            Log.e(LOG_TAG, "seletNextDestination()");

        // Example for a 3-entry forward route: at index 2 the next index is 3, which is invalid,
        // so finishRoute runs; at index -1 the next index is 0.
        if (mCurrentDestinationIndex != INVALID_DESTINATION_INDEX)
        {
            int index = getNextIndex(mCurrentDestinationIndex);

            if (isDestIndexValid(index))
            {
                // An unroutable entry is skipped: the index moves onto it, and action dispatches
                // again on the unchanged state. In IDLE or ARRIVED that calls this method again
                // for the following entry, recursing once per skipped entry.
                if (selectDestination(index))
                {
                    return true;
                }
                mCurrentDestinationIndex = index;
                action();
            }
            else
            {
                finishRoute();
            }
        }

        return false;
    }

    /**
     * Makes the entry current and enters DESTINATION_SELECTED, whose posted action goes on to
     * selectSegment. A non-reversible entry on a reversed route is only logged, not rejected. An
     * unroutable entry returns false without touching state.
     */
    private boolean selectDestination(int destinationIndex)
    {
            Log.e(LOG_TAG,"selectDestination()");
        IDestination destination = mRoute.get(destinationIndex);

        if (destination.isRoutable())
        {
            if (isReversed() && !destination.isReversible())
            {
                    Log.e(LOG_TAG,"destination " + destination.getType() + " " + destination.getName() + " not reversible");
            }
            mCurrentDestinationIndex = destinationIndex;
            mCurrentDestination = destination;
            // Clearing the segment and the vehicle-network failure flag starts the destination
            // fresh, and getCurrentData then reports reached as false.
            mCurrentSegment = null;
            mbVNRouteFailed = false;

            changeState(IRouteController.State.DESTINATION_SELECTED);
            mNotifier.onDestinationSelected(this, getCurrentData(false), false);
            return true;
        }
        else
        {
                Log.e(LOG_TAG, "destination " + destination.getType() + " " + destination.getName() + " not routable");
        }
        return false;
    }

    @Override
    public boolean routeCurrent()
    {
        return false;
    }

    /**
     * Jumps to a chosen entry. With setReached, a segment is built against the new neighbours,
     * marked arrived and stored, so selectSegment, run by the posted action, marks its own fresh
     * segment arrived and routes along the destination rather than to it.
     */
    public boolean routeToDestination(int destinationIndex, boolean setReached)
    {
        boolean result = false;
        if (mRoute != null)
        {
            if (isDestIndexValid(destinationIndex))
            {
                if (selectDestination(destinationIndex))
                {
                    if (setReached)
                    {
                        IDestination nextDestination = getNextDestination();
                        IDestination prevDestination = getPreviousDestination();
                        IRouteSegment segment = Segment.get(mCurrentDestination, nextDestination, prevDestination);
                        if (!segment.isReached())
                        {
                            segment.handleArrived();
                            storeRouteSegment(segment);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    private void storeRouteSegment(IRouteSegment segment)
    {
        mStoredSegment = segment;
    }

    private boolean haveStoredRouteSegment()
    {
        return mStoredSegment != null;
    }

    /**
     * Returns and forgets the stored segment, so the carry-over applies to one selectSegment call
     * only.
     */
    private IRouteSegment getStoredRouteSegment()
    {
        IRouteSegment segment = mStoredSegment;
        mStoredSegment = null;
        return segment;
    }

    /**
     * Builds the segment from the destination and its neighbours in the current direction, and
     * marks it arrived when the stored segment was reached. A segment that is already reached or
     * finished goes straight to handleArrived, whose own changeState cancels the action posted for
     * SEGMENT_SELECTED.
     */
    private boolean selectSegment(IDestination destination)
    {
            Log.e(LOG_TAG,"selectSegment()");
        if (destination.isRoutable())
        {
            IDestination nextDestination = getNextDestination();
            IDestination prevDestination = getPreviousDestination();
            IRouteSegment segment = Segment.get(destination, nextDestination, prevDestination);
            if (segment != null)
            {
                mCurrentSegment = segment;
                if ( haveStoredRouteSegment() && getStoredRouteSegment().isReached() ) {
                    mCurrentSegment.handleArrived();
                }
                changeState(IRouteController.State.SEGMENT_SELECTED);

                if (mCurrentSegment.isReached() || mCurrentSegment.isFinished())
                {
                    handleArrived();
                    return true;
                }
                    Log.e(LOG_TAG,"selectSegment() = true");
                return true;
            }
        }
        return false;
    }

    /**
     * A reached segment is routed along the destination itself and uses the path type; an
     * unreached one is the approach to it and uses the inter-segment type.
     */
    public RouteType getRequiredRouteType(IRouteSegment segment)
    {
        return segment.isReached() ? mRequiredPathRouteType : mRequiredInterSegmentRouteType;
    }

    private boolean routeCurrentSegment()
    {
            Log.e(LOG_TAG,"routeCurrentSegment()");
        boolean routed = false;
        if(mCurrentSegment != null)
        {
            RouteType requiredRouteType = getRequiredRouteType(mCurrentSegment);
            // The vehicle network is requested only for VEHICLE routing, and only until one
            // calculation for this destination has failed.
            boolean isVnAllowed = !mbVNRouteFailed && requiredRouteType == RouteType.VEHICLE;

            List<Location> locations = mCurrentSegment.getLocations(isVnAllowed, mLocationResolver);

            // The first location's position is read here because startRoute releases every
            // location in the list once the calculation is requested.
            GeoPos pos = getPosFromLocation(locations.get(0));

            changeState(IRouteController.State.CALCULATING);

            startRoute(locations, mCurrentSegment.isReached());

            // External navigation is requested for point and path-line destinations in every
            // phase, and for line destinations only while still approaching them.
            if (mbUseExternalNav)
            {
                if (mCurrentSegment.getDestination().getOrigin() == EntityOrigin.POINT || mCurrentSegment.getDestination().getOrigin() == EntityOrigin.PATH_LINE) {
                    mNotifier.onExternalNavigationNeeded(this, mCurrentDestination, pos);
                } else if ( mCurrentSegment.getDestination().getOrigin() == EntityOrigin.LINE && ! mCurrentSegment.isReached()) {
                    mNotifier.onExternalNavigationNeeded(this, mCurrentDestination, pos);
                }
            }
                Log.e(LOG_TAG,"routeCurrentSegment() = true");
            routed = true;
        }
        return routed;
    }

    /**
     * Prefers a position stored under the reserved key at value index 0, parsed by GeoPos.parce;
     * when that is absent or empty, falls back to the location's own position.
     */
    private GeoPos getPosFromLocation(Location toStageLocation)
    {
        GeoPos toStage;
        String ORV_RESERVED_START_POSITION = "ORVReservedStartPosition";
        String value = toStageLocation.valueForKeyAtIndex(ORV_RESERVED_START_POSITION, 0L);
        if (value != null && !value.isEmpty())
        {
            toStage = GeoPos.parce(value);
        }
        else
        {
            toStage = GeoPos.from(toStageLocation.getPosition());
        }
        return toStage;
    }

    /**
     * Recovery order: with no segment, enter ERROR and wait; for a reached segment whose
     * destination is not a path line, skip to the next destination; otherwise retry once with the
     * vehicle network disabled, and skip after that second failure.
     */
    private void routeCalculationFailed()
    {
            Log.e(LOG_TAG,"routeCalculationFailed()");
        if (mCurrentSegment == null)
        {
            changeState(IRouteController.State.ERROR);
            mNotifier.onRoutingError(this, getCurrentData(false));
        }
        else if (mCurrentSegment.isReached() && mCurrentSegment.getDestination().getOrigin() != EntityOrigin.PATH_LINE)
        {
            selectNextDestination();
        }
        else if (!mbVNRouteFailed)
        {
            mbVNRouteFailed = true;
            routeCurrentSegment();
        }
        else
        {
            selectNextDestination();
        }
    }

    @Override
    public boolean keepOn()
    {
            Log.e(LOG_TAG,"keepOn()");
            boolean kicked = false;
        if (mbIsPaused)
        {
            mbIsPaused = false;
            mActiveGuidanceManager.resume();
            if (mActionListener != null)
            {
                mActionListener.onRouteControllerResumed();
            }
        }

        if (mbIsWaitingForResponce)
        {
            action();
            kicked = true;
        }
        return kicked;
    }

    /**
     * Maps segment progress to the next step: finished enters ARRIVED and waits for keepOn;
     * reached enters REACHED, whose action case routes the segment again with the path route type;
     * otherwise the segment is routed as it stands.
     */
    private void handleArrived()
    {
            Log.e(LOG_TAG,"mCurrentSegment.handleArrived()");
        if (mCurrentSegment.isFinished())
        {
            changeState(IRouteController.State.ARRIVED);
            mNotifier.onArrivedToDestination(this, getCurrentData(false));
        }
        else if (mCurrentSegment.isReached())
        {
            changeState(IRouteController.State.REACHED);
            mNotifier.onReachedDestination(this, getCurrentData(false));
        }
        else
        {
            routeCurrentSegment();
        }
    }

    /**
     * Called on arrival; the segment advances its own progress before handleArrived reads it, and
     * nothing happens when there is no segment.
     */
    @Override
    public void arrived()
    {
            Log.e(LOG_TAG,"arrived()");
        if (mCurrentSegment != null)
        {
            mCurrentSegment.handleArrived();
            handleArrived();
        }
    }

    /**
     * The reached flag comes from the segment, and before a segment exists it is reported as
     * false.
     */
    private RouteControllerData getCurrentData(boolean isUpdate)
    {
        return mCurrentSegment != null ? new RouteControllerData(mRoute, mCurrentDestination, mCurrentDestinationIndex, mCurrentSegment.isReached(), isUpdate) : new RouteControllerData(mRoute, mCurrentDestination, mCurrentDestinationIndex, false, isUpdate);
    }

    /**
     * Replays the current situation to the listener with the update flag set: onRouteStarted
     * always, then either destination selection or routing start, plus a repeated reached notice
     * while waiting inside a reached but unfinished segment.
     */
    @Override
    public void updateState()
    {
            Log.e(LOG_TAG,"updateState()");
        if (mRoute != null && mCurrentDestinationIndex != INVALID_DESTINATION_INDEX)
        {
            RouteControllerData data = getCurrentData(true);
            mNotifier.onRouteStarted(this, data);
            if (mCurrentDestination != null && mCurrentSegment == null)
            {
                mNotifier.onDestinationSelected(this, data, false);
            }
            else if (mCurrentDestination != null && mCurrentSegment != null)
            {
                mNotifier.onRoutingToDestinationStarted(this, data);
                if (mbIsWaitingForResponce && mCurrentSegment.isReached() && !mCurrentSegment.isFinished())
                {
                    mNotifier.onReachedDestination(this, data);
                }
            }
        }
    }

    /**
     * Stops the automatic chain without changing the state, so keepOn later resumes with the
     * action for the same state.
     */
    @Override
    public void halt()
    {
        if (!mbIsWaitingForResponce)
        {
                Log.e(LOG_TAG,"Stopped manually. Waiting for kick");
            mbIsWaitingForResponce = true;
            mHandler.removeCallbacks(mActionRunnable);
        }
    }

    @Override
    public void cancelRoute()
    {
            Log.e(LOG_TAG,"cancelRoute()");
        // Listeners are told before mRoute is cleared, because the data they receive carries the
        // route.
        if (mRoute != null)
        {
            mCurrentDestination = null;
            mCurrentSegment = null;
            mCurrentDestinationIndex = INVALID_DESTINATION_INDEX;
            mNotifier.onRouteCanceled(this, new RouteControllerData(mRoute));
            mRoute = null;
            mFullRoute = null;
            mbIsWaitingForResponce = false;
            changeState(IRouteController.State.IDLE);
        }
    }

    /**
     * With the reversed flag the walk runs from the last entry down to 0, otherwise from 0 upward.
     * Example: for size 3 reversed, the first index is 2, the previous of first is 3 and the next
     * of 0 is -1.
     */
    private int getFirstIndex()
    {
        return mbIsReversed ? mRoute.size() - 1 : 0;
    }

    private int getLastIndex()
    {
        return mbIsReversed ? 0 : mRoute.size() - 1;
    }

    private int getPreviousIndex(int currentIndex)
    {
        return mbIsReversed ? currentIndex + 1 : currentIndex - 1;
    }

    private int getNextIndex(int currentIndex)
    {
        return mbIsReversed ? currentIndex - 1 : currentIndex + 1;
    }

    @Override
    public boolean canRouteNext()
    {
        return isDestIndexValid(getNextIndex(mCurrentDestinationIndex));
    }

    /**
     * Also rejects the -1 and -2 sentinels; mRoute must be set, since its size is read.
     */
    private boolean isDestIndexValid(int index)
    {
        return index >= 0 && index < mRoute.size();
    }

    private IDestination getCurrentDestination()
    {
        return isDestIndexValid(mCurrentDestinationIndex) ? mRoute.get(mCurrentDestinationIndex) : null;
    }

    private IDestination getNextDestination()
    {
        int index = getNextIndex(mCurrentDestinationIndex);
        return isDestIndexValid(index) ? mRoute.get(index) : null;
    }

    private IDestination getPreviousDestination()
    {
        int index = getPreviousIndex(mCurrentDestinationIndex);
        return isDestIndexValid(index) ? mRoute.get(index) : null;
    }

    public void setRequredRouteType(RouteType pathRouteType, RouteType interSegmentRouteType)
    {
        mRequiredPathRouteType = pathRouteType;
        mRequiredInterSegmentRouteType = interSegmentRouteType;
    }

    public void setUseExternalNavigation(boolean use)
    {
        mbUseExternalNav = use;
    }

    /**
     * One step of the state machine. It clears the waiting flag first, so a kick counts as
     * handled. States without a case here, such as CALCULATING, ROUTING or FINISHED, do nothing
     * and wait for an outside event.
     */
    public void action()
    {
        mbIsWaitingForResponce = false;
        switch (mState)
        {
            case IDLE:
                selectNextDestination();
                break;
            case DESTINATION_SELECTED:
                if(!selectSegment(mCurrentDestination))
                {
                        Log.e(LOG_TAG,"Failed to select route segment for " + mCurrentDestination.getType() + " index: " + mCurrentDestinationIndex + " name: " + mCurrentDestination.getName());
                    changeState(IRouteController.State.IDLE);
                }
                break;
            case SEGMENT_SELECTED:
                routeCurrentSegment();
                break;
            case REACHED:
                routeCurrentSegment();
                break;
            case ARRIVED:
                selectNextDestination();
                break;
            case CALCULATION_FAILED:
                routeCalculationFailed();
                break;
        }
    }

    /**
     * Re-entering the current state does nothing. On a real change, any pending step is removed;
     * then waiting states set the flag, and states without constantState post the next action,
     * which runs on a later handler message rather than inside the caller.
     */
    public void changeState(State state)
    {
            Log.e(LOG_TAG,"changeState( " + state.toString() + " )");
        if (mState != state)
        {
            mState = state;
            mHandler.removeCallbacks(mActionRunnable);

            if (mWaitForUserResponce.contains(state))
            {
                mbIsWaitingForResponce = true;
                    Log.e(LOG_TAG,"waiting for kick");
            }
            else if (!state.constantState)
            {
                mbIsWaitingForResponce = false;
                mHandler.post(mActionRunnable);
            }
        }
    }

    /**
     * Cancels the previous guidance first, then requests one calculation with the current preset
     * and U-turns on trails forbidden. The caller's locations are released afterwards, so they
     * must not be used once this returns; the result arrives later through MyRouteStartHelper.
     */
    private boolean startRoute( List<Location> locations, boolean bSetTrackStartPassed)
    {
        boolean started = false;
        cancelRouting();

        if (mEngine != null)
        {
            Log.e("ThreadInfo", "startRoute thread id = " + Thread.currentThread().getId());

            RouteUserPreferences routeUserPreferences = new RouteUserPreferences();
            RouteUserPreferencesVector prefs = new RouteUserPreferencesVector();
            routeUserPreferences.mPreset = mRoutePreset;
            routeUserPreferences.mForbidUturnsOnTrails = true;
            prefs.add(routeUserPreferences);

            mRouteHelper.calculate(locations, prefs, bSetTrackStartPassed);

            LocationProvider locProv = mEngine.getLocationProvider();
            // Map-matched positions are used for trip and track only when the route starts from a
            // track location.
            locProv.setFlagUseMMPosForTripAndTrack(LocationCreator.isLocationTrack(locations.get(0)));

            if (mActionListener != null)
            {
                mActionListener.onRouteControllerRouteCalculation();
            }

            if (locations != null)
            {
                for (Location loc : locations)
                {
                    loc.release();
                }
            }
            started = true;
        }

        return started;
    }

    /**
     * Raises the minimum BOT time so high that recalculation does not trigger, or sets it back to
     * 1 when enabled; the visible time stays 4 above it, so 1.0 gives 5.0.
     */
    public void disableRouteRecalculation(boolean bDisable)
    {
        ActiveGuidanceManager.Config config = mActiveGuidanceManager.getConfig();

        if (bDisable) {
            config.mMinBOTTime = 1.0368E07F; // 120 days
            config.mVisibleBOTTime = config.mMinBOTTime + 4.0F;
        } else {
            config.mMinBOTTime = 1.0F;
            config.mVisibleBOTTime = config.mMinBOTTime + 4.0F;
        }

        mActiveGuidanceManager.setConfig(config);
    }

    /**
     * Reports paused for either a wait for keepOn or a guidance pause; isActiveGuidancePaused
     * covers only the latter.
     */
    @Override
    public boolean isPaused()
    {
        return mbIsWaitingForResponce || mbIsPaused;
    }

    public boolean isActiveGuidancePaused()
    {
        return mbIsPaused;
    }

    @Override
    public void reverseRoute()
    {
        Log.e(LOG_TAG,"reverseRoute()");

        if (mFullRoute != null)
        {
            mFullRoute.reverse();
            mRoute = Destinations.getMergedRoute(mFullRoute.actual(), !OdUtils.isPND(mNotifier.onContextNeeded()), true);

            Log.e(LOG_TAG,"Route " + mFullRoute.getName() + " is reversed: " + mRoute.isReversed());
            // The current destination is kept unless a segment is still approaching the first
            // entry; in that case the walk restarts from the new first entry.
            if ( mCurrentSegment == null || mCurrentSegment.isReached() || mCurrentDestinationIndex != getFirstIndex())
            {
                if (mCurrentDestination != null)
                {
                    // Matching is by reference, so the destination carries over only if the
                    // rebuilt route reuses the same object. The index is set just before it so
                    // selectNextDestination selects it again, and the stored segment passes its
                    // reached status to the new segment.
                    int destIndex = findDestinationIndex(mCurrentDestination, mRoute);
                    if (destIndex > -1)
                    {
                        mCurrentDestinationIndex = getPreviousIndex(destIndex);
                        storeRouteSegment(mCurrentSegment);
                        selectNextDestination();
                        return;
                    }
                }
            }

            // Otherwise everything is cleared, and start, seeing index -2, restarts from the first
            // entry and announces a new start.
            mCurrentDestination = null;
            mCurrentSegment = null;
            mCurrentDestinationIndex = INVALID_DESTINATION_INDEX;
            start();
        }
    }

    private int findDestinationIndex(IDestination dest, IRoute route)
    {
        int count = route.size();
        for (int i = 0; i < count; ++ i)
        {
            if (dest == route.get(i))
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean isCurrentDestinationReached()
    {
        return mCurrentSegment == null ? false : mCurrentSegment.isReached();
    }

    public State getState()
    {
        return mState;
    }

    /**
     * Receives calculation results. Success enters ROUTING unless the route was cancelled
     * meanwhile, and re-applies a pending pause so guidance stays paused along with the
     * controller. Failure enters CALCULATION_FAILED, whose action runs routeCalculationFailed.
     */
    private class MyRouteStartHelper extends RouteStartHelper
    {
        public MyRouteStartHelper(Engine engine)
        {
            super(engine);
        }

        @Override
        protected void onCalculationSuccess()
        {
            if (mRoute == null)
            {
                return;
            }
            changeState(State.ROUTING);
            mNotifier.onRoutingToDestinationStarted(MultidestRouteController.this, getCurrentData(false));
            if (mbIsPaused)
            {
                mActiveGuidanceManager.pause();
            }
        }

        @Override
        protected void onCalculationFailed(Routing.CalcError error)
        {
                Log.e(LOG_TAG, "onCalculationFailed() error = " + error.toString());
            changeState(State.CALCULATION_FAILED);
        }
    }

    /**
     * Treated like a calculation failure, so the same recovery order runs through action.
     */
    public void unexpectedRouteCaculationBehaviourHappen() {
            Log.e(LOG_TAG, "unexpectedRouteCaculationBehaviourHappen() switching to next segment");
        changeState(IRouteController.State.CALCULATION_FAILED);
    }

    /**
     * Moves past the current destination to the next one, or finishes the route at the end.
     */
    private void unexpectedLocationIsNotCreated() {
        selectNextDestination();
    }
}
