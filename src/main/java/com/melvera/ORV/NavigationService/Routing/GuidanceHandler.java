/*
 * Polls the engine's active guidance on a background thread, turns its instructions into maneuver
 * objects and posts state, maneuver and OSM-segment changes to a listener on the main thread. The
 * constructor registers an engine listener and starts the thread at once. Callers then feed route,
 * destination index and reached flag through setters, and request resets or repeats with askUpdate
 * and askRepeat, which the thread picks up on its next poll. Getters read fields that the thread
 * writes. destroy must be called to unregister the listener and to interrupt and join the thread.
 */
package com.melvera.ORV.NavigationService.Routing;

import android.os.Handler;
import android.os.Looper;

import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IDestination;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IRoute;
import com.melvera.ORV.NavigationService.Routing.Destinations.LocationCreator;
import com.melvera.ORV.NavigationService.Routing.Maneuvers.CustomManeuver;
import com.melvera.ORV.NavigationService.Routing.Maneuvers.DestinationBasedManeuver;
import com.melvera.ORV.NavigationService.Routing.Maneuvers.GuidanceInfoTimeAndDistanceProvider;
import com.melvera.ORV.NavigationService.Routing.Maneuvers.IManeuver;
import com.melvera.ORV.NavigationService.Routing.Maneuvers.ITimeAndDistanceProvider;
import com.melvera.ORV.NavigationService.Routing.Maneuvers.InstructionBasedManeuver;
import com.melvera.ORV.NavigationService.Routing.Maneuvers.P2PDistanceProvider;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.Log;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.ActiveGuidanceManager.GuidanceInfo;
import com.quanotra.EML.Navigation.ActiveGuidanceManager.State;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.EML.Outdoor.GeoPos;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handles guidance state and provides access to all maneuvers and maneuvers
 * lists. All guidance state should be gathered through this one.
 */
public class GuidanceHandler {
    /**
     * Callbacks are posted through the main-looper handler, so they run on the main thread and
     * never on the polling thread.
     */
    interface IGuidanceHandlerListener {
        /**
         * Receives the state the thread has just published.
         */
        void onGuidanceStateChanged(State prev);
        void onGuidanceManeuverChanged(IManeuver current, IManeuver next);
        void onGuidanceRouteChanged();
        /**
         * True when the segment being entered is an OSM track segment, false otherwise.
         */
        void onGuidanceOSMSegmentEnter(boolean enter);
    }

    private final Engine mEngine;
    private final LocationProvider mLocProvider;
    private final ActiveGuidanceManager mActiveGuidance;
    /**
     * Registered with the engine in the constructor; removed and destroyed in destroy.
     */
    private ActiveGuidanceListener mGuidanceListener = null;
    /**
     * Read from both threads without a lock, so each posted runnable checks it again for null when
     * it runs.
     */
    private IGuidanceHandlerListener mListener = null;
    /**
     * Null once destroy has joined it; public methods check it before delegating.
     */
    private GuidanceStateUpdateThread mThread = null;

    /**
     * Main-looper handler. It carries every listener callback, is passed to the thread, and the
     * thread clears its queue when it exits.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set from outside and reset to null by the thread when it exits.
     */
    private volatile IDestination mCurrentDestination = null;
    /**
     * Taken by the getters that read the thread's instruction index and state.
     */
    private Object mRouteDataLocker = new Object();
    private Object mManeuverListLocker = new Object();
    /**
     * When false, the thread treats guidance as having no VN guidance, so no instruction list is
     * built and no instruction maneuvers are posted.
     */
    private volatile boolean mbIsGuidanceManeuversAllowed = true;

    /**
     * Index into the current route of the destination being guided to; the thread compares it with
     * its own copy to detect a change.
     */
    private final AtomicInteger mCurrentRouteDestinationIndex = new AtomicInteger(0);
    /**
     * When true, the thread targets the destination after the stored index.
     */
    private final AtomicBoolean mCurrentRouteDestinationReached = new AtomicBoolean(false);

    /**
     * Route whose destinations supply destination and end-of-route maneuvers.
     */
    private final AtomicReference<IRoute> mCurrentRoute = new AtomicReference<>(null);

    /**
     * Posted once after the thread's first guidance read; its body is empty, so running it has no
     * effect.
     */
    private final Runnable mThreadInitDone = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Carries a value captured at post time, so the listener sees that snapshot even if the thread
     * changes its fields afterwards.
     */
    private abstract class DataRunnable<T> implements Runnable {
        private final T data;

        private DataRunnable(T data) {
            this.data = data;
        }

        @Override
        public void run() {
            run(data);
        }

        public abstract void run(T data);
    }

    private class StateChangedRunnable extends DataRunnable<ActiveGuidanceManager.State> {

        public StateChangedRunnable(ActiveGuidanceManager.State state) {
            super(state);
        }

        @Override
        public void run(ActiveGuidanceManager.State data) {
            if(mListener != null) {
                mListener.onGuidanceStateChanged(data);
            }
        }
    }

    /**
     * Holds the maneuver pair as it was when posted, because the thread reassigns its local
     * maneuvers right after posting.
     */
    private class ManeuverChangedRunnable implements Runnable {

        private final IManeuver currentManeuver;
        private final IManeuver nextManeuver;

        public ManeuverChangedRunnable(IManeuver current, IManeuver next) {
            currentManeuver = current;
            nextManeuver = next;
        }

        @Override
        public void run() {
            if(mListener != null) {
                mListener.onGuidanceManeuverChanged(currentManeuver, nextManeuver);
            }
        }
    }

    private class OSMSegmentEnterRunnable implements Runnable {
        final boolean enter;

        public OSMSegmentEnterRunnable(boolean enter) {
            this.enter = enter;
        }

        @Override
        public void run() {
            if(mListener != null) {
                mListener.onGuidanceOSMSegmentEnter(enter);
            }
        }
    }

    /**
     * The thread replaces the whole list with set rather than editing it, so a reference obtained
     * from getManeuverList keeps its contents.
     */
    private AtomicReference<List<IManeuver>> mManeuverList = new AtomicReference<>(new ArrayList<IManeuver>());

    private class ActiveGuidanceListener implements IActiveGuidanceListener {

        /**
         * Handed to the engine through getNativeAdapter; destroyed in destroy.
         */
        private NativeAdapter mNativeAdapter = new NativeAdapter(this);

        @Override
        public void onActiveRouteChange() {
            Log.d("onActiveRouteChange", "onActiveRouteChange");
            // Only a route change in normal guidance resets the thread's maneuver data and
            // notifies the listener.
            if(mActiveGuidance.getState() == State.STATE_NORMAL) {
                // Requests a full reset, so the thread rebuilds maneuvers for the new route on its
                // next poll.
                askUpdate();

                if(mListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mListener != null) {
                                mListener.onGuidanceRouteChanged();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void notifyCalculationFailure(RouteDirector routeDirector, Routing.CalcType calcType, Routing.CalcError calcError) {

        }

        @Override
        public NativeAdapter getNativeAdapter() {
            return mNativeAdapter;
        }

        /**
         * Nulling the adapter after destroying it makes a second call do nothing.
         */
        public void destroy() {
            if(mNativeAdapter != null) {
                mNativeAdapter.destroy();
                mNativeAdapter = null;
            }
        }
    }

    /**
     * Registers the engine listener and starts the polling thread immediately; the engine must not
     * be null.
     */
    public GuidanceHandler(Engine engine) {
        if(engine == null) {
            throw new IllegalArgumentException("Engine should not be null");
        }

        mEngine = engine;
        mLocProvider = mEngine.getLocationProvider();
        mActiveGuidance = mEngine.getActiveGuidanceManager();

        mGuidanceListener = new ActiveGuidanceListener();
        mActiveGuidance.addListener(mGuidanceListener);

        mThread = new GuidanceStateUpdateThread(mHandler);
        mThread.start();
    }

    public void setListener(IGuidanceHandlerListener listener) {
        mListener = listener;
    }

    public void setCurrentDestination(IDestination currentDestination) {
        mCurrentDestination = currentDestination;
    }

    public void setCurrentRoute(IRoute route) {
        mCurrentRoute.set(route);
    }

    /**
     * Clears the reached flag, so the thread targets the new index itself and not the one after
     * it.
     */
    public void setCurrentDestinationIndex(int index) {
        mCurrentRouteDestinationIndex.set(index);
        mCurrentRouteDestinationReached.set(false);
    }

    /**
     * Requests a full reset, so maneuvers are rebuilt for the next destination when reached is
     * true.
     */
    public void setCurrentDestinationReached(boolean reached) {
        mCurrentRouteDestinationReached.set(reached);
        askUpdate();
    }

    /**
     * True while the first guidance destination is a VN location according to LocationCreator;
     * false with no thread.
     */
    public boolean isCurrentLocationVN() {
        return (mThread!=null)? mThread.mbIsVnLocation:false;
    }


    /**
     * The engine listener is removed first so route-change callbacks stop asking the thread for
     * updates. The thread is then interrupted and joined, so the caller blocks until its cleanup
     * has released the guidance info. An interrupted join is printed and the thread reference is
     * still dropped.
     */
    public void destroy() {
        if(mGuidanceListener != null) {
            mActiveGuidance.removeListener(mGuidanceListener);
            mGuidanceListener.destroy();
            mGuidanceListener = null;
        }

        if(mThread != null) {
            mThread.destroy();
            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mThread = null;
        }
    }

    /**
     * True re-posts only the last maneuver pair; false also re-posts the current state.
     */
    public void askRepeat(boolean maneuverOnly) {
        if(mThread != null) mThread.repeat(maneuverOnly);
    }

    /**
     * Requests a full reset of the thread's maneuver data and state.
     */
    public void askUpdate() {
        if(mThread != null) mThread.update();
    }

    private boolean isGuidanceManeuversAllowed() {
        synchronized (mManeuverListLocker) {
            return mbIsGuidanceManeuversAllowed;
        }
    }

    public void setGuidanceManeuversAllowed(boolean isGuidanceManeuversAllowed) {
        synchronized(mManeuverListLocker) {
            this.mbIsGuidanceManeuversAllowed = isGuidanceManeuversAllowed;
        }
    }

    private void clearManeuverList() {
        mManeuverList.set(new ArrayList<IManeuver>());
    }



    /**
     * Builds a new destination maneuver without a time and distance provider. Returns null for a
     * negative index, with no route, or past the route end; for example, a route of size 3 with
     * index 3 gives null.
     */
    public IManeuver getMneuverFromRoute(int index){
        IManeuver maneuver = null;
        if(index>=0) {
            final IRoute route = mCurrentRoute.get();
            if (route != null && index<route.size()) {
                maneuver = new DestinationBasedManeuver(route.get(index), null);
            }
        }
        return maneuver;
    }

    public List<IManeuver> getManeuverList() {
        return mManeuverList.get();
    }

    /**
     * Returns -1 before any instruction has been processed, and 0 with no thread.
     */
    public long getCurrentManeuverIndex() {
        synchronized (mRouteDataLocker) {
            return (mThread != null) ? mThread.mInstructionIndex : 0;
        }
    }

    /**
     * Returns inactive with no thread; otherwise the thread's effective state, which may be a
     * forced one.
     */
    public State getGuidanceState() {
        State state = State.STATE_INACTIVE;
        synchronized (mRouteDataLocker) {
            if(mThread != null) {
                state = mThread.mGuidanceState;
            }
        }
        return state;
    }

    /**
     * Forces the calculating state until the engine's own state changes or a full reset runs; the
     * thread applies it on its next poll.
     */
    public void notifyCalculatingStarted(){
        mThread.mForcedState.set(State.STATE_CALCULATING);
    }


    /**
     * Guidance state update thread. This class is used to construct maneuver list in the background.
     */
    private class GuidanceStateUpdateThread extends Thread {

        /**
         * Pending request kinds. A new request overwrites any pending one and does not combine
         * with it.
         */
        private final static int UPDATE_TYPE_NONE = 0;
        private final static int UPDATE_TYPE_REPEAT_MANEUVERS = 1;
        private final static int UPDATE_TYPE_REPEAT_MANEUVERS_AND_STATE = 2;
        private final static int UPDATE_TYPE_RESET_MANEUVERS = 3;
        private final static int UPDATE_TYPE_RESET_ALL = 4;

        /**
         * Poll waits in milliseconds: 1000 while guidance is not inactive, 3000 when inactive.
         * Requests do not wake the thread, so they are handled after up to that wait.
         */
        private final static int UPDATE_INTERVAL_ACTIVE = 1000;
        private final static int UPDATE_INTERVAL_INACTIVE = 3000;

        /**
         * Effective state as published, possibly forced. It is volatile for the getters on other
         * threads, and null makes the next comparison differ so the state is published again.
         */
        private volatile ActiveGuidanceManager.State mGuidanceState;
        /**
         * Last raw engine state; a change in it cancels a forced state.
         */
        private ActiveGuidanceManager.State mRealGuidanceState;

        /**
         * Reused for every poll and released when the thread exits.
         */
        private GuidanceInfo mGuidanceInfo = null;
        /**
         * Forced state; non-null values replace the engine state in getGuidanceState.
         */
        private AtomicReference<ActiveGuidanceManager.State> mForcedState = new AtomicReference<>(null);

        private final Handler mHandler;
        /**
         * Instruction count seen last; a change rebuilds the maneuver list.
         */
        private long mInstructionCount = 0;
        /**
         * Next-instruction index last processed; -1 means none, which forces recomputation of the
         * maneuvers.
         */
        private volatile long mInstructionIndex = -1;
        /**
         * Thread copy of the destination index; -1 makes the next comparison differ.
         */
        private int mCurrentDestIndex = -1;
        /**
         * First guidance destination, captured once per guidance session and dropped when guidance
         * ends or is lost.
         */
        private AutoReleasePool.RefWrapper<Location> mLocation = null;
        private volatile int mbUpdateType = UPDATE_TYPE_NONE;
        /**
         * Whether the first destination is a track; passed to instruction maneuvers.
         */
        private boolean mbIsTrackLocation = false;
        public volatile boolean mbIsVnLocation = false;
        /**
         * Set when the upcoming segment is OSM; on the next instruction change it causes an
         * OSM-enter post and is cleared.
         */
        public boolean mbIsNextSegmentOSM = false;

        public GuidanceStateUpdateThread(Handler handler) {
            if(handler == null) {
                throw new IllegalArgumentException("Handler cannot be null");
            }

            mHandler = handler;
        }

        @Override
        public void run() {
            IManeuver currentManeuver = null, nextManeuver = null;

            // Prepares this thread for engine calls before the first one is made.
            Engine.checkJNIThreadInit();
            try {
                {
                    // Initial state read. Because mGuidanceState starts at the engine's current
                    // state, the first poll publishes only if the state has changed since.
                    mGuidanceInfo = new GuidanceInfo();
                    mActiveGuidance.getGuidanceInfo(mGuidanceInfo);
                    mGuidanceState = mGuidanceInfo.getState();
                }

                mHandler.post(mThreadInitDone);
                while (true) {
                    // The volatile check skips the lock when nothing is pending. Reading and
                    // clearing under the monitor that repeat and update use keeps a request from
                    // being lost between the two steps.
                    if(mbUpdateType != UPDATE_TYPE_NONE) {
                        final int updateType;
                        synchronized (this) {
                            updateType = mbUpdateType;
                            mbUpdateType = UPDATE_TYPE_NONE;
                        }
                        switch (updateType) {
                            case UPDATE_TYPE_REPEAT_MANEUVERS:
                                // Repeats are skipped while inactive or calculating, when there
                                // are no maneuvers to show.
                                if(mGuidanceState != ActiveGuidanceManager.State.STATE_INACTIVE && mGuidanceState != ActiveGuidanceManager.State.STATE_CALCULATING) {
                                    mHandler.post(new ManeuverChangedRunnable(currentManeuver, nextManeuver));
                                }
                                break;

                            case UPDATE_TYPE_REPEAT_MANEUVERS_AND_STATE:
                                if(mGuidanceState != ActiveGuidanceManager.State.STATE_INACTIVE && mGuidanceState != ActiveGuidanceManager.State.STATE_CALCULATING) {
                                    mHandler.post(new ManeuverChangedRunnable(currentManeuver, nextManeuver));
                                }
                                publishGuidanceState();
                                break;

                            case UPDATE_TYPE_RESET_ALL:
                                // Null makes the state comparison below differ, so the state is
                                // republished even if unchanged; the forced state is dropped too.
                                mGuidanceState = null; // force
                                mForcedState.set(null);
                                clearManeuverData();

                                currentManeuver = nextManeuver = null;
                                // Counters are now reset, so the next normal-state pass rebuilds
                                // the list and posts maneuvers again.
                                mHandler.post(new ManeuverChangedRunnable(null, null));
                                break;

                        }

                        yield();
                    }

                    throwIfInterrupted();

                    mActiveGuidance.getGuidanceInfo(mGuidanceInfo);

                    // Engine state, replaced by the forced state when one is set.
                    final ActiveGuidanceManager.State state = getGuidanceState(mGuidanceInfo);

                    if(state != mGuidanceState) {
                        mGuidanceState = state;
                        Log.d("GuidanceHandler", "Track route: "+mLocProvider.getTrackRouteMode());

                        // End of guidance wipes the counters, the list, the captured destination
                        // and the location flags.
                        if(mGuidanceState == ActiveGuidanceManager.State.STATE_INACTIVE || mGuidanceState == ActiveGuidanceManager.State.STATE_DESTINATION_REACHED) {
                            clearManeuverData();
                            clearManeuverList();
                            mLocation = null;
                            currentManeuver = nextManeuver = null;
                            mbIsTrackLocation = false;
                            mbIsVnLocation = false;
                            mHandler.post(new ManeuverChangedRunnable(null, null));
                        } else if (mGuidanceState == ActiveGuidanceManager.State.STATE_LEFT_ROUTE || mGuidanceState == ActiveGuidanceManager.State.STATE_CALCULATING || mGuidanceState == ActiveGuidanceManager.State.STATE_LOCATION_UNKNOWN) {
                            // In track-route mode the list and counters survive a left-route,
                            // calculating or unknown-location state.
                            if(!mLocProvider.getTrackRouteMode()) {
                                // When track routing is active, the route data is not reset.
                                clearManeuverData();
                                mLocation = null;
                                currentManeuver = nextManeuver = null;
                                mbIsTrackLocation = false;
                                // A left route posts no empty maneuvers; the left-route branch
                                // below may post a destination maneuver instead.
                                if(mGuidanceState != ActiveGuidanceManager.State.STATE_LEFT_ROUTE) {
                                    mHandler.post(new ManeuverChangedRunnable(null, null));
                                }
                            }
                        } else if (mLocation == null) {
                            // Remember the first guidance destination and its kind.
                                final long destCount = mGuidanceInfo.getDestinationCount();
                                // Captures destination 0 and its track and VN kind only while none
                                // is held.
                                if(destCount > 0 && mLocation == null) {
                                    mLocation = new AutoReleasePool.RefWrapper<>(mGuidanceInfo.getDestination(0));
                                    mbIsTrackLocation = LocationCreator.isLocationTrack(mLocation.get());
                                    mbIsVnLocation = LocationCreator.isLocationVN(mLocation.get());
                                }
                        }
                        // Runs after every state change, whichever branch above was taken.
                        publishGuidanceState();
                    }

                    yield();
                    throwIfInterrupted();

                    // Read once so both branches below work with the same value.
                    final int currentRouteDestinationIndex = mCurrentRouteDestinationIndex.get();

                    if (mGuidanceState == ActiveGuidanceManager.State.STATE_NORMAL) {
                        // VN guidance needs maneuvers to be allowed and a first instruction that
                        // is not a trail-route one.
                        final boolean haveVNGuidance = isGuidanceManeuversAllowed() && haveVNGuidance(mGuidanceInfo);

                        // A destination change without VN guidance posts a destination maneuver
                        // with no next one. For example, index 1 with reached set targets route
                        // entry 2.
                        if(mCurrentDestIndex != currentRouteDestinationIndex) {
                            mCurrentDestIndex = currentRouteDestinationIndex;

                            currentManeuver = nextManeuver = null;
                            // Skipped when the target index is past the route end, where no
                            // destination exists.
                            if(mCurrentRoute.get() != null && !haveVNGuidance && getCurrentRouteDestinationIndex() < mCurrentRoute.get().size()) {
                                currentManeuver = getDestinationOrEndRouteManeuver(null, mCurrentRoute.get(), getCurrentRouteDestinationIndex(), false);
                                if(currentManeuver != null)
                                    mHandler.post(new ManeuverChangedRunnable(currentManeuver, null));


                            }
                        }

                        final long instructionCount = mGuidanceInfo.getInstructionCount();

                        // A new instruction count, as after a reroute from 12 to 9 instructions,
                        // rebuilds the list. Resetting the index to -1 forces the block below to
                        // recompute maneuvers even if the engine's next index is unchanged.
                        if(mInstructionCount != instructionCount) {
                            mInstructionCount = instructionCount;
                            mInstructionIndex = -1;

                           if(haveVNGuidance) {
                                createManeuverList(mGuidanceInfo, mCurrentRoute.get(), getCurrentRouteDestinationIndex());
                            } else {
                               clearManeuverList();
                           }
                        }

                        final long instructionIndex = mGuidanceInfo.getNextInstructionIx();
                        if(mInstructionIndex != instructionIndex) {
                            boolean isCurrentOSM = false;

                            // The first change after a reset with a next index above 0 checks
                            // whether the segment being driven, the instruction before the next
                            // one, is OSM. For example, next index 4 checks instruction 3 through
                            // its list position.
                            if( mInstructionIndex == -1 && instructionIndex > 0 && isCurrentOSM(mGuidanceInfo, getManeuverFromList(getListPosition(mGuidanceInfo, instructionIndex -1)) )){
                                isCurrentOSM = true;
                                mHandler.post(new OSMSegmentEnterRunnable(isCurrentOSM));
                            }

                            mInstructionIndex = instructionIndex;
                            currentManeuver = nextManeuver = null;
                            // The current maneuver is the one at the next instruction index, the
                            // turn being approached, and the next maneuver is the one after it.
                            if(haveVNGuidance) {
                                currentManeuver = getCurrentManeuver(mGuidanceInfo);
                                nextManeuver = getNextManeuver(mGuidanceInfo);
                                mHandler.post(new ManeuverChangedRunnable(currentManeuver, nextManeuver));
                            }

                            // If the previous change flagged the upcoming segment as OSM, it is
                            // now being entered; otherwise false is posted, unless the entry check
                            // above already posted true.
                            if(mbIsNextSegmentOSM) {
                                mHandler.post(new OSMSegmentEnterRunnable(true));
                                mbIsNextSegmentOSM = false;
                            }else if(!isCurrentOSM){
                                mHandler.post(new OSMSegmentEnterRunnable(false));
                            }

                            // Uses the engine's to-mnemonic, or the approached maneuver's own OSM
                            // flag.
                            mbIsNextSegmentOSM = isNextOSM(mGuidanceInfo,currentManeuver);

                        }



                    } else if(mGuidanceState == ActiveGuidanceManager.State.STATE_LEFT_ROUTE) {
                        // Off route, a destination change posts a destination maneuver measured in
                        // a straight line, but only when no instruction list exists.
                        if(mCurrentDestIndex != currentRouteDestinationIndex) {
                            mCurrentDestIndex = currentRouteDestinationIndex;

                            final List<IManeuver> maneuverList = mManeuverList.get();

                            if (mCurrentRoute.get() != null && maneuverList != null) {
                                if (maneuverList.isEmpty()) {
                                    currentManeuver = nextManeuver = null;
                                    currentManeuver = getDestinationOrEndRouteManeuver(mGuidanceInfo, mCurrentRoute.get(), getCurrentRouteDestinationIndex(), true);
                                    if(currentManeuver != null)
                                        mHandler.post(new ManeuverChangedRunnable(currentManeuver, null));
                                }
                            }
                        }
                    }

                    throwIfInterrupted();

                    // wait releases the monitor so repeat and update can run. An interrupt during
                    // the wait throws and ends the loop.
                    if(mGuidanceState != ActiveGuidanceManager.State.STATE_INACTIVE) {
                        synchronized (this) {
                            wait(UPDATE_INTERVAL_ACTIVE);
                        }
                    } else {
                        synchronized (this) {
                            wait(UPDATE_INTERVAL_INACTIVE);
                        }
                    }
                }
            } catch (InterruptedException exc) {
                // Exit the thread immediately.
            } finally {
                // Drops every pending post on the main handler, so no callbacks arrive after the
                // thread ends.
                mHandler.removeCallbacksAndMessages(null);
                if(mGuidanceInfo != null) {
                    // The guidance info is a native object and is released here.
                    mGuidanceInfo.release();
                    mGuidanceInfo = null;
                }
                clearManeuverData();
                clearManeuverList();
                mGuidanceState = null;
                mCurrentDestination = null;
            }
        }

        /**
         * A forced state lasts until the engine's raw state changes. For example, forced
         * calculating while the engine says normal stays forced until the engine itself reports
         * calculating, which clears it.
         */
        private ActiveGuidanceManager.State getGuidanceState(GuidanceInfo info) {
            ActiveGuidanceManager.State state = info.getState();
            if(mRealGuidanceState != state) {
                mRealGuidanceState = state;
                mForcedState.set(null);
            }

            return (mForcedState.get() != null) ? mForcedState.get() : state;
        }

        /**
         * Does nothing for a null state, as right after a full reset.
         */
        private void publishGuidanceState() {
            if(mGuidanceState != null) {
                mHandler.post(new StateChangedRunnable(mGuidanceState));
            }
        }

        /**
         * Once reached, guidance targets the following destination; for example, index 1 becomes
         * 2.
         */
        private int getCurrentRouteDestinationIndex() {
            return mCurrentRouteDestinationReached.get() ? mCurrentDestIndex+1 : mCurrentDestIndex;
        }

        /**
         * Uses the engine's to-mnemonic flag first and falls back to the maneuver's own flag.
         */
        private boolean isNextOSM(GuidanceInfo info, IManeuver nextManeuver) {
            boolean isNextOSM = false;
            if (info != null) {
                isNextOSM = info.getManeuverMnemonics().mIsToMnemonicOSMTracks;
            }

            if(!isNextOSM && nextManeuver!= null){
                isNextOSM = nextManeuver.isOSM();
            }

            return isNextOSM;
        }

        /**
         * Same as isNextOSM, but with the engine's from-mnemonic flag for the segment being left.
         */
        private boolean isCurrentOSM(GuidanceInfo info, IManeuver currentManeuver) {
            boolean isCurrentOSM = false;
            if (info != null) {
                isCurrentOSM = info.getManeuverMnemonics().mIsFromMnemonicOSMTracks;
            }
            if(!isCurrentOSM && currentManeuver!= null){
                isCurrentOSM = currentManeuver.isOSM();
            }
            return isCurrentOSM;
        }

        /**
         * Returns null when the list is empty or the position is not strictly between 0 and the
         * list size.
         */
        private IManeuver getManeuverFromList(int nextInstructionIx){
            IManeuver nextManeuver = null;
            final List<IManeuver> maneuverList = mManeuverList.get();
            if (maneuverList != null && maneuverList.size() > 0 && nextInstructionIx < maneuverList.size() && nextInstructionIx > 0) {
                nextManeuver = maneuverList.get(nextInstructionIx);
            }
            return nextManeuver;
        }

        /**
         * Uses the cached list entry when the index maps to one. Otherwise it builds a maneuver
         * straight from the engine instruction, giving null for a trail-route instruction or an
         * index past the end, and releases the instruction afterwards.
         */
        private IManeuver getGuidanceManeuver(GuidanceInfo info, long instructionIndex) {
            IManeuver maneuver = null;
            final List<IManeuver> maneuverList = mManeuverList.get();
            final int listPosition = getListPosition(info, instructionIndex);
            if (maneuverList != null && listPosition >= 0 && listPosition < maneuverList.size()) {
                maneuver = maneuverList.get(listPosition);
            }else {
                GuidanceInstruction instruction = null;
                try {
                    if (instructionIndex < info.getInstructionCount()) {
                        instruction = info.getInstruction(instructionIndex);
                        if (instruction.getType() != GuidanceInstruction.Type.TYPE_TRAIL_ROUTE_MANEUVER) {
                            maneuver = new InstructionBasedManeuver(instruction, new GuidanceInfoTimeAndDistanceProvider(info, instructionIndex), mbIsTrackLocation);
                        }
                    }
                } finally {
                    if (instruction != null) {
                        instruction.release();
                    }
                }
            }

            return maneuver;
        }

        /**
         * Maps an instruction index to its position in the maneuver list, which skips trail-route
         * instructions. Returns -1 for a trail-route instruction or an index outside the
         * instructions.
         */
        private int getListPosition(GuidanceInfo info, long instructionIndex) {
            if (info == null || instructionIndex < 0 || instructionIndex >= info.getInstructionCount()) {
                return -1;
            }
            // Example: instructions turn, trail, turn, destination with index 3 count positions 0
            // and 2, giving position 2; index 1 returns -1. There is one native instruction fetch
            // per index up to the target.
            int position = 0;
            for (long n = 0; n <= instructionIndex; ++n) {
                final GuidanceInstruction instruction = info.getInstruction(n);
                try {
                    if (instruction.getType() == GuidanceInstruction.Type.TYPE_TRAIL_ROUTE_MANEUVER) {
                        if (n == instructionIndex) {
                            return -1;
                        }
                    } else if (n < instructionIndex) {
                        ++position;
                    }
                } finally {
                    instruction.release();
                }
            }
            return position;
        }

        /**
         * Falls back to a destination or end-of-route maneuver when no instruction maneuver
         * exists, such as past the last instruction.
         */
        private IManeuver getCurrentManeuver(GuidanceInfo info) {
            IManeuver maneuver = getGuidanceManeuver(info, mInstructionIndex);

            if (maneuver == null) {
                final IRoute route = mCurrentRoute.get();
                if (route != null) {
                    maneuver = getDestinationOrEndRouteManeuver(info, route, getCurrentRouteDestinationIndex(), false);
                }
            }
            return maneuver;
        }

        private IManeuver getNextManeuver(GuidanceInfo info) {
            // The maneuver after the approached one, or null if none exists.
            return getGuidanceManeuver(info, mInstructionIndex+1);
        }

        /**
         * Leaves the maneuver list intact. The -1 values force the next poll to treat index and
         * destination as changed.
         */
        private void clearManeuverData() {
            mInstructionCount = 0;
            mInstructionIndex = -1;
            mCurrentDestIndex = -1;
            mbIsNextSegmentOSM = false;
        }

        /**
         * Within the route, returns a destination maneuver whose distance runs along the
         * instructions to the last one, or in a straight line when point-to-point or when there
         * are no instructions. Past the route end, as with index equal to the route size, it
         * builds an "End of" maneuver at the last instruction, which needs non-null info with
         * instructions.
         */
        private IManeuver getDestinationOrEndRouteManeuver(GuidanceInfo info, IRoute route, int destIndex, boolean isP2P) {
            IManeuver man;
            if (destIndex < route.size()) {
                final ITimeAndDistanceProvider distProv;

                // Distance along the guidance instructions, or straight to the destination
                if(!isP2P && info != null && info.getInstructionCount() > 0) {
                    distProv = new GuidanceInfoTimeAndDistanceProvider(info, info.getInstructionCount() - 1);
                } else {
                    distProv = new P2PDistanceProvider(route.get(destIndex).getPosition());
                }

                man = getDestinationManeuver(destIndex, distProv);
            } else {
                final ITimeAndDistanceProvider distanceProvider = new GuidanceInfoTimeAndDistanceProvider(info, info.getInstructionCount() - 1);
                GuidanceInstruction lastInstruction = null;
                try {
                    lastInstruction = info.getInstruction(info.getInstructionCount() - 1);
                    man = new CustomManeuver("End of " + route.getName(),
                            GeoPos.from(lastInstruction.getLatLong()), false, R.drawable.adp_guidanceutility_circlecenterbig_icon, distanceProvider);
                } finally {
                    if (lastInstruction != null) {
                        lastInstruction.release();
                    }
                }
            }

            return man;
        }

        /**
         * Returns null with no route or an index past its end.
         */
        private IManeuver getDestinationManeuver(int index, ITimeAndDistanceProvider provider) {
            IDestination dest = null;
            final IRoute currentRoute = mCurrentRoute.get();
            if(currentRoute != null) {
                if(index < currentRoute.size()) {
                    dest = currentRoute.get(index);
                }
            }

            return (dest != null) ? new DestinationBasedManeuver(dest, provider) : null;
        }

        /**
         * Interrupts only a running thread; the loop ends at its next interrupt check or wait.
         */
        public void destroy() {
            if(isAlive()) {
                interrupt();
            }
        }

        /**
         * Synchronized with the run loop's read-and-clear; it overwrites any pending request,
         * including a full reset.
         */
        public synchronized void repeat(boolean maneuverOnly) {
            if(maneuverOnly) {
                mbUpdateType = UPDATE_TYPE_REPEAT_MANEUVERS;
            } else {
                mbUpdateType = UPDATE_TYPE_REPEAT_MANEUVERS_AND_STATE;
            }
        }

        public synchronized void update() {
            mbUpdateType = UPDATE_TYPE_RESET_ALL;
        }

        /**
         * VN guidance means the first instruction exists and is not a trail-route instruction.
         */
        private boolean haveVNGuidance(GuidanceInfo info) {
            boolean haveVNGuidance = false;

            if(info != null && info.getInstructionCount() != 0) {
                final GuidanceInstruction firstInstruction = info.getInstruction(0);
                final GuidanceInstruction.Type type = firstInstruction.getType();

                if(firstInstruction != null) {
                    firstInstruction.release();
                }

                haveVNGuidance = (type != GuidanceInstruction.Type.TYPE_TRAIL_ROUTE_MANEUVER);
            }

            return haveVNGuidance;
        }

        /**
         * Turns the interrupt flag into an exception, so the loop exits at these checkpoints.
         */
        private void throwIfInterrupted() throws InterruptedException {
            if(this.isInterrupted()) {
                throw new InterruptedException();
            }
        }

        /**
         * One entry per non-trail instruction in order, which keeps list positions in step with
         * getListPosition. With a known route, destination instructions become route destination
         * maneuvers.
         */
        private void createManeuverList(GuidanceInfo guidanceInfo, IRoute rotue, int currentRouteDestIndext) {
            final long count = guidanceInfo.getInstructionCount();
            if (count > 0) {
                final List<IManeuver> list = new ArrayList<IManeuver>();

                boolean isTrackLocation = false, isP2P = false;
                if (guidanceInfo.getDestinationCount() > 0) {
                    com.quanotra.EML.Location loca = null;

                    // An exception while reading destination 0 is swallowed, leaving both kind
                    // flags false.
                    try {
                        loca = guidanceInfo.getDestination(0);
                        isTrackLocation = LocationCreator.isLocationTrack(loca);
                        isP2P = LocationCreator.isLocationP2P(loca);
                    } catch (Exception exc) {

                    } finally {
                        if (loca != null) {
                            loca.release();
                        }
                    }
                }

                for (long n = 0; n < count; ++n) {
                    final GuidanceInstruction instruction = guidanceInfo.getInstruction(n);
                    IManeuver maneuver = null;
                    try {
                        if (instruction.getType() != GuidanceInstruction.Type.TYPE_TRAIL_ROUTE_MANEUVER) {
                            final ITimeAndDistanceProvider provider = new GuidanceInfoTimeAndDistanceProvider(guidanceInfo, n);

                            if (instruction.getType() != GuidanceInstruction.Type.TYPE_DESTINATION) {
                                maneuver = new InstructionBasedManeuver(instruction, provider, isTrackLocation);
                            } else {
                                if (rotue != null) {
                                    maneuver = getDestinationOrEndRouteManeuver(guidanceInfo, rotue, currentRouteDestIndext, isP2P);
                                } else {
                                    maneuver = new InstructionBasedManeuver(instruction, provider, isTrackLocation);
                                }
                            }

                            list.add(maneuver);
                        }
                    } finally {
                        instruction.release();
                    }
                }

                // Publishes the finished list in one step, so readers never see a partly built
                // one.
                mManeuverList.set(list);
            } else {
                clearManeuverList();
            }
        }

    }


}
