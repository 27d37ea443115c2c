/*
 * Runs waypoint searches along a given trail for one search-hub connection. enqueueSearch builds a
 * track-waypoint handle, live or preloaded depending on mSearchOnline, and process() starts it in
 * a SearchAndRelay once the previous relay has terminated. Otherwise the termination listener
 * retries process() later. Results go to every listener subscribed at the time, and cancel and
 * destroy share clear().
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
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class WaypointSearchImpl extends SearchHub.ConnectionImpl implements IWaypointSearchConnection {
    
    /**
     * Pending handle; it is released on replacement, in clear(), or once handed to a relay.
     */
    private SearchHandle mQueuedSearch;
    private SearchAndRelay mWaypointSearch;
    private boolean mSearchOnline = true;
    private ArrayList<SearchHandle> mSearches = null;
    private final Set<SearchConnection.ISearchResultListener> mResultListeners =
            new HashSet<SearchConnection.ISearchResultListener>();
    /**
     * Retries process() when a relay ends, so a handle queued while the old relay was stopping
     * still gets started.
     */
    private final SearchHub.ConnectionImpl.ISearchTerminationListener mSharedTerminationListener =
            new SearchHub.ConnectionImpl.ISearchTerminationListener() {

        @Override
        public void onSearchTerminated() {
            process();
        }
        
    };
    /**
     * Forwards each batch from whichever relay is running to the current subscribers.
     */
    private final SearchConnection.ISearchResultListener mSearchResultListener =
            new SearchConnection.ISearchResultListener() {

        @Override
        public void onResultsReady(SearchProgress req, float alignment,
                SearchResultList results) {
            dispatchResults(mResultListeners, req, alignment, results);
        }
        
    };
    
    public WaypointSearchImpl(final SearchHub hub,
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
     * With a null position, uses the engine's current GPS fix and releases the GPSLocation in
     * finally once its position has been read.
     */
    private SearchSession createSearchSessionWithPosition(final GeographicCoord position) {
    	GeographicCoord search_pos = position;
    	if (search_pos == null) {
    		GPSLocation loca = EngineManager.getEngineManager().getEngine().getLocationProvider()
    				.getLocation();
    		try {
    			search_pos = loca.getPosition();
    		} finally {
    			loca.release();
    		}
    	}
    	return mSearchFactory.createSearchSessionKeyword(search_pos);
    }
    
    private SearchHandle createTrackWaypointSearch(final SearchSession session, final SearchResult trail) {
    	return mSearchOnline ? mSearchFactory.createTrackWaypointSearch(session, trail)
    			: mSearchFactory.createPreloadedTrackWaypointSearch(session, trail);
    }
    
    /**
     * The pending handle is always dropped first; with a null trail or factory, nothing new is
     * queued and the running relay keeps going.
     */
    @Override
    public void enqueueSearch(final GeographicCoord position, final SearchResult trail) {
    	if (mQueuedSearch != null) {
			mQueuedSearch.release();
			mQueuedSearch = null;
    	}
    	if (mSearchFactory != null && trail != null)  {
    		// The session is needed only to build the handle and is released even if creation
    		// throws.
    		final SearchSession session = createSearchSessionWithPosition(position);
    		try {
    			mQueuedSearch = createTrackWaypointSearch(session, trail);
    		} finally {
    			session.release();
    		}
    		process();
    	}
    }

    @Override
    public void cancelSearch() {
        clear();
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
        clear();
    }
    
    /**
     * Releases the pending handle and stops the relay; the relay stays referenced so process() can
     * check it.
     */
    private void clear() {
    	if (mQueuedSearch != null) {
    		mQueuedSearch.release();
    		mQueuedSearch = null;
    	}
    	clearSearchesList();
    	if (mWaypointSearch != null) {
            mWaypointSearch.destroySearch();
        }
    }
    
    private void clearSearchesList() {
    	if (mSearches != null) {
    		for (SearchHandle search : mSearches) {
    			if (search != null)
    				search.release();
    		}
    		mSearches = null;
    	}
    }
    
    /**
     * Starts the pending handle once any previous relay has stopped; if that relay is still
     * terminating, the handle stays pending for the termination callback.
     */
    private void process() {
    	if (mQueuedSearch != null) {
    		if (mWaypointSearch != null) {
    			mWaypointSearch.destroySearch();
    			if (!mWaypointSearch.isSearchTerminated()) {
    				return;
    			}
    		}
    		mWaypointSearch = new SearchAndRelay(mQueuedSearch, mHandler,
    				mSearchResultListener, mSharedTerminationListener);
    		mWaypointSearch.startSearch(true);
    		clearSearchesList();
    		// The relay already holds the search, so clearing the pending reference stops a repeat
    		// start.
    		mQueuedSearch.release();
    		mQueuedSearch = null;
    	}
    }

}
