/*
 * Maps the StorageStore interface onto a MapsafeWrapper. Items carry their name and object type,
 * their attributes are wrapper attributes of ATTRIBUTE_TYPE, and safes are found by name by
 * scanning all safes. A failed wrapper call passed to check() becomes an IllegalStateException
 * carrying the database path, the user id and the wrapper's last error. The transaction calls do
 * nothing, so each write lands as soon as it is made. The store retains the wrapper when it is
 * built and releases it in finalize.
 */
package com.quanotra.SmartEco.Persistence.CrossPlatform;

import com.quanotra.EML.PersistentStorage.MapsafeWrapper;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperAttribute;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperItem;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperSafe;
import com.quanotra.SmartEco.Persistence.StorageStore;
import com.quanotra.SmartEco.QuareRex.PremiumSubscription;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A storage store in the engine's (cross-platform) Mapsafe, through the MapsafeWrapper: each
 * stored item is a Mapsafe item whose object type is the item's type and whose attributes (of
 * ATTRIBUTE_TYPE) are the item's attributes; safes are Mapsafe safes. Every wrapper call is a
 * transaction of its own, so a rollback cannot undo what was written before it.
 */
public class CrossPlatformMapsafeStore implements StorageStore {

	private static final String TAG = "CrossPlatformMapsafeStore";
	/**
	 * Every attribute read and creation passes this type.
	 */
	private static final String ATTRIBUTE_TYPE = "text";

	private final MapsafeWrapper mMapsafe;
	/**
	 * Used only in check()'s error message, together with the database path.
	 */
	private final String mApplicationUserId;
	private final String mDatabasePath;

	/**
	 * @param mapsafe the wrapper; this store takes a reference of its own
	 */
	public CrossPlatformMapsafeStore(MapsafeWrapper mapsafe, String applicationUserId, String databasePath) {
		mMapsafe = mapsafe;
		// Takes a reference of its own, which finalize releases.
		mMapsafe.retain();
		mApplicationUserId = applicationUserId;
		mDatabasePath = databasePath;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// The finally block makes super.finalize run even if release throws.
			mMapsafe.release();
		} finally {
			super.finalize();
		}
	}

	/**
	 * A false result becomes an IllegalStateException that names the action, the database path,
	 * the user id and the wrapper's last error. The caller's remaining steps are then skipped.
	 */
	private void check(boolean success, String what) {
		if (!success) {
			throw new IllegalStateException(what + " failed in " + mDatabasePath + " for " + mApplicationUserId + ": "
					+ mMapsafe.getLastError());
		}
	}

	/**
	 * Empty, like commitTransaction: each wrapper call is written at once, so there is nothing to
	 * begin or commit.
	 */
	@Override
	public void startTransaction() {
	}

	@Override
	public void commitTransaction() {
	}

	@Override
	public void rollbackTransaction() {
		// Rollback only logs. Nothing written since the start is undone.
		Logger.w(TAG, "Rollback: the changes made are already written");
	}

	/**
	 * A linear scan over all safes that returns the first exact name match, or null. Every safe
	 * operation by name pays for this scan.
	 */
	private MapsafeWrapperSafe findSafe(String safeName) {
		for (MapsafeWrapperSafe safe : mMapsafe.getAllSafes()) {
			if (safeName.equals(safe.getName())) {
				return safe;
			}
		}
		return null;
	}

	@Override
	public String createItem(String name, String type) {
		// The wrapper assigns the id, and null means creation failed.
		String id = mMapsafe.createItem(MapsafeWrapperItem.create(name, type));
		check(id != null, "createItem");
		return id;
	}

	@Override
	public StoredItem getItem(String id) {
		MapsafeWrapperItem item = mMapsafe.getItem(id);
		if (item == null) {
			return null;
		}
		// A TreeMap keeps the attributes sorted by key, as the memory store does.
		Map<String, String> attributes = new TreeMap<String, String>();
		for (MapsafeWrapperAttribute attribute : mMapsafe.getItemAttributes(id, ATTRIBUTE_TYPE)) {
			attributes.put(attribute.getKey(), attribute.getValue());
		}
		return new StoredItem(id, item.getName(), item.getObjectType(), attributes);
	}

	/**
	 * The name is written first, then stored attributes are deleted when their key is gone or
	 * repeats a key seen earlier, then missing keys are created and changed values updated.
	 * Example: stored {a=1, a=5, b=2}, wanted {a=9, c=4}. a=5 and b=2 are deleted, a=1 is updated
	 * to 9, and c is created. The type is never written, and a failing step throws after the
	 * earlier steps are already written.
	 */
	@Override
	public void updateItem(StoredItem storedItem) {
		MapsafeWrapperItem item = mMapsafe.getItem(storedItem.mId);
		// An unknown id throws rather than creating the item.
		check(item != null, "getItem " + storedItem.mId);
		item.setName(storedItem.mName);
		check(mMapsafe.updateItem(item), "updateItem");
		Map<String, MapsafeWrapperAttribute> existing = new HashMap<String, MapsafeWrapperAttribute>();
		for (MapsafeWrapperAttribute attribute : mMapsafe.getItemAttributes(storedItem.mId, ATTRIBUTE_TYPE)) {
			if (!storedItem.mAttributes.containsKey(attribute.getKey()) || existing.containsKey(attribute.getKey())) {
				check(mMapsafe.deleteAttribute(attribute.getId()), "deleteAttribute");
			} else {
				existing.put(attribute.getKey(), attribute);
			}
		}
		for (Map.Entry<String, String> entry : storedItem.mAttributes.entrySet()) {
			MapsafeWrapperAttribute attribute = existing.get(entry.getKey());
			if (attribute == null) {
				check(mMapsafe.createAttribute(MapsafeWrapperAttribute.create(storedItem.mId, entry.getKey(), entry.getValue()),
						ATTRIBUTE_TYPE) != null, "createAttribute");
			} else if (!entry.getValue().equals(attribute.getValue())) {
				// Only changed values cost an update call.
				attribute.setValue(entry.getValue());
				check(mMapsafe.updateAttribute(attribute), "updateAttribute");
			}
		}
	}

	@Override
	public void deleteItem(String id) {
		mMapsafe.deleteItem(id);
	}

	@Override
	public List<String> getItemIdsOfType(String type) {
		List<String> ids = new ArrayList<String>();
		for (MapsafeWrapperItem item : mMapsafe.getAllItems()) {
			// Suffix match, as in the memory store. Items with a null type never match.
			if (item.getObjectType() != null && item.getObjectType().endsWith(type)) {
				ids.add(item.getId());
			}
		}
		return ids;
	}

	@Override
	public List<String> getSafeNames() {
		List<String> names = new ArrayList<String>();
		for (MapsafeWrapperSafe safe : mMapsafe.getAllSafes()) {
			// A safe with no items is not listed. This asks the wrapper once per safe.
			if (!mMapsafe.getItemsInSafe(safe.getId()).isEmpty()) {
				names.add(safe.getName());
			}
		}
		return names;
	}

	@Override
	public List<String> getItemIdsInSafe(String safeName) {
		List<String> ids = new ArrayList<String>();
		MapsafeWrapperSafe safe = findSafe(safeName);
		if (safe != null) {
			for (MapsafeWrapperItem item : mMapsafe.getItemsInSafe(safe.getId())) {
				ids.add(item.getId());
			}
		}
		return ids;
	}

	@Override
	public void addItemToSafe(String safeName, String id) {
		MapsafeWrapperSafe safe = findSafe(safeName);
		String safeId;
		if (safe == null) {
			safeId = mMapsafe.createSafe(MapsafeWrapperSafe.create(safeName));
			check(safeId != null, "createSafe");
		} else {
			safeId = safe.getId();
		}
		// Ids already in the safe are skipped, so each is added once. The check scans the safes by
		// name again and reads the safe's items.
		if (!getItemIdsInSafe(safeName).contains(id)) {
			check(mMapsafe.addItemToSafe(safeId, id), "addItemToSafe");
		}
	}

	@Override
	public void removeItemFromSafe(String safeName, String id) {
		MapsafeWrapperSafe safe = findSafe(safeName);
		if (safe != null) {
			mMapsafe.removeItemFromSafe(safe.getId(), id);
		}
	}

	@Override
	public void clearSafe(String safeName) {
		MapsafeWrapperSafe safe = findSafe(safeName);
		if (safe != null) {
			for (MapsafeWrapperItem item : mMapsafe.getItemsInSafe(safe.getId())) {
				// Empties the safe but keeps it, whereas the memory store removes the safe.
				// getSafeNames hides an empty safe either way.
				mMapsafe.removeItemFromSafe(safe.getId(), item.getId());
			}
		}
	}

	@Override
	public void renameSafe(String oldName, String newName) {
		MapsafeWrapperSafe safe = findSafe(oldName);
		if (safe == null) {
			return;
		}
		// If no safe has the new name, the safe is renamed in place. Otherwise its items are
		// merged into the existing safe and the old safe is deleted.
		if (findSafe(newName) == null) {
			safe.setName(newName);
			check(mMapsafe.updateSafe(safe), "updateSafe");
		} else {
			for (String id : getItemIdsInSafe(oldName)) {
				addItemToSafe(newName, id);
			}
			mMapsafe.deleteSafe(safe.getId());
		}
	}

	@Override
	public void deleteAll() {
		// Deletes every safe and then every item through separate wrapper calls, none of which a
		// rollback can undo.
		for (MapsafeWrapperSafe safe : mMapsafe.getAllSafes()) {
			mMapsafe.deleteSafe(safe.getId());
		}
		for (MapsafeWrapperItem item : mMapsafe.getAllItems()) {
			mMapsafe.deleteItem(item.getId());
		}
	}

	@Override
	public void addAccessToken(String provider, String accessToken) {
		// A rejected token throws, so no later Mapsafe step runs.
		check(mMapsafe.setAccessParameters(provider, accessToken), "setAccessParameters");
	}

	@Override
	public List<PremiumSubscription> getPremiumSubscriptions() {
		List<PremiumSubscription> subscriptions = new ArrayList<PremiumSubscription>();
		// Each hybrid subscription item becomes a PremiumSubscription made of its name and expiry.
		for (MapsafeWrapperItem item : mMapsafe.getHybridSubscriptions()) {
			subscriptions.add(new PremiumSubscription(item.getName(), item.getExpiresAt()));
		}
		return subscriptions;
	}

	@Override
	public void sync() {
		// A failed sync throws. BackingStoreMapsafe.wipeCloudData catches this and returns false.
		check(mMapsafe.sync(), "sync");
	}
}
