package com.quanotra.SmartEco.Persistence;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A persisted item as a search result: the name, address, position and key/value data of a place,
 * kept in (and read from) a {@link BackingEntity}. Reference counted; the creator holds the first
 * reference.
 */
public abstract class PersistenceSearchResult implements ISearchResult {

	private static final String TAG = "PersistenceSearchResult";

	private static final String KEY_LAST_USAGE = "time.lastUsage";
	private static final String KEY_LAST_ADDED_TO_WISHLIST = "time.lastAddedToWishlist";
	private static final String KEY_ADDRESS_LINES = "loc.lines";
	private static final String KEY_ADDRESS_COMPONENT = "loc.addr.";
	private static final String KEY_POI_TYPE_IDS = "loc.poiTypes";
	private static final String KEY_RICH_POI = "loc.richPoi";
	private static final String KEY_KEYS = "loc.keys";
	private static final String KEY_VALUES = "loc.kv.";
	private static final String KEY_SEARCH_RESULT_TYPE = "loc.type";
	private static final String KEY_PROVIDER = "loc.provider";

	protected BackingEntity mBackingEntity;
	private final ReferenceCount mReferenceCount = new ReferenceCount();

	protected String mName;
	protected GeographicCoord mPosition;
	protected List<String> mAddressLines = new ArrayList<String>();
	protected final Map<AddressComponentType, String> mAddressComponents = new EnumMap<AddressComponentType, String>(AddressComponentType.class);
	protected List<Integer> mPOITypeIDs = new ArrayList<Integer>();
	protected boolean mRichPOI;
	protected final Map<String, List<String>> mKeyValues = new LinkedHashMap<String, List<String>>();
	protected SearchResultType mSearchResultType = SearchResultType.SEARCH_RESULT_UNDEFINED;
	protected String mProviderName;

	/**
	 * @param backingEntity the entity to read the item from; null for an item not (yet) stored
	 */
	protected PersistenceSearchResult(BackingEntity backingEntity, DataStore.Transaction transaction) {
		mBackingEntity = backingEntity;
		if (backingEntity != null) {
			loadFromBackingEntity(backingEntity);
		}
	}

	public BackingEntity getBackingEntity() {
		return mBackingEntity;
	}

	/**
	 * @return the id the item is stored under, or null when it is not stored
	 */
	public String getLocalUUID() {
		return mBackingEntity == null ? null : mBackingEntity.getEntityID();
	}

	/**
	 * Copies the name, address, position and key/value data of the location.
	 */
	protected void copyFrom(Location location) {
		mName = location.getName();
		mPosition = location.getPosition();
		List<String> lines = location.getAddressLines();
		mAddressLines = lines == null ? new ArrayList<String>() : new ArrayList<String>(lines);
		mAddressComponents.clear();
		for (AddressComponentType type : AddressComponentType.values()) {
			if (type == AddressComponentType.ADDRESS_COMPONENT_COUNT) {
				continue;
			}
			String value = location.getAddressComponent(type);
			if (value != null) {
				mAddressComponents.put(type, value);
			}
		}
		List<Integer> poiTypeIDs = location.getPOITypeIDs();
		mPOITypeIDs = poiTypeIDs == null ? new ArrayList<Integer>() : new ArrayList<Integer>(poiTypeIDs);
		mRichPOI = location.isRichPOI();
		mKeyValues.clear();
		for (long i = 0; i < location.numberOfKeys(); ++i) {
			String key = location.keyForIndex(i);
			List<String> values = new ArrayList<String>();
			for (long j = 0; j < location.numberOfValuesForKey(key); ++j) {
				values.add(location.valueForKeyAtIndex(key, j));
			}
			mKeyValues.put(key, values);
		}
	}

	/**
	 * Reads the item's data from the entity.
	 */
	protected void loadFromBackingEntity(BackingEntity entity) {
		mName = entity.getName();
		mPosition = entity.getGeoCoord();
		mAddressLines = entity.getListAttribute(KEY_ADDRESS_LINES);
		mAddressComponents.clear();
		for (AddressComponentType type : AddressComponentType.values()) {
			String value = entity.getAttribute(KEY_ADDRESS_COMPONENT + type.name());
			if (value != null) {
				mAddressComponents.put(type, value);
			}
		}
		mPOITypeIDs = new ArrayList<Integer>();
		for (String id : entity.getListAttribute(KEY_POI_TYPE_IDS)) {
			mPOITypeIDs.add(Integer.valueOf(id));
		}
		mRichPOI = Boolean.parseBoolean(entity.getAttribute(KEY_RICH_POI));
		mKeyValues.clear();
		for (String key : entity.getListAttribute(KEY_KEYS)) {
			mKeyValues.put(key, entity.getListAttribute(KEY_VALUES + key));
		}
		String type = entity.getAttribute(KEY_SEARCH_RESULT_TYPE);
		mSearchResultType = type == null ? SearchResultType.SEARCH_RESULT_UNDEFINED : PersistedLocation.stringToSearchResultType(type);
		mProviderName = entity.getAttribute(KEY_PROVIDER);
	}

	/**
	 * Writes the item's data into the entity (without storing it).
	 */
	protected void writeToBackingEntity(BackingEntity entity) {
		entity.setName(mName);
		entity.setAttribute("geo.lat", mPosition == null ? null : Double.toString(mPosition.getLatitude()));
		entity.setAttribute("geo.lon", mPosition == null ? null : Double.toString(mPosition.getLongitude()));
		entity.setListAttribute(KEY_ADDRESS_LINES, mAddressLines);
		entity.removeAttributes(KEY_ADDRESS_COMPONENT);
		for (Map.Entry<AddressComponentType, String> component : mAddressComponents.entrySet()) {
			entity.setAttribute(KEY_ADDRESS_COMPONENT + component.getKey().name(), component.getValue());
		}
		List<String> poiTypeIDs = new ArrayList<String>();
		for (Integer id : mPOITypeIDs) {
			poiTypeIDs.add(id.toString());
		}
		entity.setListAttribute(KEY_POI_TYPE_IDS, poiTypeIDs);
		entity.setAttribute(KEY_RICH_POI, Boolean.toString(mRichPOI));
		entity.removeAttributes(KEY_VALUES);
		entity.setListAttribute(KEY_KEYS, new ArrayList<String>(mKeyValues.keySet()));
		for (Map.Entry<String, List<String>> keyValues : mKeyValues.entrySet()) {
			entity.setListAttribute(KEY_VALUES + keyValues.getKey(), keyValues.getValue());
		}
		entity.setAttribute(KEY_SEARCH_RESULT_TYPE, mSearchResultType.name());
		entity.setAttribute(KEY_PROVIDER, mProviderName);
	}

	/**
	 * Writes the item into its entity and stores it.
	 */
	public void storeToBackingEntity(DataStore.Transaction transaction) {
		writeToBackingEntity(mBackingEntity);
		mBackingEntity.store(transaction);
	}

	/**
	 * Adds the (stored) item to the safe.
	 */
	public void addToSafe(DataStore.Transaction transaction, String safeName) {
		mBackingEntity.getBackingStore().addToSafe(transaction, safeName, mBackingEntity);
	}

	/**
	 * @return when the item was last used, or null when it never was
	 */
	public Date getLastUsageTime(DataStore.Transaction transaction) {
		long time = mBackingEntity == null ? -1 : mBackingEntity.getLongAttribute(KEY_LAST_USAGE, -1);
		return time < 0 ? null : new Date(time);
	}

	public void updateLastUsageTime(DataStore.Transaction transaction) {
		mBackingEntity.setAttribute(KEY_LAST_USAGE, Long.toString(System.currentTimeMillis()));
		mBackingEntity.store(transaction);
	}

	/**
	 * @return when the item was last added to the wishlist (the epoch when it never was)
	 */
	public Date getLastAddedToWishlist(DataStore.Transaction transaction) {
		return new Date(mBackingEntity == null ? 0 : mBackingEntity.getLongAttribute(KEY_LAST_ADDED_TO_WISHLIST, 0));
	}

	public void updateLastAddedToWishlist(DataStore.Transaction transaction) {
		mBackingEntity.setAttribute(KEY_LAST_ADDED_TO_WISHLIST, Long.toString(System.currentTimeMillis()));
		mBackingEntity.store(transaction);
	}

	// ISearchResult

	@Override
	public SearchResultType getType() {
		return mSearchResultType;
	}

	@Override
	public String getProviderName() {
		return mProviderName;
	}

	/**
	 * A new engine location built from the item's data; the caller releases it.
	 * 
	 * @return the location, or null when the item has no position or is not stored
	 */
	@Override
	public Location getLocation() {
		if (mPosition == null || mBackingEntity == null) {
			return null;
		}
		LocationResolver resolver = mBackingEntity.getBackingStore().mLocationResolver;
		MutableAddressComponents components = new MutableAddressComponents();
		MutableKeyValuePairs keyValues = MutableKeyValuePairs.create();
		try {
			if (mName != null && !mAddressComponents.containsKey(AddressComponentType.ADDRESS_COMPONENT_NAME)) {
				components.addComponent(AddressComponentType.ADDRESS_COMPONENT_NAME, mName);
			}
			for (Map.Entry<AddressComponentType, String> component : mAddressComponents.entrySet()) {
				components.addComponent(component.getKey(), component.getValue());
			}
			for (Map.Entry<String, List<String>> entry : mKeyValues.entrySet()) {
				for (String value : entry.getValue()) {
					keyValues.addValueForKey(value, entry.getKey());
				}
			}
			return resolver.createUnsnappedLocation(mPosition.clone(), components, keyValues);
		} finally {
			components.release();
			if (keyValues != null) {
				keyValues.release();
			}
		}
	}

	@Override
	public void getPosition(GeographicCoord position) {
		if (mPosition != null) {
			position.setLatitude(mPosition.getLatitude());
			position.setLongitude(mPosition.getLongitude());
		}
	}

	/**
	 * A persisted item has no search origin: its own position is given.
	 */
	@Override
	public void getOriginPosition(GeographicCoord position) {
		getPosition(position);
	}

	/**
	 * Not the result of a search along a route: 0.
	 */
	@Override
	public int getDetourDistance() {
		return 0;
	}

	/**
	 * Not the result of a search around an origin: 0.
	 */
	@Override
	public int getDistanceFromOrigin() {
		return 0;
	}

	/**
	 * Not the result of a keyword search: 0.
	 */
	@Override
	public float getKeywordMatchRank() {
		return 0.0f;
	}

	// INameAndAddress

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public List<String> getAddressLines() {
		return Collections.unmodifiableList(mAddressLines);
	}

	@Override
	public String getAddressComponent(AddressComponentType type) {
		return mAddressComponents.get(type);
	}

	/**
	 * A new engine copy of the address components; the caller releases it.
	 */
	@Override
	public IAddressComponents getAddressComponents() {
		MutableAddressComponents components = new MutableAddressComponents();
		for (Map.Entry<AddressComponentType, String> component : mAddressComponents.entrySet()) {
			components.addComponent(component.getKey(), component.getValue());
		}
		return components;
	}

	@Override
	public boolean isRichPOI() {
		return mRichPOI;
	}

	@Override
	public List<Integer> getPOITypeIDs() {
		return Collections.unmodifiableList(mPOITypeIDs);
	}

	/**
	 * A Java object: there is no native object behind it.
	 */
	@Override
	public int getNativeID_INameAndAddress() {
		return 0;
	}

	// IKeyValuePairs

	@Override
	public long numberOfKeys() {
		return mKeyValues.size();
	}

	@Override
	public String keyForIndex(long index) {
		if (index < 0 || index >= mKeyValues.size()) {
			return null;
		}
		return new ArrayList<String>(mKeyValues.keySet()).get((int) index);
	}

	@Override
	public boolean doesKeyExist(String key) {
		return mKeyValues.containsKey(key);
	}

	@Override
	public long numberOfValuesForKey(String key) {
		List<String> values = mKeyValues.get(key);
		return values == null ? 0 : values.size();
	}

	@Override
	public String valueForKeyAtIndex(String key, long index) {
		List<String> values = mKeyValues.get(key);
		if (values == null || index < 0 || index >= values.size()) {
			return null;
		}
		return values.get((int) index);
	}

	// ReferenceCountable

	@Override
	public void retain() {
		mReferenceCount.retain();
	}

	@Override
	public void release() {
		mReferenceCount.release();
	}

	@Override
	public void logRefCount() {
		Logger.d(TAG, getClass().getSimpleName() + " " + getLocalUUID() + " references: " + mReferenceCount.getCount());
	}
}
