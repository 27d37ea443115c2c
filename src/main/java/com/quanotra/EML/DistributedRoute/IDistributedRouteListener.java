/*
 * Declares the callbacks a distributed-route listener receives (state changes, new and updated
 * persistent shared routes, events pending while in background) and a NativeAdapter that binds a
 * listener to a native stub. The adapter creates the stub in its constructor and keeps its id in
 * mNativeID until destroy() releases it. Each adapter must be destroyed before it is finalized.
 */
package com.quanotra.EML.DistributedRoute;

import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;

public interface IDistributedRouteListener {

    public void onStateChange(DistributedRouteState newState);
    public void onNewPersistentSharedRoute(PersistentSharedRoute route);
    public void onUpdatedPersistentSharedRoute(PersistentSharedRoute route);
    public void onPendingEventsWhileOnBackground();

    public NativeAdapter getNativeAdapter();

    public static class NativeAdapter {

        public NativeAdapter(IDistributedRouteListener distributedRouteListener)
        {
            mNativeID = createNativeStub(distributedRouteListener);
        }

        public void destroy()
        {
            if (mNativeID != 0)
            {
                // The id is cleared before destroyNativeStub runs, so a second destroy() or the
                // later finalize check sees zero and does nothing more.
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
                // This only reports a missed destroy(); the native stub itself is not released
                // here.
                if (mNativeID != 0)
                    throw new IllegalStateException("IDistributedRouteListener.NativeAdapter has not been destroy()ed");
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

        private static native int createNativeStub(IDistributedRouteListener distributedRouteListener);
        private static native void destroyNativeStub(int nativeID);

        private int mNativeID;
    }
}
