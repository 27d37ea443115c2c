package com.quanotra.EML.DataStore;

/** Interface to get a persisted keyword search from the DataStore. */

public interface IGetSearchCallback
{
	/**
	 * Delivers the requested keyword search. onError() is the failure path.
	 */
	public void onResult(PersistedKeywordSearch  search);
    public void onError();
    
    /** Builds the adapter that bridges this callback to C++. */
    public NativeAdapter getNativeAdapter();
    
    /** Native bridge for an IGetSearchCallback. */
    static class NativeAdapter
	{
		static { initIDs(); }

		/** Creates the native stub for the given callback.
		 * 
		 * @param getSearchCallback Callback to forward native calls to.
		 */
		public NativeAdapter(IGetSearchCallback getSearchCallback)
		{
			// The id returned here is the sole handle on the stub. 0 means none exists.
			mNativeID = createNativeStub(getSearchCallback);
		}
		
		/** Releases the native stub. */
		public void destroy()
		{
			if (mNativeID != 0)
			{
				// Taking the id and zeroing the field before the native call makes repeated
				// destroy() calls harmless.
				int nativeID = mNativeID;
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
	        // Diagnostic only. Exceptions thrown from finalize() are ignored, and the stub is not
	        // freed here.
	        if (mNativeID != 0)
	            throw new IllegalStateException("IGetSearchCallback.NativeAdapter has not been destroy()ed");
	    	}
	    	finally
	        { super.finalize(); }
	    }

	    // One-time creation of everything that might be useful for this class
	    private static native void initIDs();
	    
	    // Creates JNI stub
	    private static native int createNativeStub(IGetSearchCallback getSearchCallback);

	    // Destroys JNI stub
	    private static native void destroyNativeStub(int nativeID);
	    
	    // Identifier of the native stub, 0 once destroyed
	    private int mNativeID;
	}
}
