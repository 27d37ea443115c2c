/*
 * Runs trip searches through the sub-connection of a SearchHub trip connection. Before queuing a
 * request it converts a filter state into a sort order and lists of types, difficulties and
 * ratings. connect() lets the base class connect, then fetches the sub-connection once and
 * subscribes this helper to its results. pause() and resume() remove and restore that
 * subscription. close() unsubscribes, calls cancelSearch() and clears the field, so later searches
 * return false until connect() succeeds again. Types and difficulties travel as Vector, and there
 * is no separate creation-type list.
 */
package com.melvera.ORV.Search.Helper;

import android.util.Log;

import com.melvera.ORV.Search.ORVWSearchFilterState;
import com.melvera.ORV.Search.SearchHub.ITripSearchConnection;
import com.melvera.ORV.Search.SearchHub.SearchConnection;
import com.melvera.ORV.Search.SearchHub.SearchHub;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.SearchSortOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TripWSearchHelper extends BaseWSearchHelper{

	@Override
	protected SearchConnection createSearchConnection(Engine engine)
	{
		return SearchHub.getSharedInstance().createTripConnection(engine);
	}

	private ITripSearchConnection mTripSearchConnection = null;

	private boolean initTripSearch(){
		if(mTripSearchConnection == null)
		{
			mTripSearchConnection = getSearchConnection().getTripSearchConnection();
		}
		resume();
		return mTripSearchConnection != null;
	}
	
	@Override
	public boolean connect()
	{
		boolean bRes = super.connect();
		if(bRes)
		{
			bRes = initTripSearch();
		}
		return bRes;
	}

	@Override
	public boolean isConnected()
	{
		return mTripSearchConnection != null;
	}

	@Override
	public void close()
	{
		pause();
		cancelSearch();
		mTripSearchConnection = null;
		Log.i("Search", "Reset TRIP search.");
		super.close();
	}
	
	/**
	 * Returns true when a cancel was sent to the connection, and false when not connected.
	 */
	@Override
	protected boolean doCancelSearchInner() {
		boolean out = false;
		if(mTripSearchConnection != null)
		{
			mTripSearchConnection.cancelSearch();
			
			out = true;
		}
		return out;
	}

	public boolean search(GeographicCoord position, String keyword, ORVWSearchFilterState filterState)
	{
		if(mTripSearchConnection != null)
		{
			// Defaults used when filterState is null: distance sort and empty type, difficulty and
			// rating lists.
			SearchSortOrder sortBy = SearchSortOrder.SORT_DISTANCE_FROM_ORIGIN;
			Vector<String> types = new Vector<String>(0);
			Vector<String> difficulties = new Vector<String>(0);
			List<String> ratings = new ArrayList<String>(0);
			if(filterState != null)
			{
				// The sort order comes from the filter state's sort choice.
				sortBy = getSortOrderFromFilterState(filterState);
				types = getTypesFromFilterState(filterState);
				difficulties = getDifficultiesFromFilterState(filterState);
				ratings = getRatingsFromFilterState(filterState);
			}
			
			setStatusRequested();
			onSearchCalled();
			Log.i("Search", "Starting TRIP search with keyword: " + keyword);
			mTripSearchConnection.enqueueSearch(position, keyword, types, difficulties, ratings, sortBy);
		}
		
		return mTripSearchConnection != null;
	}

	public boolean search(GeographicCoord position)
	{
		if(mTripSearchConnection != null)
		{
			setStatusRequested();
			onSearchCalled();
			Log.i("Search", "Starting TRIP search.");
			mTripSearchConnection.enqueueSearch(position);
		}
		return mTripSearchConnection != null;
	}

	/**
	 * Requests more results for the current search. It sets the requested status but does not call
	 * onSearchCalled().
	 */
	@Override
	public boolean continueSearch ()
	{
		if(mTripSearchConnection != null)
		{
			setStatusRequested();
			mTripSearchConnection.continueSearch();
		}
		return mTripSearchConnection != null;
	}

	@Override
	public void pause(){
		if(mTripSearchConnection != null)
		{
			mTripSearchConnection.unsubscribeFromResults(this);
		}
	}
	
	@Override
	public void resume()
	{
		if(mTripSearchConnection != null)
		{
			mTripSearchConnection.subscribeToResults(this);
		}
	}
	
	/**
	 * Unrecognised sort choices fall back to distance from origin, the same order used when no
	 * filter state is given.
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
	 * Holds at most one entry, "trip" or "trail", and is empty for any other type. The creation
	 * type is not consulted here.
	 */
	private Vector<String> getTypesFromFilterState(ORVWSearchFilterState filterState)
	{
		Vector<String> vec = new Vector<String>(0);

		switch(filterState.mType)
		{
		case ORVWSearchFilterState.TYPE_TRIPS:
			vec.add("trip");
			break;
		case ORVWSearchFilterState.TYPE_TRAILS:
			vec.add("trail");
			break;
		}
		
		return vec;

	}

	/**
	 * Each set flag at 0-based index n becomes the string n + 1. For example, {false, true, true}
	 * gives ["2", "3"].
	 */
	private Vector<String> getDifficultiesFromFilterState(ORVWSearchFilterState filterState)
	{
		int n;
		int size = filterState.mDiffuculty.length;
		Vector<String> vec = new Vector<String>(size);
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
	 * Uses the same 1-based mapping for ratings, but returns an ArrayList rather than a Vector.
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
	 * Forwarded only while connected; calling it before connect() has no lasting effect.
	 */
	public void setSearchOnline(boolean bSearchOnline){
		if(mTripSearchConnection != null)
		{
			mTripSearchConnection.setSearchOnline(bSearchOnline);
		}
	}
}
