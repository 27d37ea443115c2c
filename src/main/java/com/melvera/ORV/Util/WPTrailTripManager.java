/*
 * Static helpers that keep app state as string key/value tags on Trip, Track and Waypoint records
 * from the EML outdoor data providers, and find records again with tag queries such as
 * TAG(Type(Waypoints)). getWPTripID finds or creates one waypoint trip per map ID, kept apart for
 * wish lists and logs. getTripDetails folds every track of a trip into a TripParameter, which
 * updateTripParameters writes back and saves. makeTrailCompleted carries completion from a track
 * up to its trip. Boolean flags are stored as "True"/"False" (or "" for Active) and tested with
 * equals, so writers and queries must use the same strings.
 */
package com.melvera.ORV.Util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melvera.ORV.MainEngineServiceParams;
import com.melvera.ORV.MapPreview.TripContent.TripContentList;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.EditObjectData;
import com.melvera.ORV.VehicleProfile.VehicleProfileListAdapter;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.EML.Outdoor.WaypointInfo;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.PhoneNumberFormat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WPTrailTripManager
{
    public static final String TRIP_TYPE = "Type";
    public static final String TRIP_VALUE = "Trip";
    public static final String TRAIL_VALUE = "Trail";
    public static final String WP_TRIP_VALUE = "Waypoints";
    public static final String WP_WISH_LIST_TRIP_NAME = "WaypointsWishTrip_";
    public static final String WP_LOG_TRIP_NAME = "WaypointsLogTrip_";
    public static final String TRIP_TYPE_2 = "Type2";
    public static final String ROUTE_STRING = "Route";
    public static final String WISH_LIST_KEY = "Published";
    public static final String WISH_LIST_WAYPOINTS = "WishListWPs";

    public static final String TRAIL_LENGTH_KEY = "Length";
    public static final String TRAIL_ELEVATION_MAX_KEY = "MaxElevation";
    public static final String TRAIL_ELEVATION_MIN_KEY = "MinElevation";
    public static final String TRAIL_ELEVATION_CHANGE_KEY = "ElevationChange";
    public static final String TRAIL_RECORDED_TIME = "RecordedTime";

    public static final String ACTIVE_LIST_KEY = "Active";

    private static final String LOG = "WPTripManager";

    public static final String UPDATE_INSTAGRAM = "InstagramUpdate";
    public static final String POST_TWITT_ATTEMPTS = "TwittPostAttemps";
    public static final String TRUE_STRING = "True";
    public static final String FALSE_STRING = "False";
    public static final String IS_TWITTER_SYNC = "TwitSync";

    public static final String DEFAULT_ADDRESS_WAYPOINT_NAME = " ";

    /**
     * Queries every trip tagged Type(Waypoints), then picks the first whose name is the per-map
     * name for isWishList and whose WishListWPs flag matches. If none matches, a new trip is
     * created only when createIfNotExist is set. Results: the found or new ID; -1 when nothing
     * exists and creation is off; -100 when creation fails.
     */
    public static int getWPTripID(boolean createIfNotExist, boolean isWishList)
    {
        int res = -1;
        TripDataProvider provider = new TripDataProvider();
        boolean findRes = findWPTrips(provider);
        if (findRes)
        {
            int size = provider.Size();
            Trip t = new Trip();
            int i = 0;
            for (; i < size; i++)
            {
                provider.GetObject(i, t);
                if (t.GetName().equals(getWPTripName(isWishList)))
                {
                    // A log trip matches when the flag is anything other than "True", because
                    // createWPTripID sets WishListWPs only for wish-list trips.
                    boolean isTripWish = t.FindValue(WISH_LIST_WAYPOINTS).equals(TRUE_STRING);
                    if ((isWishList && isTripWish) || (!isWishList && !isTripWish))
                    {
                        res = t.GetID();
                        break;
                    }
                }
            }

            if (res == -1 && createIfNotExist)
            {
                // Reuses the provider that findWPTrips already filled, so the new trip is added
                // through it.
                res = createWPTripID(provider, isWishList);
            }
        }
        else
        {
            if (createIfNotExist)
            {
                res = createWPTripID(provider, isWishList);
            }
            else
            {
                return -1;
            }
        }

        return res;
    }

    /**
     * Instance overload that always creates the trip when it is missing.
     */
    public int getWPTripID(boolean isWishList)
    {
        return getWPTripID(true, isWishList);
    }

    /**
     * Fills provider with the query results that the caller then reads. It returns false both when
     * the query fails and when it succeeds with no rows, so getWPTripID treats both cases as "no
     * waypoint trip yet".
     */
    private static boolean findWPTrips(TripDataProvider provider)
    {
        boolean res = false;
        // With the constants above, this builds "SEARCH(TRIPS), SORT_BY(DATE),
        // TAG(Type(Waypoints))".
        String ClauseStr = "SEARCH(TRIPS), SORT_BY(DATE), TAG(" + TRIP_TYPE + "(" + WP_TRIP_VALUE + "))";
        res = provider.QueryObjects(ClauseStr);
        if (!res)
            Log.d(LOG, "Can't query Trip");
        else
        {
            int size = provider.Size();
            if (size == 0)
                return false;
        }
        return res;
    }

    private static String getWPTripName(boolean isWishList)
    {
        String prefix = isWishList ? WP_WISH_LIST_TRIP_NAME : WP_LOG_TRIP_NAME;
        // Names are unique per map and list kind. For example, map ID 7 gives
        // "WaypointsWishTrip_7" or "WaypointsLogTrip_7".
        return prefix + MainEngineServiceParams.getInstance().getMapID();
    }

    /**
     * The new trip's ID is read after AddObject succeeds. On failure the -100 sentinel is
     * returned, which differs from getWPTripID's -1.
     */
    private static int createWPTripID(TripDataProvider provider, boolean isWishList)
    {
        int res = -100;
        Trip t = new Trip();
        t.SetName(getWPTripName(isWishList));
        t.SetKeyValue(TRIP_TYPE, WP_TRIP_VALUE);
        if (isWishList)
            t.SetKeyValue(WISH_LIST_WAYPOINTS, TRUE_STRING);

        boolean b = provider.AddObject(t);
        if (!b)
            Log.d(LOG, "Can't create Trip");
        else
            res = t.GetID();
        return res;
    }

    public static boolean isTripWP(Trip trip)
    {
        return trip.FindValue(TRIP_TYPE).equals(WP_TRIP_VALUE);
    }

    public static boolean isTripTrail(Trip trip)
    {
        return trip.FindValue(TRIP_TYPE).equals(TRAIL_VALUE);
    }

    public static boolean isTripWishList(Trip trip)
    {
        // A trip counts as a wish list either by its Published flag or by having Type2 set to
        // "Route".
        return trip.FindValue(WISH_LIST_KEY).equals(TRUE_STRING) ||
               trip.FindValue(TRIP_TYPE_2).equals(ROUTE_STRING);
    }

    public static boolean isActiveTrip(Trip trip)
    {
        return trip.FindValue(ACTIVE_LIST_KEY).equals(TRUE_STRING);
    }

    public static void setTrailType(Trip trip)
    {
        trip.SetKeyValue(TRIP_TYPE, TRAIL_VALUE);
    }

    public static void setTripType(Trip trip)
    {
        trip.SetKeyValue(TRIP_TYPE, TRIP_VALUE);
    }

    /**
     * A null provider is replaced by a new one. A provider passed in is left holding this trip's
     * track rows afterwards. Lengths, off-road values and completed counts are summed, and
     * difficulty keeps the maximum. A trip with no tracks returns length 0 and difficulty -1.
     */
    public static TripParameter getTripDetails(Trip curTrip, TrackDataProvider trackProvider)
    {
        if (trackProvider == null)
        {
            trackProvider = new TrackDataProvider();
        }
        TripParameter tripPar = new TripParameter();
        runGetTrailQuery(trackProvider, curTrip.GetID());
        int size = trackProvider.Size();
        // A single Track instance is refilled by every GetObject call, so nothing read from it may
        // be kept across iterations.
        Track tmp = new Track();
        for (int i = 0; i < size; i++)
        {
            trackProvider.GetObject(i, tmp);
            byte curTrailDifficulty = getTrailDifficulty(tmp);
            double curTrailLength = getTrailLength(tmp);
            // getTrailLength returns -1 when the stored tag cannot be parsed. For example, tracks
            // of 2.5, -1 and 4.0 sum to 6.5.
            tripPar.length += curTrailLength < 0.0 ? 0.0 : curTrailLength; // negative length counts as 0
            tripPar.magellanOffRoad += getTrailMagellanOffRoad(tmp);
            tripPar.completed += getTrailCompleted(tmp);
            if (curTrailDifficulty > tripPar.difficulty)
            {
                tripPar.difficulty = curTrailDifficulty;
            }
        }
        return tripPar;
    }

    /**
     * Writes the aggregated distance, off-road value and difficulty onto the trip, then saves it
     * through a new provider. The completed sum is not stored here. setTripType overwrites any
     * existing Type (for example Trail) with "Trip".
     */
    public static void updateTripParameters(Trip trip)
    {
        TrackDataProvider trackProvider = new TrackDataProvider();
        TripParameter par = getTripDetails(trip, trackProvider);
        trip.SetDistance(par.length);
        trip.SetKeyValue(OdUtils.MAGELLAN_OFFROAD_KEY, String.valueOf(par.magellanOffRoad));
        trip.SetDifficulty(String.valueOf(par.difficulty));

        setTripType(trip);

        TripDataProvider provider = new TripDataProvider();
        provider.SaveObject(trip);
    }

    /**
     * Returns the first track of the trip in the query's date order. Returns null, not an empty
     * Track, when the trip has none.
     */
    public static Track getTripTrack(int curTripID, TrackDataProvider provider)
    {
        if (provider == null)
        {
            provider = new TrackDataProvider();
        }
        runGetTrailQuery(provider, curTripID);
        Track res = new Track();
        if (provider.Size() > 0)
        {
            provider.GetObject(0, res);
        }
        else
        {
            res = null;
        }
        return res;
    }

    /**
     * A missing or non-numeric off-road tag is swallowed by the catch, so the track contributes 0.
     */
    private static int getTrailMagellanOffRoad(Track track)
    {
        int retValue = 0;

        try
        {
            String trailMagellanOffRoad = track.FindValue(OdUtils.MAGELLAN_OFFROAD_KEY);
            retValue = Integer.parseInt(trailMagellanOffRoad);
        }
        catch (Exception e)
        {
        }
        return retValue;
    }

    private static byte getTrailDifficulty(Track track)
    {
        String trailDifficulty = track.GetDifficulty();
        // Maps the difficulty string to a numeric id through UIUtils and narrows it to a byte,
        // which getTripDetails compares against its running maximum.
        return (byte) UIUtils.getDificultyIdByString(trailDifficulty);
    }

    public static boolean runGetTrailQuery(TrackDataProvider provider, int curTripID)
    {
        // Loads the tracks of one trip, sorted by date, into provider. Returns whether the query
        // ran. Callers here read Size() without checking that result.
        return provider.QueryObjects(TripContentList.GetQuery("tracks", "date", curTripID));
    }

    public static void fixBoundingBox(GeographicRect box, double epsilonDegreesLat, double epsilonDegreesLon)
    {
        // A box spanning a single point has zero size; widen it by the given epsilons.
        if (box.getLatMin() == box.getLatMax())
        {
            // latMin is read before it is changed, so both bounds derive from the original value.
            // For example, latitude 10 with epsilon 0.01 becomes 9.99 to 10.01.
            box.setLatMax(box.getLatMin() + epsilonDegreesLat);
            box.setLatMin(box.getLatMin() - epsilonDegreesLat);
        }
        if (box.getLongMin() == box.getLongMax())
        {
            box.setLongMax(box.getLongMin() + epsilonDegreesLon);
            box.setLongMin(box.getLongMin() - epsilonDegreesLon);
        }
    }

    /**
     * Scans the provider's mnemonic table by index to find the matching id. Returns "" when no
     * entry has that id.
     */
    public static String getMnemonicByID(WaypointDataProvider WPDataPr, int mnemId)
    {
        int count = WPDataPr.GetMnemCount();
        for (int i = 0; i < count; i++)
        {
            int id = WPDataPr.GetMnemIdByIdx(i);
            if (id == mnemId)
                return WPDataPr.GetMnemNameByIdx(i);
        }
        return "";
    }

    /**
     * Returns the first trip, by date order, whose Active tag is "True", or null when there is
     * none.
     */
    public static Trip getActiveTrip()
    {
        TripDataProvider tdp = new TripDataProvider();
        tdp.QueryObjects("SEARCH(TRIPS), SORT_BY(DATE), TAG(" + WPTrailTripManager.ACTIVE_LIST_KEY + "(True))");
        Trip trip = new Trip();
        if (tdp.Size() > 0)
        {
            tdp.GetObject(0, trip);
        }
        else
        {
            return null;
        }
        return trip;
    }

    public static void setTripActive(Trip trip, boolean value)
    {
        // Clearing stores "" rather than "False". Either way the trip no longer matches
        // getActiveTrip's Active(True) query.
        String trueFalse = value ? WPTrailTripManager.TRUE_STRING : "";
        trip.SetKeyValue(WPTrailTripManager.ACTIVE_LIST_KEY, trueFalse);
    }

    //waypoint wish list
    static public final String VISITED = "visited";

    /**
     * Both lookups must succeed and the owning trip must be a wish list before the visited mark is
     * recorded. Otherwise nothing is written and false is returned.
     */
    static public boolean makeWPVisited(int wpId)
    {
        WaypointInfo wpIn = new WaypointInfo();
        Trip trip = new Trip();
        boolean res = WaypointDataProvider.GetObjInfoById(wpId, wpIn) && TripDataProvider.GetObjectById(wpIn.GetTripId(), trip);
        res = res && isTripWishList(trip);
        if (res)
            return wpIn.RecordPublishedData(VISITED);
        return res;
    }

    static public int getWPVisited(WaypointInfo wp)
    {
        return wp.ReadPublishedData(VISITED);
    }

    //trail wish list
    static public final String COMPLETED = "completed";

    static public int getTrailCompleted(Track trail)
    {
        return trail.ReadPublishedData(COMPLETED);
    }

    static public int getTripCompleted(Trip trip)
    {
        return trip.ReadPublishedData(COMPLETED);
    }

    /**
     * Works only for tracks on wish-list trips. It first records completion on the track. A trail
     * trip is then recorded directly. Any other trip is raised until its completed value reaches
     * the lowest completed value among all its tracks, so the trip counts as done only as often as
     * its least-done track.
     */
    static public boolean makeTrailCompleted(int trackId)
    {
        boolean res = false;
        Track track = new Track();
        Trip trip = new Trip();
        if (TrackDataProvider.GetObjInfoById(trackId, track) &&
            TripDataProvider.GetObjectById(track.GetTripId(), trip) && isTripWishList(trip))
        {
            res = track.RecordPublishedData(COMPLETED);
            if (isTripTrail(trip))
            {
                if (res)
                    res = trip.RecordPublishedData(COMPLETED);
            }
            else
            {
                // update trip completed state
                TrackDataProvider trackPr = new TrackDataProvider();
                runGetTrailQuery(trackPr, trip.GetID());
                int size = trackPr.Size();
                if (size > 0)
                {
                    Track trackItem = new Track();
                    // Starts at MAX_VALUE so the first track's value always replaces it; size > 0
                    // guarantees at least one track.
                    int min = Integer.MAX_VALUE;
                    for (int i = 0; i < size; i++)
                    {
                        trackPr.GetObject(i, trackItem);
                        int curCompleted = trackItem.ReadPublishedData(COMPLETED);
                        if (curCompleted < min)
                            min = curCompleted;
                    }
                    int tripCompleted = trip.ReadPublishedData(COMPLETED);
                    // Assumes each RecordPublishedData call raises the value by one. For example,
                    // tracks at 3, 1 and 2 with the trip at 0 give min 1 and one record call.
                    // After res turns false, the loop keeps counting but records nothing more.
                    while (min > tripCompleted)
                    {
                        if (res)
                            res = trip.RecordPublishedData(COMPLETED);
                        tripCompleted++;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Copies the active vehicle ID from default shared preferences into the track's Vehicle tag.
     * The track is not saved, and it is left untouched when no vehicle is stored.
     */
    public static void setVehicleForTrail(Track track, Activity activity)
    {
        SharedPreferences Sp = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        String carId = Sp.getString(VehicleProfileListAdapter.ActiveVehiclePreferenceName, "");
        if (!carId.isEmpty())
            track.SetKeyValue("Vehicle", carId);
    }

    /**
     * Returns the provider already loaded with waypoints tagged TwitSync(False). Callers read the
     * rows from it.
     */
    public static WaypointDataProvider getNotTwitterSyncWPs()
    {
        WaypointDataProvider provider = new WaypointDataProvider();
        String internalQuery = ("search(waypoints), sort_by(date), tag(" + IS_TWITTER_SYNC +
                                "(" + FALSE_STRING + "))");
        provider.QueryObjects(internalQuery);
        return provider;
    }

    public static TrackDataProvider getNotInstagramSyncTrails()
    {
        TrackDataProvider provider = new TrackDataProvider();
        String internalQuery = ("search(tracks), sort_by(date), tag(" + UPDATE_INSTAGRAM +
                                "(" + FALSE_STRING + "))");
        provider.QueryObjects(internalQuery);
        return provider;
    }

    /**
     * Writes "True"/"False" so that getNotTwitterSyncWPs's False query can find the waypoint.
     * provider is used only when saveObject is true.
     */
    public static void setTwitterSync(Waypoint wp, boolean isSync, WaypointDataProvider provider, boolean saveObject)
    {
        wp.SetKeyValue(IS_TWITTER_SYNC, (isSync ? TRUE_STRING : FALSE_STRING));
        if (saveObject)
            provider.SaveObject(wp);
    }

    /**
     * Stores the attempt count as a decimal string. Like setTwitterSync, it saves only on request.
     */
    public static void setTwitterAttempt(Waypoint wp, long attemts, WaypointDataProvider provider, boolean saveObject)
    {
        wp.SetKeyValue(POST_TWITT_ATTEMPTS, String.valueOf(attemts));
        if (saveObject)
            provider.SaveObject(wp);
    }

    /**
     * Sets the Instagram flag that getNotInstagramSyncTrails queries for "False". When saving is
     * requested, a new track provider is created.
     */
    public static void setIntsagramUpdate(Track trail, boolean isSync, boolean saveObject)
    {
        trail.SetKeyValue(UPDATE_INSTAGRAM, (isSync ? TRUE_STRING : FALSE_STRING));
        if (saveObject)
        {
            TrackDataProvider trailProvider = new TrackDataProvider();
            trailProvider.SaveObject(trail);
        }
    }

    public static boolean isInstagramUpdate(Track trail)
    {
        return (trail.FindValue(UPDATE_INSTAGRAM).equals(TRUE_STRING));
    }

    public static boolean isTripSync(Trip trip)
    {
        // Matches the last path segment wrapped in separators, with / or \ accepted, and requires
        // the path to end with a separator.
        String mask = "[/\\\\][^/\\\\]+[/\\\\]$";
        Pattern pattern = Pattern.compile(mask);
        Matcher matcher = pattern.matcher(trip.GetPath());
        matcher.find();
        // The substring strips the two separators. For example, "/data/trips/abc/" matches
        // "/abc/", and "abc" is the id passed to the engine. The trip is synced when the engine
        // reports that it needs no synchronization.
        boolean res = !(EngineManager.getEngineManager().getEngine().getTrailDbSynchronization().
                tripNeedsSynchronization(trip.GetPath().substring(matcher.start() + 1, matcher.end() - 1)));
        return res;
    }

    /**
     * Caches the track's elevation figures as tags. Elevation change is narrowed to float before
     * it is written.
     */
    public static void saveElevation(Track track)
    {
        track.SetKeyValue(TRAIL_ELEVATION_MAX_KEY, Integer.toString(track.GetMaxAlt()));
        track.SetKeyValue(TRAIL_ELEVATION_MIN_KEY, Integer.toString(track.GetMinAlt()));
        track.SetKeyValue(TRAIL_ELEVATION_CHANGE_KEY, Float.toString((float)track.GetElevationChange()));
    }

    public static void saveRecordTime(Track track)
    {
        track.SetKeyValue(TRAIL_RECORDED_TIME, Integer.toString(track.GetRecTime()));
    }

    /**
     * Falls back to the live GetRecTime when the tag is absent or empty. Parsing through Double
     * accepts "12.0" as 12. An unparsable tag yields 0.
     */
    public static int getRecordTime(Track track)
    {
        String recordedTime = track.FindValue(TRAIL_RECORDED_TIME);
        int recordedTimeInt = 0;
        try
        {
            recordedTimeInt = recordedTime == null || recordedTime.isEmpty() ? track.GetRecTime() : Double.valueOf(recordedTime).intValue();
        }
        catch (NumberFormatException e)
        {
        }
        return recordedTimeInt;
    }

    public static void saveLength(Track track)
    {
        track.SetKeyValue(TRAIL_LENGTH_KEY, Double.toString(track.GetLength()));
    }

    /**
     * Prefers the cached Length tag and falls back to GetLength when the tag is empty. An
     * unparsable tag leaves the -1 default, which getTripDetails counts as 0.
     */
    public static double getTrailLength(Track track)
    {
        String length = track.FindValue(TRAIL_LENGTH_KEY);
        double lengthD = -1;
        try
        {
            lengthD = length == null || length.isEmpty() ? track.GetLength() : Double.valueOf(length);
        }
        catch (NumberFormatException e)
        {
        }
        return lengthD;
    }

    /**
     * Signals an elevation-change tag that is present but cannot be parsed as a float.
     */
    public static class IncorrectKeyValueException extends Exception
    {
    }

    /**
     * Unlike the other getters, which return a default on bad data, this one throws
     * IncorrectKeyValueException.
     */
    public static float getElevationChange(Track track) throws IncorrectKeyValueException
    {
        String elevationChange = track.FindValue(TRAIL_ELEVATION_CHANGE_KEY);
        try
        {
            return elevationChange == null || elevationChange.isEmpty() ? (float)track.GetElevationChange() : Float.valueOf(elevationChange);
        }
        catch (NumberFormatException e)
        {
            throw new IncorrectKeyValueException();
        }
    }

    /**
     * Duplicate check among waypoints not yet synced to Twitter. A match needs the social tag to
     * equal distance in decimal (1500 becomes "1500") and the destination name to equal destName,
     * with null treated as "".
     */
    public static boolean haveSameTwitterWaypoint(long distance, String destName)
    {
        WaypointDataProvider wptProv = WPTrailTripManager.getNotTwitterSyncWPs();
        int size = wptProv.Size();
        if (size > 0)
        {
            String twTag = Long.toString(distance);
            String twDestName = destName == null ? "" : destName;
            Waypoint wpt = new Waypoint();
            for (int n = 0; n < size; n++)
            {
                if (wptProv.GetObject(n, wpt) && wpt.FindValue(EditObjectData.SOCIAL_TAG).equals(twTag) &&
                        wpt.FindValue(EditObjectData.SOCIAL_DEST_NAME).equals(twDestName))
                {
                    return true;
                }
            }
        }
        return false;
    }

    // set address fields on the waypoint, without saving it
    public static boolean setAddress(Waypoint waypoint, String zip, String state, String city, String street, String houseNumber)
    {
        boolean result = false;
        if (waypoint != null)
        {
            waypoint.setZip(zip);
            waypoint.setState(state);
            waypoint.setCity(city);
            waypoint.setStreet(street);
            waypoint.setHouseNumber(houseNumber);

            // All five setters run even with null values. The result is true when at least one
            // field was given as non-null.
            result = zip != null ||
                     state != null ||
                     city != null ||
                     street != null ||
                     houseNumber != null;
        }
        return result;
    }

    // get address from wp
    public static String getAddress(Waypoint waypoint)
    {
        // Returns "" for a null waypoint. Otherwise the waypoint's fields are formatted by
        // combineToAdderssString.
        String address = "";
        if (waypoint != null)
        {
            String zip = waypoint.getZip();
            String state = waypoint.getState();
            String city = waypoint.getCity();
            String street = waypoint.getStreet();
            String houseNumber = waypoint.getHouseNumber();
            address = combineToAdderssString(zip, state, city, street, houseNumber);
        }
        return address;
    }

    // combine address fields to string
    public static String combineToAdderssString(String zip, String state, String city, String street, String houseNumber)
    {
        StringBuilder builder = new StringBuilder();

        // Each non-empty field is followed by its delimiter. For example, "12", "Main St",
        // "Springfield", "IL", "62701" gives "12 Main St, Springfield, IL 62701".
        appendIfValid(builder, houseNumber, " ");
        appendIfValid(builder, street, ", ");
        appendIfValid(builder, city, ", ");

        // The space after state is added only when a zip follows. Without a zip, state ends the
        // string with no delimiter. A trailing delimiter stays when later fields are empty, as in
        // "Springfield, " for a city alone.
        if (zip != null && zip.length() > 0)
        {
            appendIfValid(builder, state, " ");
            appendIfValid(builder, zip, "");
        }
        else
        {
            appendIfValid(builder, state, "");
        }

        return builder.toString();
    }

    // helper method. Here we add string to builder if it is valid.
    private static void appendIfValid(StringBuilder builder, String value, String delim)
    {
        // Null and empty values are skipped together with their delimiter.
        if (value != null && value.length() > 0)
        {
            builder.append(value);
            builder.append(delim);
        }
    }

    /**
     * Returns true for any non-null waypoint, even when phone is null.
     */
    public static boolean setPhone(Waypoint waypoint, String phone)
    {
        boolean result = false;
        if (waypoint != null)
        {
            waypoint.setPhone(phone);
            result = true;
        }
        return result;
    }

    public static String getPhone(Waypoint waypoint)
    {
        // Formats the stored number through PhoneNumberFormat, and returns "" for a null waypoint.
        return waypoint != null ? PhoneNumberFormat.stringForPhoneNumber(waypoint.getPhone()) : "";
    }

    // Checks whether the name is the default address waypoint name
    public static boolean isDefaultAddressName(String str_wp)
    {
        // The default address name is a single space. Calling equals on the constant makes a null
        // argument return false.
        return DEFAULT_ADDRESS_WAYPOINT_NAME.equals(str_wp);
    }

    public static boolean isDefaultAddressName(Waypoint wp_wp)
    {
        if (wp_wp != null)
            return isDefaultAddressName(wp_wp.GetName());
        return false;
    }

    /**
     * Replaces the default single-space name with a localized label, but only for ADDRESS-subtype
     * waypoints. Other names are returned unchanged.
     */
    public static final String getAddressWaypointName(Waypoint waypoint, Context context)
    {
        String name = waypoint.GetName();
        if (waypoint.getSubtype() == Waypoint.SubType.ADDRESS && isDefaultAddressName(name))
        {
            name = context.getString(R.string.ID_ADDRESS_1_TEXT);
        }
        return name;
    }

    public static IAddressComponents getAddressComponent(Waypoint waypoint)
    {
        // Adds the components in house number, street, city, state, zip order, passing through
        // whatever values the waypoint holds.
        MutableAddressComponents addrcomp = new MutableAddressComponents();

        addrcomp.addComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_HOUSE_NUMBER, waypoint.getHouseNumber());
        addrcomp.addComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_STREET, waypoint.getStreet());
        addrcomp.addComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_CITY, waypoint.getCity());
        addrcomp.addComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_STATE, waypoint.getState());
        addrcomp.addComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_ZIP, waypoint.getZip());

        return addrcomp;
    }

    /**
     * Accumulator for getTripDetails. difficulty starts at -1 so that any real track difficulty
     * replaces it, and it stays -1 when the trip has no tracks.
     */
    public static class TripParameter
    {
        public double length;
        public int completed;
        public int magellanOffRoad;
        public byte difficulty;

        public TripParameter()
        {
            length = 0;
            completed = 0;
            magellanOffRoad = 0;
            difficulty = -1;
        }

    }
}
