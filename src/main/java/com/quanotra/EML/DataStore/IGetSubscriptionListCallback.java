package com.quanotra.EML.DataStore;

import java.util.List;

/** Interface to get a list of persisted subscriptions from the DataStore. */

public interface IGetSubscriptionListCallback
{	
	/**
	 * The whole list arrives in a single call, not one subscription per call.
	 */
	public void onSubscriptionList(List<PersistedSubscription>subscriptionList);
    public void onError();
    
    /**
     * The adapter keeps a native stub alive until its owner calls destroy().
     */
    public NativeAdapter getNativeAdapter();
    
    /**
     * Bridges to one native stub. The stub is released only by destroy().
     */
    static class NativeAdapter
	{
		static { initIDs(); }

		/** Creates the native stub for the given callback.
		 * 
		 * @param getSubscriptionListCallback Callback to forward native calls to.
		 */
		public NativeAdapter(IGetSubscriptionListCallback getSubscriptionListCallback)
		{
			// 0 from the native side counts as "no stub", so both destroy() and finalize() then do
			// nothing.
			mNativeID = createNativeStub(getSubscriptionListCallback);
		}
		
		/** Releases the native stub. */
		public void destroy()
		{
			if (mNativeID != 0)
			{
				int nativeID = mNativeID;
				// Cleared before calling native code, so later destroy() calls find 0 and skip the
				// release.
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
	        // Only signals a missed destroy(). The exception is ignored and the stub is not
	        // released.
	        if (mNativeID != 0)
	            throw new IllegalStateException("IGetSubscriptionListCallback.NativeAdapter has not been destroy()ed");
	    	}
	    	finally
	        { super.finalize(); }
	    }

	    // One-time creation of everything that might be useful for this class
	    private static native void initIDs();
	    
	    // Creates JNI stub
	    private static native int createNativeStub(IGetSubscriptionListCallback getSubscriptionListCallback);

	    // Destroys JNI stub
	    private static native void destroyNativeStub(int nativeID);
	    
	    // Identifier of the native stub, 0 once destroyed
	    private int mNativeID;
	}
}
