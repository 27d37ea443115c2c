package com.quanotra.EML.DistributedRoute;

import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;

/**
 * What a DistributedRouteManager needs from the application: sending datagrams to the other
 * device and storing the shared route. Native code reaches it through the adapter returned by
 * getNativeAdapter().
 */
public interface IDistributedRouteManagerDelegate
{
    /**
     * Returns true when the datagram was handed on for sending.
     */
    public boolean sendDatagram(String datagramId, byte[] payload);

    /**
     * Stores the route; an implementation that keeps it beyond the call must retain it.
     */
    public void setPersistentSharedRoute(PersistentSharedRoute persistentSharedRoute);

    public NativeAdapter getNativeAdapter();

    /**
     * The owner must call destroy() before dropping the adapter; finalize() never frees the native
     * stub.
     */
    public static class NativeAdapter
    {
        public NativeAdapter(IDistributedRouteManagerDelegate delegate)
        {
            mNativeID = createNativeStub(delegate);
        }

        public void destroy()
        {
            if (mNativeID != 0)
            {
                // Clearing the field before the native call makes any later destroy() a no-op.
                int nativeID = mNativeID;
                mNativeID = 0;
                destroyNativeStub(nativeID);
            }
        }

        @Override
        protected void finalize() throws Throwable
        {
            try
            {
                // An exception thrown from finalize() is ignored by the finalizer, so this only
                // flags the leak.
                if (mNativeID != 0)
                    throw new IllegalStateException("IDistributedRouteManagerDelegate.NativeAdapter has not been destroy()ed");
            }
            finally
            {
                super.finalize();
            }
        }

        static
        {
            initIDs();
        }

        private static native void initIDs();

        private static native int createNativeStub(IDistributedRouteManagerDelegate delegate);
        private static native void destroyNativeStub(int nativeID);

        private int mNativeID;
    }
}
