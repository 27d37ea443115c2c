package com.quanotra.EML;

/**
 * The callback interface for country changes.
 *
 */
public interface ICountryChangedListener
{
	/** Called every time a new country is loaded.
     *  @param iso_code The active country in ISO_3166-1_alpha_3 format. 
     */
    public void onCountryChanged(String iso_code); 
    
    /** Returns an object that can be used to call back to this class'
     *  methods in the native world.
     */
    public NativeAdapter getNativeAdapter();
    
    /** Adapter for methods of {@link ICountryChangedListener} that should
     *  or must be implemented in native code.
     */
    public static class NativeAdapter
    {
    	/** Constructs the native implementing stub for the
         *  provided <var>countryChangeListener</var> Java object.
         *  @param countryChangeListener the <var>countryChangeListener</var> Java object.
         *  the Java object containing the methods to be implemented.
         */
        public NativeAdapter(ICountryChangedListener countryChangeListener) {
            super();
            // The stub ID is kept for destroy(). Zero is reserved to mean "none".
            mNativeID = createNativeStub(countryChangeListener);
        }
        
        /** Destroys the native implementing stub.
         *  <p>
         *  Must be called before releasing the Java reference.
         *  Methods of this class must not be used after being destroyed.
         */
        public void destroy() {
            if (0 != mNativeID) {
                // Clear first, then release: any later destroy() sees zero and returns without
                // touching the native side.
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
                    // Throwing here does not propagate, because the runtime ignores finalize()
                    // exceptions. It only reports that destroy() was skipped.
                    throw new IllegalStateException("CountryChangedListener.NativeAdapter has not been destroy()ed");
                }
            }
            finally {
                // Keeps the finalizer chain intact regardless of the check.
                super.finalize();
            }
        }
    
        /**
         * Static, so the listener is handed in explicitly and the returned ID is what links it to
         * its stub.
         */
        private static native int  createNativeStub(ICountryChangedListener countryChangeListener);
        private static native void destroyNativeStub(int nativeID);
    
        private static native void initIDs();
            
        private int mNativeID;
        
        // Relies on the pre-condition that this class is initialised only
        // after the native counterpart has been registered.
        static { initIDs(); };
    }
}
