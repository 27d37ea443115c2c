package com.quanotra.EML;

/**
 * Download progress listener interface and native adapter.
 * 
 */
public interface ICacheDownloadListener
{
	/** Callback for download progress, the cumulated download size
     *  (<strong>including cache update size</strong>) and total download size
     *  are provided.
     */
    public void onUpdated(long cumulative_size, long total_size);
    
    /** Callback for download completion, indicates whether the download has
     *  succeeded or not.
     */
    public void onCompleted(boolean success);
 
    /** Returns an object that can be used to call back to this class'
     *  methods in the native world.
     */
    public NativeAdapter getNativeAdapter();
    
    /** Adapter for methods of {@link ICacheDownloadListener} that should
     *  or must be implemented in native code.
     */
	public static class NativeAdapter
    {
		/** Constructs the native implementing stub for the
         *  provided <var>cacheDownloadListener</var> Java object.
         *  @param cacheDownloadListener the <var>cacheDownloadListener</var> Java object.
         *  the Java object containing the methods to be implemented.
         */
        public NativeAdapter(ICacheDownloadListener cacheDownloadListener) {
            super();
            // A zero ID means no live stub, and destroy() and finalize() both rely on that.
            mNativeID = createNativeStub(cacheDownloadListener);
        }
        
        /** Destroys the native implementing stub.
         *  <p>
         *  Must be called before releasing the Java reference.
         *  Methods of this class must not be used after being destroyed.
         */
        public void destroy() {
            if (0 != mNativeID) {
                // The ID is copied and cleared before the native call. A repeated destroy() then
                // does nothing, and the stub is never freed twice.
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
                    // The runtime ignores exceptions thrown from finalize(), so this only flags
                    // the missing destroy(). The stub itself is not freed here.
                    throw new IllegalStateException("ICacheDownloadListener.NativeAdapter has not been destroy()ed");
                }
            }
            finally {
                // In finally so the superclass finalizer runs whether or not the check throws.
                super.finalize();
            }
        }
    
        private static native int  createNativeStub(ICacheDownloadListener cacheDownloadListener);
        private static native void destroyNativeStub(int nativeID);
    
        private static native void initIDs();
            
        private int mNativeID;
        
        // Relies on the pre-condition that this class is initialised only
        // after the native counterpart has been registered.
        static { initIDs(); };
    }
}
