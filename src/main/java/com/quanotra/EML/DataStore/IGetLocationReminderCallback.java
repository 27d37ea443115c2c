package com.quanotra.EML.DataStore;

/** Interface to get a persisted location reminder from the DataStore. */

public interface IGetLocationReminderCallback
{	
	/**
	 * Delivers the requested reminder. onError() reports that it could not be obtained.
	 */
	public void onResult(PersistedLocationReminder locationReminder);
    public void onError();
    
    /**
     * The returned adapter holds a native stub and must be destroy()ed by its owner.
     */
    public NativeAdapter getNativeAdapter();
    
    /**
     * Wraps one native stub. The stub lives from construction until the first destroy().
     */
    static class NativeAdapter
	{
		static { initIDs(); }

		/** Creates the native stub for the given callback.
		 * 
		 * @param getLocationReminderCallback Callback to forward native calls to.
		 */
		public NativeAdapter(IGetLocationReminderCallback getLocationReminderCallback)
		{
			// The stub forwards to the given callback. An id of 0 is handled as if no stub
			// existed.
			mNativeID = createNativeStub(getLocationReminderCallback);
		}
		
		/** Releases the native stub. */
		public void destroy()
		{
			if (mNativeID != 0)
			{
				int nativeID = mNativeID;
				// Cleared first, so a second destroy() cannot release the same id again.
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
	        // Flags a missing destroy() call. The exception is ignored by the JVM and frees
	        // nothing.
	        if (mNativeID != 0)
	            throw new IllegalStateException("IGetLocationReminderCallback.NativeAdapter has not been destroy()ed");
	    	}
	    	finally
	        { super.finalize(); }
	    }

	    // One-time creation of everything that might be useful for this class
	    private static native void initIDs();
	    
	    // Creates JNI stub
	    private static native int createNativeStub(IGetLocationReminderCallback getLocationReminderCallback);

	    // Destroys JNI stub
	    private static native void destroyNativeStub(int nativeID);
	    
	    // Identifier of the native stub, 0 once destroyed
	    private int mNativeID;
	}
}
