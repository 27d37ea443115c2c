/*
 * Read-only view of a stored route's metadata and geometry, backed by a native object whose handle
 * is kept in mNativeID. Subclasses can skip native creation through the protected constructor.
 * Finalize destroys the object only when the handle is nonzero.
 */
package com.quanotra.EML.Outdoor;

import com.quanotra.Common.GeographicRect;

public class P2PRouteInfo {
    /**
     * Protected so that P2PRoute's finalize can check and clear the same handle.
     */
    protected int mNativeID;    // used by native code

    static { initIDs(); }

    public P2PRouteInfo() { nativeConstructor(); }

    /**
     * @param bCreateNativeObject creates JNI object if set to true
     */
    protected P2PRouteInfo(boolean bCreateNativeObject) {
        // With false, mNativeID stays 0 until a subclass creates its own native object.
        if (bCreateNativeObject)
            nativeConstructor();
    }

    @Override protected void finalize () {
        if (mNativeID != 0) {
            destroy();
            mNativeID = 0;
        }
    }

    /**
     * Makes four separate native calls and passes the results in the order min lon, min lat, max
     * lon, max lat. For example, longitudes from -105.3 to -105.1 and latitudes from 39.9 to 40.1
     * give new GeographicRect(-105.3, 39.9, -105.1, 40.1).
     */
    public GeographicRect GetBoundingBox() {
        return new GeographicRect(GetMinLon(), GetMinLat(), GetMaxLon(), GetMaxLat());
    }

    private native void destroy();
    private static native void initIDs();
    private native void nativeConstructor();

    // Other functions
    public native int GetID();
    public native int GetPublicId();
    public native int GetTripId();
    public native String GetName();
    public native String GetColor();
    public native String GetDateTime();
    public native String GetFilePath();
    public native int GetPointsCount();
    public native boolean HasMediaAttached();
    public native boolean GetFavoriteStatus();

    // Calculation
    public native double GetMinLat();
    public native double GetMaxLat();
    public native double GetMinLon();
    public native double GetMaxLon();
    public native int GetMinAlt();
    public native int GetMaxAlt();
    public native double GetLength();
    public native double GetPerimeter();
    public native double GetArea();
    public native double GetElevationChange();

    public native boolean GetPointInfo(int index, P2PRoutePointInfo pointInfo);

    // Published data functions
    public native boolean RecordPublishedData(String trip_id);
    public native int ReadPublishedData(String filepath);
}
