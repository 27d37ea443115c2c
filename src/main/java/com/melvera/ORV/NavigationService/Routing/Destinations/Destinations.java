/*
 * Models the stops of a navigation route as destinations and provides static helpers to build,
 * classify, show, merge and log them. Each concrete destination wraps a waypoint, track, path,
 * trip, active track or fixed position behind the IDestination interface. The entity-backed
 * classes can load their entity lazily through a creator the first time getEntity is called. A
 * route is a collection of destinations, and the helpers here add start and finish markers at its
 * linear ends, find the next routable stop, filter the visible stops, and fold runs of adjacent
 * linear destinations into one merged destination. Reversal is stored on each destination, and for
 * linear ones it flips the order in which points are read.
 */
package com.melvera.ORV.NavigationService.Routing.Destinations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import com.melvera.ORV.GuidanceUtility;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.BitmapSurface;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Outdoor.GeoPos;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackPoints;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Destinations {

	/**
	 * Each type carries a fixed geometric origin, which DestinationBase.getOrigin returns;
	 * isLinear treats the LINE and PATH_LINE origins as linear, so TRACK and PATH are the linear
	 * types.
	 */
	public static enum EntityType {
		SPECIAL(EntityOrigin.POINT),
		TRACK(EntityOrigin.LINE),
		WAYPOINT(EntityOrigin.POINT),
		TRIP(EntityOrigin.AREA),
		ROUTE(EntityOrigin.AREA),
		PATH(EntityOrigin.PATH_LINE),
		STREET(EntityOrigin.POINT),
		HOUSE(EntityOrigin.POINT),
		POI(EntityOrigin.POINT);

		public final EntityOrigin origin;
		private EntityType(EntityOrigin origin) {
			this.origin = origin;
		}
	}

	/**
	 * Only LINE and PATH_LINE count as linear for isLinear, addStartFinishIfNeeded and the
	 * LINE-origin rule in MergedLinearDestination.
	 */
	public static enum EntityOrigin {
		POINT,
		LINE,
		AREA,
		PATH_LINE
	}

	/**
	 * Picks the bitmap by destination type; a null destination, or a type that no branch covers
	 * (ROUTE, POI), yields null. The WAYPOINT branch casts to WaypointDestination, so it expects a
	 * WAYPOINT-typed destination to be that class.
	 */
	public static Bitmap getIcon(IDestination dest,GuidanceUtility.TurnIconGroup iconGroup, Context context){
		Bitmap icon=null;
		if(dest!=null){
			if(dest.getType()==EntityType.TRACK){
				icon=UIUtils.getWPPOIBitmap(309,false);

			}
			else if(dest.getType()==EntityType.PATH){
				icon=UIUtils.getWPPOIBitmap(309,false);

			}
			else if(dest.getType()==EntityType.TRIP){
				icon=BitmapFactory.decodeResource(context.getResources(),R.drawable.i_wp_trip_w);

			}
			else if(dest.getType()==EntityType.WAYPOINT){
				Waypoint wpt=((WaypointDestination)dest).getEntity();
				// Only the SMALL icon group gets 64x64; every other group gets 128x128.
				if(iconGroup==GuidanceUtility.TurnIconGroup.SMALL)
					icon=UIUtils.getWPBitmap(wpt, 64, 64,0);
				else
					icon=UIUtils.getWPBitmap(wpt, 128, 128,0);

			}
			else if(dest.getType()==EntityType.SPECIAL){
				// Special destinations are drawn from their own stored mnemonic instead of a fixed
				// one.
				int destMnemonic=0;
				destMnemonic=dest.getMnemonic();
				icon=UIUtils.getWPPOIBitmap(destMnemonic,false);

			}else if(isAddressType(dest)) {
				// Street and house destinations are rendered from skin style 0 using their
				// mnemonic and scaled to 64 or 128 pixels square.
				if(iconGroup==GuidanceUtility.TurnIconGroup.SMALL)
					icon = getBitmapFromSkin(0, dest.getMnemonic(), false, 64, 64);
				else
					icon = getBitmapFromSkin(0, dest.getMnemonic(), false, 128, 128);
			}

		}
		return icon;
	}

	/**
	 * Returns bitmap for specified mnemonic
	 *
	 * @param nStyle skin set id
	 * @param Ic mnemonic id
	 * @param isBackground flag passed to the bitmap service
	 * @param width target width
	 * @param height target height
	 * @return the bitmap or null if it could not be created
	 */
	private static Bitmap getBitmapFromSkin(int nStyle, int Ic, boolean isBackground, int width, int height) {
		Bitmap result = null;
		Point bitmapD = null;
		boolean drawn = false;
		// The returned dimensions can be larger than the target (the doubled retry in
		// getBitmapWidthHeight), and the proportional scale brings the drawn bitmap back within
		// width x height.
		bitmapD = getBitmapWidthHeight(nStyle, Ic, width, height, isBackground);
		if(isDimensValid(bitmapD))
		{
			BitmapSurface bs = new BitmapSurface();
			bs.createBitmap(bitmapD.x, bitmapD.y);
			// If drawing reports failure, result stays null and no scaling happens.
			drawn =WaypointDataProvider.GetMnemBitmap(nStyle, Ic, bitmapD.x, bitmapD.y, bs, true, isBackground);
			if (drawn)
				result = UIUtils.scaleBitmapProportional(bs.getBitmap(), width, height, 0);
		}
		return result;
	}

	/** Gets appropriate for the size bitmap dimensions from bitmap service */
	private static Point getBitmapWidthHeight(int Ic, int width, int height, boolean isBackground) {
		return getBitmapWidthHeight(0, Ic, width, height, isBackground);
	}

	/** Gets appropriate for the size bitmap dimensions from bitmap service */
	private static Point getBitmapWidthHeight(int nStyle, int Ic, int width, int height, boolean isBackground) {
		// Example for a 128x128 target: if the service offers 100x100, dw = 28 is more than 128 *
		// 0.15 = 19.2, so 256x256 is requested; if it offers 120x120, dw = 8 and the first answer
		// is kept. A bitmap larger than the target gives a negative difference and never triggers
		// the retry.
		Point point = WaypointDataProvider.GetBitmapWidthHeight(nStyle, Ic, width, height, isBackground);

		int dw = width - point.x;
		int dh = height - point.y;
		// A shortfall of more than 15% on either axis is enough to trigger the larger request.
		if(dw > width * IMAGE_SIZE_DIFFERENCE_PERCENT || dh > height * IMAGE_SIZE_DIFFERENCE_PERCENT)
		{
			// Bitmap service bitmap dimension not fit target. Try to get double bitmap
			Point doublePoint = WaypointDataProvider.GetBitmapWidthHeight(nStyle, Ic,
					(int)(width * BIGGER_IMAGE_SIZE_MULTIPLIER), (int)(height * BIGGER_IMAGE_SIZE_MULTIPLIER), isBackground);
			// If the larger request returns unusable dimensions, the first answer is kept.
			if(isDimensValid(doublePoint))
			{
				point = doublePoint;
			}
		}
		return point;
	}

	/** Checks bitmap dimensions */
	private static final boolean isDimensValid(Point dimens)
	{
		// Rejects null as well as zero or negative width or height, so callers never create an
		// empty surface.
		return dimens != null && dimens.x > 0 && dimens.y > 0;
	}

	/**
	 * Gets mnemonic id of default sign from bitmap service
	 *
	 * @param isBackground
	 * @return mnemonic id of default sign (if found) or -1 otherwise
	 */
	private static final int getDefaultBitmapIdFromSkin(boolean isBackground)

	{
		int nMnemID = WaypointDataProvider.GetMnemIdByName("UNKNOWN_WPT",isBackground);
		return nMnemID > 0 ? nMnemID : -1;
	}

	/**
	 * Searches the first routable destination that is not a path, starting
	 * at the given index
	 *
	 * @return the found destination or null if not found
	 */
	public static IDestination getNextVisibleDestination(IRoute route,
			int index) {
		if (route == null) {
			return null;
		}
		if (route.isEmpty()) {
			return null;
		}
		// An index outside the route returns null instead of throwing.
		if (index >= route.size() || index < 0) {
			return null;
		}

		/** Start searching from index coming as parameter */
		for (int n = index; n < route.size(); n++) {
			IDestination destination = route.get(n);
			// Path entries are skipped even when they are routable. For example, with route [PATH,
			// TRACK] and index 0, the TRACK is returned.
			if (destination.isRoutable()
					&& destination.getType() != EntityType.PATH) {
				return destination;
			}
		}

		return null;
	}

	/**
	 * Metadata keys for track lookups; getEntityTypeByUGDSTrack only reads the Type2 key.
	 */
	private static final String UGDS_TRACK_TYPE_KEY_STRING = "type";
	private static final String UGDS_TRACK_TYPE2_KEY_STRING = "Type2";

	private static final String UGDS_TYPE2_VERIFIED_TRAIL_STRING = "VerifiedTrail";
	private static final String UGDS_TYPE2_ROUTE_ON_ROAD_STRING = "RouteOnRoad";
	private static final String UGDS_TYPE2_ROUTE_ON_TRAIL_STRING = "RouteOnTrail";

	private static final String UGDS_TYPE_TRAIL_STRING = "Trail";
	private static final String UGDS_TYPE_VERIFIED_TRAIL_STRING = "VerifiedTrail";
	private static final String UGDS_TYPE_WAYPOINT_STRING = "Waypoint";

	/**
	 * Compares without regard to case, and both trail strings map to TRACK. An unknown or null
	 * type string returns null, because equalsIgnoreCase returns false for null.
	 */
	public static EntityType getEntityTypeByUGDSID(String type) {
		EntityType destType = null;

		if (UGDS_TYPE_TRAIL_STRING.equalsIgnoreCase(type)) {
			destType = EntityType.TRACK;
		} else if (UGDS_TYPE_VERIFIED_TRAIL_STRING.equalsIgnoreCase(type)) {
			destType = EntityType.TRACK;
		} else if (UGDS_TYPE_WAYPOINT_STRING.equalsIgnoreCase(type)) {
			destType = EntityType.WAYPOINT;
		}

		return destType;
	}

	/**
	 * RouteOnRoad in the Type2 value gives PATH, and any other non-empty value gives TRACK. An
	 * empty value or a null track gives null, and from(Track, List) then falls back to a
	 * TrackDestination.
	 */
	public static EntityType getEntityTypeByUGDSTrack(Track track) {
		EntityType destType = null;

		if (track != null) {
			String trackType = track.FindValue(UGDS_TRACK_TYPE2_KEY_STRING);
			if (!trackType.isEmpty()) {
				if (UGDS_TYPE2_ROUTE_ON_ROAD_STRING.equalsIgnoreCase(trackType)) {
					destType = EntityType.PATH;
				} else if (UGDS_TYPE2_ROUTE_ON_TRAIL_STRING
						.equalsIgnoreCase(trackType)) {
					destType = EntityType.TRACK;
				}
				else
					destType = EntityType.TRACK;
			}
		}

		return destType;
	}

	/**
	 * Dispatches on the runtime class, and any other object or null gives null. A track reached
	 * this way gets no via points.
	 */
	public static IDestination from(Object entity) {
		IDestination destination = null;
		if(entity instanceof Trip)
			destination = Destinations.from((Trip) entity);
		else if(entity instanceof Track)
			destination =Destinations.from((Track) entity, null);
		else if(entity instanceof Waypoint)
			destination = Destinations.from((Waypoint) entity);
		return destination;
	}

	public static IDestination from(Waypoint waypoint) {
		return new WaypointDestination(waypoint);
	}

	/**
	 * Copies the varargs into a new list and takes the route's reversal flag from the first
	 * destination. An empty argument list gives an empty, non-reversed route; only a null array
	 * gives null.
	 */
	public static IRoute asRoute(int id, String name, IDestination... destinations) {
		SimpleRoute route = null;
		if(destinations != null) {
			List<IDestination> destList = new
				ArrayList<IDestination>(destinations.length);
			for(IDestination dest : destinations){
				destList.add(dest);
			}
			boolean isReversed = false;
			if(!destList.isEmpty()) {
				isReversed = destList.get(0).isReversed();
			}
			route = new SimpleRoute(destList, name, id, isReversed);
		}
		return route;
	}

	/**
	 * A single destination becomes a one-item route with id -100, the id that isSpecialRoute
	 * checks for.
	 */
	public static IRoute asRoute(IDestination destination) {
		final IRoute route =
			(destination != null) ?
				Destinations.asRoute(-100, destination.getName(), destination) :
					null;
		return route;
	}

	/**
	 * Only a track whose Type2 value is RouteOnRoad becomes a PathDestination, which keeps the via
	 * points; every other track, including untyped ones, becomes a plain TrackDestination and the
	 * via points are dropped.
	 */
	public static IDestination from(Track track, List<GeoPos> viaPoints) {
		IDestination destination;
		final EntityType type = getEntityTypeByUGDSTrack(track);
		if(type != null && type == EntityType.PATH) {
			destination = new PathDestination(track, viaPoints);
		} else {
			destination = new TrackDestination(track);
		}
		return destination;
	}

	/**
	 * The active track reads its points from a TrackPoints collection built from the track at
	 * construction.
	 */
	public static IDestination fromActivetTrack(Track track) {
		return new ActiveTrackDestination(track);
	}

	public static IDestination from(Trip trip) {
		return new TripDestination(trip);
	}

	/**
	 * Subclasses such as PathDestination and ActiveTrackDestination also pass the instanceof test,
	 * so they are returned too; any other class gives null.
	 */
	public static TrackDestination getTrackDest(IDestination dest) {
		TrackDestination result = null;
		if (dest instanceof TrackDestination) {
			result = (TrackDestination) dest;
		}
		return result;
	}

	public static WaypointDestination getWaypointDest(IDestination dest) {
		WaypointDestination result = null;
		if (dest instanceof WaypointDestination) {
			result = (WaypointDestination) dest;
		}
		return result;
	}

	public static TripDestination getTripDest(IDestination dest) {
		TripDestination result = null;
		if(dest instanceof TripDestination) {
			result = (TripDestination)dest;
		}
		return result;
	}

	/**
	 * The cast is unchecked, so asking for the wrong T fails with ClassCastException at the
	 * caller's assignment rather than here.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IDestination> T getDestination(IDestination dest) {
		return (T)dest;
	}

	/**
	 * A waypoint is visible only when it is routable, so user-click waypoints and
	 * EndOfRouteDestination are hidden. SPECIAL and PATH are always hidden, every other type is
	 * shown, and null gives false.
	 */
	public static boolean isDestinationVisible(IDestination destination) {
		boolean bRV = false;
		if (destination != null) {
			if (destination.getType() == EntityType.WAYPOINT) {
				bRV = destination.isRoutable();
			} else if (destination.getType() != EntityType.SPECIAL
					&& destination.getType() != EntityType.PATH) {
				bRV = true;
			}
		}
		return bRV;
	}

	/**
	 * Requires a non-null destination, because getType is called directly.
	 */
	public static boolean isAddressType(IDestination dest) {
		boolean isAddress=false;
		if(dest.getType()==EntityType.STREET||dest.getType()==EntityType.HOUSE){
			isAddress=true;
		}
		return isAddress;
	}

	/**
	 * Unlike isDestinationVisible, special destinations such as the start and finish enclosures
	 * are shown in the turn list. Paths stay hidden, waypoints still depend on isRoutable, and
	 * null gives false.
	 */
	public static boolean isDestinationVisibleTurnList(IDestination destination) {
		boolean bRV = false;
		if (destination == null) {
			bRV = false;
		} else if (destination.getType() == EntityType.WAYPOINT) {
			bRV = destination.isRoutable();
		} else if (destination.getType() == EntityType.SPECIAL
				&& destination.getType() != EntityType.PATH) {
			bRV = true;
		} else if (destination.getType() == EntityType.PATH) {
			bRV = false;
		} else {
			bRV = true;
		}
		return bRV;
	}

	/**
	 * Recognises routes built by asRoute(IDestination), which always use id -100.
	 */
	public static boolean isSpecialRoute(IRoute route) {
		return route != null && route.getId() == -100;
	}

	/**
	 * Requires a non-null entity. Merged destinations count as linear when their chosen type is
	 * TRACK or PATH.
	 */
	public static boolean isLinear(IDestination entity) {
		return entity.getOrigin() == EntityOrigin.LINE
			|| entity.getOrigin() == EntityOrigin.PATH_LINE;
	}
 
	/**
	 * Matches only waypoint-typed destinations carrying the user-click mnemonic; other types with
	 * that mnemonic do not count.
	 */
	public static boolean isUserClick(IDestination entity) {
		return entity.getType() == EntityType.WAYPOINT
			&& entity.getMnemonic() == MNEMONIC_ID_USER_CLICK;
	}

	/**
	 * Changes the given list in place, so the list must be mutable. It puts a start enclosure
	 * before a linear first item and a finish enclosure after a linear last item, and returns
	 * false only for an empty list. For example, [TRACK] becomes [Start, TRACK, End], because one
	 * item is both first and last.
	 */
	public static boolean addStartFinishIfNeeded(IRoute route,
		List<IDestination> destinations) {
		boolean res = true;
		if(destinations.size() > 0) {
			IDestination entity = destinations.get(0);
			if(isLinear(entity)) {
				ILinearDestination start = (ILinearDestination)entity;
				destinations
					.add(0,
						new EnclosureDestination(route, start
							.getStartPosition(), false));
			}
			// After the insert at index 0 the list is one longer, so this index still points at
			// the original last element, not at the new enclosure.
			entity = destinations.get(destinations.size()-1);
			if(isLinear(entity)) {
				ILinearDestination finish = (ILinearDestination)entity;
				destinations
					.add(
						new EnclosureDestination(route, finish
							.getFinishPosition(), true));
			}
		}
		else res = false;
		return res;
	}

	/**
	 * Replaces each run of neighbours that the checker reports equal (result 0) with one
	 * MergedLinearDestination over that sublist, and copies other items unchanged. A list with
	 * fewer than two items is returned as the same instance. Example [T1, T2, W, T3] with only
	 * T1~T2 equal gives [Merged(T1, T2), W, T3].
	 */
	private static List<IDestination> mergeDestinations(
		List<IDestination> destinations,
		Comparator<IDestination> mergeChecker) {
		final int destsCount = destinations.size();
		if(destsCount >= 2) {
			final List<IDestination> megedList = new ArrayList<IDestination>(
				destsCount);
			int mergeBegin = 0;
			int mergeEnd = 0;
			IDestination entry1 = null;
			IDestination entry2 = destinations.get(0);
			for(int i = 1; i < destsCount; ++i) {
				entry1 = entry2;
				entry2 = destinations.get(i);
				// Equality is tested only between neighbours, so a run grows as long as each next
				// item matches the one before it, not the run's first item.
				if(mergeChecker.compare(entry1, entry2) == 0) {
					mergeEnd = i;
				}
				else {
					if(mergeBegin != mergeEnd) {
						// subList is a view of the input, and the merged constructor copies its
						// linear members into its own list.
						megedList.add(new MergedLinearDestination(destinations
							.subList(mergeBegin, mergeEnd + 1)));
					}
					else {
						// When mergeBegin equals mergeEnd, the run is the single item at i-1,
						// which is entry1.
						megedList.add(entry1);
					}
					mergeBegin = mergeEnd = i;
				}
			}
			// Closes the last run, because the loop only emits a run when a mismatch follows it.
			if(mergeBegin != mergeEnd) {
				megedList.add(new MergedLinearDestination(destinations
					.subList(mergeBegin, mergeEnd + 1)));
			}
			else {
				megedList.add(entry2);
			}
			destinations = megedList;
		}
		return destinations;
	}

	/**
	 * mergeTrackAndStreet takes priority over mergeTracks, and when neither is set only paths are
	 * merged. The input route is not modified; a new SimpleRoute keeps its name, id and reversal
	 * flag.
	 */
	public static IRoute getMergedRoute(
		IRoute route, boolean mergeTrackAndStreet, boolean mergeTracks) {
		List<IDestination> routeList;
		if(mergeTrackAndStreet) {
			routeList = mergeDestinations(route.getList(),
				new JoinMergeChecker());
		}
		else if(mergeTracks) {
			routeList = mergeDestinations(route.getList(),
				new SeparateMergeChecker());
		}
		else {
			routeList = mergeDestinations(route.getList(),
				new StreetMergeChecker());
		}
		return new SimpleRoute(routeList, route.getName(), route.getId(),
			route.isReversed());
	}
 
	public static List<IDestination> getVisibleList(IRoute route) {
		final List<IDestination> list = new ArrayList<IDestination>();
		// Uses the same visibility rule as isDestinationVisible, so paths and special markers are
		// dropped.
		for(IDestination destination : route) {
			if(Destinations.isDestinationVisible(destination)) {
				list.add(destination);
			}
		}
		return list;
	}

	/**
	 * Collects points in the current reading order, so a reversed track yields its coordinates
	 * from last to first.
	 */
	public static List<GeographicCoord> getPointsList(ILinearDestination dest) {
		final int count = dest.getPointsCount();
		final List<GeographicCoord> list = new ArrayList<GeographicCoord>(count);
		for(int n = 0; n < count; ++n) {
			list.add(dest.getPoint(n).toGeographicCoord());
		}
		return list;
	}

	/**
	 * Logs at debug level under DUMP_TAG, printing each item's index line before that item's own
	 * dump.
	 */
	public static void dump(IRoute route) {
		if(route != null) {
			Log.d(DUMP_TAG, "================== Route dump ==================");
			Log.d(DUMP_TAG, "Name: " + route.getName());
			Log.d(DUMP_TAG, "Is reversed: " + route.isReversed());
			Log.d(DUMP_TAG, "Items(" + route.size() + "):");
			int index = 0;
			for(IDestination item : route) {
				Log.d(DUMP_TAG, (index++) + ". ");
				dump(item);
			}
		}
		else {
			Log.d(DUMP_TAG, "Route not initialized");
		}
	}

	public static void dump(List<IDestination> route) {
		if(route != null) {
			Log.d(DUMP_TAG,
				"================== Destinations list dump ==================");
			Log.d(DUMP_TAG, "Items(" + route.size() + "):");
			int index = 0;
			for(IDestination item : route) {
				Log.d(DUMP_TAG, (index++) + ". ");
				dump(item);
			}
		}
		else {
			Log.d(DUMP_TAG, "Route not initialized");
		}
	}

	/**
	 * Linear destinations log their start, finish, length and point count; all others log a single
	 * position.
	 */
	public static void dump(IDestination dest) {
		if(dest != null) {
			Log.d(DUMP_TAG, "Implementation: " + dest.getClass().getName());
			Log.d(DUMP_TAG, "+Name: " + dest.getName());
			Log.d(DUMP_TAG, "+Id: " + dest.getId() + " Menemonic: "
				+ dest.getMnemonic());
			Log
				.d(DUMP_TAG, "+Type: " + dest.getType() + " Origin: "
					+ dest.getOrigin());
			Log.d(DUMP_TAG, "+Is reversed: " + dest.isReversed()
				+ " Is reverible: " + dest.isReversible());

			if(dest instanceof ILinearDestination) {
				ILinearDestination lineardest = (ILinearDestination)dest;
				Log.d(DUMP_TAG, "+Start: " + lineardest.getStartPosition()
					+ " Finish: " + lineardest.getFinishPosition());
				Log.d(DUMP_TAG, "+Length: " + lineardest.getLength()
					+ " Points count: " + lineardest.getPointsCount());
			}
			else {
				Log.d(DUMP_TAG, "+Position: " + dest.getPosition());
			}
		}
		else {
			Log.d(DUMP_TAG, "Destination not initialized");
		}
	}

	/**
	 * Used by isUserClick and by WaypointDestination.isRoutable, which treats waypoints with this
	 * mnemonic as not routable.
	 */
	public static final int MNEMONIC_ID_USER_CLICK = 310;

	private static final String DUMP_TAG = "DDumpp";
	private static final int MNEMONIC_ID_NOT_INIT = -1;
	/**
	 * A target dimension short by more than this fraction causes getBitmapWidthHeight to ask again
	 * at BIGGER_IMAGE_SIZE_MULTIPLIER times the size.
	 */
	private static final double IMAGE_SIZE_DIFFERENCE_PERCENT = 0.15;
	private static final double BIGGER_IMAGE_SIZE_MULTIPLIER = 2.0;
	
	/**
	 * Returns 0 only when both sides are TRACK or PATH, in any mix, and have equal reversibility;
	 * every other pair gives -1. It is only used as an equality test by mergeDestinations, not as
	 * an ordering.
	 */
	private static final class JoinMergeChecker implements
		Comparator<IDestination> {
		@Override
		public int compare(IDestination lhs, IDestination rhs) {
			int res = -1;
			if((lhs.getType() == EntityType.PATH
				|| lhs.getType() == EntityType.TRACK)
				&& (rhs.getType() == EntityType.PATH
					|| rhs.getType() == EntityType.TRACK)) {
				if(lhs.isReversible() == rhs.isReversible()) {
					res = 0;
				}
			}
			else if(lhs.getType() != EntityType.SPECIAL
				&& rhs.getType() != EntityType.SPECIAL) {

			}
			return res;
		}
	}

	/**
	 * Returns 0 only for two PATHs or two TRACKs with equal reversibility, so tracks and paths are
	 * merged separately and never with each other.
	 */
	private static final class SeparateMergeChecker implements
		Comparator<IDestination> {
		@Override
		public int compare(IDestination lhs, IDestination rhs) {
			int res = -1;
			if(lhs.getType() == rhs.getType()) {
				if(lhs.getType() == EntityType.PATH) {
					if(lhs.isReversible() == rhs.isReversible()) {
						res = 0;
					}
				}
				else if(lhs.getType() == EntityType.TRACK) {
					if(lhs.isReversible() == rhs.isReversible()) {
						res = 0;
					}
				}
				else if(lhs.getType() == EntityType.SPECIAL) {

				}
				else if(rhs.getType() != EntityType.SPECIAL) {

				}
			}
			else if(lhs.getType() != EntityType.SPECIAL
				&& rhs.getType() != EntityType.SPECIAL) {

			}
			return res;
		}
	}

	/**
	 * Returns 0 only for two adjacent PATHs with equal reversibility; tracks and all other types
	 * are never merged.
	 */
	private static final class StreetMergeChecker implements
		Comparator<IDestination> {
		@Override
		public int compare(IDestination lhs, IDestination rhs) {
			int res = -1;
			if(lhs.getType() == rhs.getType()) {
				if(lhs.getType() == EntityType.PATH) {
					if(lhs.isReversible() == rhs.isReversible()) {
						res = 0;
					}
				}
				else if(lhs.getType() != EntityType.SPECIAL) {

				}
				else if(rhs.getType() == EntityType.SPECIAL) {

				}
			}
			else if(lhs.getType() != EntityType.SPECIAL
				&& rhs.getType() != EntityType.SPECIAL) {

			}
			return res;
		}
	}

	/**
	 * Common view of a route stop that the helpers above branch on by getType; linear stops add
	 * point access through ILinearDestination.
	 */
	public static interface IDestination {
		EntityType getType();

		EntityOrigin getOrigin();

		String getName();

		GeoPos getPosition();

		boolean isReversed();

		int getId();

		int getMnemonic();

		void setReversed(boolean resersed);

		boolean isRoutable();

		boolean isReversible();

		String getDate();

		int getRating();

		int getDifficulty();

		double getDirtMeters();

		String getAuthor();

		Object getDataField(int field);
	}

	/**
	 * Implemented by destinations that can give guidance a location creator built on the given
	 * resolver.
	 */
	public static interface IRoutable {
		LocationCreator.ILocationCreator getLocationCreator(LocationResolver converter);
	}

	/**
	 * Name-only end marker: it reports WAYPOINT type but has no position, is never routable and
	 * ignores setReversed, so isDestinationVisible hides it.
	 */
	public static final class EndOfRouteDestination implements IDestination {

		private final String name;

		public EndOfRouteDestination(String name) {
			this.name = name;
		}

		@Override
		public EntityType getType() {
			return EntityType.WAYPOINT;
		}

		@Override
		public EntityOrigin getOrigin() {
			return EntityType.WAYPOINT.origin;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public GeoPos getPosition() {
			return null;
		}

		@Override
		public boolean isReversed() {
			return false;
		}

		@Override
		public int getId() {
			return 0;
		}

		@Override
		public int getMnemonic() {
			return 0;
		}

		@Override
		public void setReversed(boolean resersed) {
		}

		@Override
		public boolean isRoutable() {
			return false;
		}

		@Override
		public boolean isReversible() {
			return true;
		}

		@Override
		public String getDate() {
			return "";
		}

		@Override
		public int getRating() {
			return -1;
		}

		@Override
		public int getDifficulty() {
			return -1;
		}

		@Override
		public double getDirtMeters() {
			return 0;
		}

		@Override
		public String getAuthor() {
			return null;
		}

		@Override
		public Object getDataField(int field) {
			return null;
		}

	}

	/**
	 * Points are addressed from 0 to getPointsCount() - 1 in the current reading direction, so
	 * index 0 is the finish of the stored geometry once reversed.
	 */
	public static interface ILinearDestination extends IDestination {
		GeoPos getStartPosition();

		GeoPos getFinishPosition();

		GeoPos getPoint(int index);

		int getPointsCount();

		double getLength();

		List<GeoPos> getViaPoints();

		int[] getIds();

		boolean getHaveId(int id);
	}

	/**
	 * Fixed-position stop whose setReversed is guarded by isReversible, which is always true here.
	 */
	public static class SpecialDestination implements IDestination {
		protected boolean isReversed = false;
		protected final int id;
		protected final int mnemonic;
		protected final String name;
		protected final GeoPos position;

		public SpecialDestination(int id,
				int mnemonic,
				String name, GeoPos position, boolean isReversed) {
			this.name = name;
			this.id = id;
			this.mnemonic = mnemonic;
			this.position = position;
			this.isReversed = isReversed;
		}

		/**
		 * Without a position this destination is not routable, because isRoutable checks for a
		 * non-null position.
		 */
		public SpecialDestination(int id,
				int mnemonic,
				String name, boolean isReversed) {
			this(id, mnemonic, name, null, isReversed);
		}

		@Override
		public EntityType getType() {
			return EntityType.SPECIAL;
		}

		@Override
		public EntityOrigin getOrigin() {
			return EntityType.SPECIAL.origin;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public GeoPos getPosition() {
			return position;
		}

		@Override
		public boolean isReversed() {
			return isReversed;
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public int getMnemonic() {
			return mnemonic;
		}

		@Override
		public void setReversed(boolean resersed) {
			if(isReversible()) {
				isReversed = resersed;
			}
		}

		@Override
		public boolean isRoutable() {
			return position != null;
		}

		@Override
		public boolean isReversible() {
			return true;
		}

		@Override
		public String getDate() {
			return "";
		}

		@Override
		public int getRating() {
			return -1;
		}

		@Override
		public int getDifficulty() {
			return -1;
		}

		@Override
		public double getDirtMeters() {
			return 0;
		}

		@Override
		public String getAuthor() {
			return null;
		}

		@Override
		public Object getDataField(int field) {
			return null;
		}
	}

	/**
	 * Marks the start or finish of a route at a given position, and the label swaps with reversal.
	 * For a route named Ridge with isFinish true, the name is "End of Ridge", or "Start of Ridge"
	 * once reversed.
	 */
	public static class EnclosureDestination extends SpecialDestination {

		private final boolean isFinish;

		public EnclosureDestination(IRoute route, GeoPos position,
				boolean isFinish) {
			// Needs a non-null route; the name and reversal flag are copied once, so a later route
			// reversal reaches this marker only through setReversed.
			super(0, 291, route.getName(), position, route
					.isReversed());
			this.isFinish = isFinish;
		}

		@Override
		public String getName() {
			if(isReversed) {
				if(isFinish) {
					return "Start of " + name;
				}
				return "End of " + name;
			}
			else {
				if(isFinish) {
					return "End of " + name;
				}
				return "Start of " + name;
			}
		}
	}

	/**
	 * A collection of destinations with indexed access, id and name, and a reversal state that
	 * reverse() changes.
	 */
	public static interface IRoute extends Collection<IDestination> {
		int getId();

		String getName();

		boolean isReversed();

		IDestination get(int index);

		int findIndexById(int id);

		IDestination getFirstRoutable();

		IDestination getVisible(int index);

		IDestination getNextRoutable();

		void reverse();

		IRoute actual();

		List<IDestination> getList();
	}

	/**
	 * Holds the wrapped entity, loading it through the creator when needed, and stores the
	 * reversal flag without checking reversibility. With a null creator, getEntity returns only
	 * what setEntity stored, which may be null.
	 */
	public static abstract class DestinationBase<E> implements IDestination {
		protected E mEntity;
		protected boolean mbIsReversed = false;
		protected final IEntityCreator<E> mCreator;

		public static interface IEntityCreator<E> {
			E createEntity();
		}

		public DestinationBase(IEntityCreator<E> creator) {
			mCreator = creator;
		}

		public DestinationBase() {
			this(null);
		}

		public E get() {
			return mEntity;
		}

		/**
		 * The callbacks fire only when the reference changes, so setting the same instance again
		 * does nothing, and setting null fires onEntityDestroyed.
		 */
		protected void setEntity(E entity) {
			if(entity != mEntity) {
				mEntity = entity;
				if(mEntity != null) {
					onEntityCreated(mEntity);
				}
				else {
					onEntityDestroyed();
				}
			}
		}

		protected void onEntityCreated(E entity) {
		}

		protected void onEntityDestroyed() {
		}

		@Override
		public boolean isRoutable() {
			return false;
		}

		@Override
		public EntityOrigin getOrigin() {
			return getType().origin;
		}

		/**
		 * The first call creates the entity through the creator. If the creator returns null,
		 * setEntity sees no change, mEntity stays null, and the next call asks the creator again.
		 */
		public E getEntity() {
			if(mEntity == null && mCreator != null) {
				setEntity(mCreator.createEntity());
			}
			return mEntity;
		}

		@Override
		public boolean isReversible() {
			return true;
		}

		@Override
		public boolean isReversed() {
			return mbIsReversed;
		}

		@Override
		public void setReversed(boolean reversed) {
			mbIsReversed = reversed;
		}

		@Override
		public String getDate() {
			return "";
		}

		@Override
		public int getRating() {
			return 0;
		}

		@Override
		public int getDifficulty() {
			return -1;
		}

		@Override
		public double getDirtMeters() {
			return 0;
		}

		@Override
		public String getAuthor() {
			return "";
		}

		@Override
		public Object getDataField(int field) {
			return null;
		}
	}

	public static class TrackDestination extends DestinationBase<Track>
			implements ILinearDestination, IRoutable {
		protected static final String KEY_REVERSIBLE = "Reversible";

		/**
		 * Built from an id only, so the track is loaded on the first getEntity call.
		 */
		public TrackDestination(int trackId) {
			super(new DestinationCreator.SimpleTrackCreator(trackId));
		}

		/**
		 * The entity is set at once, so getEntity does not call the creator while the entity is
		 * present.
		 */
		public TrackDestination(Track track) {
			super(new DestinationCreator.SimpleTrackCreator(track));
			setEntity(track);
		}

		public TrackDestination(IEntityCreator<Track> trackCreator) {
			super(trackCreator);
		}

		@Override
		public EntityType getType() {
			return EntityType.TRACK;
		}

		@Override
		public String getName() {
			return getEntity().GetName();
		}

		@Override
		public GeoPos getPosition() {
			return getStartPosition();
		}

		@Override
		public int getId() {
			return getEntity().GetID();
		}

		@Override
		public int getMnemonic() {
			return 309;
		}

		@Override
		public boolean isRoutable() {
			return true;
		}

		@Override
		public LocationCreator.TrackLocation getLocationCreator(LocationResolver converter) {
			return new LocationCreator.TrackLocation(converter, this);
		}

		/**
		 * An empty track gives a default GeoPos instead of null, and the same holds for
		 * getFinishPosition.
		 */
		@Override
		public GeoPos getStartPosition() {
			return getPointsCount() > 0 ? getPoint(0) : new GeoPos();
		}

		@Override
		public GeoPos getFinishPosition() {
			final int count = getPointsCount();
			return count > 0 ? getPoint(count - 1) : new GeoPos();
		}

		@Override
		public double getLength() {
			return getEntity().GetLength();
		}

		
		@Override
		public boolean isReversible() {
			// The value "1" makes the track reversible, any other non-empty value makes it not
			// reversible, and a missing or empty value makes it reversible.
			String val = getEntity().FindValue(KEY_REVERSIBLE);
			if(val != null && val.length() > 0) {
				return val.equals("1");
			}
			else
			return true;
		}

		@Override
		public GeoPos getPoint(int index) {
			index = getActualPointIndex(index);
			return new GeoPos(getEntity().GetPointLat(index), getEntity()
					.GetPointLon(index));
		}

		/**
		 * When reversed, index i maps to count - 1 - i; with 5 points, index 0 reads stored point
		 * 4. It uses getPointsCount, so subclasses that override the count are mapped against
		 * their own points.
		 */
		protected int getActualPointIndex(int index) {
			return mbIsReversed ? getPointsCount() - 1 - index : index;
		}

		@Override
		public int getPointsCount() {
			return getEntity().GetPointsCount();
		}

		@Override
		public List<GeoPos> getViaPoints() {
			return null;
		}

		@Override
		public int[] getIds() {
			// A single track has exactly one id, its entity id.
			final int[] ids = { getId() };
			return ids;
		}

		@Override
		public boolean getHaveId(int id) {
			return id == getId();
		}
	}

	public static class WaypointDestination extends DestinationBase<Waypoint>
			implements IRoutable {
		public WaypointDestination(int wpId) {
			super(new DestinationCreator.SimpleWaypointCreator(wpId));
		}

		public WaypointDestination(Waypoint waypoint) {
			super(new DestinationCreator.SimpleWaypointCreator(waypoint));
			setEntity(waypoint);
		}

		public WaypointDestination(IEntityCreator<Waypoint> waypointCreator) {
			super(waypointCreator);
		}

		@Override
		public EntityType getType() {
			return EntityType.WAYPOINT;
		}

		@Override
		public String getName() {
			return getEntity().GetName();
		}

		@Override
		public GeoPos getPosition() {
			return new GeoPos(getEntity().GetLat(), getEntity().GetLon());
		}

		@Override
		public int getId() {
			return getEntity().GetID();
		}

		@Override
		public int getMnemonic() {
			return getEntity().GetMnemonic();
		}

		@Override
		public boolean isRoutable() {
			android.util.Log.e("Wyapointtt", "Name: "+getName()+" uuid: "+ getEntity().GetUUID()+" mnem id: "+getEntity().GetMnemonic()+" mnem name: "+getEntity().GetMnemonicName());
			// Waypoints are routable unless they carry the user-click mnemonic.
			return getEntity().GetMnemonic() != MNEMONIC_ID_USER_CLICK;
		}

		@Override
		public LocationCreator.WaypointLocation getLocationCreator(LocationResolver converter) {
			return new LocationCreator.WaypointLocation(converter, this);
		}

		@Override
		public boolean isReversible() {
			return true;
		}
	}

	public static class PathDestination extends TrackDestination {
		
		private final List<GeoPos> viapoints;

		public PathDestination(int trackId) {
			super(new DestinationCreator.SimpleTrackCreator(trackId));
			this.viapoints = null;
		}

		public PathDestination(Track track) {
			super(new DestinationCreator.SimpleTrackCreator(track));
			setEntity(track);
			this.viapoints = null;
		}

		public PathDestination(Track track, List<GeoPos> viaPoints) {
			super(new DestinationCreator.SimpleTrackCreator(track));
			setEntity(track);
			// The via points are copied, so setReversed can reverse this list without touching the
			// caller's list.
			this.viapoints = (viaPoints != null) ? new ArrayList<GeoPos>(viaPoints) : null;
		}

		public PathDestination(IEntityCreator<Track> trackCreator) {
			super(trackCreator);
			this.viapoints = null;
		}

		@Override
		public EntityType getType() {
			return EntityType.PATH;
		}

		@Override
		public List<GeoPos> getViaPoints() {
			// Returns a read-only view, or null when no via points were given.
			return (viapoints != null) ? Collections.unmodifiableList(viapoints) : null;
		}

		@Override
		public void setReversed(boolean reversed) {
			// Reverses the via points only when the flag actually changes, which keeps them in
			// travel order alongside the reversed point indexing.
			if(isReversed() != reversed && viapoints != null) {
				Collections.reverse(viapoints);
			}
			super.setReversed(reversed);
		}

		@Override
		public LocationCreator.PathLocation getLocationCreator(LocationResolver converter) {
			return new LocationCreator.PathLocation(this, converter);
		}

	}

	public static class ActiveTrackDestination extends TrackDestination{
		protected final TrackPoints mTrackPoints;
		
		public ActiveTrackDestination(Track track) {
			super(track);
			// Point count and points come from this collection instead of the track entity, while
			// the name, id and length still come from the track.
			mTrackPoints = TrackPoints.create().add(track.GetPoints(), false);
		}
		
		@Override
		public boolean isReversible() {
			return true;
		}
		
		@Override
		public int getPointsCount() {
			return mTrackPoints.size();
		}
		
		@Override
		public GeoPos getPoint(int index) {
			// Uses the same reversed index mapping as TrackDestination, applied to the
			// collection's size.
			index = getActualPointIndex(index);
			return mTrackPoints.get(index);
		}
	}
	
	/**
	 * Positioned at the trip's first point and reported as not reversible.
	 */
	public static class TripDestination extends
			DestinationBase<Trip> {

		public TripDestination(int tripId) {
			super(new DestinationCreator.SimpleTripCreator(tripId));
		}

		public TripDestination(Trip trip) {
			super(new DestinationCreator.SimpleTripCreator(trip));
			setEntity(trip);
		}

		public TripDestination(IEntityCreator<Trip> creator) {
			super(creator);
		}

		@Override
		public EntityType getType() {
			return EntityType.TRIP;
		}

		@Override
		public String getName() {
			return getEntity().GetName();
		}

		@Override
		public GeoPos getPosition() {
			return new GeoPos(getEntity().GetFirstPointLat(), getEntity()
					.GetFirstPointLon());
		}

		@Override
		public int getId() {
			return getEntity().GetID();
		}

		@Override
		public int getMnemonic() {
			return 255;
		}

		@Override
		public boolean isReversible() {
			return false;
		}
	}
	
	/**
	 * Chains several linear destinations into one, adding up their lengths and point counts and
	 * reading points across members in order.
	 */
	public static class MergedLinearDestination implements
	ILinearDestination, IRoutable {

		private final List<ILinearDestination> mDestinations = new ArrayList<ILinearDestination>();
		private boolean mIsReversed = false;
		private final boolean mIsReversible;
		private final String mName;
		private final EntityType mType;
		private final double mLength;
		private final int mPointsCount;

		/**
		 * Non-linear entries are dropped, and if none remain an IllegalArgumentException is
		 * thrown. Reversibility and reversal come from the first member. Type and name come from
		 * the last member with LINE origin, falling back to the first member. Example: [PATH a,
		 * TRACK b, PATH c] becomes TRACK named b, and [PATH a, PATH c] becomes PATH named a.
		 */
		public MergedLinearDestination(List<IDestination> destinations) {
			double length = 0;
			int pointCount = 0;
			for(IDestination destination : destinations) {
				if(destination instanceof ILinearDestination) {
					final ILinearDestination linearGest = (ILinearDestination)destination;
					mDestinations.add(linearGest);
					length += linearGest.getLength();
					pointCount += linearGest.getPointsCount();
				}
			}
			mLength = length;
			mPointsCount = pointCount;

			if(mDestinations.size() == 0) {
				throw new IllegalArgumentException();
			}

			mIsReversible = mDestinations.get(0).isReversible();
			mIsReversed = mDestinations.get(0).isReversed();

			EntityType type = null;
			String name = mDestinations.get(0).getName();
			for(IDestination destination : mDestinations) {
				if(destination.getOrigin() == EntityOrigin.LINE) {
					type = destination.getType();
					name = destination.getName();
				}
			}

			if(type != null) {
				mType = type;
			}
			else {
				mType = mDestinations.get(0).getType();
			}

			mName = name;
		}

		@Override
		public GeoPos getStartPosition() {
			// After a reversal the first member is the former last one, so this still returns the
			// start in the current reading direction.
			return mDestinations.get(0).getStartPosition();
		}

		@Override
		public GeoPos getFinishPosition() {
			return mDestinations.get(mDestinations.size() - 1)
					.getFinishPosition();
		}

		@Override
		public GeoPos getPoint(int index) {
			GeoPos position = null;
			// Finds the member that holds the global index. With members of 3 and 4 points, index
			// 5 falls in the second member at local index 2. An index outside 0 to count - 1 gives
			// null.
			if(index >= 0 && index < mPointsCount) {
				int count = 0;
				for(ILinearDestination destination : mDestinations) {
					if(index < count + destination.getPointsCount()) {
						return destination.getPoint(index - count);
					}
					count += destination.getPointsCount();
				}
			}
			return position;
		}

		@Override
		public int getPointsCount() {
			return mPointsCount;
		}

		@Override
		public boolean getHaveId(int id) {
			for(IDestination destination : mDestinations) {
				if(destination.getId() == id) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int[] getIds() {
			int[] ids = new int[mDestinations.size()];
			int index = 0;
			for(IDestination destination : mDestinations) {
				ids[index++] = destination.getId();
			}
			return ids;
		}

		@Override
		public double getLength() {
			return mLength;
		}

		@Override
		public EntityType getType() {
			return mType;
		}

		@Override
		public EntityOrigin getOrigin() {
			return mType.origin;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public GeoPos getPosition() {
			return getStartPosition();
		}

		@Override
		public boolean isReversed() {
			return mIsReversed;
		}

		@Override
		public int getId() {
			// Takes the id of the first member, which changes after setReversed because the member
			// order flips.
			return mDestinations.get(0).getId();
		}

		@Override
		public int getMnemonic() {
			return 309;
		}

		@Override
		public void setReversed(boolean resersed) {
			// Flips the member order and each member's own reversal only when the flag changes, so
			// the combined point sequence reads backwards. For members A and B, it becomes
			// reversed B followed by reversed A.
			if(resersed != mIsReversed) {
				mIsReversed = resersed;
				Collections.reverse(mDestinations);
				for(ILinearDestination destination : mDestinations) {
					destination.setReversed(resersed);
				}
			}
		}

		@Override
		public boolean isRoutable() {
			return true;
		}

		@Override
		public boolean isReversible() {
			return mIsReversible;
		}

		public List<ILinearDestination> getList() {
			return mDestinations;
		}

		@Override
		public List<GeoPos> getViaPoints() {
			// Only PATH-typed merges return via points, concatenated in member order and skipping
			// members with none; TRACK-typed merges return null.
			List<GeoPos> viapoints = null;
			if(getType() == EntityType.PATH) {
				List<GeoPos> result = new ArrayList<GeoPos>();
				for(ILinearDestination destination : mDestinations) {
					final List<GeoPos> l = destination.getViaPoints();
					if(l != null) {
						result.addAll(l);
					}
				}
				viapoints = Collections.unmodifiableList(result);
			}
			return viapoints;
		}

		@Override
		public LocationCreator.MergedTrackLocation getLocationCreator(
				LocationResolver converter) {
			// A PATH gets a path location creator and a TRACK gets a track location creator; any
			// other type gives null.
			return (getType() == EntityType.PATH) ? new LocationCreator.MergedPathLocation(
					converter, this) : ((getType() == EntityType.TRACK) ? new LocationCreator.MergedTrackLocation(
					converter, this)
					: null);
		}

		@Override
		public String getDate() {
			return "";
		}

		@Override
		public int getRating() {
			return -1;
		}

		@Override
		public int getDifficulty() {
			return -1;
		}

		@Override
		public double getDirtMeters() {
			return 0;
		}

		@Override
		public String getAuthor() {
			return null;
		}

		@Override
		public Object getDataField(int field) {
			return null;
		}

	}
}
