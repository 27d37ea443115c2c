/*
 * Change notification that is registered with DataStore.addListener and removed with
 * removeListener, each time through the NativeAdapter; onDataStoreUpdated takes no arguments, so
 * it says nothing about what changed.
 */
package com.quanotra.EML.DataStore;

public interface IDataStoreListener {
    // abstract method defined by this interface
    public void onDataStoreUpdated();
    
    // the equivalent of C++ glue code
    public static class NativeAdapter {
        public NativeAdapter( IDataStoreListener listener ) { mNativeID = createNativeStub( listener ); }
        public void destroy() {
            if( mNativeID != 0 ) {
                // The field is cleared before the stub is freed, so a repeated destroy() and the
                // finalize check both see 0 afterwards.
                int oldID = mNativeID;
                mNativeID = 0;
                destroyNativeStub( oldID );
            }
        }
        @Override
        protected void finalize() throws Throwable {
            try {
                if( mNativeID != 0 ) {
                    throw new IllegalStateException( "IDataStoreListener.NativeAdapter has not been destroy()ed" );
                }
            } finally {
                super.finalize();
            }
        }
        
        private static native int createNativeStub( IDataStoreListener listener );
        private static native void destroyNativeStub( int oldID );
        private static native void initIDs();
        static {
            initIDs();
        }
        private int mNativeID;
    }
    
    public NativeAdapter getNativeAdapter();
}
