package com.quanotra.SmartEco.Persistence;

import com.quanotra.Common.GeographicCoord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One entity of a {@link BackingStore}: an id, a name, a type and string attributes. Changes are
 * made on this copy and written with {@link #store(DataStore.Transaction)}.
 */
public final class BackingEntity {

	/**
	 * Separates the values of a list attribute (an empty list is stored as "").
	 */
	private static final String LIST_SEPARATOR = "\u001F";
	private static final String KEY_LATITUDE = "geo.lat";
	private static final String KEY_LONGITUDE = "geo.lon";

	private final BackingStore mBackingStore;
	private final String mEntityID;
	private String mName;
	private final String mType;
	private final Map<String, String> mAttributes;

	BackingEntity(BackingStore backingStore, StorageStore.StoredItem item) {
		mBackingStore = backingStore;
		mEntityID = item.mId;
		mName = item.mName;
		mType = item.mType;
		mAttributes = new TreeMap<String, String>(item.mAttributes);
	}

	BackingStore getBackingStore() {
		return mBackingStore;
	}

	StorageStore.StoredItem toStoredItem() {
		return new StorageStore.StoredItem(mEntityID, mName, mType, new TreeMap<String, String>(mAttributes));
	}

	public String getEntityID() {
		return mEntityID;
	}

	public String getName() {
		return mName;
	}

	void setName(String name) {
		mName = name;
	}

	public String getType() {
		return mType;
	}

	String getAttribute(String key) {
		return mAttributes.get(key);
	}

	/**
	 * Sets the attribute; a null value removes it.
	 */
	void setAttribute(String key, String value) {
		if (value == null) {
			mAttributes.remove(key);
		} else {
			mAttributes.put(key, value);
		}
	}

	/**
	 * Removes every attribute whose key starts with the prefix.
	 */
	void removeAttributes(String prefix) {
		mAttributes.keySet().removeIf(key -> key.startsWith(prefix));
	}

	List<String> getListAttribute(String key) {
		String value = mAttributes.get(key);
		if (value == null || value.isEmpty()) {
			return new ArrayList<String>();
		}
		List<String> list = new ArrayList<String>();
		Collections.addAll(list, value.split(LIST_SEPARATOR, -1));
		return list;
	}

	void setListAttribute(String key, List<String> values) {
		setAttribute(key, values == null ? null : joinList(values));
	}

	static String joinList(List<String> values) {
		StringBuilder joined = new StringBuilder();
		boolean first = true;
		for (String value : values) {
			if (!first) {
				joined.append(LIST_SEPARATOR);
			}
			joined.append(value);
			first = false;
		}
		return joined.toString();
	}

	long getLongAttribute(String key, long defaultValue) {
		String value = mAttributes.get(key);
		return value == null ? defaultValue : Long.parseLong(value);
	}

	public GeographicCoord getGeoCoord() {
		String latitude = mAttributes.get(KEY_LATITUDE);
		String longitude = mAttributes.get(KEY_LONGITUDE);
		if (latitude == null || longitude == null) {
			return null;
		}
		return new GeographicCoord(Double.parseDouble(latitude), Double.parseDouble(longitude));
	}

	/**
	 * Sets the coordinate (null removes it) and stores the entity.
	 */
	public void setGeoCoord(DataStore.Transaction transaction, GeographicCoord geoCoord) {
		setAttribute(KEY_LATITUDE, geoCoord == null ? null : Double.toString(geoCoord.getLatitude()));
		setAttribute(KEY_LONGITUDE, geoCoord == null ? null : Double.toString(geoCoord.getLongitude()));
		store(transaction);
	}

	/**
	 * Writes the entity to its store.
	 */
	void store(DataStore.Transaction transaction) {
		mBackingStore.storeEntity(transaction, this);
	}
}
