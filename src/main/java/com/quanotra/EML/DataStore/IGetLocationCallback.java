package com.quanotra.EML.DataStore;

/** Interface to get a persisted location from the DataStore. */
public interface IGetLocationCallback
{
	/**
	 * Delivers the found location. onError() is the other outcome of the same request.
	 */
	public void onResult(PersistedLocation response);
    public void onError();
    
    /** Builds the adapter that bridges this callback to C++. */
    public NativeAdapter getNativeAdapter();

    /** Native bridge for an IGetLocationCallback. */
    static class NativeAdapter
    {
        static { initIDs(); }

        /** Creates the native stub for the given callback. */
        public NativeAdapter(IGetLocationCallback getLocationCallback)
        { mNativeID = createNativeStub(getLocationCallback); }

        /** Releases the native stub. */
        public void destroy()
        {
            // 0 means the stub was never created or is already gone, so repeated calls are no-ops.
            if (mNativeID != 0)
            {
                int nativeID = mNativeID;
                // The field is cleared before the native call, so the id can be passed to
                // destroyNativeStub at most once.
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
                // Raised only as a diagnostic, since exceptions leaving finalize() are ignored.
                // The stub stays alive if destroy() was skipped.
                if (mNativeID != 0)
                    throw new IllegalStateException("IGetLocationCallback.NativeAdapter has not been destroy()ed");
            }
            finally
            { super.finalize(); }
        }

        // One-time creation of everything that might be useful for this class
        private static native void initIDs();

        // Creates JNI stub
        private static native int createNativeStub(IGetLocationCallback getLocationCallback);

        // Destroys JNI stub
        private static native void destroyNativeStub(int nativeID);

        // Identifier of the native stub, 0 once destroyed
        private int mNativeID;
    }
}
