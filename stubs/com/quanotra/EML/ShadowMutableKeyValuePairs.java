/*
 * Keeps each key once, in first-added order, with its values in the order added; a key never added
 * counts zero values and gives null.
 */
package com.quanotra.EML;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's key/value store behind MutableKeyValuePairs (libEML, not in
 * this repository): it keeps the values added under each key, in the order given, and hands them
 * back.
 */
@Implements(MutableKeyValuePairs.class)
public class ShadowMutableKeyValuePairs {
    private final List<String> mKeys = new ArrayList<String>();
    private final List<List<String>> mValues = new ArrayList<List<String>>();

    @Implementation
    protected static MutableKeyValuePairs create() {
        return ShadowEngine.face(MutableKeyValuePairs.class);
    }

    @Implementation
    protected void addValueForKey(String value, String key) {
        if (!mKeys.contains(key)) {
            mKeys.add(key);
            mValues.add(new ArrayList<String>());
        }
        mValues.get(mKeys.indexOf(key)).add(value);
    }

    @Implementation
    protected long numberOfKeys() {
        return mKeys.size();
    }

    @Implementation
    protected String keyForIndex(long index) {
        return mKeys.get((int) index);
    }

    @Implementation
    protected boolean doesKeyExist(String key) {
        return mKeys.contains(key);
    }

    @Implementation
    protected long numberOfValuesForKey(String key) {
        return mKeys.contains(key) ? mValues.get(mKeys.indexOf(key)).size() : 0;
    }

    @Implementation
    protected String valueForKeyAtIndex(String key, long index) {
        return mKeys.contains(key) ? mValues.get(mKeys.indexOf(key)).get((int) index) : null;
    }
}
