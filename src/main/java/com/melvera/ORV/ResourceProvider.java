/*
 * Supplies the navigation UI layer with drawable IDs, string IDs and display strings for search
 * results, traffic events, turn instructions and status messages. It does this by mapping library
 * enum values and data points onto app resources. Only one instance is meant to exist: the
 * constructor records itself in a static field that getInstance reads, and a second construction
 * throws. Most lookups are switch statements with a fixed fallback. Turn text for destinations and
 * waypoints is resolved through TurnPictorial using the stored Context's resources.
 */
package com.melvera.ORV;

import android.content.Context;

import com.melvera.ORV.TurnList.TurnPictorial;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.UI.IResourceProvider;

import java.util.HashMap;
import java.util.List;

public class ResourceProvider implements IResourceProvider {
    static final HashMap<String, Integer> mGasIconLookup = new HashMap<String, Integer>();
    private static final int POI_TYPE_ID_BEST_PARKING = -10020;
    public static final String DEFAULT_PRICE_UNIT = "$";
    private final POITypeManager mPOITypeManager;
    private final Context mContext;

    public static String defaultGasType() {
        return "Regular";
    }

    /**
     * Set by the constructor, and null until the first instance is built.
     */
    private static ResourceProvider mResourceProvider;

    public ResourceProvider(POITypeManager POITypeManager, Context context) {
        mContext = context;
        mPOITypeManager = POITypeManager;
        // The check runs after the fields are assigned, so a second construction throws and the
        // first registered instance stays as it is.
        if (mResourceProvider != null) {
            throw new RuntimeException("ResourceProvider should only be initialised once");
        }
        mResourceProvider = this;
    }

    /**
     * Returns null if called before any ResourceProvider has been constructed.
     */
    public static ResourceProvider getInstance() {
        return mResourceProvider;
    }

    @Override
    public int getIcon(List<Integer> poiTypeIDs, SearchResultType searchResultType) {
        int resourceID;
        // Fixed result types get a dedicated drawable. Every other type, including POI results,
        // falls through to getPOIIcon, which returns the small default icon whatever IDs are
        // passed. A null searchResultType throws NullPointerException at the switch.
        switch (searchResultType) {
            case SEARCH_RESULT_WAYPOINT:
                resourceID = R.drawable.i_waypoint;
                break;
            case SEARCH_RESULT_TRIP_CATEGORY:
            case SEARCH_RESULT_TRIP:
                resourceID = R.drawable.i_trip;
                break;
            case SEARCH_RESULT_TRAIL:
                resourceID = R.drawable.i_list_trial;
                break;
            case SEARCH_RESULT_AREA:
                resourceID = R.drawable.i_near;
                break;
            default:
                resourceID = getPOIIcon(poiTypeIDs);
        }

        return resourceID;
    }

    private int getPOIIcon(List<Integer> poiTypeIDs) {
        return R.drawable.adp_resourceprovider_defaultsmall_icon;
    }

    @Override
    public int getSquareIcon(List<Integer> poiTypeIDs) {
        return R.drawable.adp_resourceprovider_defaultbig_icon;
    }

    @Override
    public int getArrivalIcon(List<Integer> poiTypeIDs, SearchResultType searchResultType) {
        return R.drawable.adp_resourceprovider_arrivaldefault_icon;
    }

    @Override
    public int getGasLogoDrawableIconId(SearchDataPoint searchDataPoint) {
        // Only the brand name is passed on to the String overload.
        return getGasLogoDrawableIconId(searchDataPoint.getBrandName());
    }

    @Override
    public int getGasLogoDrawableIconId(final String gasBrand) {
        int iconId = 0;
        return iconId;
    }

    @Override
    public int getAlertDrawableIconId(AlertDataPoint dataPoint) {
        return -1;
    }

    @Override
    public int getTrafficEventStringID(TrafficEvent.EventType trafficEventType) {
        // Unlisted event types give -1, which is not a valid resource ID, so a caller can tell
        // that no text exists. A null type throws NullPointerException at the switch.
        switch (trafficEventType) {
            case EVENT_TYPE_ACCIDENT:
                return R.string.ID_TRAFFIC_TEXT_ACCIDENT;
            case EVENT_TYPE_CLOSED:
                return R.string.ID_TRAFFIC_TEXT_ROAD_CLOSURE;
            case EVENT_TYPE_DANGER:
                return R.string.ID_TRAFFIC_TEXT_DANGER;
            case EVENT_TYPE_EQUIPMENT:
                return R.string.ID_TRAFFIC_TEXT_EQUIPMENT;
            case EVENT_TYPE_LANE_RESTRICTION:
                return R.string.ID_TRAFFIC_TEXT_LANE_RESTRICTION;
            case EVENT_TYPE_ROAD_WORK:
                return R.string.ID_TRAFFIC_TEXT_ROAD_WORK;
            case EVENT_TYPE_STATIONARY:
                return R.string.ID_TRAFFIC_TEXT_STATIONARY;
            case EVENT_TYPE_SLOW:
                return R.string.ID_TRAFFIC_TEXT_CONGESTION;
            case EVENT_TYPE_VEHICLE:
                return R.string.ID_TRAFFIC_TEXT_VEHICLE_RESTRICTION;
            case EVENT_TYPE_WEATHER:
                return R.string.ID_TRAFFIC_TEXT_SEVERE_WEATHER;
        }
        return -1;
    }


    @Override
    public String getTurnInstructionString(GuidanceInstruction instruction) {
        GuidanceInstruction.Type guidanceInstructionType = instruction.getType();

        // Destinations and waypoints get a place name built from their Location. Every other
        // instruction type uses the library's own instruction text.
        switch (guidanceInstructionType) {
            case TYPE_DESTINATION:
            case TYPE_WAYPOINT:
                // The Location is released in the finally block, so it is released even if the
                // name lookup throws.
                Location location = instruction.getDestination();
                try {
                    return TurnPictorial.getDestinationName(location, mContext.getResources());
                } finally {
                    location.release();
                }

            default:
                return instruction.getInstructionString();
        }
    }

    @Override
    public int getTurnIconIdForInstruction(GuidanceInstruction instruction) {
        // Always uses the LARGE icon group, chosen from the instruction's type and direction.
        return GuidanceUtility.getInstructionTurnIcon(instruction.getType(), instruction.getDirection(), GuidanceUtility.TurnIconGroup.LARGE);
    }


    @Override
    public String getNoMapDataForCurrentLocationString() {
        return "no map data";
    }

    @Override
    public String getCurrentLocationOffRoadString() {
        return "off road";
    }

    @Override
    public String getNoGPSForCurrentLocationString() {
        return "no gps signal";
    }

    @Override
    public String getUnitsSettingKey() {
        // The key is read from a string resource, so it matches any other code that reads
        // R.string.PREF_KEY_UNITS.
        return mContext.getString(R.string.PREF_KEY_UNITS);
    }

    @Override
    public String getPausedRouteString() {
        return "paused";
    }


}
