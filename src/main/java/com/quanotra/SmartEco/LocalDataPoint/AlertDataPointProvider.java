package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.SmartList;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;

import java.util.Comparator;

/**
 * Base of the providers of alerts ahead of the vehicle (safety alerts, traffic events). A subclass
 * fetches the alerts into mAlertEvents in updateRawEvents, or only refreshes the distances of the
 * listed ones in refreshDistances; which of the two runs is decided by checkIfUpdateNeeded, told
 * whether the route has been recalculated since the last update.
 */
public abstract class AlertDataPointProvider implements LocalDataPointManager.Provider
{
	/** Orders alerts by their distance from the vehicle, nearest first. */
	public static final Comparator<AlertDataPoint> ALERT_DISTANCE_COMPARATOR = new Comparator<AlertDataPoint>()
	{
		@Override
		public int compare(AlertDataPoint lhs, AlertDataPoint rhs)
		{
			return lhs.getEventDistance() < rhs.getEventDistance() ? -1
					: (lhs.getEventDistance() == rhs.getEventDistance() ? 0 : 1);
		}
	};

	/** The current alerts, filled by updateRawEvents. */
	protected final SmartList<AlertDataPoint> mAlertEvents = new SmartList<AlertDataPoint>();

	/**
	 * Set by a subclass when an alert must reach the listeners (and the aggregate list) with this
	 * update even if the list holds the same alerts as before, for example to be announced.
	 */
	protected boolean mRequestImmediateAggregation;

	private final ActiveGuidanceManager mActiveGuidanceManager;
	/** The route of the last update, retained, or null. */
	private RouteResult mLastRoute;
	/** What the last updateRawEvents returned. */
	private boolean mEventsAreOnRoute;

	protected AlertDataPointProvider(ActiveGuidanceManager activeGuidanceManager)
	{
		mActiveGuidanceManager = activeGuidanceManager;
	}

	/**
	 * @return whether the alerts must be fetched anew (updateRawEvents) rather than only their
	 *         distances refreshed (refreshDistances)
	 */
	protected abstract boolean checkIfUpdateNeeded(boolean rerouteSinceLastUpdate);

	/**
	 * Fetches the current alerts into mAlertEvents.
	 *
	 * @return whether the alerts lie along an active route; passed on to the following
	 *         refreshDistances calls
	 */
	protected abstract boolean updateRawEvents();

	/**
	 * Refreshes the distances of the alerts in mAlertEvents.
	 *
	 * @param eventsAreOnRoute whether a route is active
	 */
	protected abstract LocalDataPointManager.ListChangeType refreshDistances(boolean eventsAreOnRoute);

	@Override
	public LocalDataPointManager.ListChangeType updateList(LocalDataPointManager.LocalDataPointList list)
	{
		final boolean reroute = checkReroute();
		if (!checkIfUpdateNeeded(reroute))
		{
			final LocalDataPointManager.ListChangeType change = refreshDistances(mEventsAreOnRoute);
			if (change != LocalDataPointManager.ListChangeType.NO_CHANGE)
			{
				LocalDataPointLists.replace(list, mAlertEvents.getRawList());
			}
			return change;
		}

		mEventsAreOnRoute = updateRawEvents();
		final boolean immediate = mRequestImmediateAggregation;
		mRequestImmediateAggregation = false;
		final LocalDataPointManager.ListChangeType change = LocalDataPointLists.replace(list, mAlertEvents.getRawList());
		return immediate && change == LocalDataPointManager.ListChangeType.DISTANCES_UPDATED
				? LocalDataPointManager.ListChangeType.LIST_CHANGED : change;
	}

	/** Alerts are read from the engine's local data; no network is used. */
	@Override
	public boolean setNetworkUpdatingEnabled(boolean networkUpdatingEnabled)
	{
		return false;
	}

	@Override
	public void stopBackgroundUpdates()
	{
		// Alerts are fetched only within updateList; nothing runs in the background.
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
		mAlertEvents.release();
		if (mLastRoute != null)
		{
			mLastRoute.release();
			mLastRoute = null;
		}
	}

	/**
	 * @return whether the route registered for guidance differs from the one of the last update
	 */
	private boolean checkReroute()
	{
		RouteResult route = null;
		final RouteDirector director = mActiveGuidanceManager.getActive();
		if (director != null)
		{
			try
			{
				route = director.getRegistered();
			}
			finally
			{
				director.release();
			}
		}

		final boolean changed = route == null ? mLastRoute != null : (mLastRoute == null || !route.isSameAs(mLastRoute));
		if (mLastRoute != null)
		{
			mLastRoute.release();
		}
		mLastRoute = route;
		return changed;
	}

}
