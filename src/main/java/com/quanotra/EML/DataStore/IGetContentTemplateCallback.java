/*
 * Answers DataStore.getContentTemplate(eventTag, serial, ...) with a PersistedContentTemplate or
 * with onError, and it has its own DataStore.cancel overload. The adapter follows the same rule as
 * the other callbacks: one native stub, freed once through destroy().
 */
package com.quanotra.EML.DataStore;

public interface IGetContentTemplateCallback {
    // abstract methods defined by this interface
    public void onResult( PersistedContentTemplate name );
    public void onError();
    
    // the equivalent of C++ glue code
    public static class NativeAdapter {
        public NativeAdapter( IGetContentTemplateCallback listener ) { mNativeID = createNativeStub( listener ); }
        public void destroy() {
            if( mNativeID != 0 ) {
                int oldID = mNativeID;
                mNativeID = 0;
                destroyNativeStub( oldID );
            }
        }
        /**
         * If the adapter is collected before destroy(), this throws, but the JVM ignores
         * exceptions from finalize and the stub is not released here.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                if( mNativeID != 0 ) {
                    throw new IllegalStateException( "IGetContentTemplateCallback.NativeAdapter has not been destroy()ed" );
                }
            } finally {
                super.finalize();
            }
        }
        
        private static native int createNativeStub( IGetContentTemplateCallback listener );
        private static native void destroyNativeStub( int oldID );
        private static native void initIDs();
        static {
            initIDs();
        }
        private int mNativeID;
    }
    
    public NativeAdapter getNativeAdapter();
}
