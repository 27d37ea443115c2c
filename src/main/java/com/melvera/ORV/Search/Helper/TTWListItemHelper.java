/*
 * Turns stored waypoints, stored trips and search results into TTWListItem rows for list display,
 * and supplies comparators that order those rows. Each builder gathers position, bounding box,
 * date, rating, difficulty, distance strings and an icon mnemonic from its source and passes them
 * to one of several TTWListItem constructors. getWSearchItem picks the SearchResult builder that
 * matches the result type. getWPListItem also fills the shared static bitmap cache, keyed by
 * mnemonic. Every comparator except DateComparator sorts null rows last, several push POI_TYPE
 * rows after all others, and many break ties by distance from a position given at construction.
 */
package com.melvera.ORV.Search.Helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.melvera.ORV.DelayedLoadList.MapLoaderListAdapter;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.Journal.TTWListItem.ItemType;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.DateTimeUtils;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.SearchResultUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultType;

import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TTWListItemHelper
{
	/**
	 * Bitmaps keyed by waypoint mnemonic, filled lazily by getWPListItem and shared by every
	 * caller of this class; nothing here ever removes an entry.
	 */
	public static Map<Integer, Bitmap> mWaypointBitmaps  = new HashMap<Integer, Bitmap>();
	
	/**
	 * Padding handed to fixBoundingBox for rows built from a stored Trip; waypoint rows use the
	 * larger POIWPT pair below.
	 */
	private static final double LAT_INCREMENT = 0.01;
	private static final double LON_INCREMENT = 0.01;
	
	private static final double POIWPT_LAT_INCREMENT = 0.03;
	private static final double POIWPT_LON_INCREMENT = 0.03;
	
	/**
	 * Builds a row from a stored Waypoint. An ADDRESS subtype becomes ADDRESS_TYPE and carries the
	 * address text in the author argument; otherwise IsPOI chooses POI_TYPE or WAYPOINT_TYPE. The
	 * row gets list id 0, no distance strings, the converted local date in both date slots (one
	 * passed through getIsoDate), and the waypoint's own id and mnemonic.
	 */
	public static TTWListItem getWPListItem(final Waypoint item, final Context context)
	{
		final GeographicCoord waypointPosition = new GeographicCoord(item.GetLat(), item.GetLon());
		// Built from the single coordinate, so the rect has no extent until fixBoundingBox pads it
		// with the 0.03 increments below.
		final GeographicRect bound = new GeographicRect(item.GetLat(), item.GetLon());
		final int mnemonic = item.GetMnemonic();
		final int id = item.GetID();
		final String date = DateTimeUtils.convertDateTimeToLocal(item.GetDateTime());
		final int nRating = UIUtils.getRaitingFromString(item.GetRating());
		
		final Waypoint.SubType subtype = item.getSubtype();
		final boolean isAddress = (subtype == Waypoint.SubType.ADDRESS);
		
		// Stays empty unless the waypoint is an address; it fills the author slot of the row.
		String author = "";
		
		
		final ItemType itemType;
		if(isAddress)
		{
			itemType = ItemType.ADDRESS_TYPE;
			author = WPTrailTripManager.getAddress(item);
		}
		else
		{
			itemType = (item.IsPOI() ? ItemType.POI_TYPE : ItemType.WAYPOINT_TYPE);
		}

		WPTrailTripManager.fixBoundingBox(bound, POIWPT_LAT_INCREMENT, POIWPT_LON_INCREMENT);
		
		// Only the first waypoint seen with a given mnemonic creates a bitmap; later waypoints
		// with the same mnemonic reuse that cached one.
		if(!mWaypointBitmaps.containsKey(mnemonic))
		{
			mWaypointBitmaps.put(mnemonic, UIUtils.getWPBitmap(item));
		}
		
		return new TTWListItem(0, itemType, item.GetName(), getIsoDate(date), getDifficulty(item.GetDifficulty(), context),
				null,
				null,  "0",
				null, 0, nRating,
				null, waypointPosition, bound, 0, date, mnemonic, id, false, 0, author, true);
	}
	
	/**
	 * Builds a row from a stored Trip. The type is TRAIL_TYPE when isTripTrail says so, else
	 * ROUTE_TYPE when Type2 is "Route", else TRIP_TYPE. The completion count is looked up only for
	 * WISH_LIST lists and is 0 for any other list type. The icon is TRAIL_ICON when Type2 is
	 * "VerifiedTrail" and TRACK_ICON for anything else.
	 */
	public static TTWListItem getTripItem(final Trip item, final MapLoaderListAdapter.ListType listType, final Context context)
	{
		final boolean isTrail = WPTrailTripManager.isTripTrail(item);
		String date = DateTimeUtils.convertDateTimeToLocal(item.GetDateTime());
		// An empty converted date becomes null, so getIsoDate and the plain date slot both receive
		// null instead of "".
		if(date != null && date.isEmpty())
		{
			date = null;
		}
		final int nCompleted;
		if(listType == MapLoaderListAdapter.ListType.WISH_LIST)
		{
			nCompleted = WPTrailTripManager.getTripCompleted(item);
		}
		else
		{
			nCompleted = 0;
		}
		final String type2Value = item.FindValue("Type2");
		final int nID = item.GetID();
		final String[] distUnits;
		final double dirtLength = UIUtils.getDirtMetersForRouteOrTrip(item, true);

		// Routes are formatted with getMilesStrings and everything else with getDirtyMilesStrings;
		// either way elements 0 and 1 become the two distance-text arguments, so the array must
		// hold at least two entries.
		if(type2Value != null && type2Value.equals("Route"))
		{
			distUnits = UIUtils.getMilesStrings(((float)dirtLength), context, false);
		}
		else
		{
			distUnits = UIUtils.getDirtyMilesStrings(((float)dirtLength), context);
		}
		
		final GeographicRect bound = item.GetBoundingBox();
			// Exact, case-sensitive match on "VerifiedTrail"; a null Type2 counts as unverified.
			final boolean bVerified = (type2Value!=null && type2Value.equals("VerifiedTrail"));
		WPTrailTripManager.fixBoundingBox(bound, LAT_INCREMENT, LON_INCREMENT);
		
		// The rating text is turned into a number by UIUtils, the same way getWPListItem does it.
		int rating = UIUtils.getRaitingFromString(item.GetRating());
		
		String strAuthor = item.FindValue("Author");
		boolean bSync = WPTrailTripManager.isTripSync(item);
		
		return new TTWListItem(0,
				(isTrail ? ItemType.TRAIL_TYPE : ("Route".equals(type2Value) ? ItemType.ROUTE_TYPE : ItemType.TRIP_TYPE)),
				item.GetName(), getIsoDate(date), getDifficulty(item.GetDifficulty(), context),
				distUnits[0],
				distUnits[1], item.FindValue(OdUtils.MAGELLAN_OFFROAD_KEY), context.getString(R.string.ID_MAGELLANOFFROAD), nCompleted, rating,
				null, null, bound, 0, date, bVerified ? WaypointDataProvider.GetMnemIdByName("TRAIL_ICON", false) : WaypointDataProvider.GetMnemIdByName("TRACK_ICON", false), nID, false, 0, strAuthor, bSync);
	}
	
	/**
	 * Maps a search result to a row by its type: trips, waypoints, streets and house numbers (the
	 * last two both through getStreetItem), then anything SearchResultUtils.isPOIType accepts. The
	 * explicit type checks run first, so they win over the POI test. A null item returns null; any
	 * other type, SEARCH_RESULT_TRAIL included unless isPOIType accepts it, logs an error and
	 * returns null.
	 */
	public static TTWListItem getWSearchItem(final SearchResult item, final Context context, int nID)
	{
		if(item == null)
		{
			return null;
		}

		if(item.getType() == SearchResultType.SEARCH_RESULT_TRIP)
		{
			return getTripItem(item, context, nID);
		}
		else if(item.getType() == SearchResultType.SEARCH_RESULT_WAYPOINT)
		{
			return getWaypointItem(item, context, nID);
		}
		else if(item.getType() == SearchResultType.SEARCH_RESULT_STREET)
		{
			return getStreetItem(item, context, nID);
		}
		else if(item.getType() == SearchResultType.SEARCH_RESULT_HOUSE_NUMBER)
		{
			return getStreetItem(item, context, nID);
		}
		else if(isPOIType(item.getType()))
		{
			return getPOIItem(item, context, nID);
		}

		Log.e("Thread","Unsupported SearchResult type: " + item.getType().toString());
		return null;
	}
	
	/**
	 * Pass-through so getWSearchItem and getPOIItem share one POI test from SearchResultUtils.
	 */
	public static final boolean isPOIType(SearchResultType rType)
	{
		return SearchResultUtils.isPOIType(rType);
	}

	/**
	 * Builds a trip row from a search result and returns null for any other result type. The type
	 * is TRIP_TRAIL_TYPE when isTripTrail is true, else TRIP_TYPE. Unlike the Trip overload, the
	 * date goes unconverted into both date slots, the completion count is read whatever the list,
	 * and the distance always uses getDirtyMilesStrings.
	 */
	public static TTWListItem getTripItem(final SearchResult item, final Context context, int nID)
	{
		if(item.getType() != SearchResultType.SEARCH_RESULT_TRIP)
		{
			return null;
		}
		
		final GeographicCoord pos = SearchResultUtils.getPositionByLocation(item);
		final GeographicRect bound = SearchResultUtils.getTripRectangle(item);
		final int objId = SearchResultUtils.getTripId(item);
		final String date = SearchResultUtils.getTripDate(item);
		final double dirtLength = SearchResultUtils.getTripDirtMiles(item);
		final String[] distUnits = UIUtils.getDirtyMilesStrings((float)dirtLength, context);
		final int nCompleted = SearchResultUtils.getTripCompleted(item);
		
		int rating = SearchResultUtils.getRating(item);

		// A rating of -1 is shown as 0, so a row never carries a negative rating from this path.
		if(rating == -1)
		{
			rating = 0;
		}
		
		final String trailDifficulty = SearchResultUtils.getTrailDifficultyString(item, 1);
		
		final ItemType rType;
		
		rType = (SearchResultUtils.isTripTrail(item) ? ItemType.TRIP_TRAIL_TYPE : ItemType.TRIP_TYPE);
		
		final String strAuthor = SearchResultUtils.getAuthor(item);
		
		final String strName = item.getName();
		// Starts from the default icon for the type; only an unverified trip trail is switched to
		// 307 below.
		int mnemonic = getTripTrailMnemonic(rType);
		if(rType == ItemType.TRIP_TRAIL_TYPE && !SearchResultUtils.isTripVerified(item))
		{
			// unverified trail mnemonic
			mnemonic = 307;
		}
		return new TTWListItem(nID, rType, strName, date, getDifficulty(trailDifficulty, context),
				distUnits[0], distUnits[1], "", context.getString(R.string.ID_MAGELLANOFFROAD),
				nCompleted, rating, null, pos, bound, 0, date, mnemonic, objId, false, 0, strAuthor, true);
	}
	
	/**
	 * Gives the default icon for a row type: TRIP_MNEMONIC_ID for trips, TRAIL_MNEMONIC_ID for
	 * trip trails and trails, and 0 for every other type.
	 */
	private static int getTripTrailMnemonic(final ItemType rType)
	{
		if(rType == ItemType.TRIP_TYPE)
		{
			return SearchResultUtils.TRIP_MNEMONIC_ID;
		}
		else if(rType == ItemType.TRIP_TRAIL_TYPE || rType == ItemType.TRAIL_TYPE)
		{
			return SearchResultUtils.TRAIL_MNEMONIC_ID;
		}
		
		return 0;
	}
	
	/**
	 * Builds a TRIP_TRAIL_TYPE row from a trail search result; other result types return null.
	 * Missing elevation is passed as Double.MAX_VALUE and missing recorded time as 0, and a rating
	 * of -1 becomes 0. Verified trails get TRAIL_MNEMONIC_ID through
	 * getTripTrailMnemonic(TRAIL_TYPE); unverified ones get 307.
	 */
	public TTWListItem getTrailItem(final SearchResult item, final Context context, int nID)
	{
		if(item.getType() != SearchResultType.SEARCH_RESULT_TRAIL)
		{
			return null;
		}
		
		final GeographicCoord pos = SearchResultUtils.getPositionByLocation(item);
		final GeographicRect bound = SearchResultUtils.getTrailRectangle(item);
		final double trailElevation;
		
		if(SearchResultUtils.haveElevation(item))
		{
			trailElevation = SearchResultUtils.getTrailElevation(item);
		}
		else
		{
			// Double.MAX_VALUE marks "no elevation" so it cannot be mistaken for a real height
			// such as 0.
			trailElevation = Double.MAX_VALUE;
		}
		
		final int objId = SearchResultUtils.getTrailId(item);
		final String date = SearchResultUtils.getWaypointDate(item);
		final double dirtLength = SearchResultUtils.getTrailDirtMiles(item);
		final String[] distUnits = UIUtils.getDirtyMilesStrings((float)dirtLength, context);
		final int nCompleted = SearchResultUtils.getTripCompleted(item);
		
		int rating = SearchResultUtils.getRating(item);

		if(rating == -1)
		{
			rating = 0;
		}
		
		final String trailDifficulty = SearchResultUtils.getTrailDifficultyString(item, 1);
		int trailRecordedTime = 0;
		
		if(SearchResultUtils.haveRecordedTime(item))
		{
			trailRecordedTime = SearchResultUtils.getRecordedTime(item);
		}
		
		final ItemType rType = ItemType.TRIP_TRAIL_TYPE;
		
		final String strAuthor = SearchResultUtils.getAuthor(item);
		
		final String strName = item.getName();
		
		return new TTWListItem(nID, rType, strName, date, getDifficulty(trailDifficulty, context),
				distUnits[0], distUnits[1], "", context.getString(R.string.ID_MAGELLANOFFROAD),
				nCompleted, rating, null, pos, bound, trailElevation, date,
				(SearchResultUtils.isTrailVerified(item) ? getTripTrailMnemonic(ItemType.TRAIL_TYPE) :
					307), objId, false, trailRecordedTime, strAuthor, true);
	}
	
	/**
	 * Builds an ADDRESS_TYPE row for street and house-number results and returns null when
	 * isAddressType rejects the item. Difficulty, rating, completion and object id are all 0, the
	 * date is "", and the icon is SEARCH_ADDRESS_ICON_MNEMONIC_ID. The position is copied into a
	 * new coord by getPosition, not taken from getPositionByLocation.
	 */
	public static TTWListItem getStreetItem(final SearchResult item, final Context context, int nID)
	{
		if(!SearchResultUtils.isAddressType(item))
		{
			return null;
		}
		
		String strTitle = item.getName();
		// A null or empty name becomes a single space, so the title passed on is never null or
		// empty.
		if(strTitle == null)
		{
			strTitle = " ";
		}
		else if(strTitle.isEmpty())
		{
			strTitle = " ";
		}	
		final GeographicRect bound = SearchResultUtils.getWaypointRectangle(item);
		final int objId = 0;
		final String date = "";
		final int nCompleted = 0;
		final int rating = 0;
		getValueForKey("difficulty", item);
		final GeographicCoord pos = new GeographicCoord();
		item.getPosition(pos);
		
		item.getPOITypeIDs();
		
		return new TTWListItem(nID, ItemType.ADDRESS_TYPE, strTitle, date, 0,
				null, null, "", context.getString(R.string.ID_MAGELLANOFFROAD),
				nCompleted, rating, null, pos, bound, 0, date, SearchResultUtils.SEARCH_ADDRESS_ICON_MNEMONIC_ID, 0, 0, objId, false);
	}
	
	/**
	 * Builds a POI_TYPE row; results that fail isPOIType return null. A null or empty name falls
	 * back to the formatted address title. Difficulty comes from the first "difficulty" value,
	 * which getDifficulty turns into 0 when it is absent or not numeric. The icon is chosen from
	 * the result's POI type id list.
	 */
	public static TTWListItem getPOIItem(final SearchResult item, final Context context, int nID)
	{
		if(!isPOIType(item.getType()))
		{
			return null;
		}
		
		String strTitle = item.getName();
		if(strTitle == null)
		{
			strTitle = SearchResultUtils.getFormattedAddressTitle(item);
		}
		else if(strTitle.isEmpty())
		{
			strTitle = SearchResultUtils.getFormattedAddressTitle(item);
		}	
		final GeographicRect bound = SearchResultUtils.getWaypointRectangle(item);
		final int objId = 0;
		final String date = "";
		final int nCompleted = 0;
		final int rating = 0;
		final String trailDifficulty = getValueForKey("difficulty", item);
		final GeographicCoord pos = new GeographicCoord();
		item.getPosition(pos);
		
		final List<Integer> typeIds = item.getPOITypeIDs();
		
		final int poiMnem = SearchResultUtils.getPOIMenmonicFromTypeIDs(typeIds);
		
		return new TTWListItem(nID, ItemType.POI_TYPE, strTitle, date, getDifficulty(trailDifficulty, context),
				null, null, "", context.getString(R.string.ID_MAGELLANOFFROAD),
				nCompleted, rating, null, pos, bound, 0, date, poiMnem, 0, 0, objId, false);
	}
	
	/**
	 * Builds a WAYPOINT_TYPE row from a waypoint search result; other types return null.
	 * Elevation, id, date, rating, icon and the visited flag all come from SearchResultUtils, and
	 * the two distance strings are empty rather than null. The rating is not remapped, so any -1
	 * from getRating reaches the row as -1.
	 */
	public static TTWListItem getWaypointItem(final SearchResult item, final Context context, final int nID)
	{
		if(item.getType() != SearchResultType.SEARCH_RESULT_WAYPOINT)
		{
			return null;
		}
		
		final GeographicCoord pos = SearchResultUtils.getPositionByLocation(item);
		final GeographicRect bound = SearchResultUtils.getWaypointRectangle(item);
		final double elevation = SearchResultUtils.getWaypointElevation(item);
		final int objId = SearchResultUtils.getWaypointId(item);
		final String date = SearchResultUtils.getWaypointDate(item);

		final int nCompleted = 0;
		final int rating = SearchResultUtils.getRating(item);
		
		final String wpDifficulty = SearchResultUtils.getTrailDifficultyString(item, 1);
				
		final int memonicId = SearchResultUtils.getWaypointMnemonic(item);
		
		final int isVisited = SearchResultUtils.getWaypointVisited(item);
		
		return new TTWListItem(nID, ItemType.WAYPOINT_TYPE, item.getName(), date, getDifficulty(wpDifficulty, context),
				"", "", "0", context.getString(R.string.ID_MAGELLANOFFROAD),
				nCompleted, rating, null, pos, bound, elevation, date, memonicId, objId, false, isVisited, 0);
	}
	
	/**
	 * Returns the first value stored under the key, or "" when the key has no values; counts and
	 * indexes are longs.
	 */
	private static String getValueForKey(String strKey, final SearchResult item)
	{
		String value = "";
		if((item.numberOfValuesForKey(strKey)) > 0L)
		{
			value = item.valueForKeyAtIndex(strKey, 0L);
		}
		
		return value;
	}
	
	/**
	 * Turns the ISO date text into its readable form through DateTimeUtils.
	 */
	private static String getIsoDate(final String strDate)
	{
		return DateTimeUtils.IsoDateToReadableDate(strDate);
	}
	
	/**
	 * Parses the text as a decimal integer: "3" gives 3, while "3.5", " 3", "" and null all throw
	 * NumberFormatException inside Integer.valueOf and leave the result at 0.
	 */
	private static int getDifficulty(final String strDifficulty, final Context context)
	{
		int difficulty = 0;

		try
		{
			difficulty = Integer.valueOf(strDifficulty);
		}
		catch(NumberFormatException e)
		{
		}
		
		return difficulty;
	}
	
	/**
	 * Reports whether a POI or address row already matches a stored wishlist waypoint. It builds a
	 * query that searches waypoints in trips, sorted nearest to the row's position and limited to
	 * wishlist waypoints, then asks WaypointDataProvider for an object id matching that query, the
	 * name, mnemonic and coordinates. An id above 0 means found; a null row or any other type
	 * gives false.
	 */
	public static boolean isPOIAlreadySaved(final TTWListItem item)
	{
		boolean bPoiOrWaypoint = false;
		
		if((item != null) && (item.GetType() == ItemType.POI_TYPE || item.GetType() == ItemType.ADDRESS_TYPE))
		{
			GeographicCoord position = item.getPosition();
			// Doubles are joined with default Java formatting, so latitude 45.5 and longitude
			// -122.25 produce "nearest(45.5,-122.25)".
			String strTripKey = "search(waypoints_in_trips),sort_by(nearest(" + position.getLatitude() + "," + position.getLongitude() + "))";
			strTripKey += ",tag(Type(Waypoints)) & tag(WishlistWPs(True))";
			
			int objId = WaypointDataProvider.GetObjIdByData(strTripKey, item.getName(), item.GetMnemonic(), position.getLatitude(), position.getLongitude());
			bPoiOrWaypoint = (objId>0);
		}
		
		return bPoiOrWaypoint;
	}
	
	/**
	 * True only for trip, trip-trail and trail rows whose mnemonic is not 307; every other type
	 * gives false. The row must not be null.
	 */
	public static boolean isVeryfiedTrail(final TTWListItem item)
	{
	    // mnemonic 307 marks an unverified trail
	    return (item.GetType() == ItemType.TRIP_TYPE || item.GetType() == ItemType.TRIP_TRAIL_TYPE || item.GetType() == ItemType.TRAIL_TYPE) && !(item.GetMnemonic()==307);
	}

	/**
	 * Orders rows by GetIsoDate in reverse string order, with null dates after all others; the
	 * rows themselves must not be null.
	 */
	public static class DateComparator implements Comparator<TTWListItem>
    {
        @Override
        public int compare(TTWListItem i1, TTWListItem i2)
        {
        	String date1 = i1.GetIsoDate();
        	String date2 = i2.GetIsoDate();
        	
        	if(date2 == null && date1 == null)
        	{
        		return 0;
        	}
        	
        	if(date1 == null)
        	{
        		return 1;
        	}
        	
        	if(date2 == null)
        	{
        		return -1;
        	}
        	// Arguments are swapped to reverse the order, so a row dated "b" sorts before one
        	// dated "a".
        	return date2.compareTo(date1);
        } 
    }	
	
	/**
	 * Orders rows by name with the default-locale Collator, fetched on each compare, and places
	 * null rows last.
	 */
	public static class NameComparator implements Comparator<TTWListItem>
    {
        @Override
        public int compare(TTWListItem i1, TTWListItem i2)
        {
        	if(i1 == null && i1 == i2)
        	{
        		return 0;
        	}
        	
        	if(i1 == null)
        	{
        		return 1;
        	}
        	
        	if(i2 == null)
        	{
        		return -1;
        	}
            return Collator.getInstance().compare(i1.getName(), i2.getName());
        } 
    }	
	
	/**
	 * Ascending distance from the position given at construction; equal distances compare as 0.
	 */
	public static class DistanceComparator implements Comparator<TTWListItem>
    {
		private GeographicCoord mPosition;
		
		public DistanceComparator(final GeographicCoord position)
		{
			mPosition =  position;
		}
		
        public int compare(TTWListItem i1, TTWListItem i2)
        {
        	if(i1 == null && i1 == i2)
        	{
        		return 0;
        	}
        	
        	if(i1 == null)
        	{
        		return 1;
        	}
        	
        	if(i2 == null)
        	{
        		return -1;
        	}
        	
        	final double dist1 = UIUtils.calculateDistance(mPosition, i1.getPosition());
        	final double dist2 = UIUtils.calculateDistance(mPosition, i2.getPosition());
        	
        	if(dist1 != dist2)
        	{
        		return (dist1 < dist2 ? -1 : 1);
        	}
        	
        	return 0;
        } 
    }	
	
	/**
	 * Puts every non-POI row before every POI row. Within each group rows go by ascending distance
	 * from the stored position, and null rows come last.
	 */
	public static class DistancePOIComparator implements Comparator<TTWListItem>
    {
		private GeographicCoord mPosition;
		
		public DistancePOIComparator(final GeographicCoord position)
		{
			mPosition =  position;
		}
		
        public int compare(TTWListItem i1, TTWListItem i2)
        {
        	if(i1 == null && i1 == i2)
        	{
        		return 0;
        	}
        	
        	if(i1 == null)
        	{
        		return 1;
        	}
        	
        	if(i2 == null)
        	{
        		return -1;
        	}
        	// Both distances are computed before the type check, even when the types alone decide
        	// the result.
        	final double dist1 = UIUtils.calculateDistance(mPosition, i1.getPosition());
        	final double dist2 = UIUtils.calculateDistance(mPosition, i2.getPosition());
        	
        	final ItemType rType1 = i1.GetType();
        	final ItemType rType2 = i2.GetType();
        	
        	if(rType1 == ItemType.POI_TYPE && rType2 != rType1)
        	{
        		return 1;
        	}
        	else if(rType2 == ItemType.POI_TYPE && rType2 != rType1)
        	{
        		return -1;
        	}
        	else if(rType1 == ItemType.POI_TYPE && rType2 == rType1)
        	{
            	if(dist1 != dist2)
            	{
            		return (dist1 < dist2 ? -1 : 1);
            	}            		
        	}
        	else
        	{
        		if(dist1 != dist2)
            	{
            		return (dist1 < dist2 ? -1 : 1);
            	}               		
        	}
        	
        	return 0;
        } 
    }	
	
	/**
	 * Non-POI rows go by descending difficulty; POI rows come after all of them and compare equal
	 * to each other.
	 */
	public static class DifficultyComparator implements Comparator<TTWListItem>
    {
        public int compare(TTWListItem i1, TTWListItem i2)
        {
        	if(i1 == null && i1 == i2)
        	{
        		return 0;
        	}
        	
        	if(i1 == null)
        	{
        		return 1;
        	}
        	
        	if(i2 == null)
        	{
        		return -1;
        	}
        	
        	final ItemType rType1 = i1.GetType();
        	final ItemType rType2 = i2.GetType();
        	
        	if(rType1 == ItemType.POI_TYPE && rType2 != rType1)
        	{
        		return 1;
        	}
        	else if(rType2 == ItemType.POI_TYPE && rType2 != rType1)
        	{
        		return -1;
        	}
        	else if(rType1 == ItemType.POI_TYPE && rType2 == rType1)
        	{
        		return 0;
        	}
        	
        	if(i1.getDifficulty() == i2.getDifficulty())
        	{
        		return 0;
        	}
        	
            // Higher difficulty first: 4 against 2 returns -1, so the row with 4 sorts ahead.
            return (i1.getDifficulty() < i2.getDifficulty() ? 1 : -1);
        } 
    }
	
	/**
	 * Ranks rows by type group and then by distance from the position given at construction; null
	 * rows sort last.
	 */
	public static class TypeNearestComparator implements Comparator<TTWListItem>
    {
		private GeographicCoord mPosition;
		
		public TypeNearestComparator(final GeographicCoord position)
		{
			mPosition =  position;
		}
		
        public int compare(TTWListItem i1, TTWListItem i2)
        {
        	if(i1 == null && i1 == i2)
        	{
        		return 0;
        	}
        	
        	if(i1 == null)
        	{
        		return 1;
        	}
        	
        	if(i2 == null)
        	{
        		return -1;
        	}
        	
        	final ItemType rType1 = i1.GetType();
        	final ItemType rType2 = i2.GetType();
        	final ItemType compareTripTrailType = ItemType.TRIP_TRAIL_TYPE;
        	final ItemType compareTripType = ItemType.TRIP_TYPE;
        	
        	// Type order is trip trails, then trips, then waypoints, then other types, then POIs.
        	// Pairs not settled here fall through to distance, with the nearer item first.
        	if(rType1 == compareTripTrailType && rType2 != rType1)
        	{
        		return -1;
        	}
        	else if(rType1 == compareTripType && rType2 != rType1)
        	{
        		// A trip loses only to a trip trail; against a waypoint, a POI or any other type
        		// it comes first.
        		return (rType2 == compareTripTrailType ? 1 :-1);
        	}
        	else if(rType1 == ItemType.WAYPOINT_TYPE && rType2 != rType1)
        	{
        		return (rType2 == compareTripTrailType || rType2 == compareTripType ? 1 : -1);
        	}        
        	else if(rType1 == ItemType.POI_TYPE && rType2 != rType1)
        	{
        		return 1;
        	}
        	else if((rType2 == compareTripTrailType || rType2 == compareTripType || rType2 == ItemType.WAYPOINT_TYPE) && rType2 != rType1)
        	{
        		return 1;
        	}
        	else if(rType2 == ItemType.POI_TYPE && rType2 != rType1)
        	{
        		return -1;
        	}
        	else if(rType1 == compareTripTrailType && rType1 == rType2)
        	{
        		final int mnemonic1 = i1.GetMnemonic();
        		final int mnemonic2 = i2.GetMnemonic();
        		
        		// unverified trails (mnemonic 307) go after verified ones
        		if(mnemonic1 != mnemonic2)
        		{
        			if(mnemonic1 == 307)
        			{
        				return 1;
        			}
        			else if(mnemonic2 == 307)
        			{
        				return -1;
        			}
        		}
        	}
        	
        	// Same-type pairs not settled above: items 2 and 5 units away give -1, so the nearer
        	// row comes first.
        	final double dist1 = UIUtils.calculateDistance(mPosition, i1.getPosition());
        	final double dist2 = UIUtils.calculateDistance(mPosition, i2.getPosition());
        	
        	if(dist1 != dist2)
        	{
        		return (dist1 < dist2 ? -1 : 1);
        	}
        	
        	return 0;
        } 
    }
	
	/**
	 * Non-POI rows go by descending rating; POI rows come after all of them and compare equal to
	 * each other.
	 */
	public static class RatingComparator implements Comparator<TTWListItem>
    {
        public int compare(TTWListItem i1, TTWListItem i2)
        {
        	if(i1 == null && i1 == i2)
        	{
        		return 0;
        	}
        	
        	if(i1 == null)
        	{
        		return 1;
        	}
        	
        	if(i2 == null)
        	{
        		return -1;
        	}
        	
        	final ItemType rType1 = i1.GetType();
        	final ItemType rType2 = i2.GetType();
        	
        	if(rType1 == ItemType.POI_TYPE && rType2 != rType1)
        	{
        		return 1;
        	}
        	else if(rType2 == ItemType.POI_TYPE && rType2 != rType1)
        	{
        		return -1;
        	}
        	else if(rType1 == ItemType.POI_TYPE && rType2 == rType1)
        	{
        		return 0;
        	}
        	
        	if(i1.GetRating() == i2.GetRating())
        	{
        		return 0;
        	}
        	
            return (i1.GetRating() < i2.GetRating() ? 1 : -1);
        } 
    }
	
	/**
	 * All rows, POIs included, go by descending rating, and equal ratings go by ascending distance
	 * from the stored position; null rows sort last.
	 */
	public static class RatingNearestComparator implements Comparator<TTWListItem>
    {
		private GeographicCoord mPosition;
		
		public RatingNearestComparator(final GeographicCoord position)
		{
			mPosition =  position;
		}
		
		
        public int compare(TTWListItem i1, TTWListItem i2)
        {
        	if(i1 == null && i1 == i2)
        	{
        		return 0;
        	}
        	
        	if(i1 == null)
        	{
        		return 1;
        	}
        	
        	if(i2 == null)
        	{
        		return -1;
        	}
        	
        	final double dist1 = UIUtils.calculateDistance(mPosition, i1.getPosition());
        	final double dist2 = UIUtils.calculateDistance(mPosition, i2.getPosition());
        	
        	if(i1.GetRating() == i2.GetRating())
        	{
        		if(dist1 != dist2)
        		{
        			return (dist1 < dist2 ? -1 : 1);
        		}
        	}
        	else
        	{
                // Higher rating first: 5 against 3 returns -1.
                return (i1.GetRating() < i2.GetRating() ? 1 : -1);
        	}
        	
        	return 0;
        }
    }
	
	/**
	 * Parses each row's getDate with the given format and orders the dates ascending, so earlier
	 * dates come first. The format must not be null, which the constructor enforces.
	 */
	public static class FullDateComparator implements Comparator<TTWListItem>
    {
       private final SimpleDateFormat dateFormat;

       public FullDateComparator(final SimpleDateFormat dateFormat)
       {
            if (dateFormat == null)
            {
                throw new IllegalArgumentException("dateFormat should not be null");
            }
            this.dateFormat = dateFormat;
        }

        public int compare(TTWListItem wp1, TTWListItem wp2) 
        {
        	if(wp1 == null && wp1 == wp2)
        	{
        		return 0;
        	}
        	
        	if(wp1 == null)
        	{
        		return 1;
        	}
        	
        	if(wp2 == null)
        	{
        		return -1;
        	}
        	
            try
            {
                Date date1 = dateFormat.parse(wp1.getDate());
                Date date2 = dateFormat.parse(wp2.getDate());
                return date1.compareTo(date2);
            }
            catch(ParseException e){}

            // Any ParseException, such as the "" date that street and POI rows carry, makes the
            // pair compare as 0.
            return 0;// In case of bad date string
        }
    }
	
	/**
	 * Rows without dirt-length data go last, after null rows are handled. POI rows then go after
	 * all others and are ordered among themselves by distance. Non-POI rows use the natural order
	 * of their length data, and equal lengths are ordered by distance from the stored position.
	 */
	public static class LengthNearestComparator implements Comparator<TTWListItem>
    {
		private GeographicCoord mPosition;
		
		public LengthNearestComparator(final GeographicCoord position)
		{
			mPosition =  position;
		}
		
        public int compare(TTWListItem i1, TTWListItem i2)
        {
        	if(i1 == null && i1 == i2)
        	{
        		return 0;
        	}
        	
        	if(i1 == null)
        	{
        		return 1;
        	}
        	
        	if(i2 == null)
        	{
        		return -1;
        	}
        	
        	// The length-data checks run before the type checks, so a POI row with no length data
        	// sorts after a non-POI row that has some.
        	if(i1.GetDirtLengthData() == null && i2.GetDirtLengthData() == null)
           	{
           		return 0;
           	}
        	
           	if(i1.GetDirtLengthData() == null)
           	{
           		return 1;
           	}
           	
           	if(i2.GetDirtLengthData() == null)
           	{
           		return -1;
           	}
        	
        	final ItemType rType1 = i1.GetType();
        	final ItemType rType2 = i2.GetType();
        	
        	if(rType1 == ItemType.POI_TYPE && rType2 != rType1)
        	{
        		return 1;
        	}
        	else if(rType2 == ItemType.POI_TYPE && rType2 != rType1)
        	{
        		return -1;
        	}
        	else if(rType1 == ItemType.POI_TYPE && rType2 == rType1)
        	{
            	final double dist1 = UIUtils.calculateDistance(mPosition, i1.getPosition());
            	final double dist2 = UIUtils.calculateDistance(mPosition, i2.getPosition());
            	
        		if(dist1 != dist2)
        		{
        			return (dist1 < dist2 ? -1 : 1);
        		}
        	}
        	else
        	{
        		if(i1.GetDirtLengthData().equals(i2.GetDirtLengthData()))
        		{
                	final double dist1 = UIUtils.calculateDistance(mPosition, i1.getPosition());
                	final double dist2 = UIUtils.calculateDistance(mPosition, i2.getPosition());

                	if(dist1 != dist2)
                	{
                		return (dist1 < dist2 ? -1 : 1);
                	}               		
        		}
        		else
        		{
        			return i1.GetDirtLengthData().compareTo(i2.GetDirtLengthData());
        		}
        	}
        	
        	return 0;
        } 
    }
	
	/**
	 * Orders rows by ascending difficulty with non-positive difficulties after positive ones;
	 * equal difficulties go by distance from the stored position. For example 1 against 3 returns
	 * -1, 0 against 2 returns 1, and 0 against -1 returns 0 because both are non-positive, so no
	 * distance tie-break runs for that pair.
	 */
	public static class DifficultyNearestComparator implements Comparator<TTWListItem>
    {
		private GeographicCoord mPosition;
		
		public DifficultyNearestComparator(final GeographicCoord position)
		{
			mPosition =  position;
		}
		
		
        public int compare(final TTWListItem i1, final TTWListItem i2)
        {
        	if(i1 == null && i1 == i2)
        	{
        		return 0;
        	}
        	
        	if(i1 == null)
        	{
        		return 1;
        	}
        	
        	if(i2 == null)
        	{
        		return -1;
        	}
        	
        	if(i1.getDifficulty() == i2.getDifficulty())
        	{
            	final double dist1 = UIUtils.calculateDistance(mPosition, i1.getPosition());
            	final double dist2 = UIUtils.calculateDistance(mPosition, i2.getPosition());
            	
            	if(dist1 != dist2)
            	{
            		return (dist1 < dist2 ? -1 : 1);
            	}
        	}
        	else
        	{
        		if(i1.getDifficulty() <= 0)
        		{
        			return (i2.getDifficulty() > 0 ? 1 : 0);
        		}

        		if(i2.getDifficulty() <= 0)
        		{
        			return (i1.getDifficulty() > 0 ? -1 : 0);
        		}   

        		return (i1.getDifficulty() < i2.getDifficulty() ? -1 : 1);
        	}
        	
        	return 0;
        }
    }
	
	/**
	 * Non-POI rows go by author text, then by distance when authors match; POI rows come after all
	 * of them and are ordered by distance. The author comparison is String.compareTo, so it is
	 * case-sensitive: "Zed" sorts before "amy".
	 */
	public static class SourceNearestComparator implements Comparator<TTWListItem>
    {
		private GeographicCoord mPosition;
		
		public SourceNearestComparator(final GeographicCoord position)
		{
			mPosition =  position;
		}
		
		
        public int compare(final TTWListItem i1, final TTWListItem i2)
        {
        	if(i1 == null && i1 == i2)
        	{
        		return 0;
        	}
        	
        	if(i1 == null)
        	{
        		return 1;
        	}
        	
        	if(i2 == null)
        	{
        		return -1;
        	}
        	
        	final ItemType rType1 = i1.GetType();
        	final ItemType rType2 = i2.GetType();
        	
        	if(rType1 == ItemType.POI_TYPE && rType2 != rType1)
        	{
        		return 1;
        	}
        	else if(rType2 == ItemType.POI_TYPE && rType2 != rType1)
        	{
        		return -1;
        	}
        	else if(rType1 == ItemType.POI_TYPE && rType2 == rType1)
        	{
            	final double dist1 = UIUtils.calculateDistance(mPosition, i1.getPosition());
            	final double dist2 = UIUtils.calculateDistance(mPosition, i2.getPosition());
            	
                if(dist1 != dist2)
                {
                	return (dist1 < dist2 ? -1 : 1);
                }
        	}
        	else
        	{
            	// A null author is treated as "", so it sorts before any non-empty author.
            	final String source1 = (i1.getAuthor() == null ? "" : i1.getAuthor());
            	final String source2 = (i2.getAuthor() == null ? "" : i2.getAuthor());
            	
        		if(source1.equals(source2))
        		{
	            	final double dist1 = UIUtils.calculateDistance(mPosition, i1.getPosition());
	            	final double dist2 = UIUtils.calculateDistance(mPosition, i2.getPosition());
	            	
	                if(dist1 != dist2)
	                {
	                	return (dist1 < dist2 ? -1 : 1);
	                }
        		}
        		else
        		{
            		return source1.compareTo(source2);
        		}
        	}
        	
        	return 0;
        }
    }
}
