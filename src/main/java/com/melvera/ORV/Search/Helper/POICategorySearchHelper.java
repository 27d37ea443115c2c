/*
 * Wraps the POI category sub-connection of a SearchHub connection and sends it keyword searches
 * around a position within a given category result. connect() first lets the base class connect.
 * It then fetches the sub-connection once and subscribes this helper to its results. pause() and
 * resume() remove and restore that subscription. close() unsubscribes, cancels any queued search
 * and clears the field before the base close runs. The online flag is held here and pushed to the
 * connection on each search.
 */
package com.melvera.ORV.Search.Helper;

import com.melvera.ORV.Search.SearchHub.IPOICategorySearchConnection;
import com.melvera.ORV.Search.SearchHub.SearchConnection;
import com.melvera.ORV.Search.SearchHub.SearchHub;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.SearchResult;

public class POICategorySearchHelper extends BaseWSearchHelper{

	@Override
	protected SearchConnection createSearchConnection(Engine engine)
	{
		return SearchHub.getSharedInstance().createPOICategoryConnection(engine);
	}

	private IPOICategorySearchConnection mSearch = null;
	/**
	 * Defaults to true and is only read inside search(), so a change applies from the next search
	 * on.
	 */
	private boolean mbIsOnline  = true;

	private boolean initPOISearch(){
		if(mSearch == null)
		{
			mSearch = getSearchConnection().getPOICategorySearchConnection();
		}
		resume();
		return mSearch != null;
	}
	
	@Override
	public boolean connect()
	{
		boolean bRes = super.connect();
		if(bRes)
		{
			bRes = initPOISearch();
		}
		return bRes;
	}

	@Override
	public boolean isConnected()
	{
		return mSearch != null;
	}

	@Override
	public void close()
	{
		pause();
		if(mSearch != null)
		{
			mSearch.cancelSearch();
		}
		mSearch = null;
		super.close();
	}


	public void setOnlineSearch(boolean isOnline) {
		mbIsOnline = isOnline;
	}
	
	public boolean search(String searchString, GeographicCoord pos, SearchResult category)
	{
		if(mSearch != null)
		{
			onSearchCalled();
			setStatusRequested();
			// A null keyword is sent as an empty string, so the connection never receives null.
			String s = searchString != null ? searchString : "";
			mSearch.setSearchOnline(mbIsOnline);
			mSearch.enqueueSearch(s, pos, category);
			
		}
		return mSearch != null;
	}
	
	
	@Override
	public void pause(){
		if(mSearch != null)
		{
			mSearch.unsubscribeFromResults(this);
		}
	}
	
	@Override
	public void resume()
	{
		super.resume();
		if(mSearch != null)
		{
			mSearch.subscribeToResults(this);
			
		}
	}
}
