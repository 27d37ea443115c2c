/*
 * Runs keyword searches one at a time, where each new request replaces any search still waiting to
 * start. A request builds a SearchHandle from the offboard or local factory, or merges a local and
 * an online search, and parks it in mQueuedSearch. process() hands that handle to a new
 * SearchAndRelay only once the previous one has terminated. The termination listener calls
 * process() again, so the newest waiting request starts as soon as the old search ends. Results
 * reach every subscribed listener through mSearchResultListener and dispatchResults.
 */
package com.melvera.ORV.Search.SearchHub;

import android.os.Handler;

import com.melvera.ORV.Search.SearchHub.SearchConnection.ISearchResultListener;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Searching.QuareRexSearchFactory;
import com.quanotra.EML.Searching.OffboardSearchFactory;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.EML.Searching.SearchSortOrder;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class KeywordSearchImpl extends SearchHub.ConnectionImpl
    implements IKeywordSearchConnection
{
	//------------------------------------------//
	//             Private Fields               //
	//------------------------------------------//
	private SearchHandle mQueuedSearch;
	/**
	 * The search most recently started by process(); it stays set after it terminates and is only
	 * replaced when the next waiting search starts.
	 */
	private SearchAndRelay mKeywordSearch;
	/**
	 * Being a set, a listener subscribed twice is held once and is notified once per batch of
	 * results.
	 */
	private final Set<ISearchResultListener> mResultListeners
		= new HashSet<ISearchResultListener>();
	/**
	 * Keyword Search: Search Termination Listener
	 * - Continue processing keyword search requests as soon as the
	 *   previous search terminates
	 */
	private final ISearchTerminationListener mSharedTerminationListener
		= new ISearchTerminationListener() {
			
			@Override
			public void onSearchTerminated()
			{
				// Starts the waiting request, if there is one; when nothing is queued this does
				// nothing.
				process();
			}
		};
	/**
	 * Keyword Search: Search Result Listener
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
	
	public KeywordSearchImpl(SearchHub searchHub, int connectionID, Handler handler,
						  SearchFactory searchFactory,
						  QuareRexSearchFactory quareRexSearchFactory)
	{
		// This variant supplies no offboard factory, so enqueueSearchEx with online set to true
		// depends on one being provided through the other constructor.
		super(searchHub, connectionID, handler, searchFactory, quareRexSearchFactory);
	}
	public KeywordSearchImpl(SearchHub searchHub, int connectionID, Handler handler,
			  SearchFactory searchFactory,
			  OffboardSearchFactory offboardSearchFactory,
			  QuareRexSearchFactory quareRexSearchFactory)
	{
		super(searchHub, connectionID, handler, searchFactory, offboardSearchFactory, quareRexSearchFactory);
		
	}
	
	//------------------------------------------//
	//             Public Methods               //
	//------------------------------------------//

	@Override
	public void enqueueSearchEx(boolean online,String searchString, 
		GeographicCoord basePosition, SearchResult poiCategory,
		boolean searchPlaces, boolean searchStreets,
		boolean searchPOIs, 
		boolean bRestrictedToCountryOfOrigin){
		
		// Releasing the waiting handle before replacing it means a superseded request never starts
		// and its handle is still freed.
		if (mQueuedSearch != null){
			mQueuedSearch.release();
			mQueuedSearch = null;
        }
		SearchHandle keywordSearch = null;
		if(online){
			keywordSearch = mOffboardSearchFactory.createKeywordSearch(searchString, basePosition,100L,poiCategory,searchStreets,searchPlaces,searchPOIs,bRestrictedToCountryOfOrigin);
			
		}else{
			// The session only has to live while the search is being created, so the finally block
			// releases it even if createKeywordSearch throws.
			SearchSession searchSession = mSearchFactory.createSearchSessionKeyword(basePosition);
			try {
				keywordSearch = mSearchFactory.createKeywordSearch(searchString, 100L, searchSession,poiCategory, searchStreets, searchPlaces,searchPlaces,searchPOIs);
			} finally {
				searchSession.release();
			}
		}
		
		// When no handle was created, process() is not called, so a search that is already running
		// keeps going.
		if (keywordSearch != null){
			mQueuedSearch = keywordSearch;
			process();
		}
	}
	
	@Override
	public void enqueueSearchEx(boolean online,String searchString, 
			GeographicCoord basePosition, SearchResult poiCategory,
			boolean bRestrictedToCountryOfOrigin){
		
			// Searches POIs only: places and streets are passed as false.
			enqueueSearchEx(online,searchString,basePosition, poiCategory, false,
						false, true, bRestrictedToCountryOfOrigin);
		
	}

	@Override
	public void enqueueSearch(String searchString, GeographicCoord basePosition,
			SearchResult poiCategory,
			boolean searchPlaces,
			boolean searchStreets, boolean searchPOIs,
			boolean bRestrictedToCountryOfOrigin) {
		if (mQueuedSearch != null) {
			mQueuedSearch.release();
			mQueuedSearch = null;
		}
		SearchHandle search = null;
		// The offboard factory takes precedence whenever it is present; the local factory is used
		// only when it is absent.
		if (mOffboardSearchFactory != null) {
			search = mOffboardSearchFactory.createKeywordSearch(searchString,
					basePosition, 100L, poiCategory, searchStreets,
					searchPlaces, searchPOIs, bRestrictedToCountryOfOrigin);
		} else if (mSearchFactory != null) {
			SearchSession session = mSearchFactory
					.createSearchSessionKeyword(basePosition);
			try {
				session.setIsRestrictedToCountryOfOrigin(bRestrictedToCountryOfOrigin);

				// A non-null category gives a category-filtered keyword search, while a null
				// category takes the special keyword search path.
				if (poiCategory != null) {
					search = 
							mSearchFactory.createKeywordSearch(searchString, 100L, session,poiCategory, searchStreets,searchPlaces, searchPlaces, searchPOIs);
				} else {
					search = mSearchFactory.createSpecialKeywordSearch(
							searchString, 100L, session, poiCategory);
				}
			} finally {
				session.release();
			}
		}

		if (search != null) {
			// Runs the local and online searches in sequence, then merges them. Only the merged
			// handle is kept in mQueuedSearch, or the local handle alone when no online search is
			// created. Each intermediate handle, the key-value pairs and
			// the location are released in finally blocks, so they are freed even if a later step
			// throws.
			if (mQuareRexSearchFactory != null) {
				// Merge the local search with an online search of the
				// Yelp and Foursquare providers
				try {
					// Key-value pairs that name the providers under the "provider" key for the
					// online search.
					MutableKeyValuePairs servicesIDs = MutableKeyValuePairs
							.create();
					servicesIDs.addValueForKey("Yelp|Foursquare", "provider");
					try {
						// The online search is centred on the engine's current location rather
						// than on basePosition.
						GPSLocation loc = EngineManager
								.getEngineManager()
								.getEngine().getLocationProvider()
								.getLocation();
						try {
							// The list stays empty when poiCategory is null.
							List<SearchResult> includedCategoriesList = new LinkedList<SearchResult>();
							// specify the category we want to filter by
							if (poiCategory != null) {
								includedCategoriesList.add(poiCategory);
							}
							SearchHandle onlineSearch = mQuareRexSearchFactory
									.createKeywordSearch(loc.getPosition(),
											searchString, 100L, servicesIDs,
											includedCategoriesList, true);
							// When the online search could not be created, only the local search
							// is used.
							if (onlineSearch != null) {
								try {
									ArrayList<SearchHandle> searchHandles = new ArrayList<SearchHandle>();
									searchHandles.add(search);
									searchHandles.add(onlineSearch);
									// Wraps the local search and the online search, in that order,
									// into one sequential search.
									SearchHandle combined = mSearchFactory
											.createSequentialSearch(
													searchHandles, 200L,
													SearchSortOrder.SORT_NONE);
									try {
										mQueuedSearch = mSearchFactory.createMergedSearch(
												combined, true);
									} finally {
										combined.release();
									}
								} finally {
									onlineSearch.release();
								}
							} else {
								// Moves ownership of the local handle to mQueuedSearch. Setting
								// search to null stops the finally block below from releasing a
								// handle that is still in use.
								mQueuedSearch = search;
								search = null;
							}
						} finally {
							loc.release();
						}
					} finally {
						servicesIDs.release();
					}
				} finally {
					// Releases the local handle whenever it was not moved into mQueuedSearch,
					// including after a successful merge.
					if (search != null) {
						search.release();
					}
				}
			} else {
				mQueuedSearch = search;
			}
		}
		// Called even when no new search was created; with nothing pending, process() starts
		// nothing.
		process();
		
	}
 
	/**
	 * mKeywordSearch keeps its reference here. When its termination listener fires, process()
	 * finds nothing queued and does not start anything.
	 */
	@Override
	public void cancelSearch()
	{
		//
		// Dereference queued keyword search
		//
		if (mQueuedSearch != null)
		{
			mQueuedSearch.release();
			mQueuedSearch = null;
		}
		
		if (mKeywordSearch != null)
		{
			mKeywordSearch.destroySearch();
		}
	}

	@Override
	public void subscribeToResults(ISearchResultListener listener)
	{ mResultListeners.add(listener); }

	@Override
	public void unsubscribeFromResults(ISearchResultListener listener)
	{ mResultListeners.remove(listener); }
	
	/**
	 * Makes the same calls as cancelSearch. The result listeners are left subscribed.
	 */
	@Override
	void destroy()
	{
		/*
		 * Dereference queued keyword search
		 */
		if (mQueuedSearch != null){
			mQueuedSearch.release();
			mQueuedSearch = null;
		}
		if (mKeywordSearch != null) {
			mKeywordSearch.destroySearch();
		}
	}
	
	/**
	 * Example: if search A is running and B is queued, destroySearch asks A to stop. If A has not
	 * terminated yet, the method returns and B stays queued until A's termination listener calls
	 * process() again. If A is already terminated, B starts straight away.
	 */
	private void process(){
		if (mQueuedSearch != null){
			if (mKeywordSearch != null){
				// Cancel current search
				mKeywordSearch.destroySearch();
                // Wait until the search has terminated to start the next one
                if (!mKeywordSearch.isSearchTerminated())
                { return; }
			}
			mKeywordSearch = new SearchAndRelay(mQueuedSearch, mHandler,
				this.mSearchResultListener, this.mSharedTerminationListener);
			mKeywordSearch.startSearch(true);
			// This object drops its own reference once the handle has been handed to the new
			// SearchAndRelay.
			mQueuedSearch.release();
			mQueuedSearch = null;
		}
	}
}
