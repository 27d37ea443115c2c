/*
 * Holds route-planning options as public fields and native queries. The static block registers
 * native IDs once when the class loads, and each constructor does its work only through a native
 * call. isInPedestrianMode, isAvoid and isWarn are answered by native code. The nested enums name
 * the preference levels, road kinds, landmark kinds, access kinds and presets that these fields
 * and queries use.
 */
package com.quanotra.EML.Navigation;

import java.util.List;

public final class RouteUserPreferences {

    private static native void initIDs();

    private native void nativeConstructor();
    /**
     * The Void parameter can only ever be null, since Void has no instances; it only makes this
     * signature differ from the no-argument one.
     */
    private native void nativeConstructor(Void dummy, int nativeID);

    public enum PrefType
    {
        PREF_TYPE_ALLOW,
        PREF_TYPE_ALLOW_WARN,
        PREF_TYPE_TRY_AVOID,
        PREF_TYPE_AVOID,
        PREF_TYPE_PREFER,
        /**
         * This is the last constant, so its ordinal (5) equals the number of real preference types
         * above it.
         */
        PREFERENCE_TYPE_COUNT,
    }

    public enum RoadType
    {
        ROAD_TYPE_UNSEALED,
        ROAD_TYPE_TOLL,
        ROAD_TYPE_LOCAL_RESTRICTION,
        ROAD_TYPE_FERRY,
        ROAD_TYPE_MOTORWAY,
        ROAD_TYPE_ALL_WHEEL,
        /**
         * Its ordinal, 6, equals the number of road types declared before it.
         */
        ROAD_TYPE_COUNT
    }

    public enum LandmarkGuidancePOIType
    {
        LANDMARK_BANK,
        LANDMARK_CAFE_OR_PUB,
        LANDMARK_CAR_DEALER,
        LANDMARK_CHURCH,
        LANDMARK_FIRE_BRIGADE,
        LANDMARK_GOLF_COURSE,
        LANDMARK_HOTEL_OR_MOTEL,
        LANDMARK_MOSQUE,
        LANDMARK_MUSEUM,
        LANDMARK_PARKING_GARAGE,
        LANDMARK_PARK_AND_RECREATIONAL_AREA,
        LANDMARK_PETROL_STATION,
        LANDMARK_PHARMACY,
        LANDMARK_POLICE_STATION,
        LANDMARK_RAILWAY_STATION,
        LANDMARK_RESTAURANT,
        LANDMARK_SCHOOL,
        LANDMARK_SHOP,
        LANDMARK_SYNAGOGUE,
    }

    public static enum AccessType
    {
        ACCESS_TYPE_AUTO,
        ACCESS_TYPE_PEDEST,
        ACCESS_TYPE_TRUCKS,
        ACCESS_TYPE_DELIVERY,
        ACCESS_TYPE_BUS,
        ACCESS_TYPE_TAXIS,
        ACCESS_TYPE_CARPOOL,
        ACCESS_TYPE_EMERVEH,
        ACCESS_TYPE_MOTOR,
        ACCESS_TYPE_BICYCLE,
        ACCESS_TYPE_MTB,
        ACCESS_TYPE_ANY
    }

    public static enum Preset
    {
        PRESET_CAR_FASTEST,
        PRESET_CAR_SHORTEST,
        PRESET_CAR_EASIEST,
        PRESET_CAR_ECONOMICAL,
        PRESET_PEDESTRIAN,
        PRESET_BIKE,
        PRESET_PREFER_FREEWAYS,
        PRESET_AVOID_FREEWAYS,
        /**
         * Its ordinal, 8, equals the number of presets declared before it.
         */
        PRESET_COUNT
    }

    public PrefType[] mRoadTypePrefs;
    public boolean mUseTraffic;
    public boolean mUseHistoricalTraffic;
    public boolean mUseVehicleProfile;
    public VehicleProfile mVehicleProfile;

    public AccessType mAccessType;
    public VehicleProfileRules mVehicleProfileRules;
    public Preset mPreset;
    public boolean mUseTodTurnRestrictions;
    public boolean mUseTodAccessRestrictions;
    public List<Integer> mLandmarkPOIs;
    public boolean mForbidUturnsOnTrails;

    public boolean mAvoidUTurns;

    public native boolean isInPedestrianMode();
    public native boolean isAvoid(RoadType roadType);
    public native boolean isWarn(RoadType roadType);

    /**
     * Runs once, when the class is initialised, before any instance can be constructed.
     */
    static
    {
        initIDs();
    }

    public RouteUserPreferences()
    {
        nativeConstructor();
    }

    /**
     * Being private, it cannot be called from other Java classes; it forwards nativeID to the
     * two-argument native constructor.
     */
    private RouteUserPreferences(Void dummy, int nativeID)
    {
        nativeConstructor(dummy, nativeID);
    }
}
