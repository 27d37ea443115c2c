/*
 * Queues waypoint searches for a given trail result through the sub-connection of a SearchHub
 * waypoint connection. connect() lets the base class connect, then fetches the sub-connection once
 * and subscribes this helper to its results. pause() and resume() remove and restore that
 * subscription. close() unsubscribes, cancels any queued search and clears the field before the
 * base close runs. search() returns false without doing anything while the sub-connection is null.
 */
package com.melvera.ORV.Search.Helper;

import android.util.Log;

import com.melvera.ORV.Search.SearchHub.IWaypointSearchConnection;
import com.melvera.ORV.Search.SearchHub.SearchConnection;
import com.melvera.ORV.Search.SearchHub.SearchHub;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultType;

public class WaypointSearchHelper extends BaseWSearchHelper{

	@Override
	protected SearchConnection createSearchConnection(Engine engine)
	{
		return SearchHub.getSharedInstance().createWaypointConnection(engine);
	}

	private IWaypointSearchConnection mWaypointSearchConnection = null;

	private boolean initWaypointSearch(){
		if(mWaypointSearchConnection == null)
		{
			mWaypointSearchConnection = getSearchConnection().getWaypointSearchConnection();
		}
		resume();
		return mWaypointSearchConnection != null;
	}
	
	@Override
	public boolean connect()
	{
		boolean bRes = super.connect();
		if(bRes)
		{
			bRes = initWaypointSearch();
		}
		return bRes;
	}

	@Override
	public void close()
	{
		pause();
		if(mWaypointSearchConnection != null)
		{
			mWaypointSearchConnection.cancelSearch();
		}
		mWaypointSearchConnection = null;
		Log.i("Search", "Reset WAYPOINT search.");
		super.close();
	}

	@Override
	public boolean isConnected()
	{
		return mWaypointSearchConnection != null;
	}

	public boolean search(GeographicCoord position, SearchResult trail)
			throws NullPointerException {
		if (mWaypointSearchConnection != null) {
			setStatusRequested();
			onSearchCalled();
			// The null check runs only while connected; when not connected the method returns
			// false without looking at the trail.
			if (trail == null) {
				throw new NullPointerException(
						"Trail search result can NOT be null");
			}
			// A result of another type is only logged, not rejected, and the search is still
			// queued with it.
			if (trail.getType() != SearchResultType.SEARCH_RESULT_TRAIL) {
				Log.e("Search", "Incorrect search result type (" + trail.getType()
						+ ") passed");
			}
			Log.i("Search", "Starting WAYPOINT search for trail " + trail.getName());
			mWaypointSearchConnection.enqueueSearch(position, trail);
		}
		return mWaypointSearchConnection != null;
	}

	@Override
	public void pause(){
		if(mWaypointSearchConnection != null)
		{
			mWaypointSearchConnection.unsubscribeFromResults(this);
		}
	}
	
	@Override
	public void resume()
	{
		if(mWaypointSearchConnection != null)
		{
			mWaypointSearchConnection.subscribeToResults(this);
		}
	}
	
	/**
	 * Forwarded only while connected; the flag is not stored for a later connection.
	 */
	public void setSearchOnline(boolean bSearchOnline){
		if(mWaypointSearchConnection != null)
		{
			mWaypointSearchConnection.setSearchOnline(bSearchOnline);
		}
	}
}
