/*
 * Keeps a registry of search connection implementations keyed by int ID, creates one for each
 * search kind, and relays search progress to listeners through an Android Handler. Each create
 * method takes the next ID, builds a ConnectionImpl subclass with the engine's search factories
 * and the shared Handler, stores it in the map and wraps it in a SearchConnection.
 * SearchConnection reattaches by ID through attachToConnection. ConnectionImpl.release calls
 * destroyConnection when the reference count reports false, which removes the entry and calls
 * destroy. Inside a connection, SearchAndRelay owns one scheduled search and its ResultRelay,
 * which stores the latest native progress under a lock, posts it to the Handler, coalesces queued
 * updates and fires a termination callback.
 */
package com.melvera.ORV.Search.SearchHub;

import android.os.Handler;
import android.util.SparseArray;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Searching.QuareRexSearchFactory;
import com.quanotra.EML.Searching.ISearchProgressListener;
import com.quanotra.EML.Searching.OffboardSearchFactory;
import com.quanotra.EML.Searching.ScheduledSearch;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

import java.util.Set;

/**
 * The SearchHub class is a factory for search connection objects.  Each
 * connection object provides an interface for interacting with the search
 * engine to obtain one or more types of results.
 *
 */
public class SearchHub {

    /*
     * SearchHub Methods.
     */

    ConnectionImpl attachToConnection(int connectionID) {
        // Returns null for an unknown or already destroyed ID. A found implementation gets one
        // more retain, which the caller's later release balances.
        ConnectionImpl retVal = mConnections.get(connectionID);
        if(retVal != null) {
            retVal.retain();
        }
        return retVal;
    }

    void destroyConnection(int connectionID) {
        // The entry is removed before destroy runs, so lookups no longer find it during or after
        // destruction; an unknown ID is ignored.
        ConnectionImpl connection = mConnections.get(connectionID);
        mConnections.remove(connectionID);
        if(connection != null) {
            connection.destroy();
        }
    }

    /**
     * Builds a child POI connection from a parent connection and a chosen subcategory result.
     * Unlike the public create methods it neither creates the Handler nor reads a location; only
     * the parent and the subcategory are passed on.
     */
    SearchConnection createPOISubcategoryConnection(POISearchImpl parentConnection, SearchResult subcategory) {
        // IDs start at 1 and rise by one per created connection, and this counter never hands out
        // a destroyed ID again.
        int connectionID = mNextConnectionID;
        ++mNextConnectionID;

        POISearchImpl connectionImpl = new POISearchImpl(parentConnection, connectionID, subcategory);
        mConnections.put(connectionID, connectionImpl);

        return new SearchConnection(connectionImpl);
    }

    public SearchConnection createAddressConnection(Engine engine) {
        // Delegates with a null position, which makes the search use the current location.
        return createAddressConnection(engine, null);
    }

    public SearchConnection createAddressConnection(Engine engine, GeographicCoord geoPos) {
        // The Handler is created lazily on the first create call and then shared by every
        // connection, so results for all connections are posted to that first caller's thread. new
        // Handler() needs a Looper on that thread, or Android throws.
        if(mHandler == null) {
            mHandler = new Handler();
        }

        int connectionID = mNextConnectionID;
        ++mNextConnectionID;

        // Without an explicit position, the position comes from the location provider's current
        // location. The location object is released in finally even if getPosition throws.
        if(geoPos == null) {
            GPSLocation currentLocation = engine.getLocationProvider().getLocation();
            try {
                geoPos = currentLocation.getPosition();
            } finally {
                currentLocation.release();
            }
        }

        AddressSearchImpl connectionImpl = new AddressSearchImpl(this, connectionID, mHandler, engine.getSearchFactory(),engine.getQuareRexSearchFactory(), geoPos);
        mConnections.put(connectionID, connectionImpl);

        return new SearchConnection(connectionImpl);
    }

    public SearchConnection createPOIConnection(Engine engine) {
        // Defaults to no explicit position and no trip searching.
        return createPOIConnection(engine, null, false);
    }

    public SearchConnection createPOIConnection(Engine engine, boolean bSearchForTrips) {
        return createPOIConnection(engine, null, bSearchForTrips);
    }

    public SearchConnection createPOIConnection(Engine engine, GeographicCoord geoPos, boolean bSearchForTrips) {
        if(mHandler == null) {
            mHandler = new Handler();
        }

        int connectionID = mNextConnectionID;
        ++mNextConnectionID;

        if(geoPos == null) {
            GPSLocation currentLocation = engine.getLocationProvider().getLocation();
            try {
                geoPos = currentLocation.getPosition();
            } finally {
                currentLocation.release();
            }
        }

        POISearchImpl connectionImpl = new POISearchImpl(this, connectionID, mHandler, engine.getSearchFactory(), engine.getQuareRexSearchFactory(),  geoPos);
        // The trip flag is set before the connection is registered or returned, so no caller sees
        // it unset.
        connectionImpl.setSearchForTrip(bSearchForTrips);
        mConnections.put(connectionID, connectionImpl);

        return new SearchConnection(connectionImpl);
    }

    public SearchConnection createPOICategoryConnection(Engine engine) {
        if(mHandler == null) {
            mHandler = new Handler();
        }

        int connectionID = mNextConnectionID;
        ++mNextConnectionID;

        POICategorySearchImpl connectionImpl = new POICategorySearchImpl(this, connectionID, mHandler, engine.getSearchFactory(), engine.getOffboardSearchFactory());
        mConnections.put(connectionID, connectionImpl);

        return new SearchConnection(connectionImpl);
    }

    public SearchConnection createKeywordConnection(Engine engine) {
        if(mHandler == null) {
            mHandler = new Handler();
        }

        int connectionID = mNextConnectionID;
        ++mNextConnectionID;

        KeywordSearchImpl connectionImpl = new KeywordSearchImpl(this, connectionID, mHandler, engine.getSearchFactory(), engine.getOffboardSearchFactory(), engine.getQuareRexSearchFactory());
        mConnections.put(connectionID, connectionImpl);

        return new SearchConnection(connectionImpl);
    }

    public SearchConnection createKeywordConnectionWOQuareRex(Engine engine) {
        if(mHandler == null) {
            mHandler = new Handler();
        }

        int connectionID = mNextConnectionID;
        ++mNextConnectionID;
        //Create keyword search without a QuareRex search factory.
        KeywordSearchImpl connectionImpl = new KeywordSearchImpl(this, connectionID, mHandler, engine.getSearchFactory(), engine.getOffboardSearchFactory(), null);
        mConnections.put(connectionID, connectionImpl);

        return new SearchConnection(connectionImpl);
    }

    public SearchConnection createTripConnection(Engine engine) {
        if(mHandler == null) {
            mHandler = new Handler();
        }

        int connectionID = mNextConnectionID;
        ++mNextConnectionID;

        TripSearchImpl connectionImpl = new TripSearchImpl(this, connectionID, mHandler, engine.getSearchFactory());
        mConnections.put(connectionID, connectionImpl);

        return new SearchConnection(connectionImpl);
    }

    public SearchConnection createTripAndKeywordConnection(Engine engine, boolean searchStreet) {
        if(mHandler == null) {
            mHandler = new Handler();
        }

        int connectionID = mNextConnectionID;
        ++mNextConnectionID;

        TripAndKeywordSearchImpl connectionImpl = new TripAndKeywordSearchImpl(this, connectionID, mHandler,
                engine.getSearchFactory(), engine.getOffboardSearchFactory());
        // As with the trip flag above, the street option is applied before the connection is
        // registered.
        connectionImpl.setSearchStreet(searchStreet);
        mConnections.put(connectionID, connectionImpl);

        return new SearchConnection(connectionImpl);
    }

    public SearchConnection createTrailConnection(Engine engine) {
        if(mHandler == null) {
            mHandler = new Handler();
        }

        int connectionID = mNextConnectionID;
        ++mNextConnectionID;

        TrailSearchImpl connectionImpl = new TrailSearchImpl(this, connectionID, mHandler, engine.getSearchFactory());
        mConnections.put(connectionID, connectionImpl);

        return new SearchConnection(connectionImpl);
    }

    public SearchConnection createWaypointConnection(Engine engine) {
        if(mHandler == null) {
            mHandler = new Handler();
        }

        int connectionID = mNextConnectionID;
        ++mNextConnectionID;

        WaypointSearchImpl connectionImpl = new WaypointSearchImpl(this, connectionID, mHandler, engine.getSearchFactory());
        mConnections.put(connectionID, connectionImpl);

        return new SearchConnection(connectionImpl);
    }

    public static SearchHub getSharedInstance() {
        // The instance is created when the class loads. None of the hub's methods synchronize, so
        // the map, the ID counter and the Handler are unguarded against concurrent calls.
        return mSharedInstance;
    }

    /*
     * ConnectionImpl nested class.
     */

    static class ConnectionImpl {

        protected static final int DEFAULT_MAX_RESULT_COUNT = 100;

        /*
         * Protected methods for subclasses and ConnectionImpl.
         */

        ConnectionImpl(SearchHub searchHub, int connectionID, Handler handler, SearchFactory searchFactory, QuareRexSearchFactory quareRexSearchFactory) {
            mConnectionID = connectionID;
            mSearchHub = searchHub;
            mSearchFactory = searchFactory;
            mOffboardSearchFactory=null;
            mQuareRexSearchFactory=quareRexSearchFactory;
            mHandler = handler;
        }

        /**
         * The first constructor sets the offboard factory to null. Here it is supplied, and so may
         * be the QuareRex factory.
         */
        ConnectionImpl(SearchHub searchHub, int connectionID, Handler handler, SearchFactory searchFactory, OffboardSearchFactory offboardsearchFactory, QuareRexSearchFactory quareRexSearchFactory) {
            mConnectionID = connectionID;
            mSearchHub = searchHub;
            mSearchFactory = searchFactory;
            mOffboardSearchFactory=offboardsearchFactory;
            mQuareRexSearchFactory=quareRexSearchFactory;
            mHandler = handler;
        }

        final int getConnectionID() {
            return mConnectionID;
        }

        final void retain() {
            mReferenceCount.retain();
        }

        final void release() {
            // When the count's release reports false, the hub removes this connection from its map
            // and calls destroy on it.
            boolean retVal = mReferenceCount.release();
            if(retVal == false) {
                mSearchHub.destroyConnection(mConnectionID);
            }
        }

        /**
         * In the code shown, destroy is called only from destroyConnection, after the map entry is
         * removed; subclasses override it to tear down their own state.
         */
        void destroy() {
            // Default does nothing.
        }

        /**
         * Calls each listener synchronously on the caller's thread, in the set's iteration order,
         * with the same three arguments.
         */
        protected static void dispatchResults(Set<SearchConnection.ISearchResultListener> listeners, SearchProgress searchProgress, float distance, SearchResultList searchResults) {
            for(SearchConnection.ISearchResultListener listener : listeners) {
                listener.onResultsReady(searchProgress, distance, searchResults);
            }
        }

        /*
         * Fields.
         */

        private final ReferenceCount mReferenceCount = new ReferenceCount();
        private final int mConnectionID;
        protected final SearchHub mSearchHub;
        protected final SearchFactory mSearchFactory;
        protected final OffboardSearchFactory mOffboardSearchFactory;
        protected final QuareRexSearchFactory mQuareRexSearchFactory;
        protected final Handler mHandler;

        /* Protected classes */

        protected interface ISearchTerminationListener {
            void onSearchTerminated();
        }

        /**
         * The ResultRelay class takes search status updates from the native
         * code and relays them to callbacks in the UI thread.  It also handles
         * checking whether a search is complete.
         */
        protected static class ResultRelay implements ISearchProgressListener {

            /**
             * Creates its NativeAdapter with itself as the target, so native progress reaches
             * onSearchProgress until destroy invalidates the adapter.
             */
            ResultRelay(Handler handler, SearchConnection.ISearchResultListener listener, ISearchTerminationListener terminationListener) {
                mHandler = handler;
                mListener = listener;
                mNativeAdapter = new NativeAdapter(this);
                mTerminationListener = terminationListener;
            }


            /**
             * Ends result delivery while still making sure the termination listener is called.
             * Progress that arrives after this point takes the destroyed branch of
             * onSearchProgress.
             */
            void destroy() {
                // Mark the callback interface as invalid first.
                mNativeAdapter.destroy();
                mNativeAdapter = null;

                // Next, prevent any further result delivery and clear the result list.
                SearchResultList oldResultList;
                // Setting mDestroyed and taking the list in one locked step means a concurrent
                // onSearchProgress either stores its list first and has it released here, or sees
                // mDestroyed and releases its own list.
                synchronized(this) {
                    mDestroyed = true;
                    oldResultList = mMostRecentResultList;
                    mMostRecentResultList = null;
                }
                if(oldResultList != null) {
                    oldResultList.release();
                }

                // If the search hasn't terminated yet, post a termination so the
                // termination listener is still notified.
                if(mSearchTerminated == false) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Re-checked on the Handler thread because a terminal state processed
                            // after destroy posted this runnable may already have fired the
                            // listener; the flag keeps it to one call.
                            if(mSearchTerminated == false) {
                                mSearchTerminated = true;
                                if(mTerminationListener != null) {
                                    mTerminationListener.onSearchTerminated();
                                }
                            }
                        }
                    });
                }
            }

            /* Private Methods */
            private void processMostRecentState() {
                // Snapshots the newest state under the lock and marks it processed, so when
                // several posted runnables queue up only the first delivers. Example: three
                // updates arrive before the Handler runs and three runnables are queued. The first
                // delivers the third update, and the next two see stateProcessed true and only
                // drop their retain.
                SearchResultList resultList;
                float distance;
                SearchProgress searchProgress;
                boolean stateProcessed;
                synchronized(this) {
                    resultList = mMostRecentResultList;
                    distance = mMostRecentDistance;
                    searchProgress = mMostRecentSearchProgress;
                    stateProcessed = mMostRecentStateProcessed;
                    mMostRecentStateProcessed = true;
                    // The list is retained inside the lock so that destroy or a newer update on
                    // another thread cannot release it while the callback uses it.
                    if(resultList != null) {
                        resultList.retain();
                    }
                }

                if(stateProcessed) {
                    // The most recently read state has already been pushed to the UI thread.
                    // Don't process it again.
                    if(resultList != null) {
                        resultList.release();
                    }
                }
                else {
                    try {
                        processState(resultList, distance, searchProgress);
                    } finally {
                        if(resultList != null) {
                            resultList.release();
                        }
                    }
                }
            }

            private void processState(SearchResultList resultList, float distance, SearchProgress searchProgress) {
                boolean completed;
                // Completed and SearchError both end a search. completed is true only the first
                // time a terminal state is processed, so a repeated terminal update still reaches
                // the listener but does not fire termination again.
                if(searchProgress == SearchProgress.SearchProgressCompleted || searchProgress == SearchProgress.SearchError) {
                    completed = !mSearchTerminated; // Signal if this is the first time processing this...
                    mSearchTerminated = true;
                } else {
                    completed = false;
                }

                // Relay the results to the listener unless destroyed.
                if(!mDestroyed){
                    mListener.onResultsReady(searchProgress, distance, resultList);
                }

                // Did the search just terminate?
                if(completed && mTerminationListener != null) {
                    mTerminationListener.onSearchTerminated();
                }
            }

            /**
             * Can run off the Handler thread. It only records state under the lock and posts
             * mStateUpdateRunnable, leaving delivery to the Handler thread.
             */
            @Override
            public void onSearchProgress(SearchProgress searchProgress, float distance, SearchResultList searchResultList) {
                boolean dispatchCallback;
                boolean releaseResultList;
                SearchResultList oldSearchResultList;

                if(searchResultList != null) {
                    // Takes this relay's own retain before locking. That retain either ends up
                    // stored as mMostRecentResultList or is released at the end if the relay is
                    // destroyed.
                    searchResultList.retain();
                }
                oldSearchResultList = null;
                synchronized (this) {
                    if(mDestroyed == false) {
                        // The listener is still listening for update callbacks.  Must be done synchronously with marking it destroyed!
                        mMostRecentSearchProgress = searchProgress;
                        // For example, a reported -2.5 is stored as 0.0 and 12.0 stays 12.0.
                        mMostRecentDistance = Math.max(0.0f, distance); // Clamp to non-negative, just in case of error.
                        // A null list keeps the previous one, so the next delivery repeats the
                        // earlier results with the new progress and distance.
                        if(searchResultList != null) {
                            // Replace the stored result list; the old one is released below.
                            oldSearchResultList = mMostRecentResultList;
                            mMostRecentResultList = searchResultList;
                        }
                        mMostRecentStateProcessed = false;
                        dispatchCallback = true;
                        releaseResultList = false;
                    }
                    else {
                        // The listener is no longer listening for updates, but this update
                        // may signal the end of the current search so we may need to post
                        // a termination update.
                        boolean wasTerminated = (mMostRecentSearchProgress == SearchProgress.SearchProgressCompleted || mMostRecentSearchProgress == SearchProgress.SearchError);
                        boolean isTerminated = (searchProgress == SearchProgress.SearchProgressCompleted || searchProgress == SearchProgress.SearchError);
                        // Only the transition into a terminal state is posted, so processState can
                        // still fire termination, while the listener call is skipped because
                        // mDestroyed is set. Later terminal or ongoing updates are dropped.
                        if(isTerminated && !wasTerminated) {
                            // We will be sending callback updates.
                            mMostRecentSearchProgress = searchProgress;
                            mMostRecentStateProcessed = false;
                            dispatchCallback = true;
                        }
                        else {
                            // No progress based callback, so don't dispatch one.
                            dispatchCallback = false;
                        }

                        if(searchResultList != null) {
                            // We won't be sending the result list's data.
                            releaseResultList = true;
                        }
                        else {
                            releaseResultList = false;
                        }
                    }
                }

                if(dispatchCallback) {
                    // Posting the shared runnable rather than the state itself lets
                    // processMostRecentState pick up whatever is newest when it runs.
                    mHandler.post(mStateUpdateRunnable);
                }

                if(releaseResultList) {
                    searchResultList.release();
                }
                // Both releases happen outside the lock, so no list release runs while this
                // relay's monitor is held.
                if(oldSearchResultList != null) {
                    oldSearchResultList.release();
                }
            }

            @Override
            public NativeAdapter getNativeAdapter() {
                // Returns null once destroy has run.
                return mNativeAdapter;
            }

            /* Private data. */
            private final Handler mHandler;
            private final SearchConnection.ISearchResultListener mListener;
            private final ISearchTerminationListener mTerminationListener;
            private NativeAdapter mNativeAdapter;
            /**
             * Written on the Handler thread by processState and the posted termination runnable,
             * and read by destroy without the lock.
             */
            private boolean mSearchTerminated;
            private SearchResultList mMostRecentResultList;
            private SearchProgress mMostRecentSearchProgress;
            private float mMostRecentDistance;
            private boolean mMostRecentStateProcessed;
            private boolean mDestroyed;
            private final Runnable mStateUpdateRunnable = new Runnable() {
                @Override
                public void run() {
                    processMostRecentState();
                }
            };
        }

        /**
         * The SearchAndRelay couples a search handle with the ResultRelay
         * that delivers its results, and tracks whether the search has terminated.
         */
        protected static class SearchAndRelay implements  ISearchTerminationListener{

            /**
             * Stands for "no search": it holds no handle or relay and reports terminated from the
             * start, so destroySearch and setForeground do nothing.
             */
            SearchAndRelay() {
                mTerminationListener = null;
                mSearchTerminated = true;
            }

            /**
             * Retains the handle, which destroySearch releases, and registers itself as the
             * relay's termination listener so it can record termination before forwarding it.
             */
            SearchAndRelay(SearchHandle searchHandle, Handler handler, SearchConnection.ISearchResultListener resultListener, ISearchTerminationListener terminationListener) {
                searchHandle.retain();
                mSearchHandle = searchHandle;
                mResultRelay = new ResultRelay(handler, resultListener, this);
                mTerminationListener = terminationListener;
                mSearchTerminated = false;
            }

            void startSearch(boolean isForeground) {
                // The scheduled search reports progress to the relay. The returned ScheduledSearch
                // is kept so it can be cancelled or have its foreground state changed.
                mScheduledSearch = mSearchHandle.scheduleToRun(mResultRelay, isForeground);
            }

            void destroySearch() {
                // Cancels and releases the scheduled search before releasing the handle and
                // destroying the relay, and nulls each field, so a second call does nothing.
                // Destroying the relay posts a termination if none was seen, so the outer listener
                // still learns that the search ended.
                if(mScheduledSearch != null) {
                    mScheduledSearch.cancel();
                    mScheduledSearch.release();
                    mScheduledSearch = null;
                }
                if(mSearchHandle != null) {
                    mSearchHandle.release();
                    mSearchHandle = null;
                }
                if(mResultRelay != null) {
                    mResultRelay.destroy();
                    mResultRelay = null;
                }
            }

            boolean isSearchTerminated() {
                return mSearchTerminated;
            }

            @Override
            public void onSearchTerminated() {
                // Set before forwarding so that the outer listener already sees isSearchTerminated
                // return true.
                mSearchTerminated = true;
                if(mTerminationListener != null) {
                    mTerminationListener.onSearchTerminated();
                }
            }

            void setForeground(boolean foreground) {
                // Does nothing before startSearch or after destroySearch.
                if(mScheduledSearch != null) {
                    mScheduledSearch.setForeground(foreground);
                }
            }


            private SearchHandle mSearchHandle;
            private ResultRelay mResultRelay;
            private ScheduledSearch mScheduledSearch;
            private boolean mSearchTerminated;
            private final ISearchTerminationListener mTerminationListener;
        }
    }

    /* Fields. */
    private final SparseArray<ConnectionImpl> mConnections = new SparseArray<ConnectionImpl>();
    /**
     * The next ID to hand out; it is only ever incremented.
     */
    private int mNextConnectionID = 1;
    /**
     * Null until the first public create method runs; createPOISubcategoryConnection does not set
     * it.
     */
    private Handler mHandler;
    private static SearchHub mSharedInstance = new SearchHub();

}
