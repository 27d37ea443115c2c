/*
 * Receives list results as a List<HollowObject> from every DataStore list request, paged or
 * unpaged, or onError instead. Each element can be passed back to DataStore's typed lookups or
 * erased. The adapter holds a native stub ID until destroy() is called.
 */
package com.quanotra.EML.DataStore;

import java.util.List;

public interface IDataStoreListCallback {
    // abstract methods defined by this interface
    public void onList( List<HollowObject> hollowObjectList );
    public void onError();
    
    // the equivalent of C++ glue code
    public static class NativeAdapter {
        public NativeAdapter( IDataStoreListCallback listener ) { mNativeID = createNativeStub( listener ); }
        public void destroy() {
            if( mNativeID != 0 ) {
                int oldID = mNativeID;
                mNativeID = 0;
                destroyNativeStub( oldID );
            }
        }
        /**
         * The exception cannot reach any caller because the JVM ignores exceptions thrown from
         * finalize; it only marks an adapter that was dropped while mNativeID was still nonzero.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                if( mNativeID != 0 ) {
                    throw new IllegalStateException( "IDataStoreListCallback.NativeAdapter has not been destroy()ed" );
                }
            } finally {
                super.finalize();
            }
        }
        
        private static native int createNativeStub( IDataStoreListCallback listener );
        private static native void destroyNativeStub( int oldID );
        private static native void initIDs();
        static {
            initIDs();
        }
        private int mNativeID;
    }
    
    public NativeAdapter getNativeAdapter();
}
