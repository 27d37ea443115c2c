/*
 * Runs POI category searches with the same rule as keyword searches: at most one search waits in
 * mQueuedSearch, and a new request replaces it. Depending on mbSearchOnline, enqueueSearch builds
 * either an offboard category search or a local POI type search around the given centre. process()
 * starts the waiting search once the previous SearchAndRelay has terminated, and the termination
 * listener calls process() again to carry on. Results fan out to the subscribed listeners through
 * mSearchResultListener.
 */
package com.melvera.ORV.Search.SearchHub;

import android.os.Handler;

import com.melvera.ORV.Search.SearchHub.SearchConnection.ISearchResultListener;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.OffboardSearchFactory;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchSession;

import java.util.HashSet;
import java.util.Set;

class POICategorySearchImpl extends SearchHub.ConnectionImpl
	implements IPOICategorySearchConnection
{
	
	//------------------------------------------//
	//             Private Fields               //
	//------------------------------------------//
	private SearchHandle mQueuedSearch;
	/**
	 * The search most recently started by process(); it stays set after it terminates.
	 */
	private SearchAndRelay mSearchAndRelay;
	private final Set<ISearchResultListener> mResultListeners
		= new HashSet<ISearchResultListener>();
	/**
	 * POI Category Search: Search Termination Listener
	 * - Continue processing POI category search requests as soon as the
	 *   previous search terminates
	 */
	private final ISearchTerminationListener mSharedTerminationListener
		= new ISearchTerminationListener() {
			
			@Override
			public void onSearchTerminated()
			{
				// Starts whichever request was queued while the previous search was stopping; if
				// none was queued, nothing happens.
				process();
			}
		};
	/**
	 * POI Category Search: Search Result Listener
	 * - Dispatch results to listeners of this connection
	 */
	private final ISearchResultListener mSearchResultListener = new ISearchResultListener() {
		 
			@Override
			public void onResultsReady(SearchProgress progress, float searchPercent,
					SearchResultList results)
			{
				dispatchResults(mResultListeners, progress, searchPercent, results);
			}
	};
	
	public POICategorySearchImpl(SearchHub searchHub, int connectionID, Handler handler,
						  SearchFactory searchFactory)
	{
		// Neither constructor supplies the third search factory, because this connection only uses
		// the local and offboard ones.
		super(searchHub, connectionID, handler, searchFactory, null);
	}
	public POICategorySearchImpl(SearchHub searchHub, int connectionID, Handler handler,
			  SearchFactory searchFactory, OffboardSearchFactory offboardSearchFactory)
	{
		super(searchHub, connectionID, handler, searchFactory, offboardSearchFactory, null);
	}
	
	//------------------------------------------//
	//             Public Methods               //
	//------------------------------------------//

	private boolean mbSearchOnline = true;
	/**
	 * Only affects later calls to enqueueSearch; a search that is already queued or running keeps
	 * the mode it was built with.
	 */
	@Override
	public void setSearchOnline(boolean online){
		mbSearchOnline = online;
	}

	@Override
	public void enqueueSearch(String searchKW,
			GeographicCoord searchCenter, SearchResult category) {
		if (mQueuedSearch != null) {
			mQueuedSearch.release();
			mQueuedSearch = null;
		}
		SearchHandle search = null;
		if (mbSearchOnline) {
			// The online path ignores searchCenter and category, and passes the fixed string "USA"
			// and a null argument instead.
			search = mOffboardSearchFactory.createPOICategorySearch(
					"USA", searchKW, null, 100L);
		} else {
			SearchSession searchSession = mSearchFactory
					.createSearchSessionPOI(searchCenter);
			// The session is released in finally once the search handle exists, even if creating
			// the search throws.
			try {
				search = mSearchFactory.createPOITypeSearch(category, searchKW,
						100L, searchSession);
			} finally {
				searchSession.release();
			}
		}
		// A failed creation leaves nothing queued and does not disturb a running search.
		if (search != null) {
			mQueuedSearch = search;
			process();
		}
	}
		
	/**
	 * The running search is asked to stop; once it terminates, process() finds nothing queued.
	 */
	@Override
	public void cancelSearch()
	{
		//
		// Dereference POI Category Search
		//
		if (mQueuedSearch != null)
		{
			mQueuedSearch.release();
			mQueuedSearch = null;
		}
		
		if (mSearchAndRelay != null)
		{
			mSearchAndRelay.destroySearch();
		}
	}

	@Override
	public void subscribeToResults(ISearchResultListener listener)
	{ mResultListeners.add(listener); }

	@Override
	public void unsubscribeFromResults(ISearchResultListener listener)
	{ mResultListeners.remove(listener); }
	
	@Override
	void destroy()
	{
		/*
		 * Dereference POI Category Search
		 */
		if (mQueuedSearch != null)
		{
			mQueuedSearch.release();
			mQueuedSearch = null;
		}
		if (mSearchAndRelay != null) {
			mSearchAndRelay.destroySearch();
		}
	}
	
	/**
	 * If the running search does not terminate right away, the queued handle is kept and started
	 * from the termination listener later. Otherwise it starts at once, and this object then
	 * releases its own reference to the handle.
	 */
	private void process()
	{
		if (mQueuedSearch != null)
		{
			if (mSearchAndRelay != null)
			{
				// Cancel current search
				mSearchAndRelay.destroySearch();
				// Wait until the search has terminated to start the next one
				if (!mSearchAndRelay.isSearchTerminated())
				{ return; }
			}
			
			mSearchAndRelay = new SearchAndRelay(mQueuedSearch, mHandler,
					this.mSearchResultListener, this.mSharedTerminationListener);
			mSearchAndRelay.startSearch(true);
			mQueuedSearch.release();
			mQueuedSearch = null;
		}
	}
}
