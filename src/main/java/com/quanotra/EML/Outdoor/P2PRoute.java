/*
 * Editable point-to-point route backed by its own native object. It adds media, point and
 * key-value editing to the read-only P2PRouteInfo accessors. Loading the class runs P2PRouteInfo's
 * static initIDs first and then its own. The constructor skips the base native object and creates
 * its own, and finalize releases that single object.
 */
package com.quanotra.EML.Outdoor;

public class P2PRoute extends P2PRouteInfo {
    static { initIDs(); }

    /**
     * Creates P2PRoute
     */
    public P2PRoute() {
        // Passing false stops P2PRouteInfo from creating a native object. The only native object
        // is therefore the one created by nativeConstructor on the next line.
        super(false);
        nativeConstructor();
    }

    /**
     * Replaces the base finalize without calling it, so destroy runs once, through this class. The
     * nonzero check and the reset skip destroy when no native object exists or it was already
     * released.
     */
    @Override protected void finalize () {
        if (mNativeID != 0) {
            destroy();
            mNativeID = 0;
        }
    }

    private native void destroy();
    private static native void initIDs();
    private native void nativeConstructor();

    // Media functions
    public native void AddMedia(String path, String type, int ptId);
    public native void UpdateMedia(int index, String path, String type, int ptId);
    public native void DeleteMedia(int index);
    public native void DeleteAllMedia();
    public native String GetMediaPath(int index);
    public native String GetMediaType(int index);
    public native int GetMediaPtId(int index);
    public native int GetMediaCount();

    // Points functions
    public native boolean AddPoint(P2PRoutePoint point);
    public native boolean InsertPoint(int index, P2PRoutePoint point);
    public native boolean UpdatePoint(int index, P2PRoutePoint point);
    public native boolean DeletePoint(int index);
    public native boolean GetPointData(int index, P2PRoutePoint point);

    // Key&value functions
    public native void SetKeyValue(String key, String value);
    public native void UpdateKeyValue(int index, String key, String value);
    public native void DeleteKeyValue(int index);
    public native void DeleteAllKeyValues();
    public native int GetKeyValueCount();
    public native String GetKey(int index);
    public native String GetValue(int index);
    public native String FindValue(String key);

    // Other functions
    public native String GetUUID();
    public native void SetName(String name);
    public native void SetColor(String color);
    public native void SetDescription(String description);
    public native String GetDescription();
    public native void SetDateTime(String dateTime);
    public native void SetFavoriteStatus(boolean isFavorite);
    /**
     * GetPointsCount and HasMediaAttached are redeclared so that calls on a P2PRoute bind to this
     * class's native implementations instead of the base ones.
     */
    @Override
    public native int GetPointsCount();
    @Override
    public native boolean HasMediaAttached();
}
