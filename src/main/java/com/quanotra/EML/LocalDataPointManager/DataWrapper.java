/*
 * Reference-counted Java handle to a native data item exposing type, name, location, distance,
 * providers, POI type ids and key/value lookups, while getCount and getItem give indexed access to
 * nested DataWrapper items. Holders pair retain() with release(). The private constructor only
 * stores a native id, and finalize runs the native checkRelease before clearing mNativeID.
 */
package com.quanotra.EML.LocalDataPointManager;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.SearchResultType;

import java.util.List;

public final class DataWrapper implements ReferenceCountable {

    public native SearchResultType getType();
    public native String getName();
    public native Location getLocation();
    public native int getDistance();

    public native String getProvider();
    public native List<String> getProviders();

    public native int getCount();
    public native DataWrapper getItem(int index);

    public native List<Integer> getPOITypeIDs();

    public native String getValueForKey(String key);
    public native boolean hasKey(String key);

    public native boolean isSameAs(DataWrapper item);

    @Override
    public native void retain();

    @Override
    public native void release();

    @Override
    public native void logRefCount();

    @Override
    protected void finalize()
    {
        checkRelease();
        mNativeID = 0;
    }

    static
    {
        initIDs();
    }

    private static native void initIDs();
    private native void checkRelease();

    private DataWrapper(int nativeID)
    {
        mNativeID = nativeID;
    }

    private int mNativeID;
}
