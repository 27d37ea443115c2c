/*
 * Declares a callback for network changes and pairs a listener with a NativeAdapter that owns a
 * native stub bound to that listener. The adapter must be released with an explicit destroy()
 * call, and finalize only checks that this happened.
 */
package com.quanotra.EML.NetworkAdministrator;

public interface INetworkAdministratorListener
{
    public void onNetworkChange();

    public NativeAdapter getNativeAdapter();

    static class NativeAdapter
    {
        public NativeAdapter(INetworkAdministratorListener adminListener)
        {
            mNativeID = createNativeStub(adminListener);
        }

        public void destroy()
        {
            // mNativeID is cleared before the stub is released, so a repeated call sees 0 here and
            // returns without a second release.
            if(mNativeID == 0)
            {
                return;
            }
            int nativeID = mNativeID;
            mNativeID = 0;
            destroyNativeStub(nativeID);
        }

        @Override
        protected void finalize() throws Throwable
        {
            try
            {
                if(mNativeID != 0)
                {
                    // The JVM ignores uncaught exceptions from finalize, so this marks a missing
                    // destroy() but does not stop collection.
                    throw new IllegalStateException("INetworkAdministratorListener.NativeAdapter has not been destroy()ed");
                }
            }
            finally
            {
                super.finalize();
            }
        }

        private static native void initIDs();
        private static native int createNativeStub(INetworkAdministratorListener adminListener);
        private static native void destroyNativeStub(int nativeID);

        private int mNativeID;

        static
        {
            initIDs();
        }
    }
}
