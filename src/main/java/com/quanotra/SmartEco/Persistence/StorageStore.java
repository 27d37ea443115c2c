package com.quanotra.SmartEco.Persistence;

import com.quanotra.SmartEco.QuareRex.PremiumSubscription;

import java.util.List;
import java.util.Map;

/**
 * Where the persisted entities live: items (a name, a type, string attributes) grouped in named
 * safes. {@link BackingStore} keeps all its data in one.
 */
public interface StorageStore {

	/**
	 * One stored item.
	 */
	final class StoredItem {
		public final String mId;
		public String mName;
		public final String mType;
		public final Map<String, String> mAttributes;

		public StoredItem(String id, String name, String type, Map<String, String> attributes) {
			mId = id;
			mName = name;
			mType = type;
			mAttributes = attributes;
		}
	}

	void startTransaction();

	void commitTransaction();

	void rollbackTransaction();

	/**
	 * @return the id of the new item
	 */
	String createItem(String name, String type);

	/**
	 * @return the item, or null when there is none with the id
	 */
	StoredItem getItem(String id);

	/**
	 * Writes the item's name and attributes (attributes it no longer has are removed).
	 */
	void updateItem(StoredItem item);

	/**
	 * Deletes the item and takes it out of every safe.
	 */
	void deleteItem(String id);

	/**
	 * @return the ids of the items whose type ends with the given one
	 */
	List<String> getItemIdsOfType(String type);

	/**
	 * @return the names of the safes that hold at least one item
	 */
	List<String> getSafeNames();

	/**
	 * @return the ids of the items in the safe, in the order they were added (empty when there is
	 *         no such safe)
	 */
	List<String> getItemIdsInSafe(String safeName);

	/**
	 * Adds the item at the end of the safe (created when missing); an item already in it stays
	 * where it is.
	 */
	void addItemToSafe(String safeName, String id);

	void removeItemFromSafe(String safeName, String id);

	/**
	 * Takes every item out of the safe (the items stay).
	 */
	void clearSafe(String safeName);

	/**
	 * Renames the safe; its items move along.
	 */
	void renameSafe(String oldName, String newName);

	/**
	 * Deletes every item and every safe.
	 */
	void deleteAll();

	void addAccessToken(String provider, String accessToken);

	List<PremiumSubscription> getPremiumSubscriptions();

	/**
	 * Synchronises the store with the cloud.
	 */
	void sync() throws Exception;
}
