package com.quanotra.EML.NetworkAdministrator;

/**
 * Java handle to the engine's network administrator, as returned by
 * Engine.getNetworkAdministrator. The application tells it which networks are up; the engine
 * picks the one to use.
 */
public final class NetworkAdministrator
{
    private NetworkAdministrator(int nativeID) { mNativeID = nativeID; }
    private int mNativeID;

    /**
     * Marks the network of the given type as up or down. name and address describe it and may be
     * empty.
     */
    public native void setActive(NetworkMetric.NetworkType type, boolean active, String name, String address);
    /**
     * The network the engine uses now. The caller must release it.
     */
    public native NetworkMetric getNetworkToUse();

    // JNI
    private static native void initIDs();
    static { initIDs(); }
}
