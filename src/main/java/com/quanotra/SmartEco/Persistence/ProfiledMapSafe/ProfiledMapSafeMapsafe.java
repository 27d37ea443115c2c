/*
 * Maps the StorageStore operations onto a Mapsafe. An item id is the Mapsafe local id as a decimal
 * string, an item's type is its object type, and its attributes are text attributes. Safes are
 * looked up by name by scanning all safes, and addItemToSafe creates a safe the first time one is
 * needed. Transaction calls pass straight through, with the checked Mapsafe exceptions rethrown as
 * IllegalStateException.
 */
package com.quanotra.SmartEco.Persistence.ProfiledMapSafe;

import com.quanotra.SmartEco.Persistence.StorageStore;
import com.quanotra.SmartEco.QuareRex.PremiumSubscription;
import com.quarerex.mapsafe.api.Attribute;
import com.quarerex.mapsafe.api.Item;
import com.quarerex.mapsafe.api.Mapsafe;
import com.quarerex.mapsafe.api.Safe;
import com.quarerex.mapsafe.api.exception.IllegalConcurrentAccessException;
import com.quarerex.mapsafe.api.exception.TransactionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A storage store in a (legacy API) Mapsafe: each stored item is a Mapsafe item whose object type
 * is the item's type and whose attributes are the item's attributes; safes are Mapsafe safes.
 */
public class ProfiledMapSafeMapsafe implements StorageStore {

	/**
	 * Read everything: the Mapsafe queries take a row limit.
	 */
	private static final int ALL = Integer.MAX_VALUE;

	private final Mapsafe mMapsafe;

	public ProfiledMapSafeMapsafe(Mapsafe mapsafe) {
		mMapsafe = mapsafe;
	}

	@Override
	public void startTransaction() {
		try {
			mMapsafe.startTransaction();
		} catch (TransactionException e) {
			// Rethrown unchecked because these overrides declare no checked exception.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void commitTransaction() {
		try {
			mMapsafe.commitTransaction();
		} catch (TransactionException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void rollbackTransaction() {
		try {
			mMapsafe.rollbackTransaction();
		} catch (TransactionException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A null or non-numeric id counts as not found instead of throwing, so getItem gives null and
	 * deleteItem does nothing.
	 */
	private Item findItem(String id) {
		try {
			return mMapsafe.findItemById(Long.parseLong(id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * A linear scan over all safes, where the first safe with a matching name wins; returns null
	 * when no safe has the name.
	 */
	private Safe findSafe(String safeName) {
		for (Safe safe : mMapsafe.getAllSafes(ALL, 0)) {
			if (safeName.equals(safe.getName())) {
				return safe;
			}
		}
		return null;
	}

	@Override
	public String createItem(String name, String type) {
		// The object type is set after the item is created. The returned local id is the string
		// that findItem later parses back.
		Item item = mMapsafe.createItem(name, "");
		item.setObjectType(type);
		return Long.toString(item.getLocalId());
	}

	@Override
	public StoredItem getItem(String id) {
		Item item = findItem(id);
		if (item == null) {
			return null;
		}
		// A TreeMap keeps the attributes ordered by key. When an item holds duplicate keys, the
		// value read last wins.
		Map<String, String> attributes = new TreeMap<String, String>();
		for (Attribute attribute : item.getAttributes(0, 0)) {
			attributes.put(attribute.getKey(), attribute.getValue());
		}
		return new StoredItem(id, item.getName(), item.getObjectType(), attributes);
	}

	@Override
	public void updateItem(StoredItem storedItem) {
		Item item = findItem(storedItem.mId);
		if (item == null) {
			throw new IllegalArgumentException("No item " + storedItem.mId);
		}
		// The name is written only when it differs, with null compared safely.
		if (storedItem.mName == null ? item.getName() != null : !storedItem.mName.equals(item.getName())) {
			item.setName(storedItem.mName);
		}
		Map<String, Attribute> existing = new HashMap<String, Attribute>();
		// Iterates over a copy because attributes are deleted during the loop. The first attribute
		// for each kept key survives, and later duplicates and keys absent from storedItem are
		// deleted. For example, stored {a: 1} against an item holding a, a and b deletes the
		// second a and b.
		for (Attribute attribute : new ArrayList<Attribute>(item.getAttributes(0, 0))) {
			if (!storedItem.mAttributes.containsKey(attribute.getKey()) || existing.containsKey(attribute.getKey())) {
				item.deleteAttribute(attribute);
			} else {
				existing.put(attribute.getKey(), attribute);
			}
		}
		// Keys that are missing get a new text attribute, and existing ones are rewritten only
		// when their value changed.
		for (Map.Entry<String, String> entry : storedItem.mAttributes.entrySet()) {
			Attribute attribute = existing.get(entry.getKey());
			if (attribute == null) {
				item.createAttribute(entry.getKey(), "", entry.getValue(), Attribute.AttributeType.text);
			} else if (!entry.getValue().equals(attribute.getValue())) {
				attribute.setValue(entry.getValue(), Attribute.AttributeType.text);
			}
		}
	}

	@Override
	public void deleteItem(String id) {
		Item item = findItem(id);
		if (item != null) {
			item.delete();
		}
	}

	@Override
	public List<String> getItemIdsOfType(String type) {
		List<String> ids = new ArrayList<String>();
		for (Item item : mMapsafe.getAllItems(ALL, 0)) {
			// Matches on the end of the object type, so asking for "Trip" also returns items whose
			// type is "MyTrip".
			if (item.getObjectType() != null && item.getObjectType().endsWith(type)) {
				ids.add(Long.toString(item.getLocalId()));
			}
		}
		return ids;
	}

	@Override
	public List<String> getSafeNames() {
		List<String> names = new ArrayList<String>();
		for (Safe safe : mMapsafe.getAllSafes(ALL, 0)) {
			// Safes with no items are left out, so a safe emptied by clearSafe no longer appears.
			if (safe.getItemsCount() > 0) {
				names.add(safe.getName());
			}
		}
		return names;
	}

	@Override
	public List<String> getItemIdsInSafe(String safeName) {
		List<String> ids = new ArrayList<String>();
		Safe safe = findSafe(safeName);
		if (safe != null) {
			for (Item item : safe.getItems(ALL, 0)) {
				ids.add(Long.toString(item.getLocalId()));
			}
		}
		return ids;
	}

	@Override
	public void addItemToSafe(String safeName, String id) {
		Item item = findItem(id);
		if (item == null) {
			throw new IllegalArgumentException("No item " + id);
		}
		Safe safe = findSafe(safeName);
		if (safe == null) {
			safe = mMapsafe.createSafe(safeName, "");
		}
		// Checks membership first, so adding the same item twice leaves one entry.
		if (!getItemIdsInSafe(safeName).contains(id)) {
			safe.addItem(item);
		}
	}

	@Override
	public void removeItemFromSafe(String safeName, String id) {
		Safe safe = findSafe(safeName);
		Item item = findItem(id);
		// A missing safe or item makes this a no-op.
		if (safe != null && item != null) {
			safe.removeItem(item);
		}
	}

	@Override
	public void clearSafe(String safeName) {
		Safe safe = findSafe(safeName);
		if (safe != null) {
			// Items are only taken out of the safe; they stay stored as items.
			for (Item item : safe.getItems(ALL, 0)) {
				safe.removeItem(item);
			}
		}
	}

	@Override
	public void renameSafe(String oldName, String newName) {
		Safe safe = findSafe(oldName);
		if (safe == null) {
			return;
		}
		// When the new name is free, the safe is renamed in place. Otherwise its items are merged
		// into the existing safe, skipping duplicates, and the old safe is deleted.
		if (findSafe(newName) == null) {
			safe.setName(newName);
		} else {
			for (String id : getItemIdsInSafe(oldName)) {
				addItemToSafe(newName, id);
			}
			safe.delete();
		}
	}

	@Override
	public void deleteAll() {
		// Safes are deleted first, then every item.
		for (Safe safe : mMapsafe.getAllSafes(ALL, 0)) {
			safe.delete();
		}
		for (Item item : mMapsafe.getAllItems(ALL, 0)) {
			item.delete();
		}
	}

	@Override
	public void addAccessToken(String provider, String accessToken) {
		try {
			mMapsafe.addAccessToken(provider, accessToken);
		} catch (IllegalConcurrentAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public List<PremiumSubscription> getPremiumSubscriptions() {
		List<PremiumSubscription> subscriptions = new ArrayList<PremiumSubscription>();
		// Each subscription item gives its name and expiry.
		for (Item item : mMapsafe.getHybridSubsriptions()) {
			subscriptions.add(new PremiumSubscription(item.getName(), item.getExpiresAt()));
		}
		return subscriptions;
	}

	@Override
	public void sync() throws Exception {
		// Exceptions from sync propagate unchanged, unlike those from the transaction calls.
		mMapsafe.sync();
	}
}
