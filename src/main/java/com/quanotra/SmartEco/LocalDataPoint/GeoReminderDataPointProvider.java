package com.quanotra.SmartEco.LocalDataPoint;

import android.content.Context;
import android.os.SystemClock;

import com.quanotra.Common.GeographicDistance;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.ContentTemplate.ContentKeys;
import com.quanotra.SmartEco.Persistence.DataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

/**
 * Provides the stored location reminders whose area the vehicle is in: those within their radius
 * (the "reminderRadius" value, else the template's "Radius", else DEFAULT_RADIUS_M) of the vehicle,
 * nearest first. The reminders are read from the data store again every REFRESH_MS.
 */
public class GeoReminderDataPointProvider implements LocalDataPointManager.Provider
{
	/** Template entry with the default radius of a reminder, in metres. */
	static final String CONFIG_RADIUS = "Radius";
	static final int DEFAULT_RADIUS_M = 500;
	/** The most reminders read from the data store. */
	static final int QUERY_LIMIT = 100;
	static final long REFRESH_MS = 60 * 1000;

	private final DataStore mStore;
	private final Engine mEngine;
	private final int mDefaultRadius;

	private ISearchResultList mReminders;
	private long mLastRead;

	/**
	 * @throws CommonConfig.ConfigurationException when the template's radius is not a number
	 */
	public GeoReminderDataPointProvider(CommonConfig config, Context context, DataStore store, Engine engine)
			throws CommonConfig.ConfigurationException
	{
		mStore = store;
		mEngine = engine;
		mDefaultRadius = config.getInt(CONFIG_RADIUS, DEFAULT_RADIUS_M);
	}

	@Override
	public LocalDataPointManager.ListChangeType updateList(LocalDataPointManager.LocalDataPointList list)
	{
		final MovingPos vehicle = mEngine.getLocationProvider().getMostRecentPos();
		if (vehicle == null || vehicle.mGeographicCoord == null)
		{
			return LocalDataPointManager.ListChangeType.NO_CHANGE;
		}
		if (mReminders == null || SystemClock.elapsedRealtime() - mLastRead > REFRESH_MS)
		{
			readReminders();
		}

		final List<SearchDataPoint> points = new ArrayList<SearchDataPoint>();
		for (int i = 0; i < mReminders.getResultCount(); ++i)
		{
			final ISearchResult reminder = mReminders.getResultItem(i);
			try
			{
				final SearchDataPoint point = makePointIfNear(reminder, vehicle.mGeographicCoord);
				if (point != null)
				{
					points.add(point);
				}
			}
			finally
			{
				reminder.release();
			}
		}
		Collections.sort(points, new Comparator<SearchDataPoint>()
		{
			@Override
			public int compare(SearchDataPoint lhs, SearchDataPoint rhs)
			{
				return Long.compare(lhs.getDistance(), rhs.getDistance());
			}
		});

		try
		{
			return LocalDataPointLists.replace(list, points);
		}
		finally
		{
			for (SearchDataPoint point : points)
			{
				point.release();
			}
		}
	}

	/** The reminders are local data. */
	@Override
	public boolean setNetworkUpdatingEnabled(boolean networkUpdatingEnabled)
	{
		return false;
	}

	@Override
	public void stopBackgroundUpdates()
	{
		// The reminders are read within updateList; nothing runs in the background.
	}

	@Override
	public boolean isSearchProvider()
	{
		return false;
	}

	@Override
	public boolean isAggregate()
	{
		return false;
	}

	@Override
	public void destroy()
	{
		if (mReminders != null)
		{
			mReminders.release();
			mReminders = null;
		}
	}

	private void readReminders()
	{
		final DataStore.Query query = new DataStore.Query(DataStore.Query.DefaultSearchMode.IncludeByDefault, null, "",
				EnumSet.of(DataStore.Query.IncludedResultTypes.ResultTypeLocationReminder), QUERY_LIMIT,
				DataStore.Query.SortOrder.SortArbitrary);
		final DataStore.Transaction transaction = mStore.beginTransaction();
		final ISearchResultList reminders;
		try
		{
			reminders = mStore.runQuery(transaction, query);
			transaction.accept();
		}
		finally
		{
			transaction.endTransaction();
		}
		if (mReminders != null)
		{
			mReminders.release();
		}
		mReminders = reminders;
		mLastRead = SystemClock.elapsedRealtime();
	}

	/** The point of the reminder if the vehicle is within its radius, else null. */
	private SearchDataPoint makePointIfNear(ISearchResult reminder, GeographicCoord vehicle)
	{
		final GeographicCoord position = new GeographicCoord();
		reminder.getPosition(position);
		int radius = mDefaultRadius;
		final String radiusValue = reminder.valueForKeyAtIndex(ContentKeys.KEY_DATA_REMINDER_RADIUS, 0);
		if (radiusValue != null)
		{
			try
			{
				radius = Integer.parseInt(radiusValue.trim());
			}
			catch (NumberFormatException e)
			{
				// The template's radius applies.
			}
		}
		final double distance = GeographicDistance.calculateSphericalDistance(vehicle, position);
		return distance <= radius
				? new SearchDataPoint(LocalDataPointManager.PointType.REMINDER, reminder, position, Math.round(distance))
				: null;
	}
}
