package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Engine;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.TrafficEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides the traffic events along the leg of the active route, nearest first. Without an active
 * route the list is empty.
 */
public class TrafficDataPointProvider extends AlertDataPointProvider
{
	private final Engine mEngine;
	private final IAppLocaliser mAppLocaliser;

	public TrafficDataPointProvider(Engine engine, IAppLocaliser appLocaliser)
	{
		super(engine.getActiveGuidanceManager());
		mEngine = engine;
		mAppLocaliser = appLocaliser;
	}

	/** The events are fetched anew on every update, as the engine merges them along the leg. */
	@Override
	protected boolean checkIfUpdateNeeded(boolean rerouteSinceLastUpdate)
	{
		return true;
	}

	@Override
	protected boolean updateRawEvents()
	{
		mAlertEvents.clear();
		final ActiveGuidanceManager activeGuidanceManager = mEngine.getActiveGuidanceManager();
		final List<TrafficEvent> events = new ArrayList<TrafficEvent>();
		final RouteDirector director = activeGuidanceManager.getMergedTrafficAlongLeg(events);
		if (director == null)
		{
			releaseAll(events);
			return false;
		}
		director.release();

		for (TrafficEvent event : events)
		{
			final AlertDataPoint point = new AlertDataPoint(event, event.getDistance(), mAppLocaliser);
			mAlertEvents.add(point);
			point.release();
		}
		releaseAll(events);
		Collections.sort(mAlertEvents.getModifiableRawList(), ALERT_DISTANCE_COMPARATOR);
		return true;
	}

	/** Re-reads each event's distance and orders the events again. */
	@Override
	protected LocalDataPointManager.ListChangeType refreshDistances(boolean eventsAreOnRoute)
	{
		if (mAlertEvents.isEmpty())
		{
			return LocalDataPointManager.ListChangeType.NO_CHANGE;
		}
		for (AlertDataPoint point : mAlertEvents)
		{
			point.setEventDist(point.getTrafficEvent().getDistance());
		}
		Collections.sort(mAlertEvents.getModifiableRawList(), ALERT_DISTANCE_COMPARATOR);
		return LocalDataPointManager.ListChangeType.DISTANCES_UPDATED;
	}

	private static void releaseAll(List<TrafficEvent> events)
	{
		for (TrafficEvent event : events)
		{
			event.release();
		}
	}
}
