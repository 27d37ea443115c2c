/*
 * Defines a listener for progress updates and completion, plus a NativeAdapter holding the integer
 * ID of a native stub created for that listener. The adapter's owner must call destroy() before
 * releasing it, because finalize() throws while the ID is still nonzero.
 */
package com.quanotra.EML;

public interface IProgressStateListener
{
	public void onUpdated(long progress, long total);
    public void onCompleted(boolean success);
 
    public NativeAdapter getNativeAdapter();
    
    public static class NativeAdapter
    {
    	public NativeAdapter(IProgressStateListener progress_listener) {
            super();
            mNativeID = createNativeStub(progress_listener);
        }
        
        public void destroy() {
            if (0 != mNativeID) {
                // The field is cleared before the native release, so a repeated destroy() call
                // finds zero and does nothing.
                final int nativeID = mNativeID;
                mNativeID = 0;
                destroyNativeStub(nativeID);
            }
        }
        
        @Override
        protected void finalize() throws Throwable {
            try {
                // A nonzero ID here means destroy() was never called; super.finalize() still runs
                // through the finally block.
                if (0 != mNativeID) {
                    throw new IllegalStateException("IProgressStateListener.NativeAdapter has not been destroy()ed");
                }
            }
            finally {
                super.finalize();
            }
        }
    
        private static native int  createNativeStub(IProgressStateListener progress_listener);
        private static native void destroyNativeStub(int nativeID);
    
        private static native void initIDs();
            
        private int mNativeID = 0;
    
        // Relies on the pre-condition that this class is initialised only
        // after the native counterpart has been registered.
        static { initIDs(); };
    }
}
