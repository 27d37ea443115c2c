package com.quanotra.EML.NetworkAdministrator;

import com.quanotra.Common.ReferenceCountable;

/**
 * Reference-counted description of one network, as chosen by NetworkAdministrator. The receiver
 * must release it.
 */
public final class NetworkMetric implements ReferenceCountable
{
    /**
     * Values cross into native code by ordinal.
     */
    public static enum NetworkType
    {
        NETWORK_MOBILE,
        NETWORK_WIFI,
        NETWORK_BT
    };

    private NetworkMetric(int nativeID) { mNativeID = nativeID; }
    @Override protected void finalize() { checkRelease(); mNativeID = 0; }
    private int mNativeID;

    public native NetworkType getNetworkType();

    // JNI
    private static native void initIDs();
    static { initIDs(); }
    // JNI - ReferenceCountable
    private native void checkRelease();
    @Override public native void retain();
    @Override public native void release();
    @Override public native void logRefCount();
}
