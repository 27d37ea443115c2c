package com.quanotra.EML.DataStore;

// Interface to get a persisted shared route from the DataStore.
public interface IGetSharedRouteCallback
{
	/**
	 * Delivers the requested shared route. onError() signals that none could be obtained.
	 */
	public void onResult(PersistedSharedRoute persistedSharedRoute);
    public void onError();
	
	/**
	 * Whoever obtains this adapter must destroy() it. Otherwise its native stub is never released.
	 */
	public NativeAdapter getNativeAdapter();

    /** Native bridge for an IGetSharedRouteCallback. */
    static class NativeAdapter
    {
        static { initIDs(); }

        /** Creates the native stub for the given callback. */
        public NativeAdapter(IGetSharedRouteCallback getSharedRouteCallback)
        { mNativeID = createNativeStub(getSharedRouteCallback); }

        /** Releases the native stub. */
        public void destroy()
        {
            // A zero id means nothing to release, so this is safe to call more than once.
            if (mNativeID != 0)
            {
                int nativeID = mNativeID;
                // Zeroed before the native release, so the same id is never released twice.
                mNativeID = 0;
                destroyNativeStub(nativeID);
            }
        }

        /** Makes sure destroy() was called before the object is collected
         * (release strong references).
         */
        protected void finalize()
                throws Throwable
        {
            try
            {
                // Reports a forgotten destroy() without releasing anything. The JVM ignores
                // exceptions from finalize().
                if (mNativeID != 0)
                    throw new IllegalStateException("IGetSharedRouteCallback.NativeAdapter has not been destroy()ed");
            }
            finally
            { super.finalize(); }
        }

        // One-time creation of everything that might be useful for this class
        private static native void initIDs();

        // Creates JNI stub
        private static native int createNativeStub(IGetSharedRouteCallback getSharedRouteCallback);

        // Destroys JNI stub
        private static native void destroyNativeStub(int nativeID);

        // Identifier of the native stub, 0 once destroyed
        private int mNativeID;
    }
}
