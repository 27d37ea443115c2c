/*
 * Reads typed values out of search results, whose properties are string lists stored under keys,
 * and turns results into bounding rectangles, icon ids, formatted addresses, media lists and saved
 * waypoints. Nearly every reader goes through getFirstValueForKey, which gives an empty string for
 * a missing key or a stored "null". getIntSafe and getDoubleSafe then turn any unparsable text
 * into 0. Location and list items taken from a result are released or closed as soon as they have
 * been read. The class keeps no mutable state, so its methods can be called in any order. The dump
 * methods write the same data to the Android log for inspection.
 */
package com.melvera.ORV.Util;

import android.util.Log;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.FormattedAddress;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.Util.PhoneNumberFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class SearchResultUtils {
	/**
	 * Kind of trip a result describes, read from the "type" property by getTripType; toString
	 * gives the label text.
	 */
	public static enum TripType {
		TRIP("Trip"), TRAIL("Trail");

		private final String mType;

		private TripType(String type) {
			this.mType = type;
		}

		public String toString() {
			return this.mType;
		}

		/**
		 * Only "Trail", in any letter case, yields TRAIL; null, empty or any other text falls back
		 * to TRIP, so a caller never gets null back.
		 */
		static TripType fromString(String type) {
			return (type != null) && type.equalsIgnoreCase("Trail") ? TripType.TRAIL
					: TripType.TRIP;
		}
	}

	/**
	 * Media kinds named in a waypoint's numbered media type keys; a property value must equal a
	 * label exactly, case included, to be recognised.
	 */
	public static enum MediaType {
		PICTURE("Picture"), SOUND("Sound");

		private final String m_typeStr;

		private MediaType(String type) {
			this.m_typeStr = type;
		}

		@Override
		public String toString() {
			return m_typeStr;
		}

		// returns null if this media type is not implemented
		public static MediaType fromString(String type)
				throws IllegalArgumentException {
			// The comparison is case-sensitive against each label, so "picture" gives null rather
			// than PICTURE, and callers such as getMediaList check for null.
			for (MediaType mType : MediaType.values()) {
				if (mType.toString().equals(type)) {
					return mType;
				}
			}

			return null;
		}
	}

	/**
	 * One media entry as built by getMediaList; key is an empty string when the result has no
	 * value under the matching media_file_key entry.
	 */
	public static class MediaItem {
		public final MediaType type;
		public final String url;
		public final String key;

		MediaItem(final MediaType type, final String url, final String key) {
			this.type = type;
			this.url = url;
			this.key = key;
		}

		public boolean isPicture() {
			return type == MediaType.PICTURE;
		}
	}

	private static final String PROVIDER_NAME_ONLINE = "Online";
	/**
	 * Text a JSON null arrives as; getValueForKey treats it, in any letter case, as an empty
	 * value.
	 */
	private static final String JSON_NULL_STRING = "null";
	// Keys for search result properties:

	private static final String TRIP_TYPE2_KEY = "type2";
	/**
	 * Differs from TRIP_TYPE2_KEY only in its capital letter; isTripVerified reads the lowercase
	 * key and isTrailVerified reads this one.
	 */
	private static final String TRAIL_TYPE2_KEY = "Type2";

	private static final String TRAIL_ID_KEY = "trail_id";
	private static final String TRIP_DISTANCE_KEY = "distance";
	private static final String TRAIL_DIFFICULTY_KEY = "difficulty";
	private static final String TRAIL_DESCRIPTION_KEY = "description";
	private static final String RATING_KEY = "rating";
	private static final String TRIP_LENGTH_KEY = "length";
	private static final String TRIP_DATE_KEY = "created_at";
	private final static String TRAIL_ATTRIBUTES_KEY = "attributes";
	private static final String TRIP_ID_KEY = "trip_id";
	private static final String TRIP_COMPLETED_KEY = "completed";
	private static final String TRIP_TYPE_KEY = "type";
	private static final String TRIP_TYPE_TRIP_STRING = "Trip";
	private static final String TRIP_TYPE_TRAIL_STRING = "Trail";
	private static final String TRAIL_DISTANCE_KEY = "distance";
	private static final String WAYPOINT_ELEVATION_KEY = "elevation";
	/**
	 * Media is stored as a count plus per-entry keys formed by appending the zero-based index to
	 * the prefixes below, e.g. media_file_type0, media_file_link0 and media_file_key0 for the
	 * first entry.
	 */
	private static final String WAYPOINT_MEDIA_COUNT_ID_KEY = "media_files_count";
	private static final String WAYPOINT_MEDIA_TYPE_PREF_ID_KEY = "media_file_type";
	private static final String WAYPOINT_MEDIA_LINK_PREF_ID_KEY = "media_file_link";
	private static final String WAYPOINT_MEDIA_KEY_PREF_ID_KEY = "media_file_key";

	private static final String WAYPOINT_DATE_KEY = "date";
	private static final String WAYPOINT_SYMBOL_KEY = "symbol";
	private static final String WAYPOINT_VISITED_KEY = "visited";
	private static final String WAYPOINT_TRACK_ID_KEY = "track_id";
	private static final String WAYPOINT_ID_KEY = "waypoint_id";
	private static final String POI_ADDRESS_KEY = "Address";
	private static final String COMMENT_KEY = "comment";
	private static final String TRAIL_RECTANGLE_KEY = "rectangle";

	/**
	 * The four corner values of a trip's box are kept as separate properties and read by
	 * getTripRectangle.
	 */
	private static final String TRIP_RECT_LEFT_TOP_LAT_KEY = "left_top_lat";
	private static final String TRIP_RECT_LEFT_TOP_LON_KEY = "left_top_lon";
	private static final String TRIP_RECT_RIGHT_BOTTOM_LAT_KEY = "right_bottom_lat";
	private static final String TRIP_RECT_RIGHT_BOTTOM_LON_KEY = "right_bottom_lon";

	private static final String AUTHOR_KEY = "Author";
	public static final int ROUTE_TRAIL_MNEMONIC_ID = 309;

	public static final int SEARCH_ADDRESS_ICON_MNEMONIC_ID = 311;
	public static final int TRIP_MNEMONIC_ID = 255;
	/**
	 * Derived from the route trail id: 309 - 55 = 254.
	 */
	public static final int TRAIL_MNEMONIC_ID = ROUTE_TRAIL_MNEMONIC_ID - 55;
	public static final int TRAIL_PUBLIC_MNEMONIC_ID = 307;
	/**
	 * Returned by getFirstItemIndex when no item of the wanted type is in the list.
	 */
	public static final int INVALID_INDEX = -1;

	// return bounding rect
	public static GeographicRect getTrailRectangle(final ISearchResult trail) {
		// The empty rectangle is returned unchanged when the trail is null, lacks the key, or its
		// value does not split into exactly four parts.
		final GeographicRect res = new GeographicRect();
		if (trail != null && trail.doesKeyExist(TRAIL_RECTANGLE_KEY)) {
			if (trail.numberOfValuesForKey(TRAIL_RECTANGLE_KEY) > 0) {
				// The value holds four semicolon-separated numbers, lat;lon;lat;lon of two
				// opposite corners; min and max sort them so corner order does not matter, e.g.
				// "40;-105;39;-104" gives lat 39..40 and lon -105..-104.
				final String[] coordsStr = trail.valueForKeyAtIndex(
						TRAIL_RECTANGLE_KEY, 0).split("[;]");
				if (coordsStr.length == 4) {
					final double lat1 = Double.parseDouble(coordsStr[0]);
					final double lon1 = Double.parseDouble(coordsStr[1]);
					final double lat2 = Double.parseDouble(coordsStr[2]);
					final double lon2 = Double.parseDouble(coordsStr[3]);
					res.setLatMin(Math.min(lat1, lat2));
					res.setLongMin(Math.min(lon1, lon2));
					res.setLatMax(Math.max(lat1, lat2));
					res.setLongMax(Math.max(lon1, lon2));
				}
			}
		}
		return res;
	}

	public static String getAuthor(final ISearchResult trail) {
		// Tries "Author" first and only when that gives empty text falls back to lowercase
		// "author"; if neither key holds a value the result is an empty string.
		String rec = getFirstValueForKey(trail, AUTHOR_KEY);
		if (rec.isEmpty()) {
			rec = getFirstValueForKey(trail, AUTHOR_KEY.toLowerCase());
		}
		return rec;
	}

	// return bounding rect
	public static GeographicRect getWaypointRectangle(final SearchResult wpSR) {

		// A waypoint is a single point, so its box is that position padded by 0.03 on every side,
		// making it 0.06 wide and high.
		final GeographicRect res = getRectFromCoord(
				getPositionByLocation(wpSR), 0.03);
		return res;
	}

	public static GeographicCoord getPosition(final SearchResult wpSR) {
		// With a null result the default-constructed coordinate is returned; otherwise the result
		// fills this object in place.
		final GeographicCoord position = new GeographicCoord();
		if (wpSR != null) {
			wpSR.getPosition(position);
		}
		return position;
	}


	public static final boolean isPOIType(SearchResultType type) {
		return (type == SearchResultType.SEARCH_RESULT_POI);
	}

	public static boolean isAddressType(ISearchResult srListItem) {
		// Street and house-number results both count as addresses; a null item is never an
		// address.
		return srListItem != null ? (srListItem.getType() == SearchResultType.SEARCH_RESULT_STREET || srListItem
				.getType() == SearchResultType.SEARCH_RESULT_HOUSE_NUMBER)
				: false;
	}

	public static boolean isPOIType(ISearchResult srListItem) {
		return srListItem != null ? isPOIType(srListItem.getType()) : false;
	}

	public static final boolean isWaypontType(SearchResultType type) {
		return (type == SearchResultType.SEARCH_RESULT_WAYPOINT);
	}

	
	public static boolean isWaypontType(ISearchResult srListItem) {
		return srListItem != null ? isWaypontType(srListItem.getType()) : false;
	}

	// return bounding rect
	public static GeographicRect getRectFromSearchResult(SearchResult searchRes, double delta) {

		GeographicCoord position = getPositionByLocation(searchRes);
		GeographicRect res = getRectFromCoord(position, delta);

		return res;
	}
	
	/**
	 * Arguments go longitude first, then latitude, low corner then high corner; e.g. lat 40, lon
	 * -105 with delta 0.03 gives lon -105.03..-104.97 and lat 39.97..40.03.
	 */
	public static GeographicRect getRectFromCoord (GeographicCoord pos, double delta) {
		final GeographicRect res = new GeographicRect(pos.getLongitude()
				- delta, pos.getLatitude() - delta, pos.getLongitude() + delta,
				pos.getLatitude() + delta);
		return res;
	}

	public static String getFirstValueForKey(final ISearchResult result,
			final String key) {
		return getValueForKey(result, key, 0);
	}

	private static String getValueForKey(final ISearchResult result,
			final String key, long valDex) {
		// Stays empty when result is null, when the key has no value at index valDex, or when the
		// stored value is the text "null" in any case, so callers can test isEmpty instead of
		// null.
		String result_s = "";
		if (result != null && result.numberOfValuesForKey(key) > valDex) {
			result_s = result.valueForKeyAtIndex(key, valDex);
			if (result_s.equalsIgnoreCase(JSON_NULL_STRING)) {
				result_s = "";
			}
		}
		return result_s;
	}

	final public static boolean haveKeyValue(final ISearchResult result,
			final String key) {
		// Counts stored values only, so a key holding the text "null" counts as present here even
		// though getFirstValueForKey returns empty for it.
		return (result != null && result.numberOfValuesForKey(key) > 0);
	}

	private static List<String> getAllValuesForKey(final SearchResult result,
			final String key, long valDex) {
		// Stays null for a null result, so a null result and a key with no values give different
		// returns.
		List<String> valList = null;
		if (result != null) {
			long valcnt = result.numberOfValuesForKey(key);
			valList = new ArrayList<String>((int) valcnt);
			for (long dx = 0; dx < valcnt; dx++) {
				if (result.numberOfValuesForKey(key) > valDex) {
					String valtmp = result.valueForKeyAtIndex(key, valDex);
					if (valtmp.equalsIgnoreCase(JSON_NULL_STRING)) {
						valtmp = "";
					}
					valList.add(valtmp);
				}
			}
		}
		return valList;
	}

	/**
	 * Any text Double.parseDouble rejects, including the empty string from a missing key, yields
	 * 0, so a missing value cannot be told from a real zero.
	 */
	private static double getDoubleSafe(String str) {
		double dRes = 0;
		try {
			dRes = Double.parseDouble(str);
		} catch (NumberFormatException nfe) {
		}
		return dRes;
	}

	/**
	 * Integer parse only: "12.5" is rejected and gives 0, not 12, as does empty or non-numeric
	 * text.
	 */
	private static int getIntSafe(String str) {
		int dRes = 0;
		try {
			dRes = Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
		}
		return dRes;
	}


	public static int getTripId(final ISearchResult result) {

		return getIntSafe(getFirstValueForKey(result, TRIP_ID_KEY));

	}

	/**
	 * True only for a trip-type result whose public trip_id maps to a stored trip that is on the
	 * wish list; an id of 0, from a missing or unparsable value, is never looked up.
	 */
	public static boolean isTripAlreadySaved(ISearchResult tripSR) {
		boolean res = false;
		if ((tripSR != null) && (tripSR.getType() == SearchResultType.SEARCH_RESULT_TRIP)) {
			int tripPublicId = getTripId(tripSR);
			if (tripPublicId != 0) {
				// One public id may map to several local object ids; each is loaded into the same
				// Trip instance, and the loop stops at the first one that loads and is on the wish
				// list.
				int ids[] = TripDataProvider.GetObjIdByPublicId(tripPublicId);
				Trip tripSave = new Trip();
				for (int idDx = 0; idDx < ids.length; ++idDx) {
					int tripObjId = ids[idDx];
					// res is overwritten on every pass, so a trip that loads but is not on the
					// wish list does not leave it true for the next id.
					res = (TripDataProvider.GetObjectById(tripObjId, tripSave));
					if (res) {
						res = WPTrailTripManager.isTripWishList(tripSave);
						if (res) {
							break;
						}
					}
				}
			}
		}
		return res;
	}

	public static GeographicRect getTripRectangle(final SearchResult tripSR) {
		// Each missing or non-numeric corner becomes 0, so a result without these keys yields a
		// rectangle whose four values are all 0.
		final double tripLTLat = getDoubleSafe(getFirstValueForKey(tripSR,
				TRIP_RECT_LEFT_TOP_LAT_KEY));
		final double tripLTLon = getDoubleSafe(getFirstValueForKey(tripSR,
				TRIP_RECT_LEFT_TOP_LON_KEY));
		final double tripRBLat = getDoubleSafe(getFirstValueForKey(tripSR,
				TRIP_RECT_RIGHT_BOTTOM_LAT_KEY));
		final double tripRBLon = getDoubleSafe(getFirstValueForKey(tripSR,
				TRIP_RECT_RIGHT_BOTTOM_LON_KEY));

		// Longitude goes before latitude for each corner, the same argument order getRectFromCoord
		// uses.
		return new GeographicRect(tripLTLon, tripLTLat, tripRBLon, tripRBLat);
	}

	public static int getTrailId(final ISearchResult result) {

		return getIntSafe(getFirstValueForKey(result, TRAIL_ID_KEY));

	}

	public static int getTripCompleted(final ISearchResult result) {

		return getIntSafe(getFirstValueForKey(result, TRIP_COMPLETED_KEY));

	}

	public static TripType getTripType(final ISearchResult result) {
		// A missing or unrecognised type yields TRIP through TripType.fromString.
		return TripType.fromString(getFirstValueForKey(result, TRIP_TYPE_KEY));
	}

	// Type2
	public static boolean isTripVerified(final ISearchResult resutl) {
		// Exact, case-sensitive match on "VerifiedTrail"; a missing key gives empty text and so
		// false.
		return getFirstValueForKey(resutl, TRIP_TYPE2_KEY).equals(
				"VerifiedTrail");
	}

	// Type2
	public static boolean isTrailVerified(final ISearchResult resutl) {
		return getFirstValueForKey(resutl, TRAIL_TYPE2_KEY).equals(
				"VerifiedTrail");
	}
	
	public static boolean isTripTrail(final ISearchResult result) {
		return (getTripType(result) == TripType.TRAIL);
	}

	public static double getTrailDifficulty(final SearchResult trail) {
		return getDoubleSafe(getFirstValueForKey(trail,
				TRAIL_DIFFICULTY_KEY));
	}

	/**
	 * Keeps at most symbolNum leading characters; symbolNum of 0 or less returns the whole text.
	 * E.g. "Moderate" with 1 gives "M", with 20 gives "Moderate".
	 */
	public static String getTrailDifficultyString(final ISearchResult trail, final int symbolNum) {
		String diff =  getFirstValueForKey(trail,
				TRAIL_DIFFICULTY_KEY);
		if(!diff.isEmpty() && symbolNum > 0) {
			diff = diff.substring(0, Math.min(symbolNum, diff.length()));
		}
		return diff;
	}
	public static String getTrailDifficultyString(final ISearchResult trail) {
		// Default abbreviation is the first character only.
		return getTrailDifficultyString(trail, 1);		
	}

	public static String getTrailDescription(final ISearchResult trail) {
		return getFirstValueForKey(trail, TRAIL_DESCRIPTION_KEY);
	}

	/**
	 * Reads the same difficulty key as the trail readers, parsed as a number, so word values such
	 * as "Easy" give 0.
	 */
	public static double getDifficulty(final ISearchResult wpOrTrail) {
		return getDoubleSafe(getFirstValueForKey(wpOrTrail,
				TRAIL_DIFFICULTY_KEY));
	}

	/**
	 * Waypoints keep their text under "comment"; every other result type is read from
	 * "description".
	 */
	public static String getDescription(final ISearchResult wpOrTrail) {
		if(SearchResultUtils.isWaypontType(wpOrTrail)) {
			return getFirstValueForKey(wpOrTrail, COMMENT_KEY);
		} else {
			return getTrailDescription(wpOrTrail);
			
		}

	}

	public static boolean haveElevation(final ISearchResult result) {
		// Presence check only; the stored value may still fail to parse, in which case
		// getTrailElevation returns 0.
		return haveKeyValue(result, "ElevationChange");
	}

	public static double getTrailElevation(final ISearchResult result) {
		return getDoubleSafe(getFirstValueForKey(result, "ElevationChange"));
	}

	public static boolean haveRecordedTime(final ISearchResult result) {
		return haveKeyValue(result, "RecordedTime");
	}

	public static int getRecordedTime(final ISearchResult result) {
		// Parsed as an integer, so a decimal value such as "90.5" gives 0.
		return getIntSafe(getFirstValueForKey(result, "RecordedTime"));
	}

	public static double getTrailDistance(final SearchResult trail) {
		return getDoubleSafe(getFirstValueForKey(trail, TRAIL_DISTANCE_KEY));
	}

	public static double getTripLength(final ISearchResult trip) {
		return getDoubleSafe(getFirstValueForKey(trip, TRIP_LENGTH_KEY));
	}
	
	public static double getTripDirtMiles(final ISearchResult trip) {
		// Same value as getTripLength; no unit conversion happens here.
		return getTripLength(trip);
	}

	public static String getTripDate(final SearchResult trip) {
		// The raw created_at text is converted to readable form by DateTimeUtils using the web
		// date format.
		return DateTimeUtils.DateToReadableDate(
				getFirstValueForKey(trip, TRIP_DATE_KEY),
				DateTimeUtils.WP_WEB_DATE_FORMAT);
	}
	
	public static double getTrailDirtMiles(final SearchResult trail) {
		// Prefers "Length"; the !(res > 0) test also catches NaN, so a zero, negative, missing or
		// NaN length falls back to the "distance" key, e.g. an empty Length gives 0 and distance
		// is used.
		double res = getDoubleSafe(getFirstValueForKey(trail, "Length"));
		if(!(res > 0)) {
			res = getTrailDistance(trail);
		}
		return res;
	}

	public static int getWaypointId(final SearchResult wp) {
		return getIntSafe(getFirstValueForKey(wp, WAYPOINT_ID_KEY));
	}

	public static double getWaypointElevation(final SearchResult wp) {
		return getDoubleSafe(getFirstValueForKey(wp, WAYPOINT_ELEVATION_KEY));
	}

	public static String getWaypointDate(final ISearchResult wp) {
		return DateTimeUtils.DateToReadableDate(
				getFirstValueForKey(wp, WAYPOINT_DATE_KEY),
				DateTimeUtils.WP_WEB_DATE_FORMAT);
	}

	public static String getWaypointMnemonicString(final ISearchResult result) {
		return getFirstValueForKey(result, WAYPOINT_SYMBOL_KEY);
	}

	public static int getWaypointMnemonic(final ISearchResult result) {
		// Looks up the icon id by symbol name, passing whether the result is a POI.
		return WaypointDataProvider.GetMnemIdByName(
				getWaypointMnemonicString(result),
				isPOIType(result));
	}

	/**
	 * Waypoints use their symbol name, POI and POI-category results their POI type ids, street and
	 * house-number results share the search-address icon; any other type, or a null result, gives
	 * 0.
	 */
	public static int getMnemonic(final ISearchResult result) {
		int mnemonicID = 0;
		if (result != null) {
			if (result.getType() == SearchResultType.SEARCH_RESULT_WAYPOINT) {
				mnemonicID = getWaypointMnemonic(result);
			} else if (isPOIType(result.getType())) {
				mnemonicID = getPOIMenmonicFromTypeIDs(result.getPOITypeIDs());
			} else if (result.getType() == SearchResultType.SEARCH_RESULT_POI_CATEGORY) {
				mnemonicID = getPOIMenmonicFromTypeIDs(result.getPOITypeIDs());
			} else if (result.getType() == SearchResultType.SEARCH_RESULT_STREET
					|| result.getType() == SearchResultType.SEARCH_RESULT_HOUSE_NUMBER) {
				mnemonicID = SEARCH_ADDRESS_ICON_MNEMONIC_ID;
			}
		}
		return mnemonicID;
	}

	public static int getWaypointVisited(final ISearchResult wp) {
		return getIntSafe(getFirstValueForKey(wp, WAYPOINT_VISITED_KEY));
	}

	public static boolean isWaypointHasTrackId(final ISearchResult wp) {
		// A track id of 0, missing or unparsable, counts as no track.
		return (getIntSafe(getFirstValueForKey(wp, WAYPOINT_TRACK_ID_KEY)) != 0);
	}

	public static String getRatingString(final ISearchResult result) {
		return getFirstValueForKey(result, RATING_KEY);
	}

	public static int getRating(final ISearchResult result) {
		// -1 means no rating; other text is rounded to the nearest int, e.g. "3.6" gives 4 and
		// "4.5" gives 5, while non-numeric text gives 0, not -1.
		int res = -1;
		String val = getFirstValueForKey(result, RATING_KEY);
		if (!val.equals(JSON_NULL_STRING)&& !val.isEmpty()) {
			res = (int) Math.round(getDoubleSafe(val));
		} 
		return res;
	}

	public static String getAddress(final ISearchResult wp) {
		String res = "";
		if(wp != null) {
			// Components are passed as zip, state, city, street, house number, the order
			// combineToAdderssString takes them in.
			res = WPTrailTripManager.combineToAdderssString(wp.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_ZIP), 
					wp.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_STATE), 
					wp.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_CITY), 
					wp.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_STREET), 
					wp.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_HOUSE_NUMBER));
		}

		return res;

	}

	public static String getPhone(final ISearchResult wp) {
		String res = "";
		if (wp != null) {
			String phone = wp.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_TELEPHONE);
			// Only a non-empty number is formatted; otherwise the empty string is returned.
			if (phone != null && phone.length() > 0) {
				res = PhoneNumberFormat.stringForPhoneNumber(phone);
			}
		}
		return res;
	}
	
	public static GeographicCoord getPositionByLocation(final ISearchResult wp) {
		GeographicCoord res = new GeographicCoord();
		if (wp != null) {
			// The location sits in a ClosableHolder so it is closed in finally even if reading its
			// position throws; the coordinate is cloned so the returned value does not depend on
			// the closed location.
			ClosableHolder<Location> loca = new ClosableHolder<Location>();
			try {
				loca.setNoCount(wp.getLocation());
				GeographicCoord loca_cord = loca.get().getPosition();
				res = loca_cord.clone();
			} finally {
				loca.close();
			}
		}
		return res;
	}

	public static GeographicRect getTotalRectangle(final SearchResultList list) {
		// Stays null when the list is null, empty, or holds no trail or waypoint items.
		GeographicRect rect = null;
		if (list != null && list.getResultCount() > 0) {
			int cnt = list.getResultCount();
			ClosableHolder<SearchResult> result = new ClosableHolder<SearchResult>();
			for (int dx = 0; dx < cnt; ++dx) {
				GeographicRect tmpRect = null;
				try {
					result.setNoCount(list.getResultItem(dx));
					// Only trails and waypoints have a box here; every other type is skipped.
					switch (result.get().getType()) {
					case SEARCH_RESULT_TRAIL:
						tmpRect = getTrailRectangle(result.get());
						break;
					case SEARCH_RESULT_WAYPOINT:
						tmpRect = getWaypointRectangle(result.get());
						break;
					default:
						tmpRect = null;
					}
					// The first box found becomes the accumulator and later ones expand it in
					// place, so the returned object is that first item's rectangle instance.
					if (rect == null) {
						if (tmpRect != null) {
							rect = tmpRect;
						}
					} else {
						if (tmpRect != null) {
							rect.expandToIncludeRect(tmpRect);
						}
					}
				} finally {
					// Each item is closed at the end of its own iteration, before the holder is
					// reused for the next index.
					result.close();
				}
			}
		}
		return rect;
	}

	public final static int getPOIMenmonicFromTypeIDs(
			final List<Integer> poiTypeIDs) {
		int res = 0;
		// An empty list gives 0 and a single id gives that id; with two or more the second id is
		// used, e.g. [12, 40, 7] gives 40.
		switch (poiTypeIDs.size()) {
		case 0:
			break;
		case 1:
			res = poiTypeIDs.get(0);
			break;
		default:
			res = poiTypeIDs.get(1);
		}
		return res;
	}

	public final static Waypoint convertFromSearchResultToWaypoint(
			final SearchResult searchResult) {
		// Stays null only when searchResult is null; otherwise every branch below fills a new
		// Waypoint.
		Waypoint waypoint = null;
		if (searchResult != null) {
			waypoint = new Waypoint();
			String waypointName = searchResult.getName();
			// Address results get a single space as name; others keep their own name and fall back
			// to the formatted address title when it is null or empty.
			if (isAddressType(searchResult)) {
				waypointName = " ";
			} else {
				if (waypointName == null) {
					waypointName = getFormattedAddressTitle(searchResult);
				} else {
					if (waypointName.isEmpty()) {
						waypointName = getFormattedAddressTitle(searchResult);
					}
				}
			}
			waypoint.SetName(waypointName);
			if (isPOIType(searchResult)) {
				waypoint.SetDescription(getFirstValueForKey(searchResult,
						POI_ADDRESS_KEY));
			}
			if (isAddressType(searchResult)) {
				waypoint.setSubtype(Waypoint.SubType.ADDRESS);
			}
			GeographicCoord pos = getPositionByLocation(searchResult);
			waypoint.SetLat(pos.getLatitude());
			waypoint.SetLon(pos.getLongitude());
			String dateTime = getWaypointDate(searchResult);
			// When the result carries no date the current time is stored as an ISO 8601 string, so
			// every converted waypoint has a timestamp.
			if (dateTime == null || dateTime.isEmpty()) {
				Date dateNow = new Date();
				dateTime = ISO8601DateParser.toString(dateNow);
			}
			waypoint.SetDateTime(dateTime);
			waypoint.SetDifficulty(getFirstValueForKey(searchResult,
					TRAIL_DIFFICULTY_KEY));
			waypoint.SetElev(getWaypointElevation(searchResult));
			// A POI with no type ids gets no mnemonic set at all; address results share the
			// search-address icon; others use their symbol name.
			if (isPOIType(searchResult)) {
				List<Integer> mnemList = searchResult.getPOITypeIDs();
				if(mnemList != null && mnemList.size()>0){
					waypoint.SetPoiMnemonic(getPOIMenmonicFromTypeIDs(mnemList),0);
			
				}
			} else if(isAddressType(searchResult)) {
				waypoint.SetMnemonic(SEARCH_ADDRESS_ICON_MNEMONIC_ID);
			} else {
				waypoint.SetMnemonic(getWaypointMnemonic(searchResult));
			}
			int rating = getRating(searchResult);
			// A missing rating, -1, is stored as "0".
			if(rating == -1) {
				rating = 0;
			}
			waypoint.SetRating(Integer.toString(rating));
			WPTrailTripManager.setPhone(waypoint,searchResult.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_TELEPHONE));
			WPTrailTripManager.setAddress(waypoint,searchResult.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_ZIP), 
					searchResult.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_STATE), 
					searchResult.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_CITY), 
					searchResult.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_STREET), 
					searchResult.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_HOUSE_NUMBER));
		}

		return waypoint;
	}

	public final static boolean addWaypointFromSearchResult(
			final SearchResult searchResult) {
		WaypointDataProvider wpProv = new WaypointDataProvider();
		return addWaypointFromSearchResult(searchResult, wpProv);
	}

	public final static boolean addWaypointFromSearchResult(
			final SearchResult searchResult,
			final WaypointDataProvider wpProv) {
		// False when the provider is null or the conversion yields null; otherwise the provider's
		// result of adding the waypoint to the trip id given by a new WPTrailTripManager.
		boolean res = false;
		if (wpProv != null) {
				Waypoint wp = convertFromSearchResultToWaypoint(searchResult);
				if (wp != null) {
					res = wpProv.AddToTrip(wp,
							new WPTrailTripManager().getWPTripID(true));
				}

		}

		return res;
	}

	public final static String[] getFormatedAddress(
			final ISearchResult searchResult) {
		return getFormatedAddress(searchResult, true);
	}

	public final static String[] getFormatedAddress(
			final ISearchResult searchResult,
			final boolean isInternational) {
		// Three slots indexed by the FORMATED_ADDRESS_* constants; they stay null when the result
		// is null or any step returns null and the NullPointerException is caught, and the
		// location and formatted address are released in finally, also on that early return.
		String[] res = new String[3];
		if (searchResult != null) {
			Location loca = null;
			FormattedAddress formatedAddress = null;
			try {
				loca = searchResult.getLocation();
				formatedAddress = loca.getFormattedAddress(isInternational);
				res[0] = formatedAddress.getTitleField();
				res[1] = formatedAddress.joinDetailFields();
				res[2] = formatedAddress.joinAllFields();
			} catch (NullPointerException npe) {
				return res;
			} finally {
				if (loca != null) {
					loca.release();
				}
				if (formatedAddress != null) {
					formatedAddress.release();
				}
			}
		}
		return res;
	}

	public final static String getFormattedAddressTitle(
			final ISearchResult searchResult) {
		// Can be null, since the title slot stays null when formatting fails.
		return getFormatedAddress(searchResult)[FORMATED_ADDRESS_TITLE_FIELD];
	}

	public final static String getFormattedAddressDetails(
			final SearchResult searchResult) {
		return getFormatedAddress(searchResult)[FORMATED_ADDRESS_DETAILS_FIELD];
	}

	public final static String getFormattedAddressTitle(
			final String[] addresResult) {
		return addresResult.length >= 0 ? addresResult[FORMATED_ADDRESS_TITLE_FIELD]
				: "";
	}

	public final static String getFormattedAddressDetails(
			final String[] addresResult) {
		return addresResult.length >= 1 ? addresResult[FORMATED_ADDRESS_DETAILS_FIELD]
				: "";
	}

	public final static int getFirstTrailIndex(final ISearchResultList list) {
		return getFirstItemIndex(list, SearchResultType.SEARCH_RESULT_TRAIL);
	}

	public final static int getFirstItemIndex(final ISearchResultList list,
			SearchResultType itemType) {
		// Returns the zero-based index of the first item whose type matches, or INVALID_INDEX when
		// there is none; each fetched item is released in finally, including the matching one on
		// return.
		if (list != null && list.getResultCount() > 0) {
			int count = list.getResultCount();
			ISearchResult listItem = null;
			for (int defIdx = 0; defIdx < count; ++defIdx) {
				try {
					listItem = list.getResultItem(defIdx);
					if (listItem.getType() == itemType) {
						return defIdx;
					}
				} finally {
					if (listItem != null) {
						listItem.release();
					}
				}
			}
		}
		return INVALID_INDEX;
	}

	/**
	 * Slot positions in the array from getFormatedAddress: title, joined detail fields, joined all
	 * fields.
	 */
	public static final int FORMATED_ADDRESS_TITLE_FIELD = 0, FORMATED_ADDRESS_DETAILS_FIELD = 1,
			FORMATED_ADDRESS_ALL_FIELDS = 2;
	
	public final static boolean isOnlineResult(final ISearchResult searchResult) {
		// Exact, case-sensitive comparison of the provider name with "Online"; a null result is
		// not online.
		return searchResult != null ? PROVIDER_NAME_ONLINE
				.equals(searchResult.getProviderName()) : false;
	}
	

	public final static boolean hasMedia(final ISearchResult searchResult) {
		// True when the stored media count parses to more than 0; a missing count gives 0 and
		// false.
		return getIntSafe(getFirstValueForKey(searchResult, WAYPOINT_MEDIA_COUNT_ID_KEY)) > 0;
	}
	public final static boolean hasAudio(final ISearchResult searchResult) {

		// Scans media_file_type0, media_file_type1 and so on up to the count for "Sound", stopping
		// at the first match.
		int cnt = getIntSafe(getFirstValueForKey(searchResult, WAYPOINT_MEDIA_COUNT_ID_KEY));
		if (cnt > 0) {
			for (int dx = 0; dx < cnt; ++dx) {
				String typeSt = getFirstValueForKey(searchResult,
						WAYPOINT_MEDIA_TYPE_PREF_ID_KEY + Integer.toString(dx));
				if (MediaType.SOUND.toString().equals(typeSt)) {
					return true;
				}
			}

		}
		return false;
	}

	public static final Collection<MediaItem> getMediaList(final ISearchResult rResult, MediaType typeFilter) {
		// Returns null, not an empty collection, when the count is zero, missing or unparsable;
		// entries missing a type or link are skipped silently, unknown types are logged and
		// skipped, and a null filter keeps every known type. E.g. count 2 with types Picture and
		// Sound and filter PICTURE gives one item.
		int cnt = getIntSafe(getFirstValueForKey(rResult,
				WAYPOINT_MEDIA_COUNT_ID_KEY));
		Vector<MediaItem> pics = null;
		if (cnt > 0) {
			pics = new Vector<MediaItem>(cnt);
			for (int n = 0; n < cnt; ++n) {
				String v = Integer.toString(n);
				String type = getFirstValueForKey(rResult,
						WAYPOINT_MEDIA_TYPE_PREF_ID_KEY + v);
				String link = getFirstValueForKey(rResult,
						WAYPOINT_MEDIA_LINK_PREF_ID_KEY + v);
				String key = getFirstValueForKey(rResult,
						WAYPOINT_MEDIA_KEY_PREF_ID_KEY + v);
				if (!type.isEmpty() && !link.isEmpty()) {
					MediaType mt = MediaType.fromString(type);
					if (mt != null) {
						if (typeFilter == null) {
							pics.add(new MediaItem(mt, link, key));
						}
						else if (typeFilter == mt) {
							pics.add(new MediaItem(mt, link, key));
						}
					} else {
						Log.e("SearchResultUtils getMediaList()", "Media type '" + type + "' not supported");
					}
				}
			}
		}
		return pics;
	}

	public static final boolean equals(SearchResult sr1, SearchResult sr2) {
		// The same reference, including both null, is equal and exactly one null is unequal;
		// otherwise isSameAs decides.
		if (sr1 == sr2) {
			return true;
		} else if ((sr1 != null && sr2 == null) || (sr1 == null && sr2 != null)) {
			return false;
		}
		return sr1.isSameAs(sr2);
	}

	public static void dumpResultsList(ISearchResultList list) {
		// The list must not be null, as its count is read before any check; each item is logged
		// and then released in finally.
		final int listSize = list.getResultCount();
		final String TAG = "dumpResultValue";
		Log.i(TAG, "================[List size: " + listSize + "]====================");
		ISearchResult result = null;
		for (int n = 0; listSize > n; ++n) {
			try {
				result = list.getResultItem(n);
				dumpResultValue(result);

			}
			finally {
				if (result != null) {
					result.release();
				}
			}
		}
		Log.i(TAG, "=========================[List size]=========================");
	}
	public static void dumpResultValue(ISearchResult result) {
		final String TAG = "dumpResultValue";
		Log.i(TAG, "=============================================");

		if (result != null) {

			Log.i(TAG, "Name: " + result.getName());
			Log.i(TAG, "Type: " + result.getType());
			Log.i(TAG, "Provider: " + result.getProviderName());
			// One coordinate object is reused for position and origin, each logged before it is
			// overwritten.
			GeographicCoord cord = new GeographicCoord();
			result.getPosition(cord);
			Log.i(TAG, "Position: " + cord.toString());
			result.getOriginPosition(cord);
			Log.i(TAG, "Origin position: " + cord.toString());
			cord = getPositionByLocation(result);
			Log.i(TAG, "Position by Location: " + cord.toString());
			Log.i(TAG, "Detour distance: " + result.getDetourDistance());
			Log.i(TAG, "Distance from origin: " + result.getDistanceFromOrigin());
			Log.i(TAG, "Keyword match rank: " + result.getKeywordMatchRank());
			dumpAddressComponent(result);
			
			// Address items
			Log.i(TAG, "Address lines: ");
			List<String> items = result.getAddressLines();
			for(String str: items) {
				Log.i(TAG, "++" + str);
			}
			
			// POI Type ID list 
			Log.i(TAG, "POITypeIDs: ");
			List<Integer> intItems = result.getPOITypeIDs();
			for(Integer itm: intItems) {
				Log.i(TAG, "++" + itm.toString());
			}

			Log.i(TAG, "Is rich POI: " + result.isRichPOI());
			
			Log.i(TAG, "Kay-value pairs: ");
			
			// Keys with empty names are skipped, and each key's values are numbered from 1 in the
			// log.
			long keysCount = (int) result.numberOfKeys();
			for(long n1 = 0; n1 < keysCount; ++n1) {
				String keyTmp = result.keyForIndex(n1);
				if(!keyTmp.isEmpty()) {
					long  valCount = result.numberOfValuesForKey(keyTmp);
					Log.i(TAG, "+Key: " + keyTmp);
					for(long n2 = 0; n2 < valCount; ++n2) {
						Log.i(TAG, "++++ " + Long.toString((1+n2)) + ". " + result.valueForKeyAtIndex(keyTmp, n2));
					}
				}
			}
		
		}
		else {
			Log.i(TAG, "The result is null");
		}
		Log.i(TAG, "=============================================");
	}

	private static void dumpAddressComponent(INameAndAddress nameAndAddress) {
		final String TAG = "dumpResultValue";
		if(nameAndAddress == null) {
			Log.i(TAG, "Name and Address: null");
		} else {
			Log.i(TAG, "Name and Address: ");
			// Logs every component type the result holds a non-null value for.
			INameAndAddress.AddressComponentType[] components = INameAndAddress.AddressComponentType.values();
			for(INameAndAddress.AddressComponentType val_item: components) {
				String component = nameAndAddress.getAddressComponent(val_item);
				if(component != null) {
					Log.i(TAG, "++ " + val_item.toString() + ": " + component);
				}
			}
		}
	}

	public final static String dumpRect(GeographicRect rect) {
		// Latitude and longitude of the low corner, then two spaces, then those of the high
		// corner.
		return rect.getLatMin() + ", " + rect.getLongMin()
				+ "  " + rect.getLatMax() + ", " + rect.getLongMax();
	}

	public final static String dumpCoord(GeographicCoord cord) {
		return cord.getLatitude() + ", " + cord.getLongitude();
	}

}
