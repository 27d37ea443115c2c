/*
 * Turns route destinations into segment objects that choose which engine Locations to send for
 * routing and track arrival progress. The static get factory picks a segment class by destination
 * type and by whether it is a MergedLinearDestination, passing the neighbouring next and previous
 * destinations. Each segment's constructor sets isReached by whether the destination lies within
 * COMPLEX_ROUTE_NEEDED_DISTANCE of the previous destination's end, or of the current location when
 * there is none. getLocations then builds locations differently for reached and unreached
 * segments, and handleArrived advances the reached and finished flags.
 */
package com.melvera.ORV.NavigationService.Routing.RouteController;

import android.util.Log;

import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.EntityType;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IDestination;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.ILinearDestination;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.MergedLinearDestination;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.PathDestination;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.TrackDestination;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.WaypointDestination;
import com.melvera.ORV.NavigationService.Routing.Destinations.LocationCreator.ILocationCreator;
import com.melvera.ORV.NavigationService.Routing.Destinations.LocationCreator.MergedPathLocation;
import com.melvera.ORV.NavigationService.Routing.Destinations.LocationCreator.PointLocation;
import com.melvera.ORV.NavigationService.Routing.Destinations.LocationCreator.WaypointLocation;
import com.melvera.ORV.NavigationService.Routing.Destinations.SearchDestinations.SearchResultDestinationBase;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicDistance;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Outdoor.GeoPos;
import com.quanotra.EML.Searching.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class Segment {
    private static final String LOG_TAG = "Segments";
    /**
     * Compared inclusively with the spherical distance in isDestinationNearPosition; a destination
     * at most this far away counts as reached.
     */
    private static final double COMPLEX_ROUTE_NEEDED_DISTANCE = 55.0;

    public interface IRouteSegment {
        public List<Location> getLocations(boolean bAddToRoute, LocationResolver locationResolver);
        public void handleArrived();
        public boolean isReached();
        public boolean isFinished();
        public IDestination getDestination();
    }

    /**
     * Shortcut for a segment with no neighbours; for a SPECIAL destination this means it is marked
     * arrived immediately.
     */
    public static IRouteSegment get(IDestination curr) {
        return get(curr, null, null);
    }

    /**
     * curr must not be null since its type is read first; returns null for any type other than
     * TRACK, PATH, WAYPOINT, SPECIAL, STREET or HOUSE, and a non-routable curr makes the segment
     * constructor throw IllegalArgumentException.
     */
    public static IRouteSegment get(IDestination curr, IDestination next, IDestination prev) {
        IRouteSegment destination = null;

        // A MergedLinearDestination of type TRACK or PATH gets the merged segment class; any other
        // destination of those types gets the plain one.
        if (curr.getType() == EntityType.TRACK) {
            if (curr instanceof MergedLinearDestination) {
                destination = new MergedTrackSegment(curr, next, prev);
            } else {
                destination = new TrackSegment(curr, next, prev);
            }
        } else if (curr.getType() == EntityType.PATH) {
            if (curr instanceof MergedLinearDestination) {
                destination = new MergedPathSegment(curr, next, prev);
            } else {
                destination = new PathSegment(curr, next, prev);
            }
        } else if (curr.getType() == EntityType.WAYPOINT) {
            destination = new WaypointSegment(curr, next, prev);
        } else if (curr.getType() == EntityType.SPECIAL) {
            // Both branches pass curr in place of next; when nothing follows, the one-step
            // handleArrived of SimplePointSegment marks it reached and finished at once.
            if (next == null) {
                destination = new SimplePointSegment(curr, curr, prev);
                destination.handleArrived();
            } else {
                destination = new SimplePointSegment(curr, curr, prev);
            }
        } else if ((curr.getType() == EntityType.STREET) || (curr.getType() == EntityType.HOUSE)) {
            // STREET and HOUSE destinations must be SearchResultDestinationBase instances, since
            // SearchAddressSegment reads their search entity.
            destination = new SearchAddressSegment(curr, next, prev);
        }
        return destination;
    }

    /**
     * With a null pos the current location from UIUtils is used. Example: a distance of 40 gives
     * true and 60 gives false; exactly 55 also gives true.
     */
    private static boolean isDestinationNearPosition(IDestination currDest, GeoPos pos) {
        GeographicCoord coordPos = null;

        if (pos == null) {
            coordPos = UIUtils.getCurrentLoaction();
        } else {
            coordPos = pos.toGeographicCoord();
        }
        // The destination's getPosition is measured, not its start or finish, even for linear
        // destinations.
        double dist = GeographicDistance.calculateSphericalDistance(coordPos, currDest.getPosition().toGeographicCoord());
        Log.e("Segments.RouteSegmentBase", "isDestinationNearPosition() distance = " + dist);
        return dist <= COMPLEX_ROUTE_NEEDED_DISTANCE;
    }

    /**
     * Holds the current, next and previous destinations as the segment's destination type T plus
     * the reached and finished flags shared with subclasses.
     */
    public static abstract class RouteSegmentBase<T extends IDestination> implements IRouteSegment {
        protected final T destination;
        protected final T nextDestination;
        protected final T prevDestination;
        /**
         * Set from distance in updateReached and by handleArrived; track and path getLocations
         * branch on it.
         */
        protected boolean isReached;
        /**
         * Reset to false by each track and path getLocations call; set true by handleArrived.
         */
        protected boolean isFinished;

        /**
         * curr must be non-null and routable or IllegalArgumentException is thrown; next and prev
         * may be null. updateReached runs last, so a subclass constructor already sees isReached
         * after super returns.
         */
        @SuppressWarnings("unchecked")
        public RouteSegmentBase(IDestination curr, IDestination next, IDestination prev) {
            this.isReached = false;
            this.isFinished = false;
            if (curr == null) {
                throw new IllegalArgumentException("Destination must not be null");
            }
            if (!curr.isRoutable()) {
                throw new IllegalArgumentException("Destination must be routable");
            }
            try {
                this.destination = (T) curr;
            } catch (ClassCastException e) {
                throw new IllegalArgumentException("Destination must be a vaild type");
            }
            if (next != null) {
                try {
                    this.nextDestination = (T) next;
                } catch (ClassCastException e) {
                    throw new IllegalArgumentException("Next destination must be a vaild type");
                }
            } else {
                nextDestination = null;
            }
            if (prev != null) {
                try {
                    this.prevDestination = (T) prev;
                } catch (ClassCastException e) {
                    throw new IllegalArgumentException("Previous destination must be a vaild type");
                }
            } else {
                prevDestination = null;
            }
            updateReached();
        }

        /**
         * For a linear previous destination the distance is taken from its finish position,
         * otherwise from its position; with no previous destination, from the current location.
         */
        protected void updateReached() {
            Log.e("Segments.RouteSegmentBase", "updateReached() current = " + destination.getName() + " pos = " + destination.getPosition());
            if (prevDestination != null) {
                Log.e("Segments.RouteSegmentBase", "updateReached() previous = " + prevDestination.getName() + " pos = " + prevDestination.getPosition());
                if (prevDestination instanceof ILinearDestination) {
                    isReached = isDestinationNearPosition(destination, ((ILinearDestination) prevDestination).getFinishPosition());
                } else {
                    isReached = isDestinationNearPosition(destination, prevDestination.getPosition());
                }
            } else {
                Log.e("Segments.RouteSegmentBase", "updateReached() previous = null pos = null");
                isReached = isDestinationNearPosition(destination, null);
            }
            Log.e("Segments.RouteSegmentBase", "updateReached() " + destination.getName() + " isReached = " + isReached);
       }

        @Override
        public boolean isReached() {
            return isReached;
        }

        @Override
        public boolean isFinished() {
            return isFinished;
        }

        /**
         * Two-step progression: a segment not yet reached becomes reached on the first call and
         * finished on the next, while one already reached at creation finishes on the first call.
         * Point-like subclasses override this to finish in one call.
         */
        @Override
        public void handleArrived() {
            if (!isReached) {
                Log.e("Segments.RouteSegmentBase", "handleArrived() " + destination.getName() + "  set reached");
                isReached = true;
                isFinished = false;
            } else {
                Log.e("Segments.RouteSegmentBase", "handleArrived() " + destination.getName() + "  set finished");
                isFinished = true;
            }
        }

        @Override
        public IDestination getDestination() {
            return destination;
        }

        /**
         * Null when there is no next destination, so the location creators then get a null name.
         */
        protected String getNextDestName() {
            return nextDestination != null ? nextDestination.getName() : null;
        }
    }

    public static class TrackSegment extends RouteSegmentBase<TrackDestination> {
        public TrackSegment(IDestination curr, IDestination next, IDestination prev) {
            super(curr, next, prev);
            Log.e("Segments.TrackSegment", "Created " + destination.getName());
        }

        /**
         * Unreached: returns a single network location at the track start named after the track
         * when bAddToRoute, else a PointLocation there, so the route ends where the track begins.
         * Reached: the track's own location creator is used, named after the next destination.
         * isFinished is reset to false in both cases.
         */
        @Override
        public List<Location> getLocations(boolean bAddToRoute, LocationResolver locationResolver) {
            ILocationCreator track = null;
            if (!isReached) {
                Log.e("Segments.TrackSegment", "getLocations() " + destination.getName() + " not reached, vnAllowed = " + bAddToRoute);
                isFinished = false;
                destination.getLocationCreator(locationResolver);
                if (bAddToRoute) {
                    List<Location> locations = new ArrayList<Location>();
                    Location loc = locationResolver.createNetworkLocation(destination.getStartPosition().toGeographicCoord(), destination.getName());
                    locations.add(loc);
                    return locations;
                } else {
                    track = new PointLocation(locationResolver, destination.getStartPosition(), destination.getName());
                }
            } else {
                Log.e("Segments.TrackSegment", "getLocations() " + destination.getName() + " reached, vnAllowed = " + bAddToRoute);
                isFinished = false;
                track = destination.getLocationCreator(locationResolver).setName(getNextDestName());
            }
            return track.createLocation();
         }
    }

    public static class MergedTrackSegment extends RouteSegmentBase<MergedLinearDestination> {
        public MergedTrackSegment(IDestination curr, IDestination next, IDestination prev) {
            super(curr, next, prev);
            Log.e("Segments.MergedTrackSegment", "Created " + destination.getName());
        }

        /**
         * Same choices as TrackSegment.getLocations, applied to the merged destination's start
         * position and location creator.
         */
        @Override
        public List<Location> getLocations(boolean bAddToRoute, LocationResolver locationResolver) {
            ILocationCreator calc = null;
            if (!isReached) {
                Log.e("Segments.MergedTrackSegment", "getLocations() " + destination.getName() + " not reached, vnAllowed = " + bAddToRoute);
                isFinished = false;
                destination.getLocationCreator(locationResolver);
                if (bAddToRoute) {
                    List<Location> locations = new ArrayList<Location>();
                    Location loc = locationResolver.createNetworkLocation(destination.getStartPosition().toGeographicCoord(), destination.getName());
                    locations.add(loc);
                    return locations;
                } else {
                    calc = new PointLocation(locationResolver, destination.getStartPosition(), destination.getName());
                }
            } else {
                Log.e("Segments.MergedTrackSegment", "getLocations() " + destination.getName() + " reached, vnAllowed = " + bAddToRoute);
                isFinished = false;
                calc = destination.getLocationCreator(locationResolver).setName(getNextDestName());
            }
            return calc.createLocation();
        }
    }

    public static class PathSegment extends RouteSegmentBase<PathDestination>{
        public PathSegment(IDestination curr, IDestination next, IDestination prev) {
            super(curr, next, prev);
            Log.e("Segments.PathSegment", "Created " + destination.getName());
        }

        /**
         * The creator is configured by case. Unreached: vnAllowed follows bAddToRoute and
         * routeType is 0. Reached with bAddToRoute: named after the next destination, vnAllowed
         * true, routeType 1. Reached without it: a reversible path gets routeType 2 with vnAllowed
         * left unset, otherwise vnAllowed false and routeType 1.
         */
        @Override
        public List<Location> getLocations(boolean bAddToRoute, LocationResolver locationResolver) {
            ILocationCreator calc = null;
            if (!isReached) {
                Log.e("Segments.PathSegment", "getLocations() " + destination.getName() + " not reached, vnAllowed = " + bAddToRoute);
                isFinished = false;
                calc = destination.getLocationCreator(locationResolver).vnAllowed(bAddToRoute).routeType(0);
            } else {
                isFinished = false;
                Log.e("Segments.PathSegment", "getLocations() " + destination.getName() + " reached, vnAllowed = " + bAddToRoute);
                if (bAddToRoute) {
                    calc = destination.getLocationCreator(locationResolver).setName(getNextDestName()).vnAllowed(bAddToRoute).routeType(1);
                } else {
                    if (destination.isReversible()) {
                        calc = destination.getLocationCreator(locationResolver).setName(getNextDestName()).routeType(2);
                    } else {
                        calc = destination.getLocationCreator(locationResolver).vnAllowed(false).setName(getNextDestName()).routeType(1);
                    }
                }
            }
            return calc.createLocation();
        }
    }

    private static class MergedPathSegment extends RouteSegmentBase<MergedLinearDestination> {
        public MergedPathSegment(IDestination curr, IDestination next, IDestination prev) {
            super(curr, next, prev);
            Log.e("Segments.PathSegment", "Created " + destination.getName());
        }

        /**
         * Same cases and routeType values as PathSegment.getLocations; the creator is cast to
         * MergedPathLocation, so a destination returning another creator type throws
         * ClassCastException.
         */
        @Override
        public List<Location> getLocations(boolean bAddToRoute, LocationResolver locationResolver) {
            ILocationCreator calc = null;
            if (!isReached) {
                Log.e("Segments.PathSegment", "getLocations() " + destination.getName() + " not reached, vnAllowed = " + bAddToRoute);
                isFinished = false;
                calc = ((MergedPathLocation)destination.getLocationCreator(locationResolver)).vnAllowed(bAddToRoute).routeType(0);
            } else {
                isFinished = false;
                Log.e("Segments.PathSegment", "getLocations() " + destination.getName() + " reached, vnAllowed = " + bAddToRoute);
                if (bAddToRoute) {
                    calc = ((MergedPathLocation)destination.getLocationCreator(locationResolver)).vnAllowed(bAddToRoute).setName(getNextDestName()).routeType(1);
                } else {
                    if (destination.isReversible()) {
                        calc = ((MergedPathLocation)destination.getLocationCreator(locationResolver)).setName(getNextDestName()).routeType(2);
                    } else {
                        calc = ((MergedPathLocation)destination.getLocationCreator(locationResolver)).setName(getNextDestName()).vnAllowed(false).routeType(1);
                    }
                }
            }
            return calc.createLocation();
        }
    }

    public static class WaypointSegment extends RouteSegmentBase<WaypointDestination> {
        public WaypointSegment(IDestination curr, IDestination next, IDestination prev) {
            super(curr, next, prev);
            // A waypoint already within reach counts as finished from creation.
            isFinished = isReached;
            Log.e("Segments.WaypointSegment", "Created " + destination.getName());
        }

        /**
         * The waypoint's own creator is used in every case, with vnAllowed following bAddToRoute;
         * the reached state does not change the result.
         */
        @Override
        public List<Location> getLocations(boolean bAddToRoute, LocationResolver locationResolver) {
            Log.e("Segments.WaypointSegment", "getLocations() " + destination.getName() + " vnAllowed = " + bAddToRoute);

            WaypointLocation wpt = destination.getLocationCreator(locationResolver);
            wpt.vnAllowed(bAddToRoute);

            return wpt.createLocation();
        }

        /**
         * One arrival both reaches and finishes a waypoint, unlike the two-step base behaviour.
         */
        @Override
        public void handleArrived() {
            Log.e("Segments.WaypointSegment", "handleArrived() " + destination.getName());
            isReached = true;
            isFinished = true;
        }
    }

    public static class SimplePointSegment extends RouteSegmentBase<IDestination> {
        public SimplePointSegment(IDestination curr, IDestination next, IDestination prev) {
            super(curr, next, prev);
            // As with waypoints, a point already within reach starts finished.
            isFinished = isReached;
            Log.e("Segments.SimplePointSegment", "Created " + destination.getName());
        }

        /**
         * Routes to the point's position: a single network location named after it when
         * bAddToRoute, otherwise one built by PointLocation.
         */
        @Override
        public List<Location> getLocations(boolean bAddToRoute, LocationResolver locationResolver) {
            Log.e("Segments.SimplePointSegment", "getLocations() " + destination.getName() + " vnAllowed = " + bAddToRoute);

            ILocationCreator loc = null;

            if (bAddToRoute) {
                List<Location> locations = new ArrayList<Location>();
                Location locTrail = locationResolver.createNetworkLocation(destination.getPosition().toGeographicCoord(), destination.getName());
                locations.add(locTrail);
                return locations;
            } else {
                loc = new PointLocation(locationResolver, destination.getPosition(), destination.getName());
            }

            return loc.createLocation();
        }

        @Override
        public void handleArrived() {
            Log.e("Segments.SimplePointSegment", "handleArrived() " + destination.getName());
            isReached = true;
            isFinished = true;
        }
    }

    public static class SearchAddressSegment extends RouteSegmentBase<SearchResultDestinationBase> {
        public SearchAddressSegment(IDestination curr, IDestination next, IDestination prev) {
            super(curr, next, prev);
            isFinished = isReached;
            Log.e("Segments.SearchAddressSegment", "Created " + destination.getName());
        }

        @Override
        public List<Location> getLocations(boolean bAddToRoute, LocationResolver locationResolver) {
            Log.e("Segments.SearchAddressSegment", "getLocations() " + destination.getName() + " vnAllowed = " + bAddToRoute);

            SearchResult sr = destination.getEntity();

            ILocationCreator loc = null;

            if (bAddToRoute) {
                List<Location> locations = new ArrayList<Location>();
                // The search entity supplies the address components; when it is null an empty list
                // is returned.
                if (sr != null) {
                    Location locTrail = locationResolver.createNetworkLocation(destination.getPosition().toGeographicCoord(), sr.getAddressComponents(), sr);
                    locations.add(locTrail);
                }
                return locations;
            } else {
                // Only position and name are used here, so a null search entity does not matter on
                // this branch.
                loc = new PointLocation(locationResolver, destination.getPosition(), destination.getName());
            }

            return loc.createLocation();
        }

        @Override
        public void handleArrived() {
            Log.e("Segments.SearchAddressSegment", "handleArrived() " + destination.getName());
            isReached = true;
            isFinished = true;
        }
    }
}
