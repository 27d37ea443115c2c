/*
 * Persists and retrieves saved places, trips, reminders, active and shared routes, device
 * profiles, search-history entries and similar data by delegating to one backing store, chosen by
 * the constructor as an in-memory store or the persistent store. Most operations take a
 * caller-supplied Transaction. The caller obtains it from beginTransaction, calls accept once the
 * work has succeeded, and always calls endTransaction in a finally block; the single-operation
 * wrappers near the end follow exactly this order. Persisted objects created only for local use
 * are released in finally blocks. The nested comparators order history and query results by name,
 * time added or last usage.
 */
package com.quanotra.SmartEco.Persistence;

import android.content.Context;
import android.util.Log;

import com.quanotra.AppUtils.POITypes.Android.POITypeMappingManager;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.QuareRex.MapsafeAccessToken;
import com.quanotra.SmartEco.QuareRex.PremiumSubscription;
import com.quanotra.SmartEco.ContentTemplate.ContentTemplateResolver;
import com.quanotra.SmartEco.GeoReminder.Reminder;
import com.quanotra.SmartEco.Searching.JavaSearchResultList;
import com.quanotra.SmartEco.Util.DeviceProfile;
import com.quanotra.SmartEco.Util.Logger;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Frontend to the persistent data store (backed by {@link BackingStoreMapsafe} or {@link BackingStoreMemory}).
 * The deprecated methods run a single operation in a transaction of their own.
 */
public class DataStore {

	/**
	 * Names of safes, the named collections that entities join through addToSafe;
	 * storeLocationReminder always adds reminders to LocationRemindersSafeName.
	 */
	public static final String SavedPlacesSafeName = "MyPlaces";
	public static final String ContactsSafeName = "Contacts";
	public static final String RecentlySelectedSafeName="RecentlySelected";
	public static final String WishlistTemporarySafeName = "Temporary";
	public static final String LocationRemindersSafeName = "LocationReminders";
	public static final String OneTouchSafeName = "OneTouch";
	
	/**
	 * Safe name passed on every call to setPersistedSharedRoute, both when storing and when
	 * clearing a shared route.
	 */
	public static final String SharedRouteSafe = "SharedRoutes";

	/**
	 * Set once in a constructor; nearly every operation below forwards to it.
	 */
	private final BackingStore mBackingStore;
	private static final String TAG = "DataStore";
	
	/**
	 * Bundle of query parameters for runQuery; the fields are package-private, so code in this
	 * package reads them directly and there are no getters.
	 */
	public static class Query {
		public enum DefaultSearchMode {
			IncludeByDefault,
			ExcludeByDefault,
		}
		DefaultSearchMode mDefaultSearchMode;
		
		Set<String> mNameExceptions;
		String mQuery;

		public enum IncludedResultTypes {
			ResultTypeLocation,
			ResultTypeLocationReminder,
			ResultTypeTrip,
			ResultTypeContact
		}
		
		EnumSet<IncludedResultTypes> mIncludedResultTypes;
		
		int mLimit;
		
		public enum SortOrder {
			SortArbitrary,
			SortByName,
			SortByLastUsage,
			SortByLastAddedToWishlistDesc
		}
		SortOrder mSortOrder;
			
		public Query(
				DefaultSearchMode defaultSearchMode,
				Set<String> name_exceptions, 
				String query,
				EnumSet<IncludedResultTypes> includedResultTypes, int limit,
				SortOrder sortOrder ) {
			mDefaultSearchMode = defaultSearchMode;
			// Copies the caller's set into a new TreeSet, so later changes to the caller's set do
			// not affect this query; a null set stays null.
			mNameExceptions = (name_exceptions == null ? null : new TreeSet<String>(name_exceptions));
			mQuery = query;
			// Clones the EnumSet for the same reason; a null includedResultTypes throws a
			// NullPointerException here.
			mIncludedResultTypes = includedResultTypes.clone();
			mLimit = limit;
			mSortOrder = sortOrder;
		}
		
	}
	
	/**
	 * Orders results by name ignoring case, then by exact case, then by entity ID, so two distinct
	 * entities compare equal only if their IDs do. Example: "apple" and "Apple" tie ignoring case;
	 * compareTo then gives 'a'(97) - 'A'(65) = 32 > 0, so "Apple" sorts first.
	 */
	static class EntityNameSorter implements Comparator<PersistenceSearchResult>  {

		@Override
		public int compare(PersistenceSearchResult object1, PersistenceSearchResult object2) {
			String name1 = object1.getName();
			String name2 = object2.getName();
			// A null name is treated as "", so unnamed entries sort before every named one.
			if (name1 == null)
				name1 = "";
			if (name2 == null)
				name2 = "";
			int ret = name1.compareToIgnoreCase(name2);
			if (ret == 0) {
				ret = name1.compareTo(name2);
				if (ret == 0)
					ret = object1.getBackingEntity().getEntityID()
						.compareTo(object2.getBackingEntity().getEntityID());
			}
			return ret;
		}
		
	}
	
	/**
	 * Orders results by the time they were last added to the wishlist, read through the given
	 * transaction, newest first, with the entity ID breaking ties.
	 */
	static class EntityAddedTimeSorter implements Comparator<PersistenceSearchResult>  {
		Transaction mTransaction;
		EntityAddedTimeSorter(Transaction transaction) {
			mTransaction = transaction;
		}

		@Override
		public int compare(PersistenceSearchResult object1, PersistenceSearchResult object2) {
			// The leading minus reverses the natural ascending order, so the most recently added
			// entry comes first.
			int ret = -(object1.getLastAddedToWishlist(mTransaction)
					.compareTo(object2.getLastAddedToWishlist(mTransaction)));
			if (ret == 0)
				ret = object1.getBackingEntity().getEntityID().compareTo(
						object2.getBackingEntity().getEntityID());
			return ret;
		}
	}
	
	/**
	 * Sorts selection history by last usage time, read through the transaction captured at
	 * construction; getAreaSelectionHistory and getStreetSelectionHistory both use it.
	 */
	static class EntityUsageTimeSorter implements Comparator<PersistenceSearchResult>  {

		Transaction mTransaction;
		EntityUsageTimeSorter(Transaction transaction) {
			mTransaction = transaction;
		}
			
		@Override
		public int compare(PersistenceSearchResult object1, PersistenceSearchResult object2) {
			int ret;
			Date date1 = object1.getLastUsageTime(mTransaction);
			Date date2 = object2.getLastUsageTime(mTransaction);
			// Entries without a usage time sort last; the most recent usage comes first.
			if (date1 == null && date2 != null) {
				ret = 1;
			} else if (date1 != null && date2 == null) {
				ret = -1;
			} else {
				// When both dates exist, the negated compareTo puts the newer one first. Example:
				// 10:00 against 09:00 gives a positive compareTo, which becomes negative, so the
				// 10:00 entry sorts first. When both dates are null or equal, the entity ID
				// decides.
				if (date1 != null && date2 != null) {
					ret = -(object1.getLastUsageTime(mTransaction).
							compareTo(object2.getLastUsageTime(mTransaction)));
					if (ret != 0)
						return ret;
				}
				ret = object1.getBackingEntity().getEntityID().compareTo(
						object2.getBackingEntity().getEntityID());
			}
			return ret;
		}
	}

	/**
	 * Looks up the recently selected areas that match the location of the given area.
	 * Returns null if the area has no location.
	 */
	PersistedSelectedArea[] getMatchingSelectedAreas(Transaction transaction, SearchResult sourceArea) {
		// Builds a temporary PersistedLocation with no backing entity, used only as the search key
		// for matching stored areas; the finally block releases it even if the lookup throws.
		PersistedSelectedArea[] ret = null;
		PersistedLocation location_stack = new PersistedLocation(null, transaction);
		try {
			Location location = sourceArea.getLocation();
			// Returns null rather than an empty array when the area has no location, so every
			// caller checks for null before iterating.
			if (location == null)
				return ret;
			try {
				location_stack.setLoadedData(
						mBackingStore.mDefaultLocationNameBuilder,
						location, SearchResultType.SEARCH_RESULT_AREA,
						sourceArea.getProviderName(), null);
			}
			finally {
				// The source location is released as soon as its data has been copied into the key
				// object, before the lookup runs.
				location.release();
			}
			ret = mBackingStore.getRecentlySelectedAreas(transaction, location_stack);
		}
		finally {
			location_stack.release();
		}
		return ret;
	}

	/**
	 * Gets the search result type stored in the address information of the given location.
	 * 
	 * @return The search result type, or SEARCH_RESULT_UNDEFINED if there is none
	 */
	public static SearchResultType getDefaultSearchResultType( INameAndAddress location ) {
		// Used by the storeTrip overload that takes plain locations to fill in one type per stop.
		SearchResultType contact_category;

		if (location == null) {
			contact_category = SearchResultType.SEARCH_RESULT_UNDEFINED;
		} else {
			String contact_category_string = location
					.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_SEARCH_RESULT_TYPE);

			// The search result type component may be absent.
			if (contact_category_string == null)
				contact_category = SearchResultType.SEARCH_RESULT_UNDEFINED;
			else
				contact_category = PersistedLocation.stringToSearchResultType(contact_category_string);
		}

		return contact_category;
	}
	
	/**
	 * Equivalent to calling through to {@link BackingStoreMapsafe#wipeCloudData}
	 */
	public static boolean wipeCloudData(Context context, QuareRexConfig config, MapsafeAccessToken accessToken) {
		return BackingStoreMapsafe.wipeCloudData(context, config, accessToken);
	}
	
	/**
	 * Constructs an instance based on an in-memory backing store.
	 */
	public DataStore(LocationResolver locationResolver, IDefaultLocationNameBuilder locationNameBuilder) {
		mBackingStore = new BackingStoreMemory(locationResolver, locationNameBuilder);
	}
	
	/**
	 * Constructs an instance based on a {@link BackingStoreMapsafe}.
	 */
	public DataStore(
			Context context, 
			QuareRexResources quareRexResources,
			LocationResolver locationResolver,
			IDefaultLocationNameBuilder locationNameBuilder) {
		mBackingStore = new BackingStoreMapsafe(context, quareRexResources, locationResolver, locationNameBuilder);
	}
	
	/**
	 * Dumps the contents of the backing store.
	 */
	public void dump() {
		mBackingStore.dump();
	}
	
	public static interface IDefaultLocationNameBuilder {
		String getDefaultLocationName(Location location);
	}
	
	/**
	 * Runs the given query against the backing store.
	 */
	public ISearchResultList runQuery(Transaction transaction, Query query) {
		return mBackingStore.runQuery(transaction, query);
	}
	
	/**
	 * Wraps the location through ContentTemplateResolver, then obtains the persisted location from
	 * the backing store and releases the wrapper in finally. Exceptions from that step are logged
	 * and produce null instead of propagating. If a safe name is given and joining the safe
	 * throws, the persisted location is released and null is returned. The caller therefore
	 * receives either null or a location that has joined the requested safe.
	 */
	public PersistedLocation storeLocation(
			Transaction transaction,
			Location location,
			SearchResultType searchResultType,
			String searchProviderName,
			String safeName,
			String nameOverride) {
		PersistedLocation ret = null;
		
		Location location1 = ContentTemplateResolver.createContentTemplateLocation (location, searchProviderName) ;
		try {
			ret = mBackingStore.getPersistedLocation(transaction, location1, searchResultType, searchProviderName, nameOverride);
		}
		catch(Exception ex) {
			Log.e( "PersistedLocation", "getPersistedLocation exception", ex);
		}
		finally{
			location1.release();
		}
		
		// A null safeName returns the persisted location without adding it to any safe.
		if(safeName!=null&&ret!=null) {			
			try{
				ret.addToSafe(transaction, safeName);
			}
			catch(Exception ex){
				Log.e( "PersistedLocation", "addToSafe exception", ex);
				ret.release();
				ret = null;
			};
		}

		return ret;

	}

	/**
     * Get a device profile.
     *
     * @param transaction  A database transaction handle
     * @param deviceName  Name of the device
     * @param serialNumber  Serial number of the device
     */
	public DeviceProfile getDeviceProfile(Transaction transaction, String deviceName, String serialNumber) {
        return mBackingStore.getDeviceProfile(transaction, deviceName, serialNumber);
    }

    public void setDeviceProfile(Transaction transaction, DeviceProfile profile) {
        mBackingStore.setDeviceProfile(transaction, profile);
    }

	/**
	 * Same as the full overload, with no name override.
	 */
	public PersistedLocation storeLocation(
			Transaction transaction,
			Location location,
			SearchResultType searchResultType,
			String searchProviderName,
			String safeName) {
		return storeLocation(transaction, location, searchResultType, searchProviderName, safeName, null);
	}
	
	/**
	 * Unlike storeLocation, exceptions propagate here. The search result type comes from the
	 * location's address component, and the provider comes from the value at index 0 of the
	 * "provider" key. The reminder is written to its entity before it is added to the reminders
	 * safe. The location must be non-null.
	 */
	public PersistedLocationReminder storeLocationReminder(
			Transaction transaction,
			Reminder uiReminder,
			Location location) {
		String location_result_type = location.getAddressComponent(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_SEARCH_RESULT_TYPE);
		String location_result_provider = location.valueForKeyAtIndex("provider", 0L );
				
		SearchResultType search_result_type = PersistedLocation.stringToSearchResultType(location_result_type);
				
				PersistedLocationReminder ret = mBackingStore.getPersistedLocationReminder(
					transaction, 
					uiReminder, 
					location, 
					search_result_type, 
					location_result_provider);

				ret.storeToBackingEntity(transaction);
				
				ret.addToSafe(transaction, LocationRemindersSafeName);
				return ret;

	}
	
	/**
	 * The three arrays are parallel: locations[i], searchResultTypes[i] and providerNames[i]
	 * describe the same stop. A null safeName skips adding the trip to a safe.
	 */
	public PersistedTrip storeTrip(
			Transaction transaction,
			Location[] locations, SearchResultType[] searchResultTypes,
			String[] providerNames,
			String aliasText,
			String safeName,
			PersistedTrip.TripType tripType) {
		PersistedTrip ret = mBackingStore.getPersistedTrip(
				transaction,
				locations, 
				searchResultTypes,
				providerNames, 
				aliasText,
				tripType);
		if (safeName != null) {
				ret.addToSafe(transaction, safeName);
		}
		return ret;
	}
	
	public PersistedTrip storeTrip(
			Transaction transaction,
			Location[] locations,
			String aliasText,
			String safeName,
			PersistedTrip.TripType tripType) {
		// Builds the parallel arrays the full overload needs: no provider for any stop, and a type
		// taken from each location's address. Example: for three locations where only the second
		// lacks the type component, the types are {t0, UNDEFINED, t2}. An empty array yields an
		// empty trip request.
		SearchResultType[] search_result_types = new SearchResultType[locations.length];
		String [] provider_names = new String[locations.length];
		for (int i = 0; i < locations.length; ++i) {
			provider_names[i] = null;
			search_result_types[i] = DataStore.getDefaultSearchResultType(locations[i]);
		}
		return storeTrip(transaction, locations, search_result_types, provider_names, aliasText, safeName, tripType);
	}
		
	/**
	 * Overload for locations that are already persisted. If adding the trip to the safe throws a
	 * RuntimeException, the trip handle is released before the exception is rethrown, so the
	 * caller never receives a released object.
	 */
	public PersistedTrip storeTrip(
			Transaction transaction,
			PersistedLocation[] locations,
			String aliasText,
			String safeName,
			PersistedTrip.TripType tripType) {
		PersistedTrip ret = mBackingStore.getPersistedTrip(
				transaction,
				locations, 
				aliasText,
				tripType);

		try{
			if (safeName != null) {
				ret.addToSafe(transaction, safeName);
			}
		}catch(RuntimeException ex){
			ret.release();
			Log.e(TAG, "storeTrip failed to add trip with name" + aliasText + " to safe with name " + safeName, ex);
			throw ex;
		}
		
		return ret;
	}
	
	/**
	 * Removes all elements from the given {@link PersistedSafe}
	 * 
	 * @param safeName The name of the safe to clear
	 */
	public void clearSafe(Transaction transaction, String safeName) {
		mBackingStore.clearSafe(transaction, safeName);
	}
	
	/**
	 * @param transaction The {@link Transaction}
	 * @param version The version to check for.
	 */
	public PersistedContentTemplateSet getStoredContentTemplateSet(Transaction transaction, String version) {
		return mBackingStore.getStoredContentTemplateSet(transaction, version);
	}

	public void setStoredContentTemplateSet( Transaction transaction, 
			Map<String, String> newContentTemplates,
			String version) {
		mBackingStore.setStoredContentTemplateSet(transaction, newContentTemplates, version);
	}
	
	public PersistedActiveRoute getStoredActiveRoute(Transaction transaction) {
		return mBackingStore.getPersistedActiveRoute(transaction);
	}
	
	public PersistedActiveRoute getStoredSharedRoute(Transaction transaction) {
		return mBackingStore.getPersistedSharedRoute( transaction);
	}
	
	/**
	 * Times the index update and logs it in finally, so the log line appears even when the update
	 * throws. The nanosecond difference is divided by 1,000,000 with truncation; for example,
	 * 2,500,000 ns is logged as 2 ms.
	 */
	public void updateStoredActiveRouteWaypointIndex(Transaction transaction,
			int next_waypoint_idx) {
		long start_time = System.nanoTime();
		try{
			mBackingStore.updatePersistedActiveRouteWaypointIndex(transaction, next_waypoint_idx);
		}finally{
			long end_time = System.nanoTime();
			long time_ms = (end_time - start_time) / 1000000;
			Logger.i("setStoredActiveRoute", 
					String.format("updateStoredActiveRouteWaypointIndex, next idx:%d, time_ms: %d", 
							next_waypoint_idx, time_ms));
		}
	}
	
	/**
	 * A non-empty location stack is first stored as a NORMAL_TRIP with no alias and no safe, then
	 * wrapped in a PersistedActiveRoute that holds the next-waypoint index, guidance coordinates
	 * and preset. A null or empty stack clears the active route by passing null. In every case the
	 * local trip handle is released and the timing is logged in finally.
	 */
	public void setStoredActiveRoute(Transaction transaction,
			Location [] location_stack,
			int next_waypoint_location_idx, String guidance_coords_wkt, 
			RouteUserPreferences.Preset presetRouteOptType) {
		
		long start_time = System.nanoTime();
		
		PersistedTrip persistedTrip = null;
		try {
			if (location_stack != null && location_stack.length > 0) {
				
				persistedTrip = storeTrip(transaction, location_stack, 
						null, null,
						PersistedTrip.TripType.NORMAL_TRIP);

				PersistedActiveRoute persistedActiveRoute = new PersistedActiveRoute(
						next_waypoint_location_idx, persistedTrip, guidance_coords_wkt, 
						presetRouteOptType, 0L);

				mBackingStore.setPersistedActiveRoute(transaction, persistedActiveRoute);
			} else {
				mBackingStore.setPersistedActiveRoute(transaction, null);
			}
		} finally {
			if ( persistedTrip != null)
				persistedTrip.release();	

			long end_time = System.nanoTime();
			long time_ms = (end_time - start_time) / 1000000;
			// Logged as 0 destinations when the stack is null or empty, matching the clearing
			// branch above.
			long destinations_qty = 0;
			if (location_stack != null && location_stack.length > 0) {
				destinations_qty = location_stack.length;
			}
			Logger.i("setStoredActiveRoute", 
					String.format("setStoredActiveRoute, next dest:%d, qty:%d, time_ms: %d", 
							next_waypoint_location_idx, destinations_qty, time_ms));				
		}
	}

	/**
	 * Works like setStoredActiveRoute but also stores per-stop flags, a sequence number and an
	 * update time, and saves the result under SharedRouteSafe. A null or empty stack clears the
	 * shared route. No timing is logged here.
	 */
	public void setStoredSharedRoute(Transaction transaction,
			Location [] location_stack, int [] flags,
			int next_waypoint_location_idx, String guidance_coords_wkt, 
			RouteUserPreferences.Preset presetRouteOptType, int sequenceNumber, long updateTime) {
		
		PersistedTrip persistedTrip = null;
		try {
			if (location_stack != null && location_stack.length > 0) {
				
				persistedTrip = storeTrip(transaction, location_stack, 
						null, null,
						PersistedTrip.TripType.NORMAL_TRIP);

				PersistedActiveRoute persistedActiveRoute = new PersistedActiveRoute(
						next_waypoint_location_idx, persistedTrip, flags,
						guidance_coords_wkt, presetRouteOptType, sequenceNumber, updateTime );

				mBackingStore.setPersistedSharedRoute(transaction, persistedActiveRoute, SharedRouteSafe);
				
			} else {
				mBackingStore.setPersistedSharedRoute(transaction, null, SharedRouteSafe);
			}
		} finally {
			if ( persistedTrip != null)
				persistedTrip.release();	
		}
	}
		
	public PersistedWeatherSyncLocation[] getWeatherSyncLocations(Transaction transaction, int queryLimit) {
		return mBackingStore.getWeatherSyncLocations(transaction, queryLimit);
	}
	
	public PersistedOneTouch getOneTouch( Transaction transaction) {
		return mBackingStore.getOneTouch( transaction);
	}
		
	/**
	 * Passing null as the match key asks for every recently selected area. The result is then
	 * sorted most recently used first, with never-used entries last.
	 */
	public ISearchResultList getAreaSelectionHistory(Transaction transaction) {
		PersistedSelectedArea[] results =
				mBackingStore.getRecentlySelectedAreas(transaction, null);
		Arrays.sort(results, new DataStore.EntityUsageTimeSorter(transaction));
		return new JavaSearchResultList(results);
	}

	/**
	 * Finds the stored areas at the source area's location and then the streets selected under
	 * them. The area handles are released in finally right after the street lookup, because only
	 * the streets are returned, sorted by usage time.
	 */
	public ISearchResultList getStreetSelectionHistory(Transaction transaction, SearchResult sourceArea) {
		PersistedSelectedArea[] matchingAreas = getMatchingSelectedAreas(transaction, sourceArea);
		PersistedSelectedStreet[] results;
		try {
			results = mBackingStore.getRecentlySelectedStreets(transaction, matchingAreas, null);
		} finally {
			if (matchingAreas != null)
				for (PersistedSelectedArea currentArea : matchingAreas)
					currentArea.release();
		}
		Arrays.sort(results, new DataStore.EntityUsageTimeSorter(transaction));
		return new JavaSearchResultList(results);
	}
	
	public List<PremiumSubscription> getPremiumSubscriptions(Transaction transaction) {
		return mBackingStore.getPremiumSubscriptions( transaction);
	}

	/**
	 * Every stored area at the same location whose keyword starts with searchString gets its usage
	 * time updated, not just the first. Example: a stored keyword "Springf" matches searchString
	 * "Spring", but the search "Springfield" does not match it and creates a new entry. If nothing
	 * matches, a new history entity named after the area is created. It is filled and stored only
	 * when the selected area has a location; otherwise it is released without being stored.
	 */
	public void areaSearchResultSelected(Transaction transaction, String searchString, SearchResult selectedArea) {
		boolean matchedArea = false;
		PersistedSelectedArea[] matchingAreas = getMatchingSelectedAreas(transaction, selectedArea);
		try {
			if (matchingAreas != null)
			for (PersistedSelectedArea currentArea : matchingAreas) {
				String otherSearchKeyword = currentArea.getSearchKeyword();
				if (otherSearchKeyword != null && otherSearchKeyword.startsWith(searchString)) {
					currentArea.updateLastUsageTime(transaction);
					matchedArea = true;
				}
			}
		} finally {
			if (matchingAreas != null)
				for (PersistedSelectedArea currentArea : matchingAreas)
					currentArea.release();
		}
		if (!matchedArea) {
			// The entity is created before checking for a location, so the area's name must be
			// readable even when no location follows.
			BackingEntity be = mBackingStore.createEntity(transaction, selectedArea.getName(), "magellan.com:searchhistory:city");
			PersistedSelectedArea newArea = new PersistedSelectedArea(be, transaction);
			try {
				Location location = selectedArea.getLocation();
				if (location != null) {
					try {
						newArea.setLoadedData(
								mBackingStore.mDefaultLocationNameBuilder, 
								location, searchString, 
								SearchResultType.SEARCH_RESULT_AREA, 
								selectedArea.getProviderName());
					} finally {
						location.release();
					}
					newArea.storeToBackingEntity(transaction);
				}
			} finally {
				newArea.release();
			}
		}
	}

	/**
	 * Missing matching areas only produce a warning; the street lookup still runs with whatever
	 * getMatchingSelectedAreas returned. Matching streets get their usage time bumped with the
	 * same prefix rule as areas. Otherwise a new street entry is created and linked to the matched
	 * areas. The area handles stay alive until the outer finally because addSelectedAfterAreas
	 * still needs them.
	 */
	public void streetSearchResultSelected(
			Transaction transaction,
			String searchString, 
			SearchResult selectedStreet, 
			SearchResult sourceArea) {
		PersistedSelectedArea[] matchingAreas = getMatchingSelectedAreas(transaction, sourceArea);
		try {
			if (matchingAreas == null || matchingAreas.length == 0)
				Logger.w("SmartGPS", "Could not find area for street selection history.");
			boolean matchedStreet = false;
			PersistedSelectedStreet results[] = mBackingStore.getRecentlySelectedStreets(transaction, matchingAreas, null);
			try {
				for (PersistedSelectedStreet currentStreet : results) {
					String otherSearchKeyword = currentStreet.getSearchKeyword();
					if (otherSearchKeyword != null && currentStreet.getSearchKeyword().startsWith(searchString)) {
						currentStreet.updateLastUsageTime(transaction);
						matchedStreet = true;
					}
				}
			} finally {
				// All street handles are released before deciding whether to create a new entry;
				// only the matchedStreet flag is carried past this point.
				for (PersistedSelectedStreet currentStreet : results)
					currentStreet.release();
			}
			if (!matchedStreet) {
				BackingEntity be = mBackingStore.createEntity(transaction, selectedStreet.getName(), "magellan.com:searchhistory:street");
				PersistedSelectedStreet newStreet = new PersistedSelectedStreet(be, transaction);
				try {
					Location location = selectedStreet.getLocation();
					if (location != null) {
						try {
							newStreet.setLoadedData(
									mBackingStore.mDefaultLocationNameBuilder,
									location, searchString, SearchResultType.SEARCH_RESULT_STREET, 
									selectedStreet.getProviderName());
						} finally {
							location.release();
						}						
						// Links the new street to the areas it was selected after; this runs
						// before storeToBackingEntity.
						newStreet.addSelectedAfterAreas(transaction, matchingAreas);
						newStreet.storeToBackingEntity(transaction);
					}
				} finally {
					newStreet.release();
				}
			}
		} finally {
			if (matchingAreas != null)
				for (PersistedSelectedArea currentArea : matchingAreas)
					currentArea.release();
		}
	}

	public PersistedContact createPersistedContact(
			Transaction transaction,
			PersistenceStructuredName contactName) {
		return mBackingStore.createPersistedContact(transaction, contactName);
	}
	
	/**
	 * Gets the keyword search parameters for the given POI category, subcategory and keyword.
	 */
	public PersistedKeywordSearchParameters getPersistedKeywordSearchParameters(Transaction transaction, SearchResult poiCategory, SearchResult poiSubcategory, POITypeMappingManager mappingManager, String searchKeyword) {
		// The subcategory is read only when a category is present, and mappingManager is used only
		// in that case. Example: a null category with a non-null subcategory passes null IDs and
		// captions for both, leaving only the keyword.
		List<Integer> categoryTypeIDs = null;
		String categoryCaption = null;
		List<Integer> subcategoryTypeIDs = null;
		String subcategoryCaption = null;
		if (poiCategory != null) {
			categoryTypeIDs = poiCategory.getPOITypeIDs();
			categoryCaption = mappingManager.getName(categoryTypeIDs);
			if (poiSubcategory != null) {
				subcategoryTypeIDs = poiSubcategory.getPOITypeIDs();
				subcategoryCaption = mappingManager.getName(subcategoryTypeIDs);
			}
		}
		return mBackingStore.getPersistedKeywordSearchParameters(transaction, categoryTypeIDs, categoryCaption, subcategoryTypeIDs, subcategoryCaption, searchKeyword);
	}

	/**
	 * Writes the coordinate onto the base-area entity supplied by the backing store; the getter
	 * below reads the same entity.
	 */
	public void updateBaseArea(Transaction transaction, GeographicCoord geoCoord) {
		BackingEntity baseAreaEntity = mBackingStore.getBaseAreaEntity(transaction);
		baseAreaEntity.setGeoCoord(transaction, geoCoord);
	}

	public GeographicCoord getPersistedBaseArea(Transaction transaction) {
		BackingEntity baseAreaEntity = mBackingStore.getBaseAreaEntity(transaction);
		return baseAreaEntity.getGeoCoord();
	}
	
	public void sync() {
		mBackingStore.sync();
	}
	

	
	/**
	 * Abstract transaction handle from beginTransaction. In every wrapper below, accept is reached
	 * only when the operation returns normally, while endTransaction always runs, so an exception
	 * skips accept.
	 */
	public abstract static class Transaction {
	
		public abstract void accept();
	
		public abstract void endTransaction();

		
	}
		
	public Transaction beginTransaction() {
		return mBackingStore.beginTransaction();
	}


	/**
	 * Provides the functionality of {@link DataStore#runQuery(Transaction, Query)} in a transaction of its own
	 */
	@Deprecated
	public ISearchResultList runQuery(Query query) {
		// The result is captured inside the transaction and returned only after endTransaction has
		// run.
		Transaction transaction = beginTransaction();
		ISearchResultList ret;
		try {
			ret = runQuery(transaction, query);
			transaction.accept();
		}
		finally {
			transaction.endTransaction();
		}
		return ret;
		
	}
	
	
	@Deprecated
	public void clearSafe(String safeName) {
		Transaction transaction = beginTransaction();
		try {
			clearSafe(transaction, safeName);
			transaction.accept();
		}
		finally {
			transaction.endTransaction();
		}
	}
	
	@Deprecated	
	public PersistedActiveRoute getStoredActiveRoute() {
		Transaction transaction = beginTransaction();
		PersistedActiveRoute persistedActiveRoute;
		try{
			persistedActiveRoute = getStoredActiveRoute(transaction);			
			transaction.accept();
		}
		finally{
			transaction.endTransaction();
		}
		return persistedActiveRoute;
	}
	
	/**
	 * Follows the same single-transaction pattern without being deprecated; returning from inside
	 * try still runs endTransaction in finally.
	 */
	public PersistedWeatherSyncLocation[] getWeatherSyncLocations(int queryLimit) {
		Transaction transaction = beginTransaction();
		try {
			PersistedWeatherSyncLocation[] ret = getWeatherSyncLocations(transaction, queryLimit);
			transaction.accept();
			return ret;
		}
		finally {
			transaction.endTransaction();
		}
	}
	
	/**
	 * Provides the functionality of {@link DataStore#getOneTouch(Transaction)} in a transaction of its own
	 */
	@Deprecated
	public PersistedOneTouch getOneTouch() {
		Transaction transaction = beginTransaction();
		PersistedOneTouch ret;
		try {
			ret = getOneTouch( transaction);
			transaction.accept();
		}
		finally {
			transaction.endTransaction();
		}
		return ret;
	}
	

	/**
	 * Provides the functionality of {@link DataStore#getAreaSelectionHistory(Transaction)} in a transaction of its own
	 */
	@Deprecated
	public ISearchResultList getAreaSelectionHistory() {
		ISearchResultList ret;
		Transaction transaction = beginTransaction();
		try {
			ret = getAreaSelectionHistory(transaction);
			transaction.accept();
		}
		finally {
			transaction.endTransaction();
		}
		return ret;
	}
	
	/**
	 * Provides the functionality of {@link DataStore#getStreetSelectionHistory(Transaction, SearchResult)} in a transaction of its own
	 */
	@Deprecated
	public ISearchResultList getStreetSelectionHistory(SearchResult sourceArea) {
		ISearchResultList ret;
		Transaction transaction = beginTransaction();
		try {
			ret = getStreetSelectionHistory(transaction, sourceArea);
			transaction.accept();
		}
		finally {
			transaction.endTransaction();
		}
		return ret;
	}
	
	/**
	 * Provides the functionality of {@link DataStore#areaSearchResultSelected(Transaction, String, SearchResult)} in a transaction of its own
	 */
	@Deprecated	
	public void areaSearchResultSelected(String searchString, SearchResult selectedArea) {
		Transaction transaction = beginTransaction();
		try {
			areaSearchResultSelected(transaction, searchString, selectedArea);
			transaction.accept();
		}
		finally {
			transaction.endTransaction();
		}
	}
	
	/**
	 * Provides the functionality of {@link DataStore#streetSearchResultSelected(Transaction, String, SearchResult, SearchResult)} in a transaction of its own
	 */
	@Deprecated	
	public void streetSearchResultSelected(String searchString, SearchResult selectedStreet, SearchResult sourceArea)  {
		Transaction transaction = beginTransaction();
		try {
			streetSearchResultSelected(transaction, searchString, selectedStreet, sourceArea);
			transaction.accept();
		}
		finally {
			transaction.endTransaction();
		}
	}
		
	/**
	 * Provides the functionality of {@link DataStore#createPersistedContact(Transaction, PersistenceStructuredName)} in a transaction of its own
	 */
	@Deprecated	
	public PersistedContact createPersistedContact(PersistenceStructuredName contactName) {
		PersistedContact ret;
		Transaction transaction = beginTransaction();
		try {
			ret = createPersistedContact(transaction, contactName);
			transaction.accept();
		}
		finally {
			transaction.endTransaction();
		}
		return ret;
	}
	
	
	/**
	 * Provides the functionality of {@link DataStore#getPersistedKeywordSearchParameters(Transaction, SearchResult, SearchResult, POITypeMappingManager, String)} in a transaction of its own
	 */
	@Deprecated	
	public PersistedKeywordSearchParameters createPersistedPOISearch(SearchResult poiCategory, SearchResult poiSubcategory, POITypeMappingManager mappingManager, String searchKeyword) {
		PersistedKeywordSearchParameters ret;
		Transaction transaction = beginTransaction();
		try {
			ret = getPersistedKeywordSearchParameters(transaction, poiCategory, poiSubcategory, mappingManager, searchKeyword);
			transaction.accept();
		}
		finally {
			transaction.endTransaction();
		}
		return ret;
	}
	
	/**
	 * Provides the functionality of {@link DataStore#updateBaseArea(Transaction, GeographicCoord)} in a transaction of its own
	 * 
	 * @param geoCoord The new base area coordinate
	 */
	@Deprecated
	public void updateBaseArea(GeographicCoord geoCoord) {
		Transaction transaction = beginTransaction();
		try {
			updateBaseArea(transaction, geoCoord);
			transaction.accept();
		}
		finally {
			transaction.endTransaction();
		}
	}
	
	/**
	 * Both cleanup controls forward straight to the backing store; this class keeps no cleanup
	 * state of its own.
	 */
	public void cleanup() {
		mBackingStore.cleanup();
	}
	
	public void cancelCleanup() {
		mBackingStore.cancelCleanup();
	}

	/**
	 * Forwards the rename of safes from oldName to newName to the backing store within the
	 * caller's transaction.
	 */
	public void renameSafes(Transaction transaction, String oldName, String newName) {
		mBackingStore.renameSafes(transaction, oldName, newName);
	}

	
}
