/*
 * Receives the result of DataStore.getActiveRoute as a PersistedRoute in onResult, or onError. The
 * NativeAdapter is created through createNativeStub and must be destroy()ed; a zero mNativeID
 * means the stub has already been freed.
 */
package com.quanotra.EML.DataStore;

public interface IGetActiveRouteCallback {
    // abstract methods defined by this interface
    public void onResult( PersistedRoute activeRoute );
    public void onError();
    
    // the equivalent of C++ glue code
    public static class NativeAdapter {
        public NativeAdapter( IGetActiveRouteCallback listener ) { mNativeID = createNativeStub( listener ); }
        public void destroy() {
            if( mNativeID != 0 ) {
                int oldID = mNativeID;
                mNativeID = 0;
                destroyNativeStub( oldID );
            }
        }
        /**
         * This only flags a forgotten destroy(); its exception is ignored by the JVM and does not
         * free the stub.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                if( mNativeID != 0 ) {
                    throw new IllegalStateException( "IGetActiveRouteCallback.NativeAdapter has not been destroy()ed" );
                }
            } finally {
                super.finalize();
            }
        }
        
        private static native int createNativeStub( IGetActiveRouteCallback listener );
        private static native void destroyNativeStub( int oldID );
        private static native void initIDs();
        static {
            initIDs();
        }
        private int mNativeID;
    }
    
    public NativeAdapter getNativeAdapter();
}
