package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCounted;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.Navigation.TrafficEvent;

import java.util.EnumSet;
import java.util.Set;

/**
 * A safety alert or a traffic event ahead of the vehicle. The point keeps a reference on what it
 * wraps (the alert's key/value pairs or the traffic event) until it is fully released.
 */
public class AlertDataPoint extends ReferenceCounted implements LocalDataPointManager.LocalDataPoint
{
	/** Whether and how the point has been announced. */
	public enum NotificationType
	{
		/** The point is not announced. */
		NOT_REQUIRED,
		/** The point is to be announced. */
		REQUIRED,
		/** The point has been announced. */
		NOTIFIED,
		/** The point has left the list of announced alerts. */
		DROPPED
	}

	/** Alert types whose announcement includes the speed limit. */
	private static final Set<SafetyAlert.Type> SPEED_AUDIBLE_TYPES = EnumSet.of(
			SafetyAlert.Type.TYPE_RED_LIGHT_AND_SPEED,
			SafetyAlert.Type.TYPE_SPEED_FIXED,
			SafetyAlert.Type.TYPE_SPEED_MOBILE,
			SafetyAlert.Type.TYPE_SPEED_KNOWN_MOBILE,
			SafetyAlert.Type.TYPE_SPEED_AVERAGE,
			SafetyAlert.Type.TYPE_SPEED_TRAP_SCHOOL_ZONE,
			SafetyAlert.Type.TYPE_SPEED_TRAP_CONSTRUCTION,
			SafetyAlert.Type.TYPE_SCHOOL_ZONE,
			SafetyAlert.Type.TYPE_SCHOOL_ZONE_POINT);

	private final SafetyAlert mSafetyAlert;
	private final TrafficEvent mTrafficEvent;
	private final long mDistanceToEnd;
	private long mEventDistance;
	private NotificationType mAudioNotificationStatus = NotificationType.NOT_REQUIRED;

	/**
	 * @param safetyAlert the alert; its key/value pairs are retained
	 * @param distanceToEnd the distance from the alert to the end of the route
	 * @param appLocaliser the localiser of the alert's texts
	 */
	public AlertDataPoint(SafetyAlert safetyAlert, long distanceToEnd, IAppLocaliser appLocaliser)
	{
		mSafetyAlert = safetyAlert;
		mTrafficEvent = null;
		mDistanceToEnd = distanceToEnd;
		if (mSafetyAlert.mKeyValuePairs != null)
		{
			mSafetyAlert.mKeyValuePairs.retain();
		}
	}

	/**
	 * @param trafficEvent the event; it is retained
	 * @param eventDistance the distance from the vehicle to the event
	 * @param appLocaliser the localiser of the event's texts
	 */
	public AlertDataPoint(TrafficEvent trafficEvent, long eventDistance, IAppLocaliser appLocaliser)
	{
		mSafetyAlert = null;
		mTrafficEvent = trafficEvent;
		mEventDistance = eventDistance;
		mDistanceToEnd = 0;
		mTrafficEvent.retain();
	}

	/**
	 * Whether the alert's announcement includes the speed limit.
	 */
	public static boolean isSpeedAudibleForAlertType(SafetyAlert.Type alertType)
	{
		return SPEED_AUDIBLE_TYPES.contains(alertType);
	}

	@Override
	public LocalDataPointManager.PointType getDataPointType()
	{
		return mSafetyAlert != null ? LocalDataPointManager.PointType.SAFETY_ALERT : LocalDataPointManager.PointType.TRAFFIC;
	}

	@Override
	public GeographicCoord getPosition()
	{
		return mSafetyAlert != null ? mSafetyAlert.mPos : mTrafficEvent.getPosition();
	}

	/** Two points are the same when they wrap the same alert or the same event. */
	@Override
	public boolean isSameAs(LocalDataPointManager.LocalDataPoint other)
	{
		if (!(other instanceof AlertDataPoint))
		{
			return false;
		}
		final AlertDataPoint otherAlert = (AlertDataPoint) other;
		return getDataPointType() == otherAlert.getDataPointType() && getEventID() == otherAlert.getEventID();
	}

	/** The wrapped safety alert, or null for a traffic event. */
	public SafetyAlert getSafetyAlert()
	{
		return mSafetyAlert;
	}

	/** The wrapped traffic event, or null for a safety alert. Not retained. */
	public TrafficEvent getTrafficEvent()
	{
		return mTrafficEvent;
	}

	public long getEventID()
	{
		return mSafetyAlert != null ? mSafetyAlert.mID : mTrafficEvent.getID();
	}

	/** The distance from the vehicle to the alert; 0 or less once the vehicle has reached it. */
	public long getEventDistance()
	{
		return mEventDistance;
	}

	public void setEventDist(long eventDistance)
	{
		mEventDistance = eventDistance;
	}

	/** The distance from the alert to the end of the route. */
	public long getDistanceToEnd()
	{
		return mDistanceToEnd;
	}

	public synchronized NotificationType getAudioNotificationStatus()
	{
		return mAudioNotificationStatus;
	}

	public synchronized void setAudioNotificationStatus(NotificationType status)
	{
		mAudioNotificationStatus = status;
	}

	@Override
	protected void fullyReleased()
	{
		if (mSafetyAlert != null)
		{
			if (mSafetyAlert.mKeyValuePairs != null)
			{
				mSafetyAlert.mKeyValuePairs.release();
			}
		}
		else
		{
			mTrafficEvent.release();
		}
	}
}
