/*
 * Runs trip and keyword searches for one search-hub connection, keeping only the newest request
 * pending and sending results to subscribed listeners. Each enqueueSearch overload stores a new
 * SearchHandle in mQueuedSearch and calls process(), which wraps it in a SearchAndRelay, starts it
 * and drops the queued reference. If the previous relay has not finished stopping, process()
 * returns early; the shared termination listener calls process() again, so the pending handle
 * starts later. mSearchOnline is read when a handle is built, so it must be set before enqueueing.
 * The two-argument overload joins a keyword search and a trip search into one sequential search
 * and keeps the parts in mSearches until they are replaced, cancelled or destroyed.
 */
package com.melvera.ORV.Search.SearchHub;

import android.os.Handler;

import com.melvera.ORV.Util.UIUtils;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.OffboardSearchFactory;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.EML.Searching.SearchSortOrder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TripAndKeywordSearchImpl extends SearchHub.ConnectionImpl implements ITripAndKeywordSearch {
    
    /**
     * Radius passed to the trip searches built by both trip-capable enqueueSearch overloads.
     */
    private static final int TRIP_SEARCH_DISTANCE = 900;
    
    /**
     * Newest handle not yet started; every enqueue path releases the previous one before replacing
     * it, and process() releases it once it is handed to a relay.
     */
    private SearchHandle mQueuedSearch;
    /**
     * Relay for the search that was last started; it is kept after destroySearch() so process()
     * can ask whether it has terminated.
     */
    private SearchAndRelay mSearchAndRelay;
    private boolean mSearchOnline = true;
    private boolean mSearchStreet = false;
    /**
     * Component handles of the combined search; they are released on the next two-argument enqueue
     * or in destroySearch(), apart from the sequential handle.
     */
    private List<SearchHandle> mSearches = null;
    /**
     * A set, so a listener subscribed twice still receives each batch once.
     */
    private final Set<SearchConnection.ISearchResultListener> mResultListeners =
            new HashSet<SearchConnection.ISearchResultListener>();
    /**
     * Given to every relay; re-running process() on termination starts any query that was queued
     * while the old relay was stopping.
     */
    private final SearchHub.ConnectionImpl.ISearchTerminationListener mSharedTerminationListener =
            new SearchHub.ConnectionImpl.ISearchTerminationListener() {

        @Override
        public void onSearchTerminated() {
            process();
        }
        
    };
    /**
     * One forwarder shared by all relays, passing each result batch to whoever is subscribed at
     * that moment.
     */
    private final SearchConnection.ISearchResultListener mSearchResultListener =
            new SearchConnection.ISearchResultListener() {

        @Override
        public void onResultsReady(SearchProgress req, float alignment,
                SearchResultList results) {
            dispatchResults(mResultListeners, req, alignment, results);
        }
        
    };
    
    public TripAndKeywordSearchImpl(final SearchHub hub,
            final int connectionID,
            final Handler handler,
            final SearchFactory search_factory) {
        super(hub, connectionID, handler, search_factory, null);
    }
    
    /**
     * Also gives the base class an offboard factory; online keyword searches are built through
     * mOffboardSearchFactory.
     */
    public TripAndKeywordSearchImpl(final SearchHub hub,
            final int connectionID,
            final Handler handler,
            final SearchFactory search_factory,
            final OffboardSearchFactory offboard_factory) {
        super(hub, connectionID, handler, search_factory, offboard_factory, null);
    }
    
    @Override
    public void setSearchOnline(final boolean search_online) {
        mSearchOnline = search_online;
    }
    
    /**
     * Chooses a live or preloaded trip search from mSearchOnline; the session is only borrowed,
     * since each caller releases it in a finally block right after this returns.
     */
    private SearchHandle createTripSearchHandle(final SearchSession session, final int offset, final String keyword,
    		final long count, final double radius, final List<String> search_criteria,
    		final List<String> violation_criteria, final List<String> severities,
    		final List<String> sources, final SearchSortOrder order) {
    	return mSearchOnline ?
        			mSearchFactory.createTripSearch(session, 0, keyword, count, radius,
                			search_criteria, violation_criteria, severities, sources, order)
        			: mSearchFactory.createPreloadedTripSearch(session, 0, keyword, count,
        					radius, search_criteria, violation_criteria, severities, sources, order);
    }
    
    /**
     * Online keyword searches need no session; offline ones create a keyword session at the
     * position, build the search with a limit of 100, and release the session whether or not
     * creation throws.
     */
    private SearchHandle createKeywordSearchHandle(final GeographicCoord position, final String keyword,
    		final SearchResult category, final boolean search_address) {
    	if (mSearchOnline) {
    		return mOffboardSearchFactory.createKeywordSearch(keyword, position, 100, category,
    				search_address, false, true, true);
    	} else {
    		final SearchSession session = mSearchFactory.createSearchSessionKeyword(position);
    		try {
    			return mSearchFactory.createKeywordSearch(keyword, 100, session, category,
    					search_address, false, false, true);
    		} finally {
    			session.release();
    		}
    	}
    }
    
    /**
     * Read only by the two-argument enqueueSearch, as the address flag of its keyword search.
     */
    public void setSearchStreet(final boolean search) {
    	mSearchStreet = search;
    }
    
    /**
     * A new empty list on every call, so each criteria parameter gets its own list object.
     */
    public List<String> getDefaultList() {
    	return new ArrayList<String>(0);
    }
    
    /**
     * Replaces the previous combined search: the old parts are released, a keyword search and a
     * trip search within TRIP_SEARCH_DISTANCE are built, and both are wrapped in a sequential
     * search with limit 200, sorted by distance.
     */
    @Override
    public void enqueueSearch(final GeographicCoord position, final String keyword) {
    	if (mSearches != null) {
    		for (SearchHandle search : mSearches) {
    			search.release();
    		}
    	}
    	// Capacity 2 because at most the keyword and the trip handle are added.
    	mSearches = new ArrayList<SearchHandle>(2);
    	mSearches.add(createKeywordSearchHandle(position, keyword, null, mSearchStreet));
    	// Also releases the pending queued handle, which is safe because mQueuedSearch is only
    	// reassigned further down.
    	final SearchSession tripSession = prepareTripSearchSession(position);
    	final SearchHandle tripHandle;
    	try {
    		tripHandle = createTripSearchHandle(tripSession, 0, keyword, 100,
            		TRIP_SEARCH_DISTANCE, getDefaultList(), getDefaultList(),
            		getDefaultList(), getDefaultList(), SearchSortOrder.SORT_DISTANCE_FROM_ORIGIN);
    	} finally {
    		tripSession.release();
    	}
    	// If the factory returns no trip handle, the sequential search holds only the keyword
    	// search.
    	if (tripHandle != null) {
    		mSearches.add(tripHandle);
    	}
    	// mSearches still refers to the parts, which are released separately from this sequential
    	// handle.
    	mQueuedSearch = mSearchFactory.createSequentialSearch(mSearches, 200,
    			SearchSortOrder.SORT_DISTANCE_FROM_ORIGIN);
    	process();
    }
    
    /**
     * Keyword search inside a category; the address flag is always false here and mSearches is
     * left untouched.
     */
    @Override
    public void enqueueSearch(final GeographicCoord position, final String keyword,
    		final SearchResult category) {
        if (mQueuedSearch != null) {
            mQueuedSearch.release();
        }
        mQueuedSearch = createKeywordSearchHandle(position, keyword, category, false);
        process();
    }

	/**
	 * Trip search with the caller's filters and order; prepareTripSearchSession releases the
	 * pending handle before this one takes its place.
	 */
	@Override
	public void enqueueSearch(final GeographicCoord position,
			final String keyword, final List<String> search_criteria,
			final List<String> violation_criteria, final List<String> severities,
			final List<String> sources, final SearchSortOrder order) {
		final SearchSession session = prepareTripSearchSession(position);
		try {
			mQueuedSearch = createTripSearchHandle(session, 0, keyword, 100, TRIP_SEARCH_DISTANCE,
					search_criteria, violation_criteria, severities, sources, order);
		} finally {
			session.release();
		}
		process();
	}
    
	/**
	 * Null keyword and empty filters, giving a trip search around the position sorted by distance
	 * from it.
	 */
	@Override
	public void enqueueSearch(final GeographicCoord position) {
		enqueueSearch(position, null, getDefaultList(), getDefaultList(), getDefaultList(),
				getDefaultList(), SearchSortOrder.SORT_DISTANCE_FROM_ORIGIN);
	}
	
    /**
     * Releases any pending handle so the caller can assign a new one, and falls back to the
     * current location when position is null; the caller owns the returned session and must
     * release it.
     */
    public SearchSession prepareTripSearchSession(final GeographicCoord position) {
    	if (mQueuedSearch != null) {
            mQueuedSearch.release();
            mQueuedSearch = null;
        }
    	GeographicCoord search_pos = position;
    	if (search_pos == null) {
    		search_pos = UIUtils.getCurrentLoaction();
    	}
    	return mSearchFactory.createSearchSessionKeyword(search_pos);
    }

    @Override
    public void cancelSearch() {
        destroySearch();
    }

    /**
     * Restarts the existing relay; it does nothing before the first search has been started.
     */
    @Override
    public void continueSearch() {
        if (mSearchAndRelay != null) {
            mSearchAndRelay.startSearch(true);
        }
    }

    @Override
    public void subscribeToResults(final SearchConnection.ISearchResultListener listener) {
        mResultListeners.add(listener);
    }

    @Override
    public void unsubscribeFromResults(final SearchConnection.ISearchResultListener listener) {
        mResultListeners.remove(listener);
    }
    
    @Override
    void destroy() {
        destroySearch();
    }
    
    /**
     * Cancel and destroy share this: the pending handle is released, the relay is stopped but
     * still referenced, and the component handles are released and forgotten.
     */
    private void destroySearch() {
        if (mQueuedSearch != null) {
            mQueuedSearch.release();
            mQueuedSearch = null;
        }
        if (mSearchAndRelay != null) {
            mSearchAndRelay.destroySearch();
        }
        if (mSearches != null) {
        	for (SearchHandle search : mSearches) {
        		search.release();
        	}
        	mSearches.clear();
        	mSearches = null;
        }
    }

    private void process() {
        // Start up a search for the last enqueued trip/keyword query
        if (mQueuedSearch != null) {
            // Stop the old relay first; while it is still terminating, the queued handle stays
            // pending for the termination callback.
            if (mSearchAndRelay != null) {
                mSearchAndRelay.destroySearch();
                if (!mSearchAndRelay.isSearchTerminated()) {
                    // Still busy
                    return;
                }
            }
            mSearchAndRelay = new SearchAndRelay(mQueuedSearch,
                    mHandler,
                    mSearchResultListener,
                    mSharedTerminationListener);
            mSearchAndRelay.startSearch(true);
            // The relay was built from this handle before the release; clearing the field keeps
            // later process() calls from starting it again.
            mQueuedSearch.release();
            mQueuedSearch = null;
        }
    }
}
