package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.SpeedLimitLookup;
import com.quanotra.mutable.MutableLong;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/** A local data point provider for safety alerts. */
public class SafetyAlertDataPointProvider extends AlertDataPointProvider implements SpeedLimitLookup
{
	private static final String TAG = "SafetyAlertDataPointProvider";
	private static final boolean LOG = false;
	
	// Alert types that cover an area rather than a single point
	private static final Set<SafetyAlert.Type> AREA_ALERTS = EnumSet.of(SafetyAlert.Type.TYPE_SCHOOL_ZONE);
	
	// Alerts tracked for audio notification, keyed by event ID
	private final SmartMap<Long, AlertDataPoint> mAudibleAlerts = new SmartMap<Long, AlertDataPoint>();
	private final SafetyAlertTypeFilter mAlertTypeFilter;
	private final Engine mEngine;
	private final IAppLocaliser mAppLocaliser;
	
	private boolean mUseVisibleAlerts;
	
	public SafetyAlertDataPointProvider(Engine engine, IAppLocaliser appLocaliser, boolean useVisibleSettings, SafetyAlertTypeFilter alertTypeFilter)
	{
		super(engine.getActiveGuidanceManager());
		mEngine = engine;
		mAppLocaliser = appLocaliser;
		mUseVisibleAlerts = useVisibleSettings;
		mAlertTypeFilter = alertTypeFilter;
	}
	
	/**
	 * TYPE_SCHOOL_ZONE_POINT is treated as the school zone area before the set lookup.
	 */
	public static boolean isAreaAlert(SafetyAlert.Type alertType)
	{
		// A school zone point counts as the school zone area
		if(alertType == SafetyAlert.Type.TYPE_SCHOOL_ZONE_POINT)
		{
			alertType = SafetyAlert.Type.TYPE_SCHOOL_ZONE;
		}
		return AREA_ALERTS.contains(alertType);
	}

	/**
	 * Because this always returns true, refreshDistances is never reached.
	 */
	@Override
	protected boolean checkIfUpdateNeeded(boolean rerouteSinceLastUpdate)
	{
		// Always force a full refresh
		return true;
	}

	@Override
	protected boolean updateRawEvents()
	{
		boolean result = false;
		SafetyAlertsManager safetyAlertsManager = mEngine.getSafetyAlertsManager();
		
		if(safetyAlertsManager != null)
		{
			LinkedList<SafetyAlertsManager.SafetyAlertAndDistance> activeAlerts = new LinkedList<SafetyAlertsManager.SafetyAlertAndDistance>();
			// Visible lists use the long distance query; audible lists use the regular update.
			if(mUseVisibleAlerts)
			{
				safetyAlertsManager.longDistanceUpdate(activeAlerts);
			}
			else
			{
				safetyAlertsManager.update(activeAlerts);
			}
			
			ActiveGuidanceManager activeGuidanceManager = mEngine.getActiveGuidanceManager();
			
			// Calculate the distance to the end of the route
			MutableLong distanceToEnd = new MutableLong();
			ActiveGuidanceManager.GuidanceInfo guidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
			activeGuidanceManager.getGuidanceInfo(guidanceInfo);
			try
			{
				// Only the distance is needed, so no time output is passed.
				guidanceInfo.getTimeAndDistanceToEnd(null, distanceToEnd);
			}
			finally
			{
				guidanceInfo.release();
			}
			
			// Must run before the key value pairs below are released, because the data points are
			// built from these alerts.
			filterAlerts(activeAlerts, distanceToEnd.mValue);

			// Release the key value pairs of the alerts obtained from the safety alerts manager
			for(SafetyAlertsManager.SafetyAlertAndDistance activeAlert : activeAlerts)
			{
				// This runs for every fetched alert, including ones the filter skipped.
				activeAlert.mSafetyAlert.mKeyValuePairs.release();
			}
			// The director is released at once; only its presence decides the result.
			RouteDirector currentRouteDirector = mEngine.getActiveGuidanceManager().getActive();
			if (currentRouteDirector != null)
			{
				currentRouteDirector.release();
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Rebuilds mAlertEvents with at most 10 entries. The class-level lock is shared with
	 * getSpeedLimit across all instances.
	 */
	private void filterAlerts(LinkedList<SafetyAlertsManager.SafetyAlertAndDistance> activeAlerts, long distanceToEnd)
	{
		synchronized(SafetyAlertDataPointProvider.class)
		{
		
		SmartList<AlertDataPoint> newAlerts = new SmartList<AlertDataPoint>();
		
		// Build data points for all enabled alerts, reusing the ones already tracked
		Set<SafetyAlert.Type> existingAreaAlertingTypes = EnumSet.noneOf(SafetyAlert.Type.class);
		for(SafetyAlertsManager.SafetyAlertAndDistance activeAlert : activeAlerts)
		{
			if(activeAlert.mSafetyAlert != null && mAlertTypeFilter.isAlertEnabled(activeAlert.mSafetyAlert.mType))
			{
				AlertDataPoint newPoint;
				
				// Reusing a tracked point keeps its notification status between updates.
				// getRetained adds a reference that is released further down.
				newPoint = mAudibleAlerts.getRetained(activeAlert.mSafetyAlert.mID);
				if(newPoint == null)
				{
					long alertDistanceToEnd;
					// Clamped at zero, e.g. a route end 5000 away and an alert 7000 away give 0,
					// not -2000. A larger value means the alert is nearer.
					if(distanceToEnd > activeAlert.mDistance)
					{
						alertDistanceToEnd = distanceToEnd - activeAlert.mDistance;
					}
					else
					{
						alertDistanceToEnd = 0;
					}
					
					newPoint = new AlertDataPoint(activeAlert.mSafetyAlert, alertDistanceToEnd, mAppLocaliser);
					
					// Also if not in the long distance case, we want to alert to this safety event
					if(!mUseVisibleAlerts)
					{
						newPoint.setAudioNotificationStatus(AlertDataPoint.NotificationType.REQUIRED);
						mRequestImmediateAggregation = true;
					}
				}
				else if(!mUseVisibleAlerts && isAreaAlert(activeAlert.mSafetyAlert.mType))
				{
					// This area was already announced, so its type is recorded to suppress further
					// announcements for the same area.
					if(newPoint.getAudioNotificationStatus() == AlertDataPoint.NotificationType.NOTIFIED)
					{
						SafetyAlert.Type alertType = activeAlert.mSafetyAlert.mType;
						if(alertType == SafetyAlert.Type.TYPE_SCHOOL_ZONE_POINT)
						{
							// Alias it with the school zone area
							alertType = SafetyAlert.Type.TYPE_SCHOOL_ZONE;
						}
						
						existingAreaAlertingTypes.add(alertType);
					}
				}
				
				// The distance is refreshed on reused points too.
				newPoint.setEventDist(activeAlert.mDistance);
				
				newAlerts.add(newPoint);
				
				// NOTE: releasing newPoint, but it might not be destroyed, could be retained by the mAudibleAlerts map
				if(newPoint != null)
				{
					newPoint.release();
				}
			}
		}
		
		// Sort new alerts by distance
		Collections.sort(newAlerts.getModifiableRawList(), ALERT_DISTANCE_COMPARATOR);
		
		// Event IDs already placed in the list, so an alert that is both tracked and new appears
		// only once.
		HashSet<Long> includedAlerts = new HashSet<Long>();
		
		// Clear out previous alert list.
		mAlertEvents.clear();
		
		// removeNonReleased hands the list's reference to nextNew. Each step releases it before
		// the next one is taken.
		AlertDataPoint nextNew = newAlerts.isEmpty() ? null : newAlerts.removeNonReleased(0);
		
		final int MAX_ALERTS = 10; // Maximum number of alerts in the list
		int spaceAvailable = MAX_ALERTS;
		
		// Visible alerts: keep the alerts already in the audible list
		if(mUseVisibleAlerts)
		{
			// Tracked alerts are mandatory. A new alert goes before a tracked one only if it is
			// nearer and space exceeds what the remaining mandatory alerts need. For example, with
			// 10 slots and 3 tracked alerts, at most 7 new alerts go first.
			SmartList<AlertDataPoint> audibleToInclude = new SmartList<AlertDataPoint>();
			
			// Add in all existing alerts whose type is still enabled
			for(AlertDataPoint alertDataPoint : mAudibleAlerts.valuesNonRetained())
			{
				SafetyAlert safetyAlert = alertDataPoint.getSafetyAlert();
				if(mAlertTypeFilter.isAlertEnabled(safetyAlert.mType))
				{
					audibleToInclude.add(alertDataPoint);
				}
			}
			
			Collections.sort(audibleToInclude.getModifiableRawList(), ALERT_DISTANCE_COMPARATOR);
			
			int spaceRequired = audibleToInclude.size();
			
			// Insert the mandatory safety alerts (these are alerts that are already in the audible list)
			for(LocalDataPointManager.LocalDataPoint point : audibleToInclude)
			{
				if(point instanceof AlertDataPoint == false)
				{
					Logger.e(TAG, "Can't include a non-safety alert in a safety alert list");
					continue;
				}
				
				AlertDataPoint mustInclude = (AlertDataPoint) point;
				
				// Insert any unincluded new alerts that are nearer
				while(nextNew != null && spaceAvailable > spaceRequired && mustInclude.getDistanceToEnd() < nextNew.getDistanceToEnd())
				{
					if(!includedAlerts.contains(nextNew.getEventID()))
					{
						includedAlerts.add(nextNew.getEventID());
						mAlertEvents.add(nextNew);
						--spaceAvailable;
					}
					
					if(nextNew != null)
					{
						nextNew.release();
					}
					nextNew = newAlerts.isEmpty() ? null : newAlerts.removeNonReleased(0);
				}
				
				if(!includedAlerts.contains(mustInclude.getEventID()))
				{
					includedAlerts.add(mustInclude.getEventID());					
					mAlertEvents.add(mustInclude);
					--spaceAvailable;
				} 
				
				--spaceRequired;
				if(spaceAvailable == 0)
				{
					break;
				}
			}
			
			audibleToInclude.release();
			
			Assert.assertEquals(0L, spaceRequired);
		}
		
		// Insert any remaining new alerts (typically this will be all of them)
		while(nextNew != null && spaceAvailable > 0)
		{
			// A duplicate is skipped but still released below.
			if(!includedAlerts.contains(nextNew.getEventID()))
			{
				mAlertEvents.add(nextNew);
				--spaceAvailable;
			}
			
			if(nextNew != null)
			{
				nextNew.release();
			}
			nextNew = newAlerts.isEmpty() ? null : newAlerts.removeNonReleased(0);
		}
		
		// If the next alerts are being used to generate voice prompts...
		if(!mUseVisibleAlerts)
		{
			// Record the list of current alerts for speaking so we can spot the new ones
			// Take the first 10 items from the selection and use them for audial alerting
			SmartMap<Long, AlertDataPoint> newMap = new SmartMap<Long, AlertDataPoint>();
			// The first 10 listed alerts become the next tracked set. Removing each from
			// mAudibleAlerts leaves only the alerts that are no longer listed.
			for(AlertDataPoint alertDataPoint : mAlertEvents)
			{
				SafetyAlert.Type type = alertDataPoint.getSafetyAlert().mType;
				if(type == SafetyAlert.Type.TYPE_SCHOOL_ZONE_POINT)
				{
					// Alias it with the school zone area
					type = SafetyAlert.Type.TYPE_SCHOOL_ZONE;
				}
				
				// Already notified for an alert of this area type, so do not announce again
				if(existingAreaAlertingTypes.contains(type))
				{
					Logger.i(TAG, "Not notifying for a " + type + " alert as we're already inside one or detected duplicate notifications");
					alertDataPoint.setAudioNotificationStatus(AlertDataPoint.NotificationType.NOTIFIED);
				}
				
				newMap.put(alertDataPoint.getEventID(), alertDataPoint);
				mAudibleAlerts.remove(alertDataPoint.getEventID()); // Now in new map, remove from existing map
				
				if(newMap.size() >= MAX_ALERTS)
				{
					break;
				}
			}
			
			// Remaining ones in the mAudibleAlerts map are to be discarded
			for(AlertDataPoint alertDataPoint : mAudibleAlerts.valuesNonRetained())
			{
				alertDataPoint.setAudioNotificationStatus(AlertDataPoint.NotificationType.DROPPED);
			}
			
			// After the swap, newMap holds the dropped alerts, and clearing it releases them.
			mAudibleAlerts.swap(newMap); // The mAudibleAlerts is now the map for next iteration
			
			// Clear the newMap so all references are dropped
			newMap.clear();			
		}
		
		// Release the alert left over when the list filled up
		if(nextNew != null)
		{
			// This is left over when spaceAvailable reached zero before newAlerts was exhausted.
			nextNew.release();
		}
		
		// Ensure we release the newAlerts list so that it destroys any items that were not picked for the alert list
		newAlerts.release();
		
		}
	}

	@Override
	protected LocalDataPointManager.ListChangeType refreshDistances(boolean eventsAreOnRoute)
	{
		Assert.fail(); // This should never happen as checkIfUpdateNeeded() returns true all the time
		return LocalDataPointManager.ListChangeType.NO_CHANGE;
	}

	@Override
	public SpeedLimit getSpeedLimit()
	{
		// Returns the lowest limit among area alerts the vehicle is inside (distance 0 or less)
		// with a nonzero speed, or null. mAudibleAlerts is only filled when visible alerts are not
		// used.
		SpeedLimit lowestSpeedLimit = null;
		
		synchronized(SafetyAlertDataPointProvider.class)
		{
		
		// Use the active alerts for the audio, and look for area speed limits that have a distance of 0 (i.e. are active)
		for(AlertDataPoint alertDataPoint : mAudibleAlerts.valuesNonRetained())
		{
			SafetyAlert safetyAlert = alertDataPoint.getSafetyAlert();
			
			if(isAreaAlert(safetyAlert.mType) && safetyAlert.mSpeedLimit.mSpeed != 0 && alertDataPoint.getEventDistance() <= 0)
			{
				if(lowestSpeedLimit == null || lowestSpeedLimit.mValue > safetyAlert.mSpeedLimit.mSpeed)
				{
					LocationProvider.SpeedUnit unit = safetyAlert.mSpeedLimit.mKPH ? LocationProvider.SpeedUnit.SPEED_UNIT_KM_PER_HOUR : LocationProvider.SpeedUnit.SPEED_UNIT_MILES_PER_HOUR;
					lowestSpeedLimit = new SpeedLimit(safetyAlert.mSpeedLimit.mSpeed, unit);
				}				
			}
		}
		
		}
		
		return lowestSpeedLimit;
	}
	
	/**
	 * Holds exactly one reference per stored value. put and remove release replaced values, and
	 * swap exchanges the contents without changing any counts.
	 */
	private static class SmartMap<K, V extends ReferenceCountable> 
	{
		private Map<K, V> mMap = new HashMap<K, V>();
		
		public SmartMap()
		{
		}
		
		public V getRetained(K key)
		{
			V value = mMap.get(key);
			if(value != null)
			{
				value.retain();
			}
			return value;
		}
		
		/**
		 * The values are not retained and stay valid only while the map holds them, so callers
		 * must not release them.
		 */
		public Collection<V> valuesNonRetained()
		{
			return mMap.values();
		}
		
		public void put(K key, V newValue)
		{
			V oldValue = mMap.put(key, newValue);
			// Retaining before releasing the old value keeps the count above zero when the same
			// object is put again under its key.
			newValue.retain();
			if(oldValue != null)
			{
				oldValue.release();
			}
		}
		
		public void remove(K key)
		{
			V oldValue = mMap.remove(key);
			if(oldValue != null)
			{
				oldValue.release();
			}
		}
		
		public int size()
		{
			return mMap.size();
		}
		
		public void swap(SmartMap<K, V> srcMap)
		{
			Map<K, V> temp = mMap;
			mMap = srcMap.mMap;
			srcMap.mMap = temp;
		}
		
		public void clear()
		{
			for(V value : mMap.values())
			{
				if(value != null)
				{
					value.release();
				}
			}
			mMap.clear();
		}
	}
}
