/*
 * Keeps items and safes in memory behind the StorageStore interface, so a BackingStore can run
 * without a cloud store. Every read and write goes through data(), which picks the working copy
 * while a transaction is open and the committed data otherwise. startTransaction deep-copies the
 * committed data, commitTransaction swaps the copy in, and rollbackTransaction drops it. Items go
 * in and come out only as copies, so a caller cannot change stored items through objects it passed
 * or received. The token, subscription and sync calls do nothing or return nothing.
 */
package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.LocationResolver;
import com.quanotra.SmartEco.QuareRex.PremiumSubscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A backing store that keeps its data in memory, for as long as the program runs (used when there
 * is no Mapsafe).
 */
public class BackingStoreMemory extends BackingStore {

	/**
	 * Each instance gets a new, empty store of its own.
	 */
	public BackingStoreMemory(LocationResolver locationResolver, DataStore.IDefaultLocationNameBuilder defaultLocationNameBuilder) {
		super(new MemoryStore(), locationResolver, defaultLocationNameBuilder);
	}

	/**
	 * Items and safes in maps; a transaction works on a copy that replaces the data on commit.
	 */
	static final class MemoryStore implements StorageStore {

		/**
		 * One snapshot of the store: items by id, and each safe's item ids. LinkedHashMap keeps
		 * first-insertion order, so the id and name lists come out in that order.
		 */
		private static final class Data {
			final Map<String, StoredItem> mItems = new LinkedHashMap<String, StoredItem>();
			final Map<String, List<String>> mSafes = new LinkedHashMap<String, List<String>>();

			/**
			 * Deep copy: items, their attribute maps and each safe's list are new objects. Writes
			 * inside a transaction therefore never reach the committed data until commit replaces
			 * it.
			 */
			Data copy() {
				Data copy = new Data();
				for (StoredItem item : mItems.values()) {
					copy.mItems.put(item.mId, copyOf(item));
				}
				for (Map.Entry<String, List<String>> safe : mSafes.entrySet()) {
					copy.mSafes.put(safe.getKey(), new ArrayList<String>(safe.getValue()));
				}
				return copy;
			}
		}

		private Data mCommitted = new Data();
		/**
		 * Non-null only between startTransaction and commit or rollback.
		 */
		private Data mWorking;

		/**
		 * Attributes land in a new TreeMap, so they come back sorted by key.
		 */
		private static StoredItem copyOf(StoredItem item) {
			return new StoredItem(item.mId, item.mName, item.mType, new TreeMap<String, String>(item.mAttributes));
		}

		/**
		 * Outside a transaction, writes go straight to the committed data.
		 */
		private Data data() {
			return mWorking != null ? mWorking : mCommitted;
		}

		@Override
		public synchronized void startTransaction() {
			// Transactions do not nest: a second start throws rather than throwing away the open
			// copy.
			if (mWorking != null) {
				throw new IllegalStateException("Transaction already started");
			}
			mWorking = mCommitted.copy();
		}

		@Override
		public synchronized void commitTransaction() {
			if (mWorking == null) {
				throw new IllegalStateException("No transaction in progress");
			}
			// Swapping the reference makes every write of the transaction visible at once.
			mCommitted = mWorking;
			mWorking = null;
		}

		@Override
		public synchronized void rollbackTransaction() {
			if (mWorking == null) {
				throw new IllegalStateException("No transaction in progress");
			}
			// The committed data was never touched, so dropping the copy undoes everything.
			mWorking = null;
		}

		@Override
		public synchronized String createItem(String name, String type) {
			String id = UUID.randomUUID().toString();
			data().mItems.put(id, new StoredItem(id, name, type, new TreeMap<String, String>()));
			return id;
		}

		@Override
		public synchronized StoredItem getItem(String id) {
			StoredItem item = data().mItems.get(id);
			// Null for an unknown id, otherwise a copy.
			return item == null ? null : copyOf(item);
		}

		@Override
		public synchronized void updateItem(StoredItem item) {
			// An update cannot create an item: an unknown id throws IllegalArgumentException.
			if (!data().mItems.containsKey(item.mId)) {
				throw new IllegalArgumentException("No item " + item.mId);
			}
			data().mItems.put(item.mId, copyOf(item));
		}

		@Override
		public synchronized void deleteItem(String id) {
			data().mItems.remove(id);
			// The id is also taken out of every safe, so no safe lists a deleted item.
			for (List<String> safe : data().mSafes.values()) {
				safe.remove(id);
			}
		}

		@Override
		public synchronized List<String> getItemIdsOfType(String type) {
			List<String> ids = new ArrayList<String>();
			for (StoredItem item : data().mItems.values()) {
				// Matches by suffix: an item typed "a.b.Contact" matches "Contact". Items with a
				// null type never match.
				if (item.mType != null && item.mType.endsWith(type)) {
					ids.add(item.mId);
				}
			}
			return ids;
		}

		@Override
		public synchronized List<String> getSafeNames() {
			List<String> names = new ArrayList<String>();
			for (Map.Entry<String, List<String>> safe : data().mSafes.entrySet()) {
				// A safe emptied by removals stays in the map but is not listed.
				if (!safe.getValue().isEmpty()) {
					names.add(safe.getKey());
				}
			}
			return names;
		}

		@Override
		public synchronized List<String> getItemIdsInSafe(String safeName) {
			List<String> safe = data().mSafes.get(safeName);
			// Returns a new list each time, so the caller cannot change the safe. An unknown safe
			// gives an empty list.
			return safe == null ? new ArrayList<String>() : new ArrayList<String>(safe);
		}

		@Override
		public synchronized void addItemToSafe(String safeName, String id) {
			List<String> safe = data().mSafes.get(safeName);
			if (safe == null) {
				safe = new ArrayList<String>();
				data().mSafes.put(safeName, safe);
			}
			// An id already in the safe is not added again, so a safe lists each id once.
			if (!safe.contains(id)) {
				safe.add(id);
			}
		}

		@Override
		public synchronized void removeItemFromSafe(String safeName, String id) {
			List<String> safe = data().mSafes.get(safeName);
			if (safe != null) {
				safe.remove(id);
			}
		}

		@Override
		public synchronized void clearSafe(String safeName) {
			data().mSafes.remove(safeName);
		}

		@Override
		public synchronized void renameSafe(String oldName, String newName) {
			// The old ids are appended one by one under the new name, which merges them into an
			// existing safe without duplicates. A missing old name does nothing.
			List<String> safe = data().mSafes.remove(oldName);
			if (safe != null) {
				for (String id : safe) {
					addItemToSafe(newName, id);
				}
			}
		}

		@Override
		public synchronized void deleteAll() {
			// Inside a transaction this clears only the working copy, and a rollback brings
			// everything back.
			data().mItems.clear();
			data().mSafes.clear();
		}

		/**
		 * Nothing to authenticate: the memory store is never synchronised.
		 */
		@Override
		public void addAccessToken(String provider, String accessToken) {
		}

		/**
		 * Subscriptions come from the cloud, which the memory store has no link to: none.
		 */
		@Override
		public List<PremiumSubscription> getPremiumSubscriptions() {
			// The returned list is immutable.
			return Collections.emptyList();
		}

		/**
		 * The memory store has no cloud copy to synchronise with.
		 */
		@Override
		public void sync() {
		}
	}
}
