package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Provides the places of all search lists aggregated into its list, nearest first. A place found
 * by several providers is listed once, from the nearest of them (the first in the order of the
 * member lists when equally near).
 */
public class AggregateSearchDataPointProvider implements LocalDataPointManager.Provider
{
	private static final Comparator<SearchDataPoint> DISTANCE_COMPARATOR = new Comparator<SearchDataPoint>()
	{
		@Override
		public int compare(SearchDataPoint lhs, SearchDataPoint rhs)
		{
			return Long.compare(lhs.getDistance(), rhs.getDistance());
		}
	};

	private final LocalDataPointManager mManager;
	private final LocalDataPointManager.ListType mListType;

	/**
	 * @param engine the engine the member providers search with; the aggregate itself does not
	 *        use it
	 */
	public AggregateSearchDataPointProvider(Engine engine, LocalDataPointManager manager)
	{
		this(manager, LocalDataPointManager.ListType.AGGREGATEDSEARCH);
	}

	/**
	 * @param listType the aggregate list the provider fills
	 */
	protected AggregateSearchDataPointProvider(LocalDataPointManager manager, LocalDataPointManager.ListType listType)
	{
		mManager = manager;
		mListType = listType;
	}

	@Override
	public LocalDataPointManager.ListChangeType updateList(LocalDataPointManager.LocalDataPointList list)
	{
		final LocalDataPointManager.LocalDataPointList members = mManager.getAggregatedList(mListType);
		try
		{
			final List<SearchDataPoint> places = new ArrayList<SearchDataPoint>();
			for (LocalDataPointManager.LocalDataPoint point : members)
			{
				if (point instanceof SearchDataPoint)
				{
					places.add((SearchDataPoint) point);
				}
			}
			// The sort is stable, so equally near places keep the order of the member lists.
			Collections.sort(places, DISTANCE_COMPARATOR);

			final List<SearchDataPoint> unique = new ArrayList<SearchDataPoint>();
			for (SearchDataPoint place : places)
			{
				boolean listed = false;
				for (SearchDataPoint kept : unique)
				{
					if (kept.isSamePlace(place))
					{
						listed = true;
						break;
					}
				}
				if (!listed)
				{
					unique.add(place);
				}
			}
			return LocalDataPointLists.replace(list, unique);
		}
		finally
		{
			members.release();
		}
	}

	@Override
	public boolean setNetworkUpdatingEnabled(boolean networkUpdatingEnabled)
	{
		return false;
	}

	@Override
	public void stopBackgroundUpdates()
	{
		// Aggregates are built within updateList; nothing runs in the background.
	}

	@Override
	public boolean isSearchProvider()
	{
		return false;
	}

	@Override
	public boolean isAggregate()
	{
		return true;
	}

	@Override
	public void destroy()
	{
		// The member lists belong to the manager.
	}
}
