/*
 * Builds text queries such as search(waypoints), sort_by(nearest(lat, long)), parent_trip(id) and
 * runs them on a lazily created WaypointDataProvider, then reads results back by index. UGDSQuery
 * assembles the query; each chained method returns a new query with one clause appended. The
 * search methods fill the provider's result set, and count, getWaypoint and getWaypointInfo read
 * whatever the last query left there.
 */
package com.melvera.ORV.Util;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.EML.Outdoor.WaypointInfo;

/**
 * User Generated Data Sampling Helper
 *
 */
public class UGDSSearchHelper {
	
	private WaypointDataProvider mWptProvider = null;
	
	/**
	 * Created on first use and then reused, so the results of the last search stay available to
	 * the index-based getters.
	 */
	private WaypointDataProvider getWptProvider() {
		if (mWptProvider == null) {
			mWptProvider = new WaypointDataProvider();
		}
		
		return mWptProvider;
	}
	
	/**
	 * Search waypoint by nearest position
	 * 
	 * @param coord
	 * @return result of the query, false on failure.
	 */
	public boolean searchNearestWaypoints(GeographicCoord coord) {
		boolean bResult = false;
		
		try {
			
			// With a null coord the sort clause is skipped, so the query is just
			// "search(waypoints)".
			String query = new UGDSQuery(SearchWhatType.WAYPOINT).sortByNearestPosition(coord).toString();
			bResult = getWptProvider().QueryObjects(query);
			
		} catch (java.lang.NullPointerException e) {
			
		}

		// A NullPointerException anywhere in the try leaves the result false.
		return bResult;
	}

	/**
	 * Search waypoints of a trip by nearest position
	 * 
	 * @param coord
	 * @param tripId
	 * @return result of the query, false on failure.
	 */
	public boolean searchNearestWaypoints(GeographicCoord coord, int tripId) {
		boolean bResult = false;
		
		try {
			
			// With a null coord and tripId 5 this gives "search(waypoints), parent_trip(5)".
			String query = new UGDSQuery(SearchWhatType.WAYPOINT).sortByNearestPosition(coord).parentTrip(tripId).toString();
			bResult = getWptProvider().QueryObjects(query);
			
		} catch (java.lang.NullPointerException e) {
			
		}

		
		return bResult;
	}	
	
	// waypoint helper -------------
	public final int count() {
		// Calling this creates the provider if no search has run yet, and then returns its size.
		return getWptProvider() != null ? getWptProvider().Size() : 0;
	}
	
	public final Waypoint getFirstWaypoint() {
		return getWaypoint(0);
	}
	
	public final Waypoint getWaypoint(int ind) {
		int count = count();
		Waypoint wpt = null;
			
		// An index at or past the count returns null without asking the provider; e.g. with count
		// 3, index 3 gives null.
		if (count > 0 && count > ind) {
			// A new Waypoint is filled in place by the provider.
			wpt = new Waypoint();
			getWptProvider().GetObject(ind, wpt);
		}
		
		return wpt;
	}

	public final WaypointInfo getFirstWaypointInfo() {
		return getWaypointInfo(0);
	}
	
	public final WaypointInfo getWaypointInfo(int ind) {
		int count = count();
		WaypointInfo wpt = null;
			
		if (count > 0 && count > ind) {
			wpt = new WaypointInfo();
			getWptProvider().GetObjInfo(ind, wpt);
		}
		
		return wpt;
	}
	// waypoint helper -------------
	
	enum SearchWhatType {
		WAYPOINT("waypoints"),
		TRIP("trips"),
		TRACKS("tracks");

		private final String mText;

	    private SearchWhatType(String text) {
	        mText = text;
	    }

	    @Override
	    public String toString() {
	        return mText;
	    }		
	}
	
	enum SearchSortBy {
		NONE(""),
		DATE("date"),
		NAME("name"),
		NEAREST("nearest");
		
		private final String mText;
		
		private SearchSortBy(String text) {
			mText = text;
		}
		
	    @Override
	    public String toString() {
	        return mText;
	    }		
		
	}

	// e.g. search(waypoints), sort_by(nearest(37.358, -122.011)), parent_trip(12)
	public static class UGDSQuery {
		
		private static final String DELIMITER = ", "; // note that comma follow with a space character
		private String mQuery;
		
		/**
		 * Varargs; with no arguments the query becomes "search()".
		 */
		public static UGDSQuery make(SearchWhatType... searchWhat) {
			return new UGDSQuery(searchWhat);
		}
		
		/**
		 * Wraps an already built string; the chained methods use it, so each returns a new
		 * instance and leaves the original unchanged.
		 */
		private UGDSQuery(String query) throws NullPointerException {
			if (query == null) throw new NullPointerException("Querry string can not be null");
			mQuery = query;
		}

		public UGDSQuery(SearchWhatType... searchWhat) {
			String search = "";
			for (SearchWhatType what : searchWhat) {
				// The delimiter goes only between items; e.g. WAYPOINT, TRIP gives
				// "search(waypoints, trips)".
				if (!search.isEmpty()) search += DELIMITER;
				search += what;
				
			}
			
			mQuery = "search(" + search + ")";

		}
		
		public UGDSQuery sortByDate() {
			return new UGDSQuery(appendQuery(makeSortBy(SearchSortBy.DATE.toString())));

		}

		public UGDSQuery sortByName() {
			return new UGDSQuery(appendQuery(makeSortBy(SearchSortBy.NAME.toString())));
		}

		public UGDSQuery sortByNearestPosition(GeographicCoord position) {
			UGDSQuery query = this;
			
			if (position != null) {
				String strLat = Double.toString(position.getLatitude());
				String strLong = Double.toString(position.getLongitude());
								
				// Coordinates are printed with Double.toString, e.g. 37.358.
				query = new UGDSQuery(appendQuery(makeSortBy(SearchSortBy.NEAREST.toString(), strLat, strLong)));
			}
									
			return query;
		}
		
		public UGDSQuery tag(String tag) {
			return new UGDSQuery(appendQuery("tag(" + tag + ")"));
		}
		
		public UGDSQuery parentTrip(int tripId) {
			return new UGDSQuery(appendQuery("parent_trip(" + Integer.toString(tripId) + ")"));
		}
		
		public String toString() {
			return mQuery;
		}
		
		private String appendQuery(String add) {
			return mQuery + DELIMITER + add;
		}
		
		/**
		 * "date" gives "sort_by(date)"; "nearest", "1.5", "2.0" gives "sort_by(nearest(1.5,
		 * 2.0))"; "nearest" with fewer than three parameters gives "sort_by(nearest)"; no
		 * parameters gives "".
		 */
		private String makeSortBy(String ... params) {
			StringBuilder sort_by = new StringBuilder(20);
			
			if (params.length > 0) {
				sort_by.append("sort_by(");
				sort_by.append(params[0]);
				
				// Compared ignoring case, so "NEAREST" also takes the coordinate pair.
				if (params[0].equalsIgnoreCase(SearchSortBy.NEAREST.toString())) {
					if (params.length > 2) {
						sort_by.append("(");
						sort_by.append(params[1]);
						sort_by.append(DELIMITER); // concat two parameters
						sort_by.append(params[2]);
						sort_by.append(")");
					}
				}
				
				sort_by.append(")");
			}

			return sort_by.toString();
		}
	}
}
