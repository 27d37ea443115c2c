package com.quanotra.SmartEco.LocalDataPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides the alerts of all lists aggregated into its list (traffic events and safety alerts),
 * nearest first.
 */
public class AggregatedAlertDataPointProvider implements LocalDataPointManager.Provider
{
	private final LocalDataPointManager mManager;
	private final LocalDataPointManager.ListType mListType;

	public AggregatedAlertDataPointProvider(LocalDataPointManager manager)
	{
		this(manager, LocalDataPointManager.ListType.AGGREGATEDALERT);
	}

	/**
	 * @param listType the aggregate list the provider fills
	 */
	protected AggregatedAlertDataPointProvider(LocalDataPointManager manager, LocalDataPointManager.ListType listType)
	{
		mManager = manager;
		mListType = listType;
	}

	@Override
	public LocalDataPointManager.ListChangeType updateList(LocalDataPointManager.LocalDataPointList list)
	{
		final LocalDataPointManager.LocalDataPointList members = mManager.getAggregatedList(mListType);
		final List<AlertDataPoint> alerts = new ArrayList<AlertDataPoint>();
		try
		{
			for (LocalDataPointManager.LocalDataPoint point : members)
			{
				if (point instanceof AlertDataPoint)
				{
					alerts.add((AlertDataPoint) point);
				}
			}
			Collections.sort(alerts, AlertDataPointProvider.ALERT_DISTANCE_COMPARATOR);
			return LocalDataPointLists.replace(list, alerts);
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
