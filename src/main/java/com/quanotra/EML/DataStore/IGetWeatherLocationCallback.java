package com.quanotra.EML.DataStore;

/** Interface to get a persisted weather location from the DataStore. */

public interface IGetWeatherLocationCallback
{
	/**
	 * Delivers the requested weather location. onError() reports failure instead.
	 */
	public void onResult(PersistedWeatherLocation weatherLocation);
    public void onError();
    
    /** Builds the adapter that bridges this callback to C++. */
    public NativeAdapter getNativeAdapter();
    
    /** Native bridge for an IGetWeatherLocationCallback. */
    static class NativeAdapter
    {
        static { initIDs(); }

        /** Creates the native stub for the given callback. */
        public NativeAdapter(IGetWeatherLocationCallback getWeatherLocationCallback)
        { mNativeID = createNativeStub(getWeatherLocationCallback); }

        /** Releases the native stub. */
        public void destroy()
        {
            // 0 marks an adapter with no stub, or one already destroyed, so extra calls do
            // nothing.
            if (mNativeID != 0)
            {
                int nativeID = mNativeID;
                // The field is cleared before the native release, so the same id cannot be
                // released twice.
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
                // Reports a skipped destroy() only. Exceptions from finalize() are ignored, and
                // the stub is not freed here.
                if (mNativeID != 0)
                    throw new IllegalStateException("IGetWeatherLocationCallback.NativeAdapter has not been destroy()ed");
            }
            finally
            { super.finalize(); }
        }

        // One-time creation of everything that might be useful for this class
        private static native void initIDs();

        // Creates JNI stub
        private static native int createNativeStub(IGetWeatherLocationCallback getWeatherLocationCallback);

        // Destroys JNI stub
        private static native void destroyNativeStub(int nativeID);

        // Identifier of the native stub, 0 once destroyed
        private int mNativeID;
    }
}
