package com.quanotra.SmartEco.MyPlace.Models;

import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Persisted items read from the data store, kept by their local UUID so they are read once. Only
 * the persistence search runner's thread uses it, through a {@link CacheAccessor}.
 */
public class PersistenceItemCache {

	private final Map<String, PersistenceSearchResult> mItems = new HashMap<String, PersistenceSearchResult>();

	/**
	 * What a cache modifier may do with the cache.
	 */
	public class CacheAccessor {

		/**
		 * Drops (and releases) the cached item with the UUID, so it is read again when next
		 * needed.
		 */
		public void removeItem(String localUUID) {
			PersistenceSearchResult item = mItems.remove(localUUID);
			if (item != null) {
				item.release();
			}
		}
	}

	/**
	 * Releases every cached item.
	 */
	public void clear() {
		for (PersistenceSearchResult item : mItems.values()) {
			item.release();
		}
		mItems.clear();
	}
}
