/*
 * Native store of P2PRoute objects. An instance adds, saves, deletes, queries and reads routes by
 * position. Static methods reach routes by object ID or UUID, and report limits and default
 * mnemonics without needing an instance.
 */
package com.quanotra.EML.Outdoor;

public class P2PRouteDataProvider {
    private int mNativeID;    // used by native code

    static { initIDs(); }

    public P2PRouteDataProvider() { nativeConstructor(); }

    /**
     * Calls destroy unconditionally and then clears the ID.
     */
    @Override protected void finalize () {
        destroy();
        mNativeID = 0;
    }

    private native void destroy();
    private static native void initIDs();
    private native void nativeConstructor();

    public native boolean AddObject(P2PRoute route);
    public native boolean DeleteObject(P2PRoute route);
    public static native boolean GetObjectById(int objId, P2PRoute route);
    public native boolean GetObject(int index, P2PRoute route);
    public native boolean GetObjInfo(int index, P2PRouteInfo objInfo);
    public static native boolean GetObjInfoById(int objId, P2PRouteInfo objInfo);
    public native boolean SaveObject(P2PRoute route);
    /**
     * Converts a position into the object ID that the static ById methods take.
     */
    public native int GetObjId(int index);
    public native boolean QueryObjects(String query);
    public native boolean DeleteAll();
    public native int Size();
    public static native String GetBasePath();

    public static native boolean IsCurrentObjectsCountLessThanMax();
    public static native int GetObjIdByUUID(String uuid);

    public static native boolean IsItEnoughSpaceForNewObject();
    //p2proute mnemonics data structure
    static native boolean SetDefaultMnemonic(int mnemonic, String defName);
    static native boolean SetDefaultMnemonic(int mnemonic, int objId);
    static native int GetDefaultMnemonic(int mnemonic);
    public static native String GetDefName(String mnemonic);
}
