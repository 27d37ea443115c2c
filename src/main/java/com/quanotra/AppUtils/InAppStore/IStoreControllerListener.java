package com.quanotra.AppUtils.InAppStore;

/**
 * Told by the StoreController when store actions are waiting; the listener takes them with
 * StoreController.getNextStoreAction(). The controller calls it through its NativeAdapter.
 */
public interface IStoreControllerListener
{
    public void onNewStoreAction();

    public NativeAdapter getNativeAdapter();

    public static class NativeAdapter
    {
        public NativeAdapter(IStoreControllerListener listener) {
            super();
            // A zero result is read as "no stub" by destroy() and finalize().
            mNativeID = createNativeStub(listener);
        }

        public void destroy() {
            if (0 != mNativeID) {
                // Clearing before release makes repeated destroy() calls harmless.
                final int nativeID = mNativeID;
                mNativeID = 0;
                destroyNativeStub(nativeID);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                if (0 != mNativeID) {
                    throw new IllegalStateException("IStoreControllerListener.NativeAdapter has not been destroy()ed");
                }
            }
            finally {
                super.finalize();
            }
        }

        private static native int  createNativeStub(IStoreControllerListener listener);
        private static native void destroyNativeStub(int nativeID);

        private static native void initIDs();

        private int mNativeID = 0;

        // Relies on the pre-condition that this class is initialised only
        // after the native counterpart has been registered.
        static { initIDs(); };
    }
}
