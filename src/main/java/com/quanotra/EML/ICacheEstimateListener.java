package com.quanotra.EML;

/**
 * Cache estimation progress listener interface and native adapter.
 * 
 */
public interface ICacheEstimateListener
{
	/** Callback for estimation progress, the cumulated download size for
     *  cache update only is provided.
     *  @param cacheUpdateDownloadSize Estimated data size to update to latest cache.
     *  @return Return true to continue; false to cancel.
     */
    public boolean onUpdated(long cacheUpdateDownloadSize);
    
    /** Callback for estimation completion with data size to be downloaded.
     *  This is invoked only if <strong>the estimation process
     *  has not been cancelled</strong>.
     *  @param cacheUpdateTotalDownloadSize Estimated data size to update to latest cache.
     */
    public void onCompleted(long cacheUpdateTotalDownloadSize);
    
    /** Returns an object that can be used to call back to this class'
     *  methods in the native world.
     */
    public NativeAdapter getNativeAdapter();
    
    /** Adapter for methods of {@link ICacheEstimateListener} that should
     *  or must be implemented in native code.
     */
    public static class NativeAdapter
    {
    	/** Constructs the native implementing stub for the
         *  provided <var>cacheEstimateListener</var> Java object.
         *  @param cacheEstimateListener the <var>cacheEstimateListener</var> Java object.
         *  the Java object containing the methods to be implemented.
         */
        public NativeAdapter(ICacheEstimateListener cacheEstimateListener) {
            super();
            // Zero from createNativeStub() is read as "no stub": destroy() then skips the native
            // call and finalize() raises no complaint.
            mNativeID = createNativeStub(cacheEstimateListener);
        }
        
        /** Destroys the native implementing stub.
         *  <p>
         *  Must be called before releasing the Java reference.
         *  Methods of this class must not be used after being destroyed.
         */
        public void destroy() {
            if (0 != mNativeID) {
                // Clearing the field before destroyNativeStub() makes destroy() idempotent. A
                // second call, or one made after a native failure, will not pass the same ID
                // again.
                final int nativeID = mNativeID;
                mNativeID = 0;
                destroyNativeStub(nativeID);
            }
        }
        
        /** Ensures destruction of the provided native object. */
        @Override
        protected void finalize() throws Throwable {
            try {
                // Ensure that the native resources are destroyed.
                if (0 != mNativeID) {
                    // Exceptions from finalize() are discarded by the runtime, so this marks a
                    // leaked stub without stopping collection or releasing the native side.
                    throw new IllegalStateException("ICacheEstimateListener.NativeAdapter has not been destroy()ed");
                }
            }
            finally {
                // Runs even when the check above throws.
                super.finalize();
            }
        }
    
        /**
         * The returned int is the only handle to the stub. destroyNativeStub() must receive this
         * same value exactly once.
         */
        private static native int  createNativeStub(ICacheEstimateListener cacheEstimateListener);
        private static native void destroyNativeStub(int nativeID);
    
        private static native void initIDs();
            
        private int mNativeID;
        
        // Relies on the pre-condition that this class is initialised only
        // after the native counterpart has been registered.
        static { initIDs(); };
    }
}
