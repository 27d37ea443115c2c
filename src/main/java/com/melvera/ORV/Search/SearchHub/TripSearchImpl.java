/*
 * Runs trip searches for one search-hub connection, with only the newest request pending at a
 * time. enqueueSearch builds a handle into mQueuedSearch and calls process(), which starts it in a
 * SearchAndRelay once the previous relay has terminated. Until then the handle waits, and the
 * shared termination listener retries process(). Results from any relay are forwarded to the
 * current subscribers, and mSearchOnline picks a live or preloaded search when each handle is
 * built.
 */
package com.melvera.ORV.Search.SearchHub;

import android.os.Handler;

import com.melvera.ORV.Util.UIUtils;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.EML.Searching.SearchSortOrder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

class TripSearchImpl extends SearchHub.ConnectionImpl implements ITripSearchConnection {
    
    /**
     * Pending handle; it is released when replaced, cancelled, destroyed or handed to a relay in
     * process().
     */
    private SearchHandle mQueuedSearch;
    /**
     * Last started relay, kept after it is stopped so process() can check whether it has
     * terminated.
     */
    private SearchAndRelay mTripSearch;
    private boolean mSearchOnline = true;
    /**
     * A set, so a duplicate subscription receives each batch once.
     */
    private final Set<SearchConnection.ISearchResultListener> mResultListeners =
            new HashSet<SearchConnection.ISearchResultListener>();
    /**
     * Called back by each relay; re-running process() starts a query queued while the previous
     * relay was stopping.
     */
    private final SearchHub.ConnectionImpl.ISearchTerminationListener mSharedTerminationListener =
            new SearchHub.ConnectionImpl.ISearchTerminationListener() {

        @Override
        public void onSearchTerminated() {
            process();
        }
        
    };
    /**
     * Shared by all relays; sends each batch to the listeners subscribed when it arrives.
     */
    private final SearchConnection.ISearchResultListener mSearchResultListener =
            new SearchConnection.ISearchResultListener() {

        @Override
        public void onResultsReady(SearchProgress req, float alignment,
                SearchResultList results) {
            dispatchResults(mResultListeners, req, alignment, results);
        }
        
    };

    public TripSearchImpl(final SearchHub hub,
            final int connectionID,
            final Handler handler,
            final SearchFactory search_factory) {
        super(hub, connectionID, handler, search_factory, null);
    }
    
    @Override
    public void setSearchOnline(final boolean search_online) {
        mSearchOnline = search_online;
    }
    
    /**
     * The factory call always receives offset 0, 50 results and radius 10000, whatever values the
     * caller passes.
     */
    private SearchHandle createTripSearch(final SearchSession session, final int offset,
    		final String keyword, final long count, final double radius,
    		final List<String> search_criteria, final List<String> sources,
    		final List<String> severities, final SearchSortOrder order) {
    	return mSearchOnline ?
    			mSearchFactory.createTripSearch(session, 0, keyword, 50, 10000, search_criteria,
    					new ArrayList<String>(), sources, severities, order)
    			: mSearchFactory.createPreloadedTripSearch(session, 0, keyword, 50, 10000,
    					search_criteria, new ArrayList<String>(), sources, severities, order);
    }
    
    /**
     * The session only needs to live while the handle is created, so it is released in finally
     * before process() runs.
     */
    @Override
    public void enqueueSearch(final GeographicCoord position,
    		final String keyword, final List<String> search_criteria,
    		final List<String> sources,
			final List<String> severities, final SearchSortOrder order) {
        final SearchSession session = prepareSearchSession(position);
        try {
        	mQueuedSearch = createTripSearch(session, 0, keyword, 50, 10000, search_criteria,
        			sources, severities, order);
        } finally {
        	session.release();
        }
        process();
    }
    
    /**
     * Null keyword with empty filters: a trip search around the position, sorted by distance.
     */
    @Override
    public void enqueueSearch(final GeographicCoord position) {
        enqueueSearch(position, null, new Vector<String>(0), new Vector<String>(0),
        		new ArrayList<String>(0), SearchSortOrder.SORT_DISTANCE_FROM_ORIGIN);
    }
    
    /**
     * Releases the pending handle so enqueueSearch can assign a new one, and uses the current
     * location when position is null; the caller must release the returned session.
     */
    public SearchSession prepareSearchSession(final GeographicCoord position) {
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

    /**
     * The relay is stopped but not cleared, so a later process() still waits for it to terminate.
     */
    @Override
    public void cancelSearch() {
        if (mQueuedSearch != null) {
            mQueuedSearch.release();
            mQueuedSearch = null;
        }
        if (mTripSearch != null) {
            mTripSearch.destroySearch();
        }
    }

    /**
     * Restarts the existing relay and does nothing if no search was ever started.
     */
    @Override
    public void continueSearch() {
        if (mTripSearch != null) {
            mTripSearch.startSearch(true);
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
        if (mQueuedSearch != null) {
            mQueuedSearch.release();
            mQueuedSearch = null;
        }
        if (mTripSearch != null) {
            mTripSearch.destroySearch();
        }
    }

    private void process() {
        // Start up a search for the last enqueued trip query
        if (mQueuedSearch != null) {
            // While the old relay is still terminating, leave the handle pending; the termination
            // listener calls back here.
            if (mTripSearch != null) {
                mTripSearch.destroySearch();
                if (!mTripSearch.isSearchTerminated()) {
                    // Still busy
                    return;
                }
            }
            mTripSearch = new SearchAndRelay(mQueuedSearch, mHandler, mSearchResultListener,
            		mSharedTerminationListener);
            mTripSearch.startSearch(true);
            // The relay is already built from this handle, so the pending reference is released
            // and cleared to avoid starting it twice.
            mQueuedSearch.release();
            mQueuedSearch = null;
        }
    }
}
