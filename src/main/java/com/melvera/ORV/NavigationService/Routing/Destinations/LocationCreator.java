/*
 * Turns navigation destinations (single points, waypoints, tracks, merged tracks and paths) into
 * lists of Location objects built through a LocationResolver. Each creator implements
 * ILocationCreator, and its chained builder setters such as vnAllowed, showBegin or routeType must
 * be called before createLocation, which picks between an off-road location carrying key/value
 * data and one or more network locations. Wrapper creators call another creator and put one extra
 * location in front of its list. Locations are tagged with marker keys, and the isLocation helpers
 * test only whether those keys are present.
 */
package com.melvera.ORV.NavigationService.Routing.Destinations;

import android.util.Log;

import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicDistance;
import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Outdoor.GeoPos;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackPoints;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LocationCreator {

    /**
     * Written as a pair by getLocationListVN on every via point except the last one.
     */
    public final static String KEY_DESTINATION_TYPE = "DestinationType";
    public final static String VALUE_HIDDEN = "HIDDEN_";

    /**
     * Marker keys: the values written in this class are always true, and isLocationVN,
     * isLocationP2P and isLocationTrack check only whether the key exists.
     */
    public static final String KEY_VN_LOCATION = "KEY_VN_LOCATION";
    public static final String KEY_P2P_LOCATION = "KEY_P2P_LOCATION";
    public static final String KEY_TRACK_LOCATION = "KEY_TRACK_LOCATION";

    /**
     * Wrappers call both methods on the creator they hold: createLocation for the list they extend
     * and getLocationName for the name of the location they add.
     */
    public static interface ILocationCreator {
        String getLocationName();
        List<Location> createLocation();
    }

    /**
     * A single coordinate target. Without vnAllowed it yields one off-road P2P location; with
     * vnAllowed it yields one network location flagged KEY_VN_LOCATION via routeToPoint.
     */
    public static class PointLocation implements ILocationCreator {
        private final LocationResolver locationResolver;
        private final double lat, lon;
        private final String name;
        private boolean showBegin;
        /**
         * Protected and false by default, so WaypointLocation's createLocation can read it to
         * choose its own branch.
         */
        protected boolean isVNAllowed = false;

        public PointLocation(LocationResolver locationResolver,
                             double lat, double lon, String name) {
            this.locationResolver = locationResolver;
            this.lat = lat;
            this.lon = lon;
            this.name = name;
        }

        public PointLocation(LocationResolver locationResolver,
                             GeoPos pos, String name) {
            this.locationResolver = locationResolver;
            this.lat = pos.lat;
            this.lon = pos.lon;
            this.name = name;
        }

        /**
         * Returns this so it can be chained with showBegin before createLocation.
         */
        public PointLocation vnAllowed(boolean vnAllowed) {
            isVNAllowed = vnAllowed;
            return this;
        }

        public PointLocation showBegin(boolean show) {
            showBegin = show;
            return this;
        }

        @Override
        public List<Location> createLocation() {
            List<Location> list;
            if (!isVNAllowed) {
                list = new LinkedList<>();
                final Location location = createP2PLocation(locationResolver,
                        lat, lon, name, showBegin);
                list.add(location);
            } else {
                // Passes true, so routeToPoint takes its network-location branch rather than
                // building a PointLocation again.
                list = routeToPoint(locationResolver, new GeoPos(lat,lon), name, true);
            }
            return list;
        }

        @Override
        public String getLocationName() {
          return name;
        }
    }

    /**
     * Reuses PointLocation for most waypoints by passing the waypoint's lat, lon and name to
     * super. Only ADDRESS-subtype waypoints with vnAllowed set are resolved differently, from
     * their address components.
     */
    public static class WaypointLocation extends PointLocation {
        /**
         * A separate copy of the resolver is kept because the parent's field is private.
         */
        private final LocationResolver locationResolver;
        private final Destinations.WaypointDestination waypoint;

        public WaypointLocation(LocationResolver locationResolver, Waypoint wpt) {
            super(locationResolver, wpt.GetLat(), wpt.GetLon(), wpt.GetName());
            this.locationResolver = locationResolver;
            this.waypoint = new Destinations.WaypointDestination(wpt);
        }

        public WaypointLocation(LocationResolver locationResolver, Destinations.WaypointDestination waypoint) {
            super(locationResolver, waypoint.getEntity().GetLat(), waypoint.getEntity().GetLon(), waypoint.getName());
            this.locationResolver = locationResolver;
            this.waypoint = waypoint;
        }

        /**
         * Overridden with a covariant return so a chain that starts with showBegin keeps the
         * WaypointLocation type.
         */
        public WaypointLocation showBegin(boolean show) {
            super.showBegin(show);
            return this;
        }

        /**
         * Declared to return PointLocation, so calls chained after it see only PointLocation's
         * methods.
         */
        public PointLocation vnAllowed(boolean vnAllowed) {
            super.vnAllowed(vnAllowed);
            return this;
        }

        @Override
        public List<Location> createLocation() {
            List<Location> list;
            // Both conditions must hold for the address branch; a non-address waypoint with VN
            // allowed still goes to super, which then calls routeToPoint.
            if (!isVNAllowed || waypoint.getEntity().getSubtype() != Waypoint.SubType.ADDRESS) {
                list = super.createLocation();
            } else {
                final IAddressComponents addr = WPTrailTripManager.getAddressComponent(waypoint.getEntity());
                // No pairs are added to the writer, so this location carries no KEY_VN_LOCATION
                // marker and isLocationVN reports false for it.
                final Location loc = locationResolver.createNetworkLocation(
                        waypoint.getPosition().toGeographicCoord(), addr,
                        KeyValue.Writer.createAutoReleasable().getPairs());
                list = new ArrayList<>(1);
                list.add(loc);
            }
            return list;
        }
    }

    /**
     * Produces one off-road location describing the whole linear destination, tagged as a track.
     * The reversal flag starts from the destination's own isReversed value.
     */
    public static class TrackLocation implements ILocationCreator {
        protected final LocationResolver locationResolver;
        protected final Destinations.ILinearDestination track;
        protected String name;
        protected boolean isReversed = false;
        protected boolean isStartPassed = false;
        protected int lastTrailPointIndex = -1;
        protected double waypointLat = 0f;
        protected double waypointLon = 0f;

        public TrackLocation(LocationResolver locationResolver,
                             Destinations.ILinearDestination track) {
            this.locationResolver = locationResolver;
            this.track = track;
            this.isReversed = track.isReversed();
            // A null name makes getLocationName fall back to the destination's own name; setName
            // overrides it.
            name = null;
        }

        public TrackLocation waypoint(double lat, double lon) {
            waypointLat = lat;
            waypointLon = lon;
            return this;
        }

        public TrackLocation setReversed(boolean isReversed) {
            this.isReversed = isReversed;
            return this;
        }

        public TrackLocation startPassed(boolean isPassed) {
            this.isStartPassed = isPassed;
            return this;
        }

        public TrackLocation lastTrailPointIndex(int index) {
            this.lastTrailPointIndex = index;
            return this;
        }

        public TrackLocation setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public List<Location> createLocation() {
            // markAsTrack is true here, so the result carries KEY_TRACK_LOCATION and
            // isLocationTrack accepts it.
            return getLocationListAlongLinearDestination(locationResolver, track, getLocationName(), true);
        }

        @Override
        public String getLocationName() {
            return (name == null) ? track.getName() : name;
        }
    }

    /**
     * Same as TrackLocation but for a merged destination, whose parts are encoded one after
     * another into a single off-road location.
     */
    public static class MergedTrackLocation implements ILocationCreator {
        protected final LocationResolver locationResolver;
        protected final Destinations.MergedLinearDestination track;
        protected String name;

        public MergedTrackLocation(LocationResolver locationResolver,
                                   Destinations.MergedLinearDestination track) {
            this.locationResolver = locationResolver;
            this.track = track;
            name = null;
        }

        public MergedTrackLocation setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public List<Location> createLocation() {
            return getLocationListAlongMergedLinearDestination(locationResolver, track, getLocationName(), true);
        }

        @Override
        public String getLocationName() {
            return (name == null) ? track.getName() : name;
        }
    }

    /**
     * routeType selects the target: the whole path, its start position, or its finish position.
     * Any value other than the three constants leaves the result null.
     */
    public static class PathLocation extends TrackLocation {
        public final static int ROUTE_TO_START = 0;
        public final static int ROUTE_TO_END = 1;
        public final static int ROUTE_ALONG = 2;

        private int routeType = ROUTE_ALONG;
        /**
         * Separate from PointLocation's flag and false by default, so only vnAllowed on this class
         * affects the start and end branches.
         */
        private boolean isVNAllowed = false;

        public PathLocation(Destinations.ILinearDestination track, LocationResolver locationResolver) {
            super(locationResolver, track);
        }

        public PathLocation vnAllowed(boolean allowed) {
            isVNAllowed = allowed;
            return this;
        }

        public PathLocation routeType(int type) {
            routeType = type;
            return this;
        }

        public PathLocation setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public List<Location> createLocation() {
            List<Location> list = null;

            if (routeType == ROUTE_ALONG) {
                // Unlike TrackLocation, markAsTrack is false here, so the location is not tagged
                // with KEY_TRACK_LOCATION.
                list = getLocationListAlongLinearDestination(locationResolver, track, getLocationName(), false);
            } else if (routeType == ROUTE_TO_START) {
                list = routeToPoint(locationResolver, track.getStartPosition(), getLocationName(), isVNAllowed);
            } else if (routeType == ROUTE_TO_END) {
                // Copied so that appending the finish position below does not change the list the
                // destination returned.
                List<GeoPos> viapoints = (track.getViaPoints() != null) ? new ArrayList<>(track.getViaPoints()) : null;
                // Example: three via points with VN allowed become four once the finish is
                // appended, cleanup trims the ones already passed, and each remaining point
                // becomes a network location. With no via points, or VN off, only the finish is
                // targeted.
                if (viapoints != null && viapoints.size() > 0 && isVNAllowed) {
                    viapoints.add(track.getFinishPosition());
                    // Null is passed for the position argument; the helper reads the current
                    // location from the engine itself.
                    viapoints = cleanupViapointsList(viapoints, null);
                    list = getLocationListVN(locationResolver, viapoints, getLocationName());
                } else {
                    list = routeToPoint(locationResolver, track.getFinishPosition(), getLocationName(), isVNAllowed);
                }
            }

            return list;
        }

        @Override
        public String getLocationName() {
            return (name == null) ? track.getName() : name;
        }
    }

    /**
     * Mirrors PathLocation for merged destinations, with the same three route types and the same
     * VN and via-point handling.
     */
    public static class MergedPathLocation extends MergedTrackLocation {
        public final static int ROUTE_TO_START = 0;
        public final static int ROUTE_TO_END = 1;
        public final static int ROUTE_ALONG = 2;

        private int routeType = ROUTE_ALONG;
        private boolean isVNAllowed = false;

        public MergedPathLocation(LocationResolver locationResolver, Destinations.MergedLinearDestination track) {
            super(locationResolver, track);
        }

        public MergedPathLocation setName(String name) {
            this.name = name;
            return this;
        }

        public MergedPathLocation vnAllowed(boolean allowed) {
            isVNAllowed = allowed;
            return this;
        }

        public MergedPathLocation routeType(int type) {
            routeType = type;
            return this;
        }

        @Override
        public List<Location> createLocation() {
            List<Location> list = null;

            if (routeType == ROUTE_ALONG) {
                list = getLocationListAlongMergedLinearDestination(locationResolver, track, getLocationName(), false);
            } else if (routeType == ROUTE_TO_START) {
                list = routeToPoint(locationResolver, track.getStartPosition(), getLocationName(), isVNAllowed);
            } else if (routeType == ROUTE_TO_END) {
                // Copied for the same reason as in PathLocation: appending the finish must not
                // alter the destination's own via-point list.
                List<GeoPos> viapoints = new ArrayList<>(track.getViaPoints());
                if (viapoints != null && viapoints.size() > 0 && isVNAllowed) {
                    viapoints.add(track.getFinishPosition());
                    viapoints = cleanupViapointsList(viapoints, null);
                    list = getLocationListVN(locationResolver, viapoints, getLocationName());
                } else {
                    list = routeToPoint(locationResolver, track.getFinishPosition(), getLocationName(), isVNAllowed);
                }
            }

            return list;
        }
    }

    /**
     * Puts a VN-flagged network location in front of the wrapped creator's list. It starts at a
     * reserved start position when one is stored, otherwise at the first location's position. The
     * wrapped list must not be empty, because element 0 is read unconditionally.
     */
    public static class VehicleRouteWrapperLocation implements ILocationCreator {
        private final LocationResolver locationResolver;
        private final ILocationCreator creator;

        public VehicleRouteWrapperLocation(ILocationCreator creator, LocationResolver locationResolver) {
            this.locationResolver = locationResolver;
            this.creator = creator;
        }

        @Override
        public List<Location> createLocation() {
            final List<Location> locations = creator.createLocation();
            List<Location> newLocations = new ArrayList<>(locations.size() + 1);

            // Reads the string stored under the reserved start key at index 0 of the first
            // location.
            final String val = locations.get(0).valueForKeyAtIndex("ORVReservedStartPosition", 0L);
            final GeographicCoord cord;
            // Both a missing or empty value and an unparsable one fall back to the first
            // location's own position, so a coordinate is always found.
            if (val == null || val.isEmpty()) {
                cord = locations.get(0).getPosition();
            } else {
                GeoPos pos = GeoPos.parce(val);
                if (pos != null) {
                    cord = pos.toGeographicCoord();
                } else {
                    cord = locations.get(0).getPosition();
                }
            }

            final Location locTrailHead = locationResolver.createNetworkLocation(
                    cord, creator.getLocationName(),
                    KeyValue.Writer.createAutoReleasable().add("KEY_VN_LOCATION", true).getPairs());
            newLocations.add(locTrailHead);
            newLocations.addAll(locations);
            return newLocations;
        }

        @Override
        public String getLocationName() {
            return creator.getLocationName();
        }
    }

    /**
     * Puts a P2P off-road location at the first wrapped location's position in front of the list,
     * named after the wrapped creator. This also requires a non-empty wrapped list.
     */
    public static class P2PWrapperLocation implements ILocationCreator {
        private final LocationResolver locationResolver;
        private final ILocationCreator creator;

        public P2PWrapperLocation(ILocationCreator creator, LocationResolver locationResolver) {
            this.locationResolver = locationResolver;
            this.creator = creator;
        }

        @Override
        public List<Location> createLocation() {
            final List<Location> locations = creator.createLocation();
            List<Location> newLocations = new ArrayList<>(locations.size() + 1);

            GeographicCoord cord = locations.get(0).getPosition();
            newLocations.add(createP2PLocation(locationResolver,
                    cord.getLatitude(), cord.getLongitude(), getLocationName(), false));

            newLocations.addAll(locations);
            return newLocations;
        }

        @Override
        public String getLocationName() {
            return creator.getLocationName();
        }
    }

    /**
     * With VN allowed, returns a one-element list holding a network location flagged
     * KEY_VN_LOCATION. Otherwise it delegates to a fresh PointLocation, whose vnAllowed flag is
     * false, so the result is one P2P off-road location.
     */
    public static final List<Location> routeToPoint(LocationResolver locationResolver,
                                                    GeoPos viapoint, final String locationName,
                                                    boolean isVNAllowed) {
        List<Location> list;

        if (isVNAllowed) {
            list = new ArrayList<>();

            final Location locTrailEnd = locationResolver.createNetworkLocation(
                    viapoint.toGeographicCoord(), locationName,
                    KeyValue.Writer.createAutoReleasable().add(KEY_VN_LOCATION, true).getPairs());

            list.add(locTrailEnd);
        } else {
            final ILocationCreator creator = new PointLocation(locationResolver,
                    viapoint.lat, viapoint.lon, locationName);
            list = creator.createLocation();
        }

        return list;
    }

    private static final List<Location> routeToPoint(LocationResolver locationResolver,
                                                     List<GeoPos> viapoints, final String locationName,
                                                     boolean isVNAllowed) {
        List<Location> list = null;

        if (!isVNAllowed) {
            list = null;
        }

        return list;
    }

    /**
     * The location is created at coordinate (0,0); the real coordinates travel in the key/value
     * pairs as a two-point track and a start-position string, along with the name and the P2P
     * marker.
     */
    private static Location createP2PLocation(LocationResolver locationResolver,
                                              double lat, double lon,
                                              final String name, boolean showBegin) {
        final GeographicCoord pos = new GeographicCoord(0f, 0f);
        final KeyValue.Writer keyValues = KeyValue.Writer.createAutoReleasable();
        // The second point is offset by 0.00001 degrees on both axes, so the track has two
        // distinct points. For example, lat 45.0 and lon 7.0 give a second point at 45.00001,
        // 7.00001.
        keyValues.add(TrackPoints.create().add(lat, lon).add(lat+ 0.00001, lon+ 0.00001));
        keyValues.add(KeyValue.KEY_DEST_NAME, name);
        keyValues.add(KeyValue.KEY_START_POS, GeoPos.writeToString(lat, lon));
        keyValues.add(KEY_P2P_LOCATION, true);
        return locationResolver.createOffroadLocation(pos, keyValues.getPairs());
    }

    /**
     * Builds one network location per via point, all with the same name and all flagged VN. Every
     * point except the last is also marked hidden. For example, three points give two hidden
     * locations followed by one plain one. An empty input gives an empty list.
     */
    public static List<Location> getLocationListVN(LocationResolver locationResolver,
                                                   List<GeoPos> viapoints, final String name){
        Location loca;
        List<Location> list = new ArrayList<>(viapoints.size());
        int n;
        Log.d("Locations", "Viapoints count = " + viapoints.size() + " name = " + name);
        for (n=0; n<viapoints.size(); n++) {
            // A new writer is made for each point so the hidden pair written for earlier points is
            // never carried into the last one.
            KeyValue.Writer keyValues = KeyValue.Writer.createAutoReleasable();
            if(n<viapoints.size() - 1) {
                keyValues.add(KEY_DESTINATION_TYPE, VALUE_HIDDEN);
                keyValues.add(KEY_VN_LOCATION,true);
               loca =  locationResolver.createNetworkLocation(
                        viapoints.get(n).toGeographicCoord(), name, keyValues.getPairs());
                list.add(loca);
                Log.d("Locations", Integer.toString(n) + ". " + viapoints.get(n).toString());
            } else {
                keyValues.add(KEY_VN_LOCATION,true);
                loca =  locationResolver.createNetworkLocation(
                        viapoints.get(n).toGeographicCoord(), name, keyValues.getPairs());
                list.add(loca);
                Log.d("Locations", Integer.toString(n) + ". " + viapoints.get(n).toString());
            }
        }
        return list;
    }

    /**
     * Returns null when the resolver is null; otherwise it returns a one-element list holding an
     * off-road location. The location's position is (0,0), and the track geometry and details are
     * carried in key/value pairs.
     */
    public static List<Location> getLocationListAlongLinearDestination(LocationResolver locationResolver,
                                                                       Destinations.ILinearDestination destination,
                                                                       final String name, boolean markAsTrack) {
        List<Location> locations;

        if (locationResolver == null) {
            locations = null;
        } else {
            final KeyValue.Writer keyValues = KeyValue.Writer.createAutoReleasable();

            // Active track destinations are tested first and use the generic linear filler; only
            // other TrackDestination instances are encoded from their Track entity with their
            // reversal flag.
            if (destination instanceof Destinations.ActiveTrackDestination) {
                OdTrackSegment.fillLinearDestinationData(keyValues, destination, 0);
            } else {
                if (destination instanceof Destinations.TrackDestination) {
                    Destinations.TrackDestination trackDest = (Destinations.TrackDestination) destination;
                    Track track = trackDest.getEntity();
                    OdTrackSegment.fillTrackData(keyValues, track, destination.isReversed(), 0);
                } else {
                    OdTrackSegment.fillLinearDestinationData(keyValues, destination, 0);
                }
            }

            // Added after the geometry so name, id, reversal and endpoints are written for every
            // destination type.
            fillStandardLinearDesiDetails(keyValues, destination, name);

            GeographicCoord pos = new GeographicCoord(0f, 0f);
            if (markAsTrack) {
                keyValues.add(KEY_TRACK_LOCATION, true);
            }
            Location location = locationResolver.createOffroadLocation(pos, keyValues.getPairs());

            locations = new LinkedList<>();
            locations.add(location);
        }
        return locations;
    }


    /**
     * Encodes every part of a merged destination into one writer. The index returned by
     * fillTrackData is passed into the next call, so consecutive tracks continue the numbering.
     * Returns null when the resolver is null.
     */
    public static List<Location> getLocationListAlongMergedLinearDestination(LocationResolver locationResolver,
                                                                             Destinations.MergedLinearDestination mergedDest,
                                                                             final String name, boolean markAsTrack) {
        List<Location> locations;

        if (locationResolver == null) {
            locations = null;
        } else {
            final KeyValue.Writer keyValues = KeyValue.Writer.createAutoReleasable();

            Integer index = 0;
            List<Destinations.ILinearDestination> destinations = mergedDest.getList();
            for (Destinations.ILinearDestination destination : destinations) {
                if (destination instanceof Destinations.TrackDestination) {
                    Destinations.TrackDestination trackDest = (Destinations.TrackDestination) destination;
                    Track track = trackDest.getEntity();
                    // The merged destination's reversal flag is applied to each track, not a
                    // per-part flag.
                    index = OdTrackSegment.fillTrackData(keyValues, track, mergedDest.isReversed(), index);
                } else {
                    OdTrackSegment.fillLinearDestinationData(keyValues, destination, index);
                }
            }

            // Standard details come from the merged destination as a whole, not from its parts.
            fillStandardLinearDesiDetails(keyValues, mergedDest, name);

            GeographicCoord pos = new GeographicCoord(0f, 0f);
            if (markAsTrack) {
                keyValues.add(KEY_TRACK_LOCATION, true);
            }
            Location location = locationResolver.createOffroadLocation(pos, keyValues.getPairs());

            locations = new LinkedList<>();
            locations.add(location);
        }
        return locations;
    }

    /**
     * Only the presence of the key is checked, not its value.
     */
    public static boolean isLocationTrack(Location location) {
        return location.doesKeyExist(KEY_TRACK_LOCATION);
    }

    public static boolean isLocationVN(Location location) {
        return location.doesKeyExist(KEY_VN_LOCATION);
    }

    public static boolean isLocationP2P(Location location) {
        return location.doesKeyExist(KEY_P2P_LOCATION);
    }

    /**
     * Writes the shared fields every linear location carries: name, id, reversal flag, and start
     * and finish positions taken from the destination.
     */
    private static void fillStandardLinearDesiDetails(KeyValue.Writer keyValues,
                                               Destinations.ILinearDestination dest, final String name) {
        Log.d("Locations", "fillStandardLinearDesiDetails name: " + name + " id: " + dest.getId());
        GeoPos routeStart = dest.getStartPosition();
        GeoPos routeFinish = dest.getFinishPosition();

        keyValues.add(KeyValue.KEY_DEST_NAME, name);
        keyValues.add(KeyValue.KEY_TRAIL_ID, dest.getId());
        keyValues.add(KeyValue.KEY_TRACK_REVERSED, dest.isReversed());

        keyValues.add(KeyValue.KEY_START_POS, routeStart);
        keyValues.add(KeyValue.KEY_FINISH_POS, routeFinish);
    }

    /**
     * Drops the via points up to and including the one closest to the current engine location,
     * keeping the order of the rest. The last point always survives, so a non-empty input gives a
     * non-empty output; an empty input fails when the last element is read.
     */
    private static List<GeoPos> cleanupViapointsList(List<GeoPos> viaPoints, GeographicCoord position){
        String msg = "";
        List<GeoPos> resultlist;
        GeographicCoord currentLocation;

        currentLocation = UIUtils.getCurrentLocation(EngineManager.getEngineManager().getEngine());

        GeoPos point;
        int n=0, counter = 0, minIndex = 0;
        double distance = 0;
        // Starting threshold: if no point is closer than 30000 by calculateSphericalDistance,
        // minIndex stays 0 and only the first point is dropped.
        double mindistance = 30000;

        // find the via point closest to the current location
        for(n=0;n<viaPoints.size();n++) {
            point = viaPoints.get(n);
            distance = GeographicDistance.calculateSphericalDistance(currentLocation, point.toGeographicCoord());
            if(distance < mindistance) {
                mindistance = distance;
                minIndex = n;
            }
        }

        // keep only the points after the closest one; at least the last point remains
        if(minIndex < viaPoints.size() - 1) {
            resultlist = new ArrayList<>(viaPoints.size() - minIndex);

            // Walks backwards and inserts at the front to keep the original order. Example: A, B,
            // C, D with B closest (minIndex 1) gives C, D; with D closest the else branch keeps
            // just D.
            for(n=viaPoints.size() - 1;n>minIndex;n--){
                resultlist.add(0, viaPoints.get(n));
            }
        } else {
            resultlist = new ArrayList<>();
            resultlist.add(viaPoints.get(viaPoints.size() - 1));
        }

        // The log lists the input and output points with their positions, plus the chosen index
        // and distance, for tracing which via points were dropped.
        for(GeoPos pnt : viaPoints) msg+=counter++ + ". " + pnt.toString() + "; ";
        Log.d("cleanupViapointsList", "------------------------------------------------");
        Log.d("cleanupViapointsList", "in : " + msg);

        msg = "";
        counter = 0;
        for(GeoPos pnt : resultlist) msg+=counter++ + ". " + pnt.toString() + "; ";
        Log.d("cleanupViapointsList", "out: " + msg);
        Log.d("cleanupViapointsList", "minIndex: " + minIndex);
        Log.d("cleanupViapointsList", "minDistance: " + mindistance);

        return resultlist;
    }
}
