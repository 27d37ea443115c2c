/*
 * Runs a three-level address search (area, then street, then house number or intersection), where
 * each level starts from the result selected at the level above. Each enqueue call records one
 * pending request (type, text and a retained source), replacing any earlier one, and then calls
 * processSearchQueue. processSearchQueue destroys the searches at that level and every level
 * below, and releases the selections made there. It starts the new search only once all of those
 * destroyed searches report terminated. Otherwise it waits for the shared termination listener to
 * call it again. Results from each level's relay go to that level's listener set. SearchResult
 * objects are reference counted with retain and release, and each field holding one releases it
 * when the field is replaced and in destroy.
 */
package com.melvera.ORV.Search.SearchHub;

import android.os.Handler;

import com.melvera.ORV.Settings.SkuSpecific;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.QuareRexSearchFactory;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchSession;

import java.util.HashSet;
import java.util.Set;

class AddressSearchImpl extends SearchHub.ConnectionImpl implements IAddressSearchConnection
{
	/**
	 * Passed to every relay this class creates, so each termination retries the pending request. A
	 * request that was deferred because an old search was still running therefore starts as soon
	 * as that search ends.
	 */
	private final SearchHub.ConnectionImpl.ISearchTerminationListener mSharedTerminationListener = 
		new SearchHub.ConnectionImpl.ISearchTerminationListener()
		{
			@Override
			public void onSearchTerminated()
			{
				processSearchQueue();
			}
		};
	
	/**
	 * Forwards area results to the listeners in mAreaResultListeners at the time of dispatch, so
	 * listeners that subscribe later still get the batches that follow.
	 */
	private final SearchConnection.ISearchResultListener mAreaSearchResultListener = 
			new SearchConnection.ISearchResultListener()
			{
				@Override
				public void onResultsReady(
						SearchProgress inProgress,
						float inBestMatchDistance,
						SearchResultList inSearchResults)
				{
					SearchHub.ConnectionImpl.dispatchResults(mAreaResultListeners, inProgress, inBestMatchDistance, inSearchResults);
				}
			};
	
	/**
	 * Same relay for street results, sent to mStreetResultListeners.
	 */
	private final SearchConnection.ISearchResultListener mStreetSearchResultListener = 
			new SearchConnection.ISearchResultListener()
			{
				@Override
				public void onResultsReady(
						SearchProgress inProgress,
						float inBestMatchDistance,
						SearchResultList inSearchResults)
				{
					SearchHub.ConnectionImpl.dispatchResults(mStreetResultListeners, inProgress, inBestMatchDistance, inSearchResults);
				}
			};
		
	/**
	 * Same relay for house-number and intersection results, sent to
	 * mHouseNumberIntersectionResultListeners.
	 */
	private final SearchConnection.ISearchResultListener mHouseNumberIntersectionSearchResultListener = 
		new SearchConnection.ISearchResultListener()
		{
			@Override
			public void onResultsReady(
					SearchProgress inProgress,
					float inBestMatchDistance,
					SearchResultList inSearchResults)
			{
				SearchHub.ConnectionImpl.dispatchResults(mHouseNumberIntersectionResultListeners, inProgress, inBestMatchDistance, inSearchResults);
			}
		};

	/**
	 * Created once with the map center at the start of the search and shared by every search built
	 * here; destroy releases it and sets it to null.
	 */
	private SearchSession mSearchSession;
	
	/**
	 * These start as relays built with no arguments, because processSearchQueue and destroy call
	 * destroySearch and isSearchTerminated on them before any real search exists. Each started
	 * search replaces its level's relay with a new one.
	 */
	private SearchAndRelay mAreaSearch;
	private SearchAndRelay mStreetSearch;
	private SearchAndRelay mHouseNumberIntersectionSearch;

	/**
	 * Subscribers for each level are kept in a HashSet, so subscribing the same listener twice
	 * leaves only one entry.
	 */
	private final Set<SearchConnection.ISearchResultListener> mAreaResultListeners;
	private final Set<SearchConnection.ISearchResultListener> mStreetResultListeners;
	private final Set<SearchConnection.ISearchResultListener> mHouseNumberIntersectionResultListeners;

	/**
	 * The order runs from top level to bottom, and both fall-through switches in
	 * processSearchQueue depend on it: a later constant means fewer levels are invalidated.
	 */
	enum QueuedSearchType
	{
		QUEUED_AREA_SEARCH,
		QUEUED_STREET_SEARCH,
		QUEUED_HOUSE_NUMBER_INTERSECTION_SEARCH
	}

	/**
	 * This is the only pending request, and null means nothing is pending. Each enqueue call
	 * overwrites it, so if several calls arrive while old searches are still ending, only the last
	 * one runs.
	 */
	private QueuedSearchType mQueuedSearchType;
	private String mQueuedSearchString;
	/**
	 * A retained reference to the result the pending search starts from. It is null for an area
	 * search, the selected area for a street search and the selected street for a house-number
	 * search. This field owns the reference until processSearchQueue takes it over.
	 */
	private SearchResult mQueuedSearchSource;
	
	/**
	 * Retained by the select methods. The area selection is released when an area search is
	 * processed. The street selection is released when an area or street search is processed. Both
	 * are also released in destroy.
	 */
	private SearchResult mSelectedArea;
	private SearchResult mSelectedStreet;
	
	AddressSearchImpl(SearchHub searchHub, 
							int handle, 
							Handler mainThreadMessageHandler,
							SearchFactory searchFactory,
							QuareRexSearchFactory quareRexSearchFactory,
							GeographicCoord mapCenterAtStartOfAddressSearch)
	{
		super(searchHub, handle, mainThreadMessageHandler, searchFactory, quareRexSearchFactory);
		
		mSearchSession = mSearchFactory.createSearchSessionAddress(mapCenterAtStartOfAddressSearch);
		mSearchSession.setIsRestrictedToCountryOfOrigin(SkuSpecific.isRestrictedToCountryOfOrigin());

		mAreaSearch = new SearchAndRelay();
		mStreetSearch = new SearchAndRelay();
		mHouseNumberIntersectionSearch = new SearchAndRelay();

		mAreaResultListeners = new HashSet<SearchConnection.ISearchResultListener>();
		mStreetResultListeners = new HashSet<SearchConnection.ISearchResultListener>();
		mHouseNumberIntersectionResultListeners = new HashSet<SearchConnection.ISearchResultListener>();
	}
	
	@SuppressWarnings("incomplete-switch")
	private void processSearchQueue()
	{
		if (mQueuedSearchType != null)
		{
			// A new search invalidates the searches at its own level and all levels below it (intentional fall-through).
			switch (mQueuedSearchType)
			{
				case QUEUED_AREA_SEARCH:
				{
					mAreaSearch.destroySearch();
					if (mSelectedArea != null)
					{
						mSelectedArea.release();
						mSelectedArea = null;
					}
				}
				// For example, a queued street search enters here: it destroys the street and
				// house-number relays and clears mSelectedStreet, but keeps mSelectedArea.
				case QUEUED_STREET_SEARCH:
				{
					mStreetSearch.destroySearch();
					if (mSelectedStreet != null)
					{
						mSelectedStreet.release();
						mSelectedStreet = null;
					}
				}
				case QUEUED_HOUSE_NUMBER_INTERSECTION_SEARCH:
				{
					mHouseNumberIntersectionSearch.destroySearch();
				}
				break;
			}
			
			// Starts as true and is combined only with the levels destroyed above. For example, a
			// house-number request checks only its own relay, so an area search that is still
			// running does not delay it.
			boolean terminated = true;
			
			// The queued search may only start once every destroyed search has terminated (intentional fall-through).
			switch (mQueuedSearchType)
			{
				case QUEUED_AREA_SEARCH:
					terminated = terminated && mAreaSearch.isSearchTerminated();
				case QUEUED_STREET_SEARCH:
					terminated = terminated && mStreetSearch.isSearchTerminated();
				case QUEUED_HOUSE_NUMBER_INTERSECTION_SEARCH:
					terminated = terminated && mHouseNumberIntersectionSearch.isSearchTerminated();
					break;
			}
			
			// If this is false, the request stays in the fields, and the termination listener runs
			// this method again when the next destroyed search ends.
			if (terminated)
			{
				// The fields are cleared before the start call, so this request runs once, and any
				// later call to this method finds nothing queued.
				QueuedSearchType queuedType = mQueuedSearchType;
				mQueuedSearchType = null;
				
				String queuedSearchString = mQueuedSearchString;
				mQueuedSearchString = null;
				
				SearchResult queuedSearchSource = mQueuedSearchSource;
				mQueuedSearchSource = null;
				
				try
				{
					switch (queuedType)
					{
						case QUEUED_AREA_SEARCH:
							startAreaSearch(queuedSearchString);
							break;
						case QUEUED_STREET_SEARCH:
							startStreetSearch(queuedSearchSource, queuedSearchString);
							break;
						case QUEUED_HOUSE_NUMBER_INTERSECTION_SEARCH:
							startHouseNumberIntersectionSearch(queuedSearchSource, queuedSearchString);
							break;
					}
				}
				finally
				{
					// The local variable took over the queue's retained reference, so it is
					// released here whether the start succeeds or throws.
					if (queuedSearchSource != null)
						queuedSearchSource.release();
				}
			}
		}
	}
	
	private void startAreaSearch(String queuedSearchString)
	{
		// The local handle is released in finally after it has been given to the relay, even if
		// building or starting the relay throws.
		SearchHandle interimSearch = mSearchFactory.createCombinedAreaSearch(queuedSearchString, 100L, mSearchSession);
		
		try
		{
			mAreaSearch = new SearchAndRelay(interimSearch, 
												mHandler, 
												mAreaSearchResultListener, 
												mSharedTerminationListener);
			mAreaSearch.startSearch(true);
		}
		finally
		{
			interimSearch.release();
		}
	}
	
	private void startStreetSearch(SearchResult selectedArea, String queuedSearchString)
	{
		// selectedArea is whatever was selected when the search was enqueued, and it may be null;
		// it is passed to the factory unchanged.
		SearchHandle interimSearch = mSearchFactory.createStreetSearch(selectedArea, queuedSearchString, 100L, mSearchSession);
		
		try
		{
			mStreetSearch = new SearchAndRelay(interimSearch, 
												mHandler, 
												mStreetSearchResultListener, 
												mSharedTerminationListener);
			mStreetSearch.startSearch(true);
		}
		finally
		{
			interimSearch.release();
		}
	}

	private void startHouseNumberIntersectionSearch(SearchResult selectedStreet, String queuedSearchString)
	{
		SearchHandle interimSearch;
		
		// Empty text runs only an intersection search. Otherwise, for example with "12", a
		// house-number search and an intersection search for the same text are combined with
		// createLinkedSearch. The two parts are released in reverse order of creation once linking
		// is done or has failed.
		if (queuedSearchString.isEmpty())
			interimSearch = mSearchFactory.createIntersectionSearch(selectedStreet, "", 100L, mSearchSession);
		else
		{
			SearchHandle interimSearchHouseNumber = mSearchFactory.createHouseNumberSearch(selectedStreet, queuedSearchString, 100L, mSearchSession);

			try
			{
				SearchHandle interimSearchIntersection = mSearchFactory.createIntersectionSearch(selectedStreet, queuedSearchString, 100L, mSearchSession);
				
				try
				{
					interimSearch = mSearchFactory.createLinkedSearch(interimSearchHouseNumber, interimSearchIntersection, 100L);
				}
				finally
				{
					interimSearchIntersection.release();
				}
			}
			finally
			{
				interimSearchHouseNumber.release();
			}			
		}
		
		// The final handle is handed to a new relay and then released, the same way as in the
		// other start methods.
		try
		{
			mHouseNumberIntersectionSearch = new SearchAndRelay(interimSearch, 
										mHandler, 
										mHouseNumberIntersectionSearchResultListener,
										mSharedTerminationListener);
			mHouseNumberIntersectionSearch.startSearch(true);
		}
		finally
		{
			interimSearch.release();
		}
	
	}

	@Override
	void destroy()
	{
		// The three relays are never null here, because the constructor set them up as
		// placeholders.
		mAreaSearch.destroySearch();
		mStreetSearch.destroySearch();
		mHouseNumberIntersectionSearch.destroySearch();

		if (mSearchSession != null)
		{
			mSearchSession.release();
			mSearchSession = null;
		}
		
		// With the pending request cleared, a termination callback that arrives after destroy
		// finds nothing to start.
		mQueuedSearchType = null;
		mQueuedSearchString = null;
		
		if (mQueuedSearchSource != null)
		{
			mQueuedSearchSource.release();
			mQueuedSearchSource = null;
		}
		
		if (mSelectedArea != null)
		{
			mSelectedArea.release();
			mSelectedArea = null;
		}

		if (mSelectedStreet != null)
		{
			mSelectedStreet.release();
			mSelectedStreet = null;
		}
	}

	@Override
	public void selectAreaResult(SearchResult area)
	{
		if (mSelectedArea != null)
			mSelectedArea.release();

		area.retain();
		
		mSelectedArea = area;
	}

	@Override
	public void selectStreetResult(SearchResult street)
	{
		if (mSelectedStreet != null)
			mSelectedStreet.release();

		street.retain();
		
		mSelectedStreet = street;
	}

	@Override
	public void enqueueAreaSearch(String partialName)
	{
		mQueuedSearchType = QueuedSearchType.QUEUED_AREA_SEARCH;
		mQueuedSearchString = partialName;
		
		if (mQueuedSearchSource != null)
		{
			mQueuedSearchSource.release();
		}
		
		mQueuedSearchSource = null;
		
		processSearchQueue();
	}

	@Override
	public void enqueueStreetSearch(String partialName)
	{
		mQueuedSearchType = QueuedSearchType.QUEUED_STREET_SEARCH;
		mQueuedSearchString = partialName;
		
		if (mQueuedSearchSource != null)
		{
			mQueuedSearchSource.release();
		}
		
		mQueuedSearchSource = mSelectedArea;
		
		if (mQueuedSearchSource != null)
		{
			mQueuedSearchSource.retain();
		}
		
		processSearchQueue();
	}

	@Override
	public void enqueueHouseNumberIntersectionSearch(String partialHouseNumber)
	{
		mQueuedSearchType = QueuedSearchType.QUEUED_HOUSE_NUMBER_INTERSECTION_SEARCH;
		mQueuedSearchString = partialHouseNumber;
		
		if (mQueuedSearchSource != null)
		{
			mQueuedSearchSource.release();
		}
		
		mQueuedSearchSource = mSelectedStreet;
		
		if (mQueuedSearchSource != null)
		{
			mQueuedSearchSource.retain();
		}
		
		processSearchQueue();
	}

	@Override
	public void subscribeToAreaResults(SearchConnection.ISearchResultListener listener)
	{
		mAreaResultListeners.add(listener);
	}

	@Override
	public void subscribeToStreetResults(SearchConnection.ISearchResultListener listener)
	{
		mStreetResultListeners.add(listener);
	}
	
	@Override
	public void subscribeToHouseNumberIntersectionResults(SearchConnection.ISearchResultListener listener)
	{
		mHouseNumberIntersectionResultListeners.add(listener);
	}

	@Override
	public void unsubscribeFromAreaResults(SearchConnection.ISearchResultListener listener)
	{
		mAreaResultListeners.remove(listener);
	}

	@Override
	public void unsubscribeFromStreetResults(SearchConnection.ISearchResultListener listener)
	{
		mStreetResultListeners.remove(listener);
	}
	
	@Override
	public void unsubscribeFromHouseNumberIntersectionResults(SearchConnection.ISearchResultListener listener)
	{
		mHouseNumberIntersectionResultListeners.remove(listener);
	}
}
