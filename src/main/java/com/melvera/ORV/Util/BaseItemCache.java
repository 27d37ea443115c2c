/*
 * Caches the values that a subclass's load method computes, keyed in a HashMap, with an optional
 * size bound where 0 means unbounded. get returns a cached item, or else loads, stores and returns
 * a new one; a null result is returned but never cached, so it is loaded again on every call.
 */
package com.melvera.ORV.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class BaseItemCache<K, T> {
    final int mMaxSize;
    final Map<K, T> mCache;

    public BaseItemCache() {
        this(0);
    }

    public BaseItemCache(int maxSize) {
        mMaxSize = maxSize;
        mCache = new HashMap();
    }

    public final T get(K key) {
        T item = mCache.get(key);
        if (item == null) {
            item = load(key);
            if (item != null) {
                clearmCacheIfNeeded();
                mCache.put(key, item);
            }
        }
        return item;
    }

    private void clearmCacheIfNeeded() {
        if (mMaxSize != 0) {
            // Remove items if needed.
            int size = mCache.size();
            // At the limit, one entry is removed before the new one is added, so the map never
            // grows past mMaxSize; the removed key is whichever the HashMap iterator yields first,
            // not the oldest entry.
            if (size >= mMaxSize) {
                // Needs to remove at least one item.
                Set<K> keys = mCache.keySet();
                Iterator<K> iterator = keys.iterator();
                // Removes the first one.
                K first = iterator.next();
                mCache.remove(first);
            }
        }
    }

    protected abstract T load(K key);
}
