package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.GeographicDistance;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Searching.ISearchProgressListener;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ScheduledSearch;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.SmartEco.UI.Viewport.Map.GeographicUtils;
import com.quanotra.SmartEco.Util.Logger;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Base of the providers of places around the vehicle. A provider runs an engine search around the
 * vehicle (or along the active route) and lists the results that lie in the doughnut of its
 * DoughnutSearchParameters, nearest first. A new search starts when the vehicle has left the
 * research distance of the last search centre or has turned; unless data usage is minimised, also
 * when the last search is older than REFRESH_MS. The search runs in the background; each update
 * lists the results of the last completed search.
 *
 * Subclasses choose the point type and provider, and may change the search, the points made of
 * the results and which of them are shown.
 */
public abstract class SearchDataPointProvider implements LocalDataPointManager.Provider
{
	private static final String TAG = "SearchDataPointProvider";

	/** Age after which the results are searched anew when data usage is not minimised. */
	static final long REFRESH_MS = 5 * 60 * 1000;

	private static final Comparator<LocalDataPointManager.LocalDataPoint> DISTANCE_COMPARATOR =
			new Comparator<LocalDataPointManager.LocalDataPoint>()
	{
		@Override
		public int compare(LocalDataPointManager.LocalDataPoint lhs, LocalDataPointManager.LocalDataPoint rhs)
		{
			return Long.compare(distanceOf(lhs), distanceOf(rhs));
		}
	};

	protected final Engine mEngine;
	protected final DoughnutSearchParameters mParameters;
	private final LocalDataPointManager.PointType mPointType;
	private final String mProviderName;
	private final boolean mDoAlongRoute;

	private boolean mMinimizeDataUsage;
	private boolean mNetworkUpdatingEnabled = true;

	/** Where and when the last search started, or null before the first. */
	private GeographicCoord mLastSearchCentre;
	private float mLastSearchHeading;
	private long mLastSearchTime;

	private ScheduledSearch mRunningSearch;
	private SearchListener mSearchListener;
	/** The results of the last completed search, retained, or null. */
	private SearchResultList mLatestResults;

	/**
	 * @param engine the engine to search with
	 * @param parameters the area to search
	 * @param pointType the type of the points made
	 * @param providerName the provider whose results are searched for, or null for the engine's
	 *        own (map) data
	 * @param doAlongRoute whether to search along the active route rather than around the vehicle
	 */
	protected SearchDataPointProvider(Engine engine, DoughnutSearchParameters parameters,
			LocalDataPointManager.PointType pointType, String providerName, boolean doAlongRoute)
	{
		mEngine = engine;
		mParameters = parameters;
		mPointType = pointType;
		mProviderName = providerName;
		mDoAlongRoute = doAlongRoute;
	}

	/**
	 * When set, results are searched anew only when the vehicle has moved or turned, not when they
	 * are old.
	 */
	public synchronized void setMinimizeDataUsage(boolean minimizeDataUsage)
	{
		mMinimizeDataUsage = minimizeDataUsage;
	}

	/**
	 * Creates the search. By default a search for the provider's places around the session's
	 * centre, or along the route when one is given.
	 *
	 * @param route the active route when the provider searches along it, else null
	 */
	protected SearchHandle createSearch(SearchFactory factory, SearchSession session, RouteResult route)
	{
		if (route != null)
		{
			return factory.createAlongRouteKeywordSearch("", 0, session, null, route,
					mParameters.getAlongRouteMaxDistance(), mParameters.getAlongRouteMaxResults(), false,
					getIncludes(), null, null);
		}
		return factory.createKeywordSearch("", 0, session, null, false, false, false, true, getIncludes(), null, null);
	}

	/** The providers the search is limited to; none for the engine's own data. */
	protected final List<String> getIncludes()
	{
		final List<String> includes = new ArrayList<String>();
		if (mProviderName != null)
		{
			includes.add(mProviderName);
		}
		return includes;
	}

	/** Makes the point of a result. */
	protected LocalDataPointManager.LocalDataPoint createPoint(ISearchResult result, GeographicCoord position, long distance)
	{
		return new SearchDataPoint(mPointType, result, position, distance);
	}

	/** Whether the point is listed. By default every point in the doughnut is. */
	protected boolean isVisible(LocalDataPointManager.LocalDataPoint point)
	{
		return true;
	}

	/** Whether the provider's searches use the network. */
	protected boolean usesNetwork()
	{
		return mProviderName != null;
	}

	@Override
	public LocalDataPointManager.ListChangeType updateList(LocalDataPointManager.LocalDataPointList list)
	{
		final MovingPos position = mEngine.getLocationProvider().getMostRecentPos();
		if (position == null || position.mGeographicCoord == null)
		{
			return LocalDataPointManager.ListChangeType.NO_CHANGE;
		}
		final float speed = mEngine.getLocationProvider().getSpeedMS();

		final SearchResultList results;
		synchronized (this)
		{
			if ((mNetworkUpdatingEnabled || !usesNetwork()) && needsNewSearch(position, speed))
			{
				startSearch(position);
			}
			results = mLatestResults;
			if (results == null)
			{
				return LocalDataPointManager.ListChangeType.NO_CHANGE;
			}
			results.retain();
		}

		final List<LocalDataPointManager.LocalDataPoint> points = new ArrayList<LocalDataPointManager.LocalDataPoint>();
		try
		{
			collectPoints(results, position, speed, points);
		}
		finally
		{
			results.release();
		}
		Collections.sort(points, DISTANCE_COMPARATOR);

		try
		{
			return LocalDataPointLists.replace(list, points);
		}
		finally
		{
			for (LocalDataPointManager.LocalDataPoint point : points)
			{
				point.release();
			}
		}
	}

	/**
	 * Forbidding the network stops a running search of a provider that uses it.
	 */
	@Override
	public synchronized boolean setNetworkUpdatingEnabled(boolean networkUpdatingEnabled)
	{
		mNetworkUpdatingEnabled = networkUpdatingEnabled;
		if (!networkUpdatingEnabled && usesNetwork())
		{
			if (mSearchListener != null && !mSearchListener.mCompleted)
			{
				mLastSearchCentre = null;
			}
			cancelSearch();
		}
		return usesNetwork();
	}

	@Override
	public synchronized void stopBackgroundUpdates()
	{
		cancelSearch();
	}

	@Override
	public boolean isSearchProvider()
	{
		return true;
	}

	@Override
	public boolean isAggregate()
	{
		return false;
	}

	@Override
	public synchronized void destroy()
	{
		cancelSearch();
		if (mLatestResults != null)
		{
			mLatestResults.release();
			mLatestResults = null;
		}
	}

	/**
	 * Whether the vehicle has left the research distance of the last search centre or turned by
	 * more than the heading tolerance while moving, or (unless data usage is minimised) the last
	 * search is older than REFRESH_MS.
	 */
	private boolean needsNewSearch(MovingPos position, float speed)
	{
		if (mLastSearchCentre == null)
		{
			return true;
		}
		if (GeographicDistance.calculateSphericalDistance(mLastSearchCentre, position.mGeographicCoord) > mParameters.getResearchDistance(speed))
		{
			return true;
		}
		if (speed > 0 && angleBetween(mLastSearchHeading, position.mHeadingDegrees) > mParameters.getHeadingTolerance())
		{
			return true;
		}
		return !mMinimizeDataUsage && SystemClock.elapsedRealtime() - mLastSearchTime > REFRESH_MS;
	}

	private void startSearch(MovingPos position)
	{
		cancelSearch();
		mLastSearchCentre = position.mGeographicCoord;
		mLastSearchHeading = position.mHeadingDegrees;
		mLastSearchTime = SystemClock.elapsedRealtime();

		final RouteResult route = mDoAlongRoute ? getActiveRoute() : null;
		final SearchFactory factory = mEngine.getSearchFactory();
		final SearchSession session = factory.createSearchSessionPOI(position.mGeographicCoord);
		final SearchHandle search;
		try
		{
			search = createSearch(factory, session, route);
		}
		finally
		{
			session.release();
			if (route != null)
			{
				route.release();
			}
		}
		if (search == null)
		{
			Logger.w(TAG, "No search created for " + mPointType);
			return;
		}
		try
		{
			mSearchListener = new SearchListener();
			mRunningSearch = search.scheduleToRun(mSearchListener, false);
		}
		finally
		{
			search.release();
		}
	}

	private void cancelSearch()
	{
		if (mRunningSearch != null)
		{
			mRunningSearch.cancel();
			mRunningSearch.release();
			mRunningSearch = null;
		}
		if (mSearchListener != null)
		{
			mSearchListener.destroy();
			mSearchListener = null;
		}
	}

	/** Called by the search's listener with the results of a completed search. */
	private synchronized void onSearchCompleted(SearchListener listener, SearchResultList results)
	{
		if (listener != mSearchListener)
		{
			return;
		}
		listener.mCompleted = true;
		results.retain();
		if (mLatestResults != null)
		{
			mLatestResults.release();
		}
		mLatestResults = results;
	}

	private RouteResult getActiveRoute()
	{
		final RouteDirector director = mEngine.getActiveGuidanceManager().getActive();
		if (director == null)
		{
			return null;
		}
		try
		{
			return director.getRegistered();
		}
		finally
		{
			director.release();
		}
	}

	/**
	 * Makes the points of the results inside the doughnut: between its inner and outer radius and,
	 * while the vehicle moves, within the sector around its heading.
	 */
	private void collectPoints(SearchResultList results, MovingPos position, float speed,
			List<LocalDataPointManager.LocalDataPoint> points)
	{
		final float inner = mParameters.getInnerRadius(speed);
		final float outer = mParameters.getOuterRadius(speed);
		final float halfSector = mParameters.getSectorAngle(speed) / 2;
		final int maxResults = mParameters.getMaxResults();

		final int count = results.getResultCount();
		for (int i = 0; i < count; ++i)
		{
			final SearchResult result = results.getResultItem(i);
			try
			{
				final GeographicCoord resultPosition = positionOf(result);
				final double distance = GeographicDistance.calculateSphericalDistance(position.mGeographicCoord, resultPosition);
				if (distance < inner || distance > outer)
				{
					continue;
				}
				if (speed > 0 && halfSector < 180
						&& angleBetween(position.mHeadingDegrees, (float) GeographicUtils.bearing(position.mGeographicCoord, resultPosition)) > halfSector)
				{
					continue;
				}
				final LocalDataPointManager.LocalDataPoint point = createPoint(result, resultPosition, Math.round(distance));
				if (point == null)
				{
					continue;
				}
				if (isVisible(point))
				{
					points.add(point);
				}
				else
				{
					point.release();
				}
			}
			finally
			{
				result.release();
			}
		}
		if (maxResults > 0 && points.size() > maxResults)
		{
			Collections.sort(points, DISTANCE_COMPARATOR);
			while (points.size() > maxResults)
			{
				points.remove(points.size() - 1).release();
			}
		}
	}

	private static GeographicCoord positionOf(ISearchResult result)
	{
		final GeographicCoord position = new GeographicCoord();
		result.getPosition(position);
		return position;
	}

	/** The angle between two headings in degrees, 0 to 180. */
	static float angleBetween(float heading1, float heading2)
	{
		float difference = Math.abs(heading1 - heading2) % 360;
		return difference > 180 ? 360 - difference : difference;
	}

	private static long distanceOf(LocalDataPointManager.LocalDataPoint point)
	{
		if (point instanceof SearchDataPoint)
		{
			return ((SearchDataPoint) point).getDistance();
		}
		if (point instanceof MovieDataPoint)
		{
			return ((MovieDataPoint) point).getDistance();
		}
		return 0;
	}

	/**
	 * Receives the progress of one search, on an engine thread, and hands the results of the
	 * completed search to the provider.
	 */
	private final class SearchListener implements ISearchProgressListener
	{
		private NativeAdapter mNativeAdapter = new NativeAdapter(this);
		/** Whether the search has completed; guarded by the provider. */
		boolean mCompleted;

		@Override
		public void onSearchProgress(SearchProgress searchProgress, float distance, SearchResultList searchResultList)
		{
			if (searchProgress == SearchProgress.SearchProgressCompleted && searchResultList != null)
			{
				onSearchCompleted(this, searchResultList);
			}
			else if (searchProgress == SearchProgress.SearchError)
			{
				Logger.w(TAG, "Search failed for " + mPointType);
			}
		}

		@Override
		public NativeAdapter getNativeAdapter()
		{
			return mNativeAdapter;
		}

		void destroy()
		{
			if (mNativeAdapter != null)
			{
				mNativeAdapter.destroy();
				mNativeAdapter = null;
			}
		}
	}
}
