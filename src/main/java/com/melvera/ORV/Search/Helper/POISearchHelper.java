/*
 * Drives a POI item search through the sub-connection of a SearchHub POI connection. Rather than
 * queuing a request, a search changes the keyword and base position on the live connection and
 * then switches item searches on. connect() runs the base setup, then fetches the sub-connection
 * once and subscribes to item results. close() unsubscribes and switches item searches off before
 * clearing the field. The one-, two- and zero-argument overloads all funnel into the
 * three-argument search.
 */
package com.melvera.ORV.Search.Helper;

import com.melvera.ORV.Search.SearchHub.IPOISearchConnection;
import com.melvera.ORV.Search.SearchHub.SearchConnection;
import com.melvera.ORV.Search.SearchHub.SearchHub;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.SearchResult;

public class POISearchHelper extends BaseWSearchHelper{

	@Override
	protected SearchConnection createSearchConnection(Engine engine)
	{
		return SearchHub.getSharedInstance().createPOIConnection(engine);
	}

	private IPOISearchConnection mSearch = null;

	private boolean initPOISearch(){
		if(mSearch == null)
		{
			mSearch = getSearchConnection().getPOISearchConnection();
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
			mSearch.setItemSearchesEnabled(false);
		}
		mSearch = null;
		super.close();
	}

	public final boolean search()
	{
		return search("");
	}

	public final boolean search(String keyString)
	{
		return search(keyString, null, null);
	}

	public final boolean search(GeographicCoord pos)
	{
		return search("", pos, null);
	}

	public final boolean search(String keyString, GeographicCoord pos)
	{
		return search(keyString, pos, null);
	}

	public boolean search(String searchString, GeographicCoord pos, SearchResult poiCategory)
	{
		if(mSearch != null)
		{
			onSearchCalled();
			setStatusRequested();
			// A null or empty keyword is not sent at all, so search(pos) and search() do not tell
			// the connection about any new keyword.
			if(searchString != null && !searchString.isEmpty())
			{
				mSearch.changeItemSearchKeyword(searchString);
			}
			// Without an explicit position the base class's currentPosition() is used, so the base
			// position is changed on every search.
			if(pos != null)
			{
				mSearch.changeBasePosition(pos);
			}
			else
			{
				mSearch.changeBasePosition(currentPosition());
			}
			// Category searches are switched off before item searches are switched on.
			// searchForCategory() switches them back on without touching item searches.
			mSearch.setCategorySearchesEnabled(false);
			mSearch.setItemSearchesEnabled(true);
		}

		return mSearch != null;
	}

	public boolean searchForCategory()
	{
		if(mSearch != null)
		{
			onSearchCalled();
			setStatusRequested();
			mSearch.setCategorySearchesEnabled(true);
		}
		return mSearch != null;
	}

	@Override
	public void pause(){
		if(mSearch != null)
		{
			mSearch.unsubscribeFromItemResults(this);
		}
	}
	
	@Override
	public void resume()
	{
		super.resume();
		if(mSearch != null)
		{
			mSearch.subscribeToItemResults(this);
			
		}
	}
}
