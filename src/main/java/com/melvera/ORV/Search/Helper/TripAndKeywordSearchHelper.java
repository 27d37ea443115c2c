/*
 * Runs trip, keyword and category-scoped searches through the sub-connection of a SearchHub
 * trip-and-keyword connection. It also turns a filter state into the sort order and string lists
 * that the connection's enqueueSearch expects. connect() lets the base class connect, then fetches
 * the sub-connection once and subscribes this helper to its results. close() unsubscribes, calls
 * cancelSearch() and clears the field, so later searches return false until a new connect()
 * succeeds.
 */
package com.melvera.ORV.Search.Helper;

import android.util.Log;

import com.melvera.ORV.Search.ORVWSearchFilterState;
import com.melvera.ORV.Search.SearchHub.ITripAndKeywordSearch;
import com.melvera.ORV.Search.SearchHub.SearchConnection;
import com.melvera.ORV.Search.SearchHub.SearchHub;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchSortOrder;

import java.util.ArrayList;
import java.util.List;

public class TripAndKeywordSearchHelper extends BaseWSearchHelper{

	@Override
	protected SearchConnection createSearchConnection(Engine engine)
	{
		return SearchHub.getSharedInstance().createTripAndKeywordConnection(engine, mbSearchStreet);
	}

	private ITripAndKeywordSearch mSearchConnection = null;

	/**
	 * Only read in createSearchConnection, so setSearchStreet affects only connections created
	 * after it is called.
	 */
	private boolean mbSearchStreet = false;

	private boolean initTripSearch(){
		if(mSearchConnection == null)
		{
			mSearchConnection = getSearchConnection().getTripAndKeywordSearchConnection();
		}
		resume();
		return mSearchConnection != null;
	}

	public void setSearchStreet(boolean search)
	{
		mbSearchStreet = search;
	}
	
	@Override
	public boolean connect()
	{
		boolean bRes = super.connect();
		if(bRes)
		{
			bRes = initTripSearch ();
		}
		return bRes;
	}

	@Override
	public boolean isConnected()
	{
		return mSearchConnection != null;
	}

	@Override
	public void close()
	{
		pause();
		cancelSearch();
		mSearchConnection = null;
		Log.i("Search", "Reset TRIP and KEYWORD search.");
		super.close();
	}
	
	/**
	 * Returns true only when a cancel was actually sent, and false when no sub-connection exists.
	 */
	@Override
	protected boolean doCancelSearchInner() {
		if(mSearchConnection != null)
		{
			mSearchConnection.cancelSearch();
			return true;
		}
		else{
			return false;
		}
	}

	public boolean search(GeographicCoord position, String keyword, ORVWSearchFilterState filterState) {
		if (mSearchConnection != null) {
			// Defaults used when filterState is null: distance sort and four empty lists.
			SearchSortOrder sortBy = SearchSortOrder.SORT_DISTANCE_FROM_ORIGIN;
			List<String> types = new ArrayList<String>(0);
			List<String> types2 = new ArrayList<String>(0);
			List<String> difficulties = new ArrayList<String>(0);
			List<String> ratings = new ArrayList<String>(0);
			
			if(filterState != null)
			{
				// The sort order comes from the filter state.
				sortBy = getSortOrderFromFilterState(filterState);
				types = getTypesFromFilterState(filterState);
				types2 = getTypes2FromFilterState(filterState);
				difficulties = getDifficultiesFromFilterState(filterState);
				ratings = getRatingsFromFilterState(filterState);
			}
			
			setStatusRequested();
			onSearchCalled();
			Log.i("Search", "Starting TRIP search with keyword: " + keyword);
			mSearchConnection.enqueueSearch(position, keyword, types, types2, difficulties, ratings, sortBy);
		}
		
		return mSearchConnection != null;
	}

	public boolean search(GeographicCoord position)
	{
		if(mSearchConnection != null)
		{
			setStatusRequested();
			onSearchCalled();
			Log.i("Search", "Starting TRIP search.");
			mSearchConnection.enqueueSearch(position);
		}
		return mSearchConnection != null;
	}

	public boolean search(GeographicCoord position, String keyword)
	{
		if(mSearchConnection != null)
		{
			setStatusRequested();
			onSearchCalled();
			Log.i("Search", "Starting TRIP and KEYWORD search.");
			mSearchConnection.enqueueSearch(position, keyword);
		}
		return mSearchConnection != null;
	}

	public boolean search(GeographicCoord position, String keyword, SearchResult poiCategory) 
	{
		if(mSearchConnection != null)
		{
			setStatusRequested();
			onSearchCalled();
			Log.i("Search", "Starting KEYWORD search.");
			// Only this overload replaces a null keyword with an empty string; the others pass the
			// keyword through unchanged.
			String s = keyword == null ? "" : keyword;
			mSearchConnection.enqueueSearch(position, s, poiCategory);
		}
		return mSearchConnection != null;
	}

	/**
	 * Asks the connection for more results of the current search. It sets the requested status
	 * but, unlike the search methods, does not call onSearchCalled().
	 */
	@Override
	public boolean continueSearch ()
	{
		if(mSearchConnection != null)
		{
			setStatusRequested();
			mSearchConnection.continueSearch();
		}
		return mSearchConnection != null;
	}

	@Override
	public void pause(){
		if(mSearchConnection != null)
		{
			mSearchConnection.unsubscribeFromResults(this);
		}
	}
	
	@Override
	public void resume()
	{
		if(mSearchConnection != null)
		{
			mSearchConnection.subscribeToResults(this);
		}
	}
	
	/**
	 * Any sort choice other than the three matched falls back to distance from origin, the same
	 * order used when no filter state is given.
	 */
	private SearchSortOrder getSortOrderFromFilterState(ORVWSearchFilterState filterState)
	{
		SearchSortOrder sortBy;
		switch(filterState.mSortBy)
		{
		case ORVWSearchFilterState.SORT_BY_DIFFICULTY:
			sortBy =  SearchSortOrder.SORT_DIFFICULTY;
			break;
		case ORVWSearchFilterState.SORT_BY_NAME:
			sortBy = SearchSortOrder.SORT_NAME;
			break;
		case ORVWSearchFilterState.SORT_BY_RATING:
			sortBy = SearchSortOrder.SORT_RATING;
			break;
				
		default:
			sortBy = SearchSortOrder.SORT_DISTANCE_FROM_ORIGIN;
		}
		return sortBy;

	}
	

	/**
	 * Returns at most one entry, "trip" or "trail", and an empty list for any other type.
	 */
	private List<String> getTypesFromFilterState(ORVWSearchFilterState filterState)
	{
		List<String> vec = new ArrayList<String>(0);
		
		// Creation type 1 is filtered by getTypes2FromFilterState alone
		if(filterState.mCreationType != ORVWSearchFilterState.CREATION_TYPE_VERIFIED)
		{
			switch(filterState.mType)
			{
			case ORVWSearchFilterState.TYPE_TRIPS:
				vec.add("trip");
				break;
			case ORVWSearchFilterState.TYPE_TRAILS:
				vec.add("trail");
				break;
			}
		}
		
		return vec;

	}
	
	/**
	 * A verified creation type yields one entry, a user creation type yields two, and any other
	 * value yields an empty list.
	 */
	private List<String> getTypes2FromFilterState(ORVWSearchFilterState filterState)
	{
		List<String> vec = new ArrayList<String>(0);
		
		switch(filterState.mCreationType)
		{
		case ORVWSearchFilterState.CREATION_TYPE_VERIFIED:
			vec.add("VerifiedTrail");
			break;
		case ORVWSearchFilterState.CREATION_TYPE_USER:
			vec.add("");
			vec.add("Trail");
			break;
		}

		return vec;

	}

	/**
	 * Turns the 0-based flag array into 1-based level strings for each set flag. For example,
	 * {true, false, true} gives ["1", "3"], and an all-false array gives an empty list.
	 */
	private List<String> getDifficultiesFromFilterState(ORVWSearchFilterState filterState)
	{
		int n;
		int size = filterState.mDiffuculty.length;
		List<String> vec = new ArrayList<String>(size);
		for(n=0;size>n;++n)
		{
			if(filterState.mDiffuculty[n])
			{
				vec.add(Integer.toString(n + 1));
			}
		}
		
		return vec;
	}
	
	/**
	 * Uses the same 1-based mapping as difficulties, applied to mRating. For example, {false,
	 * true} gives ["2"].
	 */
	private List<String> getRatingsFromFilterState(ORVWSearchFilterState filterState)
	{
		List<String> out = new ArrayList<String>(filterState.mRating.length);
		int n = 0;
		while(n < filterState.mRating.length)
		{
			if(filterState.mRating[n])
			{
				out.add(Integer.toString(n + 1));
			}
			++n;
		}
		
		return out;
	}
	
	/**
	 * Only forwarded while connected; nothing is stored for a later connection.
	 */
	public void setSearchOnline(boolean bSearchOnline){
		if(mSearchConnection != null)
		{
			mSearchConnection.setSearchOnline(bSearchOnline);
		}
	}
}
