/*
 * Holds one safety alert as public fields that no Java code here fills. The only constructor is
 * private and takes a Void, whose only Java value is null, so instances are built from native code
 * through nativeConstructor. The nested SpeedLimit, SectionPosition and EnforcementTime types
 * describe parts of the alert, and Type names its kind. The same Type is what providers and
 * SafetyAlertsManager take to configure, prioritise and classify alerts.
 */
package com.quanotra.EML.Alerts;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.MutableKeyValuePairs;

public final class SafetyAlert {
	public long mID;
	public Type mType;
	public long mUpdateTimeStamp;
	public GeographicCoord mPos;
	public short mHeading;
	public SpeedLimit mSpeedLimit;
	public MutableKeyValuePairs mKeyValuePairs;
	/**
	 * Kept as a short, the same type SafetyAlertsManager uses for its minimum quality ratings for
	 * detection and display.
	 */
	public short mQualityRating;
	public String mRoadName;
	public SectionPosition mSectionPosition;
	public EnforcementTime mEnforcementTime;
	public long mUdoID;

	private static native void initIDs();

	static {
		initIDs();
	}


	private native void nativeConstructor(Void nativePtr, int i);

	/**
	 * Private and taking a Void, so Java code could pass only null here; the native side supplies
	 * the real arguments.
	 */
	private SafetyAlert(Void nativePtr, int i) {
		this.nativeConstructor(nativePtr, i);
	}


	/**
	 * Adding or reordering constants shifts the ordinal of every later constant, TYPE_COUNT
	 * included.
	 */
	public enum Type {
		TYPE_UNKNOWN,
		TYPE_RED_LIGHT,
		TYPE_RED_LIGHT_AND_SPEED,
		TYPE_SPEED_FIXED,
		TYPE_SPEED_MOBILE,
		TYPE_SPEED_KNOWN_MOBILE,
		TYPE_SPEED_COP_CAR,
		TYPE_SPEED_COP_MOTORCYCLE,
		TYPE_SPEED_LIVE_POLICE,
		TYPE_SPEED_KNOWN_ENFORCEMENT,
		TYPE_SPEED_TRAP_SCHOOL_ZONE,
		TYPE_SPEED_TRAP_CONSTRUCTION,
		TYPE_SPEED_AVERAGE,
		TYPE_SPEED_CHECK,
		TYPE_DUI,
		TYPE_RAILROAD_CROSSING,
		TYPE_ACCIDENT_BLACKSPOT,
		TYPE_DANGEROUS_CURVE,
		TYPE_SCHOOL_ZONE,
		TYPE_SCHOOL_ZONE_POINT,
		TYPE_SPEED_BUMP,
		TYPE_EV_CHARGING,
		TYPE_ROAD_HAZARD,
		TYPE_CHILDREN_PLAYING,
		TYPE_ACCIDENT,
		TYPE_TRAFFIC_JAM,
		TYPE_CONSTRUCTION_ZONE,
		TYPE_BUSH_FIRE,
		TYPE_FLOODED_ROAD,
		TYPE_ICE_HAZARD,
		TYPE_NARROW_BRIDGE,
		TYPE_ROAD_CLOSED,
		TYPE_ROAD_KILL,
		TYPE_TOLL_BOOTH,
		TYPE_AMBER_ALERT,
		TYPE_TRAFFIC_SIGN_START_OF_NO_OVERTAKING,
		TYPE_TRAFFIC_SIGN_END_OF_NO_OVERTAKING,
		TYPE_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE,
		TYPE_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE_RIGHT,
		TYPE_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE_LEFT,
		TYPE_TRAFFIC_SIGN_LANE_MERGE_RIGHT,
		TYPE_TRAFFIC_SIGN_LANE_MERGE_LEFT,
		TYPE_TRAFFIC_SIGN_LANE_MERGE_CENTRE,
		TYPE_TRAFFIC_SIGN_RAILWAY_CROSSING_PROTECTED,
		TYPE_TRAFFIC_SIGN_RAILWAY_CROSSING_UNPROTECTED,
		TYPE_TRAFFIC_SIGN_ROAD_NARROWS,
		TYPE_TRAFFIC_SIGN_SHARP_CURVE_LEFT,
		TYPE_TRAFFIC_SIGN_SHARP_CURVE_RIGHT,
		TYPE_TRAFFIC_SIGN_WINDING_ROAD_STARTING_LEFT,
		TYPE_TRAFFIC_SIGN_WINDING_ROAD_STARTING_RIGHT,
		TYPE_TRAFFIC_SIGN_START_OF_NO_OVERTAKING_TRUCKS,
		TYPE_TRAFFIC_SIGN_END_OF_NO_OVERTAKING_TRUCKS,
		TYPE_TRAFFIC_SIGN_STEEP_HILL_UPWARDS,
		TYPE_TRAFFIC_SIGN_STEEP_HILL_DOWNWARDS,
		TYPE_TRAFFIC_SIGN_STOP_SIGN,
		TYPE_TRAFFIC_SIGN_LATERAL_WIND,
		TYPE_TRAFFIC_SIGN_GENERAL_WARNING,
		TYPE_TRAFFIC_SIGN_RISK_OF_GROUNDING,
		TYPE_TRAFFIC_SIGN_GENERAL_CURVE,
		TYPE_TRAFFIC_SIGN_END_OF_ALL_RESTRICTIONS,
		TYPE_TRAFFIC_SIGN_GENERAL_HILL,
		TYPE_TRAFFIC_SIGN_ANIMAL_CROSSING,
		TYPE_TRAFFIC_SIGN_ICY_CONDITIONS,
		TYPE_TRAFFIC_SIGN_SLIPPERY_ROAD,
		TYPE_TRAFFIC_SIGN_FALLING_ROCKS,
		TYPE_TRAFFIC_SIGN_SCHOOL_ZONE,
		TYPE_TRAFFIC_SIGN_TRAMWAY_CROSSING,
		TYPE_TRAFFIC_SIGN_CONGESTION_HAZARD,
		TYPE_TRAFFIC_SIGN_ACCIDENT_HAZARD,
		TYPE_TRAFFIC_SIGN_PRIORITY_OVER_ONCOMING_TRAFFIC,
		TYPE_TRAFFIC_SIGN_YIELD_TO_ONCOMING_TRAFFIC,
		TYPE_TRAFFIC_SIGN_CROSSING_WITH_PRIORITY_FROM_THE_RIGHT,
		TYPE_TRAFFIC_SIGN_PEDESTRIAN_CROSSING,
		TYPE_TRAFFIC_SIGN_YIELD,
		TYPE_TRAFFIC_SIGN_NO_ENGINE_BRAKE,
		TYPE_TRAFFIC_SIGN_END_OF_NO_ENGINE_BRAKE,
		TYPE_TRAFFIC_SIGN_NO_IDLING,
		TYPE_TRAFFIC_SIGN_TRUCK_ROLLOVER,
		TYPE_TRAFFIC_SIGN_LOW_GEAR,
		TYPE_TRAFFIC_SIGN_END_OF_LOW_GEAR,
		TYPE_TRUCK_TOLL_BOOTH,
		TYPE_TRUCK_WEIGH_STATION,
		TYPE_WEATHER_FLOOD,
		TYPE_WEATHER_TROPICAL,
		TYPE_WEATHER_WINTER,
		TYPE_WEATHER_MARINE,
		TYPE_WEATHER_HIGH_WIND,
		TYPE_TRACK_WAYPOINT_PROXIMITY,
		TYPE_TRACK_PROXIMITY,
		TYPE_TRACK_LEAVING,
		TYPE_TRACK_REENTRY,
		TYPE_WAYPOINT_PROXIMITY,
		/**
		 * Its ordinal equals the number of constants declared before it, TYPE_UNKNOWN included.
		 */
		TYPE_COUNT;
	}

	/**
	 * A speed value plus a unit flag, the same short and boolean pair that
	 * queueSpeedLimitAudioAlert in SafetyAlertsManager takes as speed and kph.
	 */
	public static final class SpeedLimit {
		public short mSpeed;
		public boolean mKPH;

		/**
		 * Public constructor for Java callers; mSpeed and mKPH start at 0 and false unless
		 * nativeConstructor sets them.
		 */
		public SpeedLimit() {
			this.nativeConstructor();
		}

		private native void nativeConstructor();

		private native void nativeConstructor(Void nativePtr, int i);

		/**
		 * Used when native code builds a SpeedLimit; from Java the Void argument could only be
		 * null.
		 */
		private SpeedLimit(Void nativePtr, int i) {
			this.nativeConstructor(nativePtr, i);
		}

		private static native void initIDs();

		static {
			initIDs();
		}
	}

	/**
	 * Marks the alert as not part of a section, the start of one, or the end of one, with
	 * SECTION_NONE as the first constant.
	 */
	public enum SectionPosition{
		SECTION_NONE,
		SECTION_START,
		SECTION_END
	}

	/**
	 * TIME_COUNT is last, so its ordinal is 6, the number of constants before it.
	 */
	public enum EnforcementTime {
		TIME_UNKOWN,
		TIME_ALWAYS,
		TIME_MORNING,
		TIME_EVENING,
		TIME_RUSH_HOUR,
		TIME_DAYTIME,
		TIME_COUNT;
	}
}
