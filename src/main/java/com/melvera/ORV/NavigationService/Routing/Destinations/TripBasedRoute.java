/*
 * Builds a route from the item list of a trip. Each waypoint or track item is looked up by id
 * through its data provider and turned into a destination. Waypoints with mnemonic 310 are listed
 * and also have their positions buffered into the path handed to the next track. When the first
 * destination or the last non-user-click destination is linear, an enclosure destination is added
 * at the front or the back. The cursor methods skip entries that are not routable, and actual
 * returns a SimpleRoute holding only the routable ones. Mutating collection calls throw
 * IllegalStateException, but reverse reorders the list in place.
 */
package com.melvera.ORV.NavigationService.Routing.Destinations;

import com.melvera.ORV.NavigationService.Routing.Destinations.DestinationCreator.SimpleTripCreator;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.EnclosureDestination;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.EntityType;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IDestination;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.ILinearDestination;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IRoute;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.TripDestination;
import com.quanotra.EML.Outdoor.GeoPos;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class TripBasedRoute implements IRoute {

    /**
     * Supplies the route's name and id.
     */
    private final TripDestination mTrip;
    /**
     * Stays null until onEntityCreated runs. Later runs clear and reuse the same list.
     */
    private List<IDestination> mDestinations = null;
    /**
     * Index of the routable entry last returned. A value of -1 means scanning starts at index 0.
     */
    private int mnCurrentRoutableIndex = -1;
    private boolean mbIsReversed = false;

    public TripBasedRoute(int routeID) {
        mTrip = new TripDestination(routeID);
        onEntityCreated(mTrip.getEntity());
    }

    public TripBasedRoute(Trip route) {
        mTrip = new TripDestination(route);
        onEntityCreated(route);
    }

    /**
     * Rebuilds mDestinations from the trip's items in order, then wraps them with start and finish
     * enclosures where the end destinations are linear.
     */
    protected void onEntityCreated(Trip route) {
        int count = route.GetListItemCount();

        if (mDestinations == null) {
            mDestinations = new ArrayList<>(count);
        } else {
            mDestinations.clear();
        }

        IDestination firstDest = null;
        IDestination lastDest = null;
        final List<GeoPos> path = new ArrayList<>();

        for (int i = 0; i < count; ++i) {
            // Items whose type does not map to an EntityType are skipped and leave the buffered
            // path as it is.
            final EntityType type = Destinations.getEntityTypeByUGDSID(route.GetListItemType(i));

            if (type != null) {
                IDestination dest = null;
                final int ugdsId = route.GetListItemUgdsID(i);

                if (type == EntityType.WAYPOINT) {
                    Waypoint wpt = new Waypoint();
                    // If the lookup fails, dest stays null and nothing is added for this item.
                    if (WaypointDataProvider.GetObjectById(ugdsId, wpt)) {
                        dest = Destinations.from(wpt);
                        // via points are collected into the path of the following track
                        if (dest.getMnemonic() == 310) {
                            path.add(dest.getPosition());
                        } else if (firstDest == null) {
                            firstDest = dest;
                        }
                    }
                } else if (type == EntityType.TRACK) {
                    Track trk = new Track();
                    if(TrackDataProvider.GetObjectById(ugdsId, trk)) {
                        dest = Destinations.from(trk, path);
                    }
                    // The path is cleared even when the track failed to load, so buffered via
                    // points apply only to the very next track item.
                    path.clear();
                    // If the track lookup failed, dest is null and firstDest stays unset, so a
                    // later item can still become firstDest.
                    if (firstDest == null) {
                        firstDest = dest;
                    }
                }

                if (dest != null) {
                    mDestinations.add(dest);
                    // User-click destinations are listed but never become lastDest, so the finish
                    // enclosure follows the last destination that is not a user click.
                    if (!Destinations.isUserClick(dest)) {
                        lastDest = dest;
                    }
                }
            }
        }

        if (Destinations.isLinear(firstDest)) {
            ILinearDestination lineDest = (ILinearDestination) firstDest;
            // The start enclosure takes the start position of the first linear destination and is
            // marked with false. The finish enclosure below takes the finish position and is
            // marked with true.
            EnclosureDestination enc = new EnclosureDestination(this, lineDest.getStartPosition(), false);
            // Inserting at index 0 shifts every other destination by one, so indices from get and
            // findIndexById count this enclosure.
            mDestinations.add(0, enc);
        }

        if (Destinations.isLinear(lastDest)) {
            ILinearDestination lineDest = (ILinearDestination) lastDest;
            EnclosureDestination enc = new EnclosureDestination(this, lineDest.getFinishPosition(), true);
            mDestinations.add(enc);
        }
    }

    //region IList members
    @Override
    public boolean add(final IDestination iDestination) {
        throw new IllegalStateException("Add not allowed");
	}

    @Override
    public boolean addAll(final Collection<? extends IDestination> collection) {
        throw new IllegalStateException("Add not allowed");
	}

    @Override
    public void clear() {
        throw new IllegalStateException("Clear not allowed");
	}

	@Override
    public boolean contains(final Object object) {
		return false;
	}

	@Override
    public boolean containsAll(final Collection<?> collection) {
		return false;
	}

    @Override
    public boolean isEmpty() {
        return mDestinations.isEmpty();
    }

    @Override
    public Iterator<IDestination> iterator() {
        return mDestinations.iterator();
    }

    @Override
    public boolean remove(final Object object) {
        throw new IllegalStateException("Remove not allowed");
	}

    @Override
    public boolean removeAll(final Collection<?> collection) {
        throw new IllegalStateException("Remove not allowed");
	}

    @Override
    public boolean retainAll(final Collection<?> collection) {
		return false;
	}

    @Override
    public int size() {
        return mDestinations.size();
    }

    @Override
    public Object[] toArray() {
        return mDestinations.toArray();
	}

    @SuppressWarnings("unchecked")
    @Override
    public <T> T[] toArray(final T[] array) {
        return mDestinations.toArray(array);
	}
    //endregion IList member

    @Override
    public IDestination get(int index) {
        // Indices include any enclosure destinations and entries that are not routable.
        return mDestinations.get(index);
    }

    @Override
    public IRoute actual() {
        // Builds a new list holding only the routable entries, but the destination objects
        // themselves are shared. The snapshot keeps this route's name, trip id and reversed flag.
        final List<IDestination> list = new ArrayList<>();
        Iterator<IDestination> iterator = mDestinations.iterator();
        while (iterator.hasNext()) {
            IDestination dest = iterator.next();
            if (dest.isRoutable()) {
                list.add(dest);
            }
        }
        return new SimpleRoute(list, getName(), mTrip.getId(), mbIsReversed);
    }

    @Override
    public IDestination getFirstRoutable() {
        mnCurrentRoutableIndex = -1;
        return getNextRoutable();
    }

    @Override
    public IDestination getNextRoutable() {
        // When no routable entry follows, the cursor becomes -1 and null is returned. The next
        // call then scans from index 0 again. With routable entries at 1 and 3, calls return 1, 3,
        // null, then 1 again.
        mnCurrentRoutableIndex = getIndexOfNextRoutable(mnCurrentRoutableIndex);
         return (mnCurrentRoutableIndex != -1) ? mDestinations.get(mnCurrentRoutableIndex) : null;
    }

    private int getIndexOfNextRoutable(int nIndexOfCurrent) {
        final int count = mDestinations.size();
        // A starting index at or past the end yields -1 without scanning.
        if (count > nIndexOfCurrent) {
            for (int i = nIndexOfCurrent + 1; i < count; ++i) {
                if (mDestinations.get(i).isRoutable()) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     *
     * @param tripID trip id
     * @return route or {@code null} if the trip is not a route (not type2 route)
     */
    public static TripBasedRoute fromTripId(int tripID){
        TripBasedRoute tripBasedRoute = null;
        SimpleTripCreator tripCreator = new SimpleTripCreator(tripID);

        Trip trip = tripCreator.createEntity();
        if (trip != null) {
            String type2 = trip.FindValue("Type2");
            if (!type2.isEmpty() && type2.equalsIgnoreCase("route")) {
                tripBasedRoute = new TripBasedRoute(trip);
            }
        }

        return tripBasedRoute;
    }

    @Override
    public String getName() {
        return mTrip.getName();
    }

    @Override
    public IDestination getVisible(int level) {
        return Destinations.getNextVisibleDestination(this, level);
    }

    @Override
    public void reverse() {
        // Works the same way as SimpleRoute.reverse. Enclosures are swapped too, so the finish
        // enclosure moves to index 0.
        if (null != mDestinations && mDestinations.size() > 0) {
            mbIsReversed = !mbIsReversed;
            final int size = mDestinations.size();
            final ListIterator<IDestination> listIt = mDestinations.listIterator();
            final ListIterator<IDestination> listItRev = mDestinations.listIterator(size);
            for (int i = 0; i < size/2; ++i) {
                IDestination it1 = listIt.next();
                IDestination it2 = listItRev.previous();

                //set reversed flag
                it1.setReversed(mbIsReversed);
                it2.setReversed(mbIsReversed);

                //reverse data
                listIt.set(it2);
                listItRev.set(it1);
            }

            // for an odd list size the middle element only needs its reversed flag set
            if (size%2 != 0) {
                listIt.next().setReversed(mbIsReversed);
            }
        }
    }

    @Override
    public boolean isReversed() {
        return mbIsReversed;
    }

    @Override
    public List<IDestination> getList() {
        return mDestinations;
    }

    @Override
    public int getId() {
        return mTrip.getId();
    }

    @Override
    public int findIndexById(int id) {
        // Indices are positions in mDestinations, so a start enclosure at index 0 shifts every
        // match by one.
        return SimpleRoute.getDestinationIndexById(mDestinations, id);
    }
}
