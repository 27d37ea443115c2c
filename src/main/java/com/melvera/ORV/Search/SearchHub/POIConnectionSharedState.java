package com.melvera.ORV.Search.SearchHub;

import android.os.Handler;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchSession;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * State shared by one tree of POI connections: the search factory, the base position, the
 * along-route setting and the trip flag, and for every attached connection its subcategory, its
 * listeners, its priority, which of its searches are enabled and its item keyword.
 * A connection's category search lists the categories below its subcategory (the top level for
 * the root); its item search lists the places of that subcategory, around the base position or
 * along the route when one is set. Any change restarts the searches it affects. The searches of
 * the connection with the lowest priority number run in the foreground.
 */
class POIConnectionSharedState
{
	/**
	 * Distance in metres from the route within which an along-route item search looks.
	 */
	private static final int ALONG_ROUTE_MAX_DISTANCE = 1000;

	private static class AttachedConnection
	{
		SearchResult subcategory;
		SearchConnection.ISearchResultListener categoryListener;
		SearchConnection.ISearchResultListener itemListener;
		int priority;
		boolean categorySearchEnabled;
		boolean itemSearchEnabled;
		String itemKeyword = "";
		SearchHub.ConnectionImpl.SearchAndRelay categorySearch;
		SearchHub.ConnectionImpl.SearchAndRelay itemSearch;
	}

	private final SearchFactory mSearchFactory;
	private final Handler mHandler;
	private GeographicCoord mBasePosition;
	private RouteResult mAlongRoute;
	private boolean mSearchForTrips;
	private final Map<POISearchImpl, AttachedConnection> mConnections
		= new LinkedHashMap<POISearchImpl, AttachedConnection>();

	POIConnectionSharedState(SearchFactory searchFactory, Handler handler, GeographicCoord basePosition)
	{
		mSearchFactory = searchFactory;
		mHandler = handler;
		mBasePosition = basePosition;
	}

	/**
	 * The subcategory is retained until the connection is detached; null means the top level.
	 */
	void attachConnection(POISearchImpl connection, SearchResult subcategory,
		SearchConnection.ISearchResultListener categoryListener,
		SearchConnection.ISearchResultListener itemListener, int priority)
	{
		AttachedConnection attached = new AttachedConnection();
		if (subcategory != null)
		{ subcategory.retain(); }
		attached.subcategory = subcategory;
		attached.categoryListener = categoryListener;
		attached.itemListener = itemListener;
		attached.priority = priority;
		mConnections.put(connection, attached);
	}

	void detachConnection(POISearchImpl connection)
	{
		AttachedConnection attached = mConnections.remove(connection);
		if (attached != null)
		{
			stopSearches(attached, true, true);
			if (attached.subcategory != null)
			{
				attached.subcategory.release();
				attached.subcategory = null;
			}
			updateForeground();
		}
	}

	/**
	 * Called by the root connection when the tree goes away.
	 */
	void destroy()
	{
		for (AttachedConnection attached : mConnections.values())
		{
			stopSearches(attached, true, true);
			if (attached.subcategory != null)
			{
				attached.subcategory.release();
				attached.subcategory = null;
			}
		}
		mConnections.clear();
		if (mAlongRoute != null)
		{
			mAlongRoute.release();
			mAlongRoute = null;
		}
	}

	void setSearchForTrips(boolean searchForTrips)
	{
		if (mSearchForTrips != searchForTrips)
		{
			mSearchForTrips = searchForTrips;
			restartAll(true, false);
		}
	}

	void updateConnectionPriority(POISearchImpl connection, int priority)
	{
		AttachedConnection attached = mConnections.get(connection);
		if (attached != null)
		{
			attached.priority = priority;
			updateForeground();
		}
	}

	void setCategorySearchesEnabled(POISearchImpl connection, boolean enabled)
	{
		AttachedConnection attached = mConnections.get(connection);
		if (attached != null && attached.categorySearchEnabled != enabled)
		{
			attached.categorySearchEnabled = enabled;
			restart(attached, true, false);
		}
	}

	void setItemSearchesEnabled(POISearchImpl connection, boolean enabled)
	{
		AttachedConnection attached = mConnections.get(connection);
		if (attached != null && attached.itemSearchEnabled != enabled)
		{
			attached.itemSearchEnabled = enabled;
			restart(attached, false, true);
		}
	}

	/**
	 * A null keyword counts as "". The item search restarts only when the keyword changes.
	 */
	void changeItemSearchKeyword(POISearchImpl connection, String keyword)
	{
		AttachedConnection attached = mConnections.get(connection);
		if (keyword == null)
		{ keyword = ""; }
		if (attached != null && !keyword.equals(attached.itemKeyword))
		{
			attached.itemKeyword = keyword;
			restart(attached, false, true);
		}
	}

	void changeBasePosition(GeographicCoord basePosition)
	{
		if (basePosition != null && !basePosition.equals(mBasePosition))
		{
			mBasePosition = basePosition;
			restartAll(true, true);
		}
	}

	/**
	 * A null route goes back to searching around the base position. The route is retained while
	 * it is set.
	 */
	void setAlongRouteSearch(RouteResult route)
	{
		if (route != mAlongRoute)
		{
			if (route != null)
			{ route.retain(); }
			if (mAlongRoute != null)
			{ mAlongRoute.release(); }
			mAlongRoute = route;
			restartAll(false, true);
		}
	}

	//------------------------------------------//
	//              Private Methods             //
	//------------------------------------------//
	private void restartAll(boolean categories, boolean items)
	{
		for (AttachedConnection attached : mConnections.values())
		{ restart(attached, categories, items); }
	}

	private void restart(AttachedConnection attached, boolean category, boolean item)
	{
		stopSearches(attached, category, item);
		boolean foreground = (attached.priority == getForegroundPriority());
		if (category && attached.categorySearchEnabled)
		{
			attached.categorySearch = startSearch(createCategorySearch(attached),
				attached.categoryListener, foreground);
		}
		if (item && attached.itemSearchEnabled)
		{
			attached.itemSearch = startSearch(createItemSearch(attached),
				attached.itemListener, foreground);
		}
		updateForeground();
	}

	private void stopSearches(AttachedConnection attached, boolean category, boolean item)
	{
		if (category && attached.categorySearch != null)
		{
			attached.categorySearch.destroySearch();
			attached.categorySearch = null;
		}
		if (item && attached.itemSearch != null)
		{
			attached.itemSearch.destroySearch();
			attached.itemSearch = null;
		}
	}

	/**
	 * The relay retains the handle, so the reference taken from the factory is released here.
	 */
	private SearchHub.ConnectionImpl.SearchAndRelay startSearch(SearchHandle search,
		SearchConnection.ISearchResultListener listener, boolean foreground)
	{
		SearchHub.ConnectionImpl.SearchAndRelay searchAndRelay = null;
		if (search != null)
		{
			try
			{
				searchAndRelay = new SearchHub.ConnectionImpl.SearchAndRelay(search, mHandler, listener, null);
				searchAndRelay.startSearch(foreground);
			}
			finally
			{ search.release(); }
		}
		return searchAndRelay;
	}

	private SearchHandle createCategorySearch(AttachedConnection attached)
	{
		SearchSession session = mSearchFactory.createSearchSessionPOI(mBasePosition);
		try
		{
			if (mSearchForTrips && attached.subcategory == null)
			{ return mSearchFactory.createTripCatSearch(session); }
			return mSearchFactory.createPOITypeSearch(attached.subcategory, null,
				SearchHub.ConnectionImpl.DEFAULT_MAX_RESULT_COUNT, session);
		}
		finally
		{ session.release(); }
	}

	private SearchHandle createItemSearch(AttachedConnection attached)
	{
		SearchSession session = mSearchFactory.createSearchSessionPOI(mBasePosition);
		try
		{
			if (mAlongRoute != null)
			{
				return mSearchFactory.createPOIAlongRouteSearch(mAlongRoute, attached.itemKeyword,
					SearchHub.ConnectionImpl.DEFAULT_MAX_RESULT_COUNT, attached.subcategory,
					ALONG_ROUTE_MAX_DISTANCE, SearchHub.ConnectionImpl.DEFAULT_MAX_RESULT_COUNT,
					false, session);
			}
			return mSearchFactory.createPOISearch(null, attached.itemKeyword,
				SearchHub.ConnectionImpl.DEFAULT_MAX_RESULT_COUNT, attached.subcategory, session);
		}
		finally
		{ session.release(); }
	}

	/**
	 * The lowest priority number among connections that have a search running, or -1 when none
	 * has.
	 */
	private int getForegroundPriority()
	{
		int result = -1;
		for (AttachedConnection attached : mConnections.values())
		{
			boolean enabled = attached.categorySearchEnabled || attached.itemSearchEnabled;
			if (enabled && (result == -1 || attached.priority < result))
			{ result = attached.priority; }
		}
		return result;
	}

	private void updateForeground()
	{
		int foregroundPriority = getForegroundPriority();
		for (AttachedConnection attached : mConnections.values())
		{
			boolean foreground = (attached.priority == foregroundPriority);
			if (attached.categorySearch != null)
			{ attached.categorySearch.setForeground(foreground); }
			if (attached.itemSearch != null)
			{ attached.itemSearch.setForeground(foreground); }
		}
	}
}
