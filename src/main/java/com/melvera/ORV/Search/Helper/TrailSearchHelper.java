/*
 * Runs trail searches, and combined trail-and-waypoint searches, through the trail sub-connection
 * of a SearchHub trail connection. connect() lets the base class connect, then fetches the
 * sub-connection once and subscribes this helper to its results. pause() and resume() remove and
 * restore that subscription. close() unsubscribes, cancels the queued search and clears the field
 * before the base close. Each search method does nothing and returns false while the
 * sub-connection is null.
 */
package com.melvera.ORV.Search.Helper;

import com.melvera.ORV.Search.SearchHub.ITrailSearchConnection;
import com.melvera.ORV.Search.SearchHub.SearchConnection;
import com.melvera.ORV.Search.SearchHub.SearchHub;
import com.melvera.ORV.Util.SearchResultUtils;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.SearchResult;

public class TrailSearchHelper extends BaseWSearchHelper{

	@Override
	protected SearchConnection createSearchConnection(Engine engine)
	{
		return SearchHub.getSharedInstance().createTrailConnection(engine);
	}

	private ITrailSearchConnection mTrailSearchConnection = null;

	private boolean initTrailSearch(){
		if(mTrailSearchConnection == null)
		{
			mTrailSearchConnection = getSearchConnection().getTrailSearchConnection();
		}
		resume();
		return mTrailSearchConnection != null;
	}
	
	@Override
	public boolean connect()
	{
		boolean bRes = super.connect();
		if(bRes)
		{
			bRes = initTrailSearch();
		}
		return bRes;
	}

	@Override
	public boolean isConnected()
	{
		return mTrailSearchConnection != null;
	}

	@Override
	public void close()
	{
		pause();
		if(mTrailSearchConnection != null)
		{
			mTrailSearchConnection.cancelSearch();
		}
		mTrailSearchConnection = null;
		super.close();
	}

	public boolean search(GeographicCoord position, SearchResult trip)
	{
		if(mTrailSearchConnection != null)
		{
			setStatusRequested();
			mTrailSearchConnection.enqueueSearch(position, trip);
		}
		return mTrailSearchConnection != null;
	}

	/**
	 * Derives both the online flag and the position from the trip through SearchResultUtils, so
	 * callers need only pass the result. The flag is set on the connection before the search is
	 * queued.
	 */
	public boolean searchTrailAndWaypoints(SearchResult trip) {
		setSearchOnline(SearchResultUtils.isOnlineResult(trip));
		return searchTrailAndWaypoints(SearchResultUtils.getPositionByLocation(trip), trip);
	}

	public boolean searchTrailAndWaypoints(GeographicCoord position, SearchResult trip)
	{
		if(mTrailSearchConnection != null)
		{
			onSearchCalled();
			setStatusRequested();
			mTrailSearchConnection.enqueueTripAndWaypointSearch(position, trip);
		}
		return mTrailSearchConnection != null;
	}

	@Override
	public void pause(){
		if(mTrailSearchConnection != null)
		{
			mTrailSearchConnection.unsubscribeFromResults(this);
		}
	}
	
	@Override
	public void resume()
	{
		if(mTrailSearchConnection != null)
		{
			mTrailSearchConnection.subscribeToResults(this);
		}
	}
	
	/**
	 * Only forwards the flag while connected; a value set before connect() is not kept for later.
	 */
	public void setSearchOnline(boolean bSearchOnline){
		if(mTrailSearchConnection != null)
		{
			mTrailSearchConnection.setSearchOnline(bSearchOnline);
		}
	}
}
