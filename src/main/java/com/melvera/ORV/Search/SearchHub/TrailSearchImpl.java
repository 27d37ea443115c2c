/*
 * Runs trip track searches, and track-then-waypoint sequences, for one connection, keeping at most
 * one search pending and one running. Each enqueue call replaces the pending handle in
 * mQueuedSearch and calls process(), which starts it inside a SearchAndRelay once the previous run
 * has terminated. The shared termination listener calls process() again to cover a run that was
 * still ending. Batches from the running search are relayed to every subscribed listener, and
 * mSearchOnline chooses between the online and preloaded factory methods.
 */
package com.melvera.ORV.Search.SearchHub;

import android.os.Handler;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

class TrailSearchImpl extends SearchHub.ConnectionImpl implements ITrailSearchConnection {
    /**
     * true selects the online factory methods, false the preloaded ones; the flag is read each
     * time a search is created, so a change affects only later enqueues.
     */
    private boolean                     mSearchOnline = true;
    /**
     * Component handles of a track-and-waypoint sequence, kept until the sequence starts or is
     * cleared; null otherwise.
     */
    private ArrayList<SearchHandle>     mSearches = null;
    /**
     * Search waiting to start; a newer enqueue releases and replaces it, so only the latest
     * request runs.
     */
    private SearchHandle                mQueuedSearch;
    private SearchAndRelay              mTrailSearch;
    private final Set<SearchConnection.ISearchResultListener> mResultListeners = new HashSet<SearchConnection.ISearchResultListener>();
    /**
     * Re-runs process() when the running search ends, which starts a search that was queued while
     * the old one was still shutting down.
     */
    private final ISearchTerminationListener mSharedTerminationListener = new ISearchTerminationListener() {
        public void onSearchTerminated() {
            process();
        }
    };
    private final SearchConnection.ISearchResultListener mSearchResultListener = new SearchConnection.ISearchResultListener() {
        public void onResultsReady(SearchProgress progress, float confidence, SearchResultList results) {
            dispatchResults(mResultListeners, progress, confidence, results);
        }
    };

    public TrailSearchImpl(final SearchHub hub, final int connectionId, final Handler handler, final SearchFactory searchFactory) {
        super(hub, connectionId, handler, searchFactory, null);
    }

    public void setSearchOnline(boolean bSearchOnline) {
        mSearchOnline = bSearchOnline;
    }

    /**
     * A null position falls back to the engine's current GPS position; the GPSLocation is released
     * in finally even if getPosition throws.
     */
    private SearchSession createSearchSessionWithPosition(GeographicCoord position) {
        if (position == null) { // try to get default search location
            GPSLocation gpsLocation = EngineManager.getEngineManager().getEngine().getLocationProvider().getLocation();
            try {
                position = gpsLocation.getPosition();
            } finally {
                gpsLocation.release();
            }
        }

        return mSearchFactory.createSearchSessionKeyword(position);
    }

    private SearchHandle createTripTrackSearch(final SearchSession searchSession, final SearchResult trip) {
        return mSearchOnline ? mSearchFactory.createTripTrackSearch(searchSession, trip) : mSearchFactory.createPreloadedTripTrackSearch(searchSession, trip);
    }

    private SearchHandle createTripWaypointSearch(final SearchSession searchSession, final SearchResult trip) {
        return mSearchOnline ? mSearchFactory.createTripWaypointSearch(searchSession, trip) : mSearchFactory.createPreloadedTripWaypointSearch(searchSession, trip);
    }

    /**
     * The previous pending search is dropped first, so a call with a null or non-trip result still
     * cancels it without queuing anything new.
     */
    public void enqueueSearch(GeographicCoord searchLocation, SearchResult trip) {
        if (mQueuedSearch != null) {
            mQueuedSearch.release();
            mQueuedSearch = null;
        }

        if (mSearchFactory != null && trip != null && trip.getType() == SearchResultType.SEARCH_RESULT_TRIP) {
            SearchSession searchSession = createSearchSessionWithPosition(searchLocation);
            try {
                mQueuedSearch = createTripTrackSearch(searchSession, trip);
            } finally {
                searchSession.release();
            }
            process();
        }
    }

    /**
     * Builds a two-step sequence from one shared session, track search first and waypoint search
     * second, and queues it as the pending search.
     */
    public void enqueueTripAndWaypointSearch(GeographicCoord searchLocation, SearchResult trip) {
        if (mQueuedSearch != null) {
            mQueuedSearch.release();
            mQueuedSearch = null;
        }

        // Releases the handles of any earlier sequence that never started before the new list is
        // built.
        clearSearchesList();
        mSearches = new ArrayList<SearchHandle>();
        SearchSession searchSession = createSearchSessionWithPosition(searchLocation);
        try {
            mSearches.add(createTripTrackSearch(searchSession, trip));
            mSearches.add(createTripWaypointSearch(searchSession, trip));
            mQueuedSearch = mSearchFactory.createSequentialSearch(mSearches, 0);
        } finally {
            searchSession.release();
        }
        process();
    }

    public void cancelSearch() {
        clear();
    }

    public void subscribeToResults(SearchConnection.ISearchResultListener listener) {
        mResultListeners.add(listener);
    }

    public void unsubscribeFromResults(SearchConnection.ISearchResultListener listener) {
        mResultListeners.remove(listener);
    }

    void destroy() {
        clear();
    }

    /**
     * Releases the pending handles and tells the running search to stop; the listener set is left
     * unchanged.
     */
    private void clear() {
        if (mQueuedSearch != null) {
            mQueuedSearch.release();
            mQueuedSearch = null;
        }
        clearSearchesList();
        if (mTrailSearch != null) {
            mTrailSearch.destroySearch();
        }
    }

    private void clearSearchesList() {
        if (mSearches != null) {
            for (SearchHandle SearchHandle : mSearches) {
                if (SearchHandle != null) {
                    SearchHandle.release();
                }
            }
            mSearches = null;
        }
    }

    /**
     * If the running search does not terminate at once, nothing starts now: mQueuedSearch stays
     * set and the termination listener calls back here. Example: an enqueue while A runs calls
     * A.destroySearch(); A has not yet terminated, so the method returns, and when A terminates,
     * process() starts the queued B.
     */
    private void process() {
        if (mQueuedSearch != null) {
            if (mTrailSearch != null) {
                mTrailSearch.destroySearch();
                if (!mTrailSearch.isSearchTerminated()) {
                    return;
                }
            }

            mTrailSearch = new SearchAndRelay(mQueuedSearch, mHandler, mSearchResultListener, mSharedTerminationListener);
            mTrailSearch.startSearch(true);
            // Once the new SearchAndRelay has them, the sequence's component handles and the
            // queued handle are released, and the queue is emptied.
            clearSearchesList();
            mQueuedSearch.release();
            mQueuedSearch = null;
        }
    }
}
