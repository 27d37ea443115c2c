/*
 * Stores the persisted items as typed entities of a StorageStore and keeps them in named safes,
 * which group item ids. Each kind of item has a type string, and the query, load and cleanup
 * methods turn these types back into the persisted classes. One reentrant lock guards every call
 * to the storage store, so entity reads and writes can run inside an open transaction on the same
 * thread. Queries gather ids by type or by safe, load and filter them by name, then sort and cut
 * them to the limit. Routes, content templates, device profiles and the one-touch slots are stored
 * as attributes of their own entities, and cleanup() deletes the trips and places that nothing
 * refers to.
 */
package com.quanotra.SmartEco.Persistence;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.GeoReminder.Reminder;
import com.quanotra.SmartEco.QuareRex.PremiumSubscription;
import com.quanotra.SmartEco.Searching.JavaSearchResultList;
import com.quanotra.SmartEco.Util.DeviceProfile;
import com.quanotra.SmartEco.Util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * What {@link DataStore} keeps its data in: the persisted items as entities of a
 * {@link StorageStore}, grouped in safes. The subclasses choose the storage store.
 * <p>
 * A transaction holds the store's lock from beginTransaction() to endTransaction(); transactions
 * begun inside another on the same thread join it. The changes are committed when every joined
 * transaction was accepted, and rolled back otherwise.
 */
public abstract class BackingStore {

	private static final String TAG = "BackingStore";

	/**
	 * Type strings each entity is stored under; loadSearchResult and runQuery map them back to
	 * persisted classes, and dump() logs the entities of every one of these types.
	 */
	static final String TYPE_LOCATION = "smarteco:location";
	static final String TYPE_LOCATION_REMINDER = "smarteco:locationreminder";
	static final String TYPE_TRIP = "smarteco:trip";
	static final String TYPE_CONTACT = "smarteco:contact";
	static final String TYPE_KEYWORD_SEARCH = "smarteco:keywordsearch";
	static final String TYPE_ROUTE = "smarteco:route";
	static final String TYPE_ONE_TOUCH = "smarteco:onetouch";
	static final String TYPE_CONTENT_TEMPLATES = "smarteco:contenttemplates";
	static final String TYPE_BASE_AREA = "smarteco:basearea";
	static final String TYPE_DEVICE_PROFILE = "smarteco:deviceprofile";
	/**
	 * The ends of the types DataStore names the selection history entities with.
	 */
	static final String TYPE_SELECTED_AREA = ":searchhistory:city";
	static final String TYPE_SELECTED_STREET = ":searchhistory:street";

	/**
	 * The safe the active route is kept in.
	 */
	static final String ActiveRouteSafeName = "ActiveRoute";

	/**
	 * Attribute keys of a route entity: the completed waypoint count, the id of the trip entity
	 * holding the destinations, the destination flags as a list attribute, the guidance WKT, the
	 * preset name, the sequence number and the update time.
	 */
	private static final String KEY_ROUTE_COMPLETED = "route.completed";
	private static final String KEY_ROUTE_TRIP = "route.trip";
	private static final String KEY_ROUTE_FLAGS = "route.flags";
	private static final String KEY_ROUTE_WKT = "route.wkt";
	private static final String KEY_ROUTE_PRESET = "route.preset";
	private static final String KEY_ROUTE_SEQUENCE = "route.sequence";
	private static final String KEY_ROUTE_UPDATE_TIME = "route.updateTime";
	/**
	 * removeAttributes(KEY_TEMPLATE) drops the template of every country and also the countries
	 * list stored under templates.country.countries, while the version key is not under that
	 * prefix and is kept.
	 */
	private static final String KEY_TEMPLATE_VERSION = "templates.version";
	private static final String KEY_TEMPLATE = "templates.country.";
	/**
	 * Each public instance field of DeviceProfile gets its own key under this prefix, e.g. a field
	 * named mModelName is stored as device.field.mModelName.
	 */
	private static final String KEY_DEVICE_SERIAL = "device.serial";
	private static final String KEY_DEVICE_FIELD = "device.field.";

	protected final StorageStore mStorageStore;
	final LocationResolver mLocationResolver;
	final DataStore.IDefaultLocationNameBuilder mDefaultLocationNameBuilder;

	/**
	 * Guards every call to the storage store; being reentrant, entity methods can lock it again
	 * inside a transaction, and its hold count tells whether a transaction is the outermost one.
	 */
	private final ReentrantLock mLock = new ReentrantLock();
	/**
	 * Set when any joined transaction ends without accept(); the outermost endTransaction reads it
	 * to choose rollback over commit, and an outermost begin resets it.
	 */
	private boolean mRollbackOnly;
	/**
	 * Volatile so that a cancelCleanup() call from another thread is seen by the deletion loop in
	 * cleanup().
	 */
	private volatile boolean mCleanupCancelled;

	protected BackingStore(StorageStore storageStore, LocationResolver locationResolver,
			DataStore.IDefaultLocationNameBuilder defaultLocationNameBuilder) {
		mStorageStore = storageStore;
		mLocationResolver = locationResolver;
		mDefaultLocationNameBuilder = defaultLocationNameBuilder;
	}

	// Transactions

	private final class StoreTransaction extends DataStore.Transaction {
		/**
		 * Set by accept(); ending without it marks the whole outer transaction for rollback, even
		 * when the outer one is accepted.
		 */
		private boolean mAccepted;
		/**
		 * Makes endTransaction run once: a second call neither releases the lock again nor commits
		 * twice.
		 */
		private boolean mEnded;

		@Override
		public void accept() {
			mAccepted = true;
		}

		@Override
		public void endTransaction() {
			if (mEnded) {
				return;
			}
			mEnded = true;
			try {
				if (!mAccepted) {
					mRollbackOnly = true;
				}
				// Only the outermost transaction, still holding its single hold, commits or rolls
				// back; e.g. with two nested transactions the inner end sees a count of 2 and only
				// unlocks.
				if (mLock.getHoldCount() == 1) {
					if (mRollbackOnly) {
						mStorageStore.rollbackTransaction();
					} else {
						mStorageStore.commitTransaction();
					}
				}
			} finally {
				// Gives back the hold taken in beginTransaction even when the commit or rollback
				// throws.
				mLock.unlock();
			}
		}
	}

	public DataStore.Transaction beginTransaction() {
		// Blocks other threads until the matching endTransaction; a second begin on the same
		// thread only adds a hold and joins the open transaction.
		mLock.lock();
		if (mLock.getHoldCount() == 1) {
			// A new outermost transaction starts with no rollback pending from an earlier one.
			mRollbackOnly = false;
			try {
				mStorageStore.startTransaction();
			} catch (RuntimeException e) {
				// When the storage store cannot start a transaction, the hold is given back,
				// because the caller never receives a transaction to end.
				mLock.unlock();
				throw e;
			}
		}
		return new StoreTransaction();
	}

	// Entities

	public BackingEntity createEntity(DataStore.Transaction transaction, String name, String type) {
		mLock.lock();
		try {
			// Creates the item and then reads it back, so the entity carries the id and attributes
			// the storage store gave it.
			return new BackingEntity(this, mStorageStore.getItem(mStorageStore.createItem(name, type)));
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * @return the entity with the id, or null
	 */
	BackingEntity loadEntity(String entityID) {
		mLock.lock();
		try {
			StorageStore.StoredItem item = mStorageStore.getItem(entityID);
			// Each call builds a new copy; changes to it reach the storage store only through
			// store().
			return item == null ? null : new BackingEntity(this, item);
		} finally {
			mLock.unlock();
		}
	}

	void storeEntity(DataStore.Transaction transaction, BackingEntity entity) {
		mLock.lock();
		try {
			// Hands the storage store a copy of the entity's id, name, type and attributes.
			mStorageStore.updateItem(entity.toStoredItem());
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Ids whose item no longer exists are skipped, so the result may be shorter than the ids
	 * given; the order is kept.
	 */
	private List<BackingEntity> loadEntities(List<String> entityIDs) {
		List<BackingEntity> entities = new ArrayList<BackingEntity>();
		for (String entityID : entityIDs) {
			BackingEntity entity = loadEntity(entityID);
			if (entity != null) {
				entities.add(entity);
			}
		}
		return entities;
	}

	private List<BackingEntity> loadEntitiesOfType(String type) {
		mLock.lock();
		try {
			// Keeps the lock from reading the ids through loading each entity, so another thread
			// cannot change the items of the type in between.
			return loadEntities(mStorageStore.getItemIdsOfType(type));
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * @return the one entity of the type, created when there is none yet
	 */
	private BackingEntity getSingleEntity(DataStore.Transaction transaction, String type) {
		List<BackingEntity> entities = loadEntitiesOfType(type);
		// A new entity is named after its type; when several entities have the type, the first
		// listed one is used.
		return entities.isEmpty() ? createEntity(transaction, type, type) : entities.get(0);
	}

	void addToSafe(DataStore.Transaction transaction, String safeName, BackingEntity entity) {
		mLock.lock();
		try {
			mStorageStore.addItemToSafe(safeName, entity.getEntityID());
		} finally {
			mLock.unlock();
		}
	}

	void removeFromSafe(DataStore.Transaction transaction, String safeName, String entityID) {
		mLock.lock();
		try {
			mStorageStore.removeItemFromSafe(safeName, entityID);
		} finally {
			mLock.unlock();
		}
	}

	public void clearSafe(DataStore.Transaction transaction, String safeName) {
		mLock.lock();
		try {
			mStorageStore.clearSafe(safeName);
		} finally {
			mLock.unlock();
		}
	}

	public void renameSafes(DataStore.Transaction transaction, String oldName, String newName) {
		mLock.lock();
		try {
			mStorageStore.renameSafe(oldName, newName);
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * @return the persisted item with the id as the class its type stands for (the caller
	 *         releases it), or null
	 */
	PersistenceSearchResult loadSearchResult(String entityID) {
		// The class is chosen from the stored type; the selection history types are matched by
		// their end, and any other type, places included, becomes a PersistedLocation.
		BackingEntity entity = loadEntity(entityID);
		if (entity == null) {
			return null;
		}
		String type = entity.getType();
		if (TYPE_TRIP.equals(type)) {
			return new PersistedTrip(entity, null);
		} else if (TYPE_CONTACT.equals(type)) {
			return new PersistedContact(entity, null);
		} else if (TYPE_KEYWORD_SEARCH.equals(type)) {
			return new PersistedKeywordSearchParameters(entity, null);
		} else if (TYPE_LOCATION_REMINDER.equals(type)) {
			return new PersistedLocationReminder(entity, null);
		} else if (type.endsWith(TYPE_SELECTED_AREA)) {
			return new PersistedSelectedArea(entity, null);
		} else if (type.endsWith(TYPE_SELECTED_STREET)) {
			return new PersistedSelectedStreet(entity, null);
		}
		return new PersistedLocation(entity, null);
	}

	/**
	 * @return the places with the ids that still exist, in order; the caller releases each
	 */
	PersistedLocation[] loadLocations(List<String> entityIDs) {
		List<PersistedLocation> locations = new ArrayList<PersistedLocation>();
		for (BackingEntity entity : loadEntities(entityIDs)) {
			locations.add(new PersistedLocation(entity, null));
		}
		return locations.toArray(new PersistedLocation[locations.size()]);
	}

	// Queries

	public ISearchResultList runQuery(DataStore.Transaction transaction, DataStore.Query query) {
		// Maps the requested result types to entity types; a result type with no case here adds no
		// type, so the type filter below finds none of its items.
		Set<String> types = new HashSet<String>();
		for (DataStore.Query.IncludedResultTypes includedType : query.mIncludedResultTypes) {
			switch (includedType) {
			case ResultTypeLocation:
				types.add(TYPE_LOCATION);
				break;
			case ResultTypeLocationReminder:
				types.add(TYPE_LOCATION_REMINDER);
				break;
			case ResultTypeTrip:
				types.add(TYPE_TRIP);
				break;
			case ResultTypeContact:
				types.add(TYPE_CONTACT);
				break;
			}
		}
		// With IncludeByDefault these safes exclude their items from the typed items; in the other
		// mode only the items in these safes are taken.
		Set<String> safeNames = query.mNameExceptions == null ? Collections.<String>emptySet() : query.mNameExceptions;
		// A linked set keeps the order in which ids were found and lists an id found through
		// several safes or types only once.
		Set<String> entityIDs = new LinkedHashSet<String>();
		mLock.lock();
		try {
			if (query.mDefaultSearchMode == DataStore.Query.DefaultSearchMode.IncludeByDefault) {
				for (String type : types) {
					entityIDs.addAll(mStorageStore.getItemIdsOfType(type));
				}
				for (String safeName : safeNames) {
					entityIDs.removeAll(mStorageStore.getItemIdsInSafe(safeName));
				}
			} else {
				for (String safeName : safeNames) {
					entityIDs.addAll(mStorageStore.getItemIdsInSafe(safeName));
				}
			}
		} finally {
			mLock.unlock();
		}
		// Names are matched case-insensitively by substring; e.g. the text par matches a place
		// named Paris Office, and a null text matches every name.
		String text = query.mQuery == null ? "" : query.mQuery.toLowerCase();
		List<PersistenceSearchResult> results = new ArrayList<PersistenceSearchResult>();
		for (BackingEntity entity : loadEntities(new ArrayList<String>(entityIDs))) {
			String name = entity.getName() == null ? "" : entity.getName().toLowerCase();
			// The type test also drops items of other types that were gathered through safes.
			if (types.contains(entity.getType()) && name.contains(text)) {
				results.add(loadSearchResult(entity.getEntityID()));
			}
		}
		PersistenceSearchResult[] sorted = results.toArray(new PersistenceSearchResult[results.size()]);
		// A sort order without a case here keeps the order in which the items were found.
		switch (query.mSortOrder) {
		case SortByName:
			Arrays.sort(sorted, new DataStore.EntityNameSorter());
			break;
		case SortByLastUsage:
			Arrays.sort(sorted, new DataStore.EntityUsageTimeSorter(transaction));
			break;
		case SortByLastAddedToWishlistDesc:
			Arrays.sort(sorted, new DataStore.EntityAddedTimeSorter(transaction));
			break;
		default:
			break;
		}
		// A limit of zero or less means no limit; e.g. with a limit of 5 and 8 results, results 5
		// to 7 are released and the first 5 are returned.
		if (query.mLimit > 0 && sorted.length > query.mLimit) {
			for (int i = query.mLimit; i < sorted.length; ++i) {
				sorted[i].release();
			}
			sorted = Arrays.copyOf(sorted, query.mLimit);
		}
		return new JavaSearchResultList(sorted);
	}

	// Places and trips

	/**
	 * @return the stored place with the location's data: the place with the same name and
	 *         position when there is one (updated), else a new one
	 */
	public PersistedLocation getPersistedLocation(DataStore.Transaction transaction, Location location,
			SearchResultType searchResultType, String providerName, String nameOverride) {
		// The new data is loaded into an object with no entity first, so it can be compared with
		// each stored place before choosing the entity to write.
		PersistedLocation loaded = new PersistedLocation(null, transaction);
		loaded.setLoadedData(mDefaultLocationNameBuilder, location, searchResultType, providerName, nameOverride);
		BackingEntity entity = null;
		for (BackingEntity candidate : loadEntitiesOfType(TYPE_LOCATION)) {
			PersistedLocation stored = new PersistedLocation(candidate, transaction);
			boolean samePlace = stored.isSamePlace(loaded);
			// Each candidate object is released right after the comparison; only the chosen entity
			// is used further.
			stored.release();
			if (samePlace) {
				entity = candidate;
				break;
			}
		}
		if (entity == null) {
			entity = createEntity(transaction, loaded.getName(), TYPE_LOCATION);
		}
		// The loaded data is written over the chosen entity, so a matching stored place takes on
		// the new data.
		loaded.mBackingEntity = entity;
		loaded.storeToBackingEntity(transaction);
		return loaded;
	}

	public PersistedLocationReminder getPersistedLocationReminder(DataStore.Transaction transaction, Reminder reminder,
			Location location, SearchResultType searchResultType, String providerName) {
		BackingEntity entity = null;
		for (BackingEntity candidate : loadEntitiesOfType(TYPE_LOCATION_REMINDER)) {
			// Reminders are matched by name; a new entity records the name in reminder.name, which
			// is what the next call looks for.
			if (reminder.getName().equals(candidate.getAttribute("reminder.name"))) {
				entity = candidate;
				break;
			}
		}
		if (entity == null) {
			entity = createEntity(transaction, reminder.getName(), TYPE_LOCATION_REMINDER);
			entity.setAttribute("reminder.name", reminder.getName());
		}
		PersistedLocationReminder ret = new PersistedLocationReminder(entity, transaction);
		ret.setLoadedData(mDefaultLocationNameBuilder, location, searchResultType, providerName, null);
		ret.setReminder(reminder, providerName);
		return ret;
	}

	public PersistedTrip getPersistedTrip(DataStore.Transaction transaction, Location[] locations,
			SearchResultType[] searchResultTypes, String[] providerNames, String aliasText, PersistedTrip.TripType tripType) {
		PersistedLocation[] persistedLocations = new PersistedLocation[locations.length];
		try {
			for (int i = 0; i < locations.length; ++i) {
				persistedLocations[i] = getPersistedLocation(transaction, locations[i], searchResultTypes[i],
						providerNames[i], null);
			}
			return getPersistedTrip(transaction, persistedLocations, aliasText, tripType);
		} finally {
			// Releases each place made here, also when a later one fails; slots left null are the
			// ones never reached.
			for (PersistedLocation location : persistedLocations) {
				if (location != null) {
					location.release();
				}
			}
		}
	}

	public PersistedTrip getPersistedTrip(DataStore.Transaction transaction, PersistedLocation[] locations,
			String aliasText, PersistedTrip.TripType tripType) {
		// Each call creates a new trip entity; stored trips are not searched for a match.
		PersistedTrip trip = new PersistedTrip(createEntity(transaction, aliasText, TYPE_TRIP), transaction);
		trip.setLocations(locations, aliasText, tripType);
		trip.storeToBackingEntity(transaction);
		return trip;
	}

	public PersistedWeatherSyncLocation[] getWeatherSyncLocations(DataStore.Transaction transaction, int queryLimit) {
		List<PersistedWeatherSyncLocation> locations = new ArrayList<PersistedWeatherSyncLocation>();
		List<String> savedPlaces;
		mLock.lock();
		try {
			// Only the saved places safe is read, and of its items only the entities of the place
			// type are kept.
			savedPlaces = mStorageStore.getItemIdsInSafe(DataStore.SavedPlacesSafeName);
		} finally {
			mLock.unlock();
		}
		for (BackingEntity entity : loadEntities(savedPlaces)) {
			if (TYPE_LOCATION.equals(entity.getType())) {
				locations.add(new PersistedWeatherSyncLocation(entity, transaction));
			}
		}
		PersistedWeatherSyncLocation[] sorted = locations.toArray(new PersistedWeatherSyncLocation[locations.size()]);
		Arrays.sort(sorted, new DataStore.EntityUsageTimeSorter(transaction));
		// Unlike runQuery, a limit of zero returns an empty array; only a negative limit means no
		// limit.
		if (queryLimit >= 0 && sorted.length > queryLimit) {
			for (int i = queryLimit; i < sorted.length; ++i) {
				sorted[i].release();
			}
			sorted = Arrays.copyOf(sorted, queryLimit);
		}
		return sorted;
	}

	// Selection history

	/**
	 * @param location only the areas that are the same place as this one; null for all
	 */
	public PersistedSelectedArea[] getRecentlySelectedAreas(DataStore.Transaction transaction, PersistedLocation location) {
		List<PersistedSelectedArea> areas = new ArrayList<PersistedSelectedArea>();
		// Every selection history area is loaded and turned into an object; only those matching
		// the location are returned.
		for (BackingEntity entity : loadEntitiesOfType(TYPE_SELECTED_AREA)) {
			PersistedSelectedArea area = new PersistedSelectedArea(entity, transaction);
			if (location == null || area.isSamePlace(location)) {
				areas.add(area);
			}
		}
		return areas.toArray(new PersistedSelectedArea[areas.size()]);
	}

	/**
	 * @param areas only the streets picked after searching in one of these areas (null for all, an
	 *        empty array for the streets picked without an area)
	 * @param location only the streets that are the same place as this one; null for all
	 */
	public PersistedSelectedStreet[] getRecentlySelectedStreets(DataStore.Transaction transaction,
			PersistedSelectedArea[] areas, PersistedLocation location) {
		List<PersistedSelectedStreet> streets = new ArrayList<PersistedSelectedStreet>();
		for (BackingEntity entity : loadEntitiesOfType(TYPE_SELECTED_STREET)) {
			PersistedSelectedStreet street = new PersistedSelectedStreet(entity, transaction);
			// Three cases: null areas keeps every street, an empty array keeps only the streets
			// whose after-areas list is missing or empty, and otherwise the street must have been
			// picked after one of the given areas.
			boolean inAreas = areas == null
					|| (areas.length == 0 ? entity.getListAttribute(PersistedSelectedStreet.KEY_AFTER_AREAS).isEmpty()
							: street.wasSelectedAfterAnyOf(areas));
			if (inAreas && (location == null || street.isSamePlace(location))) {
				streets.add(street);
			}
		}
		return streets.toArray(new PersistedSelectedStreet[streets.size()]);
	}

	// Contacts and searches

	public PersistedContact createPersistedContact(DataStore.Transaction transaction, PersistenceStructuredName contactName) {
		// The contact entity is named after the display name, written, and then put in the
		// contacts safe.
		PersistedContact contact = new PersistedContact(
				createEntity(transaction, contactName.getDisplayName(), TYPE_CONTACT), transaction);
		contact.setName(contactName);
		contact.storeToBackingEntity(transaction);
		contact.addToSafe(transaction, DataStore.ContactsSafeName);
		return contact;
	}

	/**
	 * @return the stored search with the parameters (its usage time updated), created when there
	 *         is none
	 */
	public PersistedKeywordSearchParameters getPersistedKeywordSearchParameters(DataStore.Transaction transaction,
			List<Integer> categoryTypeIDs, String categoryCaption, List<Integer> subcategoryTypeIDs,
			String subcategoryCaption, String searchKeyword) {
		PersistedKeywordSearchParameters ret = null;
		for (BackingEntity entity : loadEntitiesOfType(TYPE_KEYWORD_SEARCH)) {
			PersistedKeywordSearchParameters stored = new PersistedKeywordSearchParameters(entity, transaction);
			// Matches only on category ids, subcategory ids and keyword; the captions are written
			// afterwards, so a stored search with other captions gets the new ones.
			if (stored.hasParameters(categoryTypeIDs, subcategoryTypeIDs, searchKeyword)) {
				ret = stored;
				break;
			}
		}
		if (ret == null) {
			ret = new PersistedKeywordSearchParameters(createEntity(transaction, searchKeyword, TYPE_KEYWORD_SEARCH), transaction);
		}
		ret.setParameters(categoryTypeIDs, categoryCaption, subcategoryTypeIDs, subcategoryCaption, searchKeyword);
		ret.storeToBackingEntity(transaction);
		// The usage time is updated for a found search and a new one alike.
		ret.updateLastUsageTime(transaction);
		return ret;
	}

	// Routes

	public PersistedActiveRoute getPersistedActiveRoute(DataStore.Transaction transaction) {
		return getRouteInSafe(transaction, ActiveRouteSafeName);
	}

	public void setPersistedActiveRoute(DataStore.Transaction transaction, PersistedActiveRoute route) {
		setRouteInSafe(transaction, route, ActiveRouteSafeName);
	}

	public PersistedActiveRoute getPersistedSharedRoute(DataStore.Transaction transaction) {
		return getRouteInSafe(transaction, DataStore.SharedRouteSafe);
	}

	public void setPersistedSharedRoute(DataStore.Transaction transaction, PersistedActiveRoute route, String safeName) {
		setRouteInSafe(transaction, route, safeName);
	}

	public void updatePersistedActiveRouteWaypointIndex(DataStore.Transaction transaction, int nextWaypointIndex) {
		// Only the completed waypoint count changes; the other attributes of the stored route stay
		// as they are.
		BackingEntity entity = getRouteEntity(ActiveRouteSafeName);
		if (entity == null) {
			Logger.w(TAG, "No active route to update");
			return;
		}
		entity.setAttribute(KEY_ROUTE_COMPLETED, Integer.toString(nextWaypointIndex));
		entity.store(transaction);
	}

	private BackingEntity getRouteEntity(String safeName) {
		List<String> ids;
		mLock.lock();
		try {
			ids = mStorageStore.getItemIdsInSafe(safeName);
		} finally {
			mLock.unlock();
		}
		// Takes the first entity of the route type in the safe; items of other types in the safe
		// are skipped.
		for (BackingEntity entity : loadEntities(ids)) {
			if (TYPE_ROUTE.equals(entity.getType())) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * @return the route in the safe (the caller releases its destinations), or null
	 */
	private PersistedActiveRoute getRouteInSafe(DataStore.Transaction transaction, String safeName) {
		BackingEntity entity = getRouteEntity(safeName);
		if (entity == null) {
			return null;
		}
		// A route whose trip entity no longer exists is reported as no route.
		BackingEntity tripEntity = loadEntity(entity.getAttribute(KEY_ROUTE_TRIP));
		if (tripEntity == null) {
			return null;
		}
		List<String> flagStrings = entity.getListAttribute(KEY_ROUTE_FLAGS);
		int[] flags = new int[flagStrings.size()];
		for (int i = 0; i < flags.length; ++i) {
			flags[i] = Integer.parseInt(flagStrings.get(i));
		}
		String preset = entity.getAttribute(KEY_ROUTE_PRESET);
		// Numbers are stored as decimal strings; a missing count or time reads as 0, and a missing
		// preset as null.
		return new PersistedActiveRoute((int) entity.getLongAttribute(KEY_ROUTE_COMPLETED, 0),
				new PersistedTrip(tripEntity, transaction), flags, entity.getAttribute(KEY_ROUTE_WKT),
				preset == null ? null : RouteUserPreferences.Preset.valueOf(preset),
				(int) entity.getLongAttribute(KEY_ROUTE_SEQUENCE, 0), entity.getLongAttribute(KEY_ROUTE_UPDATE_TIME, 0));
	}

	/**
	 * Replaces the route in the safe (and deletes the replaced route); a null route only deletes.
	 */
	private void setRouteInSafe(DataStore.Transaction transaction, PersistedActiveRoute route, String safeName) {
		BackingEntity old = getRouteEntity(safeName);
		mLock.lock();
		try {
			if (old != null) {
				mStorageStore.deleteItem(old.getEntityID());
				String oldTrip = old.getAttribute(KEY_ROUTE_TRIP);
				// The old trip is deleted unless the new route refers to the same trip, e.g. when
				// only the progress or flags change, so that trip entity survives the replacement.
				if (oldTrip != null && (route == null || !oldTrip.equals(route.mDestinations.getLocalUUID()))) {
					mStorageStore.deleteItem(oldTrip);
				}
			}
		} finally {
			mLock.unlock();
		}
		if (route == null) {
			return;
		}
		// The new route entity is named after its safe.
		BackingEntity entity = createEntity(transaction, safeName, TYPE_ROUTE);
		entity.setAttribute(KEY_ROUTE_COMPLETED, Integer.toString(route.mCompletedWaypoints));
		entity.setAttribute(KEY_ROUTE_TRIP, route.mDestinations.getLocalUUID());
		List<String> flags = new ArrayList<String>();
		for (int flag : route.mDestinationFlags) {
			flags.add(Integer.toString(flag));
		}
		entity.setListAttribute(KEY_ROUTE_FLAGS, flags);
		entity.setAttribute(KEY_ROUTE_WKT, route.mGuidanceCoordsWKT);
		entity.setAttribute(KEY_ROUTE_PRESET, route.mPresetRouteOptType == null ? null : route.mPresetRouteOptType.name());
		entity.setAttribute(KEY_ROUTE_SEQUENCE, Integer.toString(route.mSequenceNumber));
		entity.setAttribute(KEY_ROUTE_UPDATE_TIME, Long.toString(route.mUpdateTime));
		entity.store(transaction);
		// The entity is written before it is added to the safe.
		addToSafe(transaction, safeName, entity);
	}

	// Single entities

	public PersistedOneTouch getOneTouch(DataStore.Transaction transaction) {
		BackingEntity entity = getSingleEntity(transaction, TYPE_ONE_TOUCH);
		return new PersistedOneTouch(entity);
	}

	public BackingEntity getBaseAreaEntity(DataStore.Transaction transaction) {
		return getSingleEntity(transaction, TYPE_BASE_AREA);
	}

	/**
	 * @return the stored content templates when they are of the version, else null
	 */
	public PersistedContentTemplateSet getStoredContentTemplateSet(DataStore.Transaction transaction, String version) {
		List<BackingEntity> entities = loadEntitiesOfType(TYPE_CONTENT_TEMPLATES);
		if (entities.isEmpty()) {
			return null;
		}
		BackingEntity entity = entities.get(0);
		String storedVersion = entity.getAttribute(KEY_TEMPLATE_VERSION);
		// A missing stored version counts as a different version, so the caller gets no templates.
		if (storedVersion == null || !storedVersion.equals(version)) {
			return null;
		}
		Map<String, String> templates = new TreeMap<String, String>();
		// The countries list tells which template keys to read; a listed country with no stored
		// template maps to null.
		for (String country : entity.getListAttribute(KEY_TEMPLATE + "countries")) {
			templates.put(country, entity.getAttribute(KEY_TEMPLATE + country));
		}
		return new PersistedContentTemplateSet(storedVersion, templates);
	}

	public void setStoredContentTemplateSet(DataStore.Transaction transaction, Map<String, String> newContentTemplates,
			String version) {
		BackingEntity entity = getSingleEntity(transaction, TYPE_CONTENT_TEMPLATES);
		// Drops the old countries list and every old template before writing, so countries absent
		// from the new set do not remain.
		entity.removeAttributes(KEY_TEMPLATE);
		entity.setAttribute(KEY_TEMPLATE_VERSION, version);
		entity.setListAttribute(KEY_TEMPLATE + "countries", new ArrayList<String>(newContentTemplates.keySet()));
		for (Map.Entry<String, String> template : newContentTemplates.entrySet()) {
			entity.setAttribute(KEY_TEMPLATE + template.getKey(), template.getValue());
		}
		entity.store(transaction);
	}

	/**
	 * @return the stored profile of the device with the name and serial number, or null
	 */
	public DeviceProfile getDeviceProfile(DataStore.Transaction transaction, String deviceName, String serialNumber) {
		for (BackingEntity entity : loadEntitiesOfType(TYPE_DEVICE_PROFILE)) {
			if (equal(deviceName, entity.getName()) && equal(serialNumber, entity.getAttribute(KEY_DEVICE_SERIAL))) {
				DeviceProfile profile = new DeviceProfile();
				try {
					// Reflection over the public fields: strings are set as stored, longs default
					// to 0, string arrays are set only when stored, and fields of other types keep
					// their defaults.
					for (Field field : DeviceProfile.class.getFields()) {
						if (Modifier.isStatic(field.getModifiers())) {
							continue;
						}
						String key = KEY_DEVICE_FIELD + field.getName();
						if (field.getType() == String.class) {
							field.set(profile, entity.getAttribute(key));
						} else if (field.getType() == long.class) {
							field.setLong(profile, entity.getLongAttribute(key, 0));
						} else if (field.getType() == String[].class && entity.getAttribute(key) != null) {
							List<String> values = entity.getListAttribute(key);
							field.set(profile, values.toArray(new String[values.size()]));
						}
					}
				} catch (IllegalAccessException e) {
					// getFields lists only public fields; an access failure is rethrown as an
					// unchecked exception.
					throw new IllegalStateException(e);
				}
				return profile;
			}
		}
		return null;
	}

	/**
	 * Stores the profile under its model name and model number (replacing the stored one).
	 */
	public void setDeviceProfile(DataStore.Transaction transaction, DeviceProfile profile) {
		// Matched by model name against the entity name and by model number against the serial
		// attribute, the same pair getDeviceProfile looks up.
		BackingEntity entity = null;
		for (BackingEntity candidate : loadEntitiesOfType(TYPE_DEVICE_PROFILE)) {
			if (equal(profile.mModelName, candidate.getName())
					&& equal(profile.mModelNumber, candidate.getAttribute(KEY_DEVICE_SERIAL))) {
				entity = candidate;
				break;
			}
		}
		if (entity == null) {
			entity = createEntity(transaction, profile.mModelName, TYPE_DEVICE_PROFILE);
		}
		entity.setAttribute(KEY_DEVICE_SERIAL, profile.mModelNumber);
		try {
			for (Field field : DeviceProfile.class.getFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				String key = KEY_DEVICE_FIELD + field.getName();
				Object value = field.get(profile);
				// String arrays are joined as a list attribute; any other value is stored as its
				// toString, e.g. a long 42 as 42, and a null value removes the key.
				if (value instanceof String[]) {
					entity.setListAttribute(key, Arrays.asList((String[]) value));
				} else {
					entity.setAttribute(key, value == null ? null : value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		entity.store(transaction);
	}

	private static boolean equal(String a, String b) {
		// Null-tolerant equality: two nulls are equal, null and a string are not.
		return a == null ? b == null : a.equals(b);
	}

	public List<PremiumSubscription> getPremiumSubscriptions(DataStore.Transaction transaction) {
		mLock.lock();
		try {
			return mStorageStore.getPremiumSubscriptions();
		} finally {
			mLock.unlock();
		}
	}

	// Maintenance

	public void sync() {
		// Runs without the lock; failures are logged and not passed on.
		try {
			mStorageStore.sync();
		} catch (Exception e) {
			Logger.e(TAG, "Sync failed", e);
		}
	}

	/**
	 * Logs every safe and every item.
	 */
	public void dump() {
		mLock.lock();
		try {
			// The lock is held for the whole dump, so the logged safes and items are read in one
			// consistent pass.
			for (String safeName : mStorageStore.getSafeNames()) {
				Logger.d(TAG, "safe " + safeName + ": " + mStorageStore.getItemIdsInSafe(safeName));
			}
			for (String type : new String[] { TYPE_LOCATION, TYPE_LOCATION_REMINDER, TYPE_TRIP, TYPE_CONTACT,
					TYPE_KEYWORD_SEARCH, TYPE_ROUTE, TYPE_ONE_TOUCH, TYPE_CONTENT_TEMPLATES, TYPE_BASE_AREA,
					TYPE_DEVICE_PROFILE, TYPE_SELECTED_AREA, TYPE_SELECTED_STREET }) {
				for (String id : mStorageStore.getItemIdsOfType(type)) {
					StorageStore.StoredItem item = mStorageStore.getItem(id);
					Logger.d(TAG, type + " " + id + " '" + item.mName + "' " + item.mAttributes);
				}
			}
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Deletes the places and trips nothing refers to any more: in no safe, in no trip, route or
	 * one-touch slot. Stops early after cancelCleanup().
	 */
	public void cleanup() {
		// Reset at the start, so a cancel from an earlier run does not stop this one; a cancel
		// sent before this line has no effect.
		mCleanupCancelled = false;
		// Runs as one transaction: the deletions are committed only when the method gets to
		// accept() without an exception.
		DataStore.Transaction transaction = beginTransaction();
		try {
			// References are gathered in stages: the members of every safe, the trip of every
			// route, each one-touch slot, and then the places of every referenced trip.
			Set<String> referenced = new HashSet<String>();
			for (String safeName : mStorageStore.getSafeNames()) {
				referenced.addAll(mStorageStore.getItemIdsInSafe(safeName));
			}
			for (BackingEntity route : loadEntitiesOfType(TYPE_ROUTE)) {
				referenced.add(route.getAttribute(KEY_ROUTE_TRIP));
			}
			for (BackingEntity oneTouch : loadEntitiesOfType(TYPE_ONE_TOUCH)) {
				PersistedOneTouch slots = new PersistedOneTouch(oneTouch);
				for (int i = 0; i < slots.getItemCount(); ++i) {
					// The slots are stored under numbered keys, e.g. onetouch.item.0 for the
					// first.
					referenced.add(oneTouch.getAttribute("onetouch.item." + i));
				}
			}
			List<String> trips = mStorageStore.getItemIdsOfType(TYPE_TRIP);
			for (String tripID : trips) {
				if (referenced.contains(tripID)) {
					// Only trips already referenced pass on their places, so a place used only by
					// an unreferenced trip is deleted along with that trip.
					referenced.addAll(loadEntity(tripID).getListAttribute("trip.locations"));
				}
			}
			List<String> candidates = new ArrayList<String>(trips);
			candidates.addAll(mStorageStore.getItemIdsOfType(TYPE_LOCATION));
			// Trips come before places among the candidates; a cancel stops the loop, and the
			// deletions made so far are still accepted below.
			for (String id : candidates) {
				if (mCleanupCancelled) {
					Logger.i(TAG, "Cleanup cancelled");
					break;
				}
				if (!referenced.contains(id)) {
					mStorageStore.deleteItem(id);
				}
			}
			transaction.accept();
		} finally {
			transaction.endTransaction();
		}
	}

	public void cancelCleanup() {
		// Read by the loop in cleanup() before each deletion, so the cleanup stops at the next
		// candidate.
		mCleanupCancelled = true;
	}
}
