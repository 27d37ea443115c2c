package com.quanotra.EML.DataStore;

/** Interface used to return a device profile from the DataStore. */

public interface IGetDeviceProfileCallback
{	
	/** Called with the resulting device profile.
	 * 
	 * @param deviceProfile The device profile requested.
	 */
	public void onResult(PersistedDeviceProfile deviceProfile);

	/** Called when the requested device profile cannot be obtained.
	 */
	public void onError();
	
	/** Method to be called by implementors to build an IGetDeviceProfileCallback.NativeAdapter
	 * class to bridge onResult() and onError() between C++ and Java.
	 * 
	 * @return An IGetDeviceProfileCallback.NativeAdapter object that can be passed to a C++ function.
	 */
	public NativeAdapter getNativeAdapter();
	
	/**
	 * Each adapter owns one native stub, found through mNativeID. Its owner must call destroy()
	 * once native calls are no longer wanted, because nothing else in this class releases the
	 * stub.
	 */
	static class NativeAdapter
	{
		static { initIDs(); }

		/** Constructor to create a native object that implements the
		 * IGetDeviceProfileCallback interface as a C++ class
		 * 
		 * @param getDeviceProfileCallback Callback to forward native calls to.
		 */
		public NativeAdapter(IGetDeviceProfileCallback getDeviceProfileCallback)
		{
			// A returned id of 0 is treated as "no stub", so destroy() then does nothing and
			// finalize() does not complain.
			mNativeID = createNativeStub(getDeviceProfileCallback);
		}
		
		/** Notification from our owner that we should break the strong
		 * reference their C++ counterpart has on us.
		 */
		public void destroy()
		{
			if (mNativeID != 0)
			{
				// The id is copied and the field cleared before the native release, so any later
				// destroy() sees 0 and returns at once.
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
	        // This only reports a missed destroy(). The JVM ignores exceptions thrown from
	        // finalize(), and the stub is not released here.
	        if (mNativeID != 0)
	            throw new IllegalStateException("IGetDeviceProfileCallback.NativeAdapter has not been destroy()ed");
	    	}
	    	finally
	        { super.finalize(); }
	    }

	    // One-time creation of everything that might be useful for this class
	    private static native void initIDs();
	    
	    // Creates JNI stub
	    private static native int createNativeStub(IGetDeviceProfileCallback getDeviceProfileCallback);

	    // Destroys JNI stub
	    private static native void destroyNativeStub(int nativeID);
	    
	    // Identifier of the native stub, 0 once destroyed
	    private int mNativeID;
	}
}
