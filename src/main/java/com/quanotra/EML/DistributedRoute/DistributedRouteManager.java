package com.quanotra.EML.DistributedRoute;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;

/**
 * Reference-counted native manager of a route shared between devices. The public constructor
 * creates a new native manager; the creator must release it.
 */
public final class DistributedRouteManager implements ReferenceCountable
{
    /**
     * Values cross into native code by ordinal.
     */
    public static enum DeviceType
    {
        DeviceTypeMobile
    };

    /**
     * The delegate and listener adapters must outlive the manager. persistentRoute is the route
     * stored earlier, or null; isParticipating is whether this device took part when it was
     * stored.
     */
    public DistributedRouteManager(IDistributedRouteManagerDelegate.NativeAdapter delegate,
                                   IDistributedRouteListener.NativeAdapter listener,
                                   LocationResolver locationResolver,
                                   DeviceType deviceType,
                                   PersistentSharedRoute persistentRoute,
                                   boolean isParticipating)
    {
        nativeConstructor(delegate, listener, locationResolver, deviceType, persistentRoute, isParticipating);
    }
    private DistributedRouteManager(int nativeID) { mNativeID = nativeID; }
    @Override protected void finalize() { checkRelease(); mNativeID = 0; }
    private int mNativeID;

    /**
     * Shares route as the new route.
     */
    public native void startNewRoute(PersistentSharedRoute route);
    /**
     * Marks the shared route as finished.
     */
    public native void completeRoute();
    public native void participate(boolean participate);
    public native void setIsApplicationOnForeground(boolean onForeground);
    /**
     * Tells the manager whether the link to the other device is up.
     */
    public native void setSmartConnectUp(boolean up);
    public native void setAuthenticationTokens(String token, String provider);
    /**
     * Hands on a datagram received from the other device.
     */
    public native void distributedRouteDatagramReceived(byte[] datagram);
    /**
     * Tells the manager that the stored route has changed, e.g. after a sync.
     */
    public native void persistentSharedRouteObjectChanged(PersistentSharedRoute route);

    // JNI
    private native void nativeConstructor(IDistributedRouteManagerDelegate.NativeAdapter delegate,
                                          IDistributedRouteListener.NativeAdapter listener,
                                          LocationResolver locationResolver,
                                          DeviceType deviceType,
                                          PersistentSharedRoute persistentRoute,
                                          boolean isParticipating);
    private static native void initIDs();
    static { initIDs(); }
    // JNI - ReferenceCountable
    private native void checkRelease();
    @Override public native void retain();
    @Override public native void release();
    @Override public native void logRefCount();
}
