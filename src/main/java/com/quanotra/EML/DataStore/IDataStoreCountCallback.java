/*
 * Delivers an int from DataStore's count requests (getContactCount, getTripCount,
 * getOneTouchCapacity and the rest) through onCount, or calls onError instead. The NativeAdapter
 * owns a stub ID from createNativeStub, which the caller releases with destroy().
 */
package com.quanotra.EML.DataStore;

public interface IDataStoreCountCallback {
    // abstract methods defined by this interface
    public void onCount( int count );
    public void onError();
    
    // the equivalent of C++ glue code
    public static class NativeAdapter {
        public NativeAdapter( IDataStoreCountCallback listener ) { mNativeID = createNativeStub( listener ); }
        public void destroy() {
            if( mNativeID != 0 ) {
                // Copying and then zeroing the ID before destroyNativeStub makes destroy()
                // idempotent, because a second call sees 0 and returns.
                int oldID = mNativeID;
                mNativeID = 0;
                destroyNativeStub( oldID );
            }
        }
        @Override
        protected void finalize() throws Throwable {
            try {
                if( mNativeID != 0 ) {
                    throw new IllegalStateException( "IDataStoreCountCallback.NativeAdapter has not been destroy()ed" );
                }
            } finally {
                super.finalize();
            }
        }
        
        private static native int createNativeStub( IDataStoreCountCallback listener );
        private static native void destroyNativeStub( int oldID );
        private static native void initIDs();
        static {
            initIDs();
        }
        private int mNativeID;
    }
    
    public NativeAdapter getNativeAdapter();
}
