package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;

/**
 * Reference-counted traffic event on or near the route (see
 * ActiveGuidanceManager.getTrafficAlongLeg). The receiver must release it.
 */
public final class TrafficEvent implements ReferenceCountable
{
	/**
	 * Kinds of event. Values cross into native code by ordinal.
	 */
	public static enum EventType
	{
		EVENT_TYPE_ACCIDENT,
		EVENT_TYPE_CLOSED,
		EVENT_TYPE_DANGER,
		EVENT_TYPE_EQUIPMENT,
		EVENT_TYPE_LANE_RESTRICTION,
		EVENT_TYPE_ROAD_WORK,
		EVENT_TYPE_STATIONARY,
		EVENT_TYPE_SLOW,
		EVENT_TYPE_VEHICLE,
		EVENT_TYPE_WEATHER
	};

	private TrafficEvent(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	public native long getID();
	public native EventType getEventType();
	public native GeographicCoord getPosition();
	/**
	 * Distance in metres from the vehicle along the route.
	 */
	public native long getDistance();
	/**
	 * Length in metres of the road affected.
	 */
	public native long getEffectLength();
	/**
	 * Name of the road affected; may be empty.
	 */
	public native String getAffectedRoad();

	// JNI
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
