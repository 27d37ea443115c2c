/*
 * Carries the boolean outcome of DataStore requests that return no data, such as the one-touch
 * store and clear calls, HollowObject.erase and the onCancelFinished side of each cancel. Its
 * NativeAdapter wraps a native stub ID and must be freed with destroy().
 */
package com.quanotra.EML.DataStore;

public interface IDataStoreActionCallback {
    // abstract method defined by this interface
    public void onResult( boolean success );
    
    // the equivalent of C++ glue code
    public static class NativeAdapter {
        public NativeAdapter( IDataStoreActionCallback listener ) { mNativeID = createNativeStub( listener ); }
        public void destroy() {
            if( mNativeID != 0 ) {
                int oldID = mNativeID;
                mNativeID = 0;
                destroyNativeStub( oldID );
            }
        }
        /**
         * This only reports a missed destroy(): the JVM ignores exceptions thrown from finalize,
         * and destroyNativeStub is not called here.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                if( mNativeID != 0 ) {
                    throw new IllegalStateException( "IDataStoreActionCallback.NativeAdapter has not been destroy()ed" );
                }
            } finally {
                super.finalize();
            }
        }
        
        private static native int createNativeStub( IDataStoreActionCallback listener );
        private static native void destroyNativeStub( int oldID );
        private static native void initIDs();
        static {
            initIDs();
        }
        private int mNativeID;
    }
    
    public NativeAdapter getNativeAdapter();
}
