/*
 * Answers DataStore.getContact for a HollowObject with the PersistedContact in onResult (its
 * parameter is named name) or with onError. The request can be cancelled through the matching
 * DataStore.cancel overload.
 */
package com.quanotra.EML.DataStore;

public interface IGetContactCallback {
    // abstract methods defined by this interface
    public void onResult( PersistedContact name );
    public void onError();
    
    // the equivalent of C++ glue code
    public static class NativeAdapter {
        public NativeAdapter( IGetContactCallback listener ) { mNativeID = createNativeStub( listener ); }
        public void destroy() {
            // destroy() only frees a stub whose ID is nonzero, and it zeroes the field first, so
            // calling it twice frees the stub once.
            if( mNativeID != 0 ) {
                int oldID = mNativeID;
                mNativeID = 0;
                destroyNativeStub( oldID );
            }
        }
        @Override
        protected void finalize() throws Throwable {
            try {
                if( mNativeID != 0 ) {
                    throw new IllegalStateException( "IGetContactCallback.NativeAdapter has not been destroy()ed" );
                }
            } finally {
                super.finalize();
            }
        }
        
        private static native int createNativeStub( IGetContactCallback listener );
        private static native void destroyNativeStub( int oldID );
        private static native void initIDs();
        static {
            initIDs();
        }
        private int mNativeID;
    }
    
    public NativeAdapter getNativeAdapter();
}
