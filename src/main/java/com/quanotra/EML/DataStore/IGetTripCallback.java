package com.quanotra.EML.DataStore;

/** Interface to get a persisted trip from the DataStore. */

public interface IGetTripCallback
{
	/**
	 * Delivers the requested trip. onError() is the alternative outcome.
	 */
	public void onResult(PersistedTrip trip);
    public void onError();
    
    /** Builds the adapter that bridges this callback to C++. */
    public NativeAdapter getNativeAdapter();
    
    /** Native bridge for an IGetTripCallback. */
    static class NativeAdapter
	{
		static { initIDs(); }

		/** Creates the native stub for the given callback.
		 * 
		 * @param getTripCallback Callback to forward native calls to.
		 */
		public NativeAdapter(IGetTripCallback getTripCallback)
		{
			// The stub forwards to the given callback. An id of 0 is treated as no stub.
			mNativeID = createNativeStub(getTripCallback);
		}
		
		/** Releases the native stub. */
		public void destroy()
		{
			if (mNativeID != 0)
			{
				int nativeID = mNativeID;
				// Zeroing before the native call ensures the release happens at most once.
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
	        // Diagnostic for a missed destroy(). Nothing is freed, and the thrown exception is
	        // ignored.
	        if (mNativeID != 0)
	            throw new IllegalStateException("IGetTripCallback.NativeAdapter has not been destroy()ed");
	    	}
	    	finally
	        { super.finalize(); }
	    }

	    // One-time creation of everything that might be useful for this class
	    private static native void initIDs();
	    
	    // Creates JNI stub
	    private static native int createNativeStub(IGetTripCallback getTripCallback);

	    // Destroys JNI stub
	    private static native void destroyNativeStub(int nativeID);
	    
	    // Identifier of the native stub, 0 once destroyed
	    private int mNativeID;
	}
}
