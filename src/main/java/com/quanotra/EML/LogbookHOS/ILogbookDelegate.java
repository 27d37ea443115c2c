/*
 * Abstract delegate that a subclass implements to request driver profiles and logs and to upload
 * profiles and status changes, each returning a boolean. Every instance creates a NativeAdapter
 * while it is being constructed, binding itself to a native stub. destroy() releases that stub,
 * and the adapter's finalize logs when this was never done.
 */
package com.quanotra.EML.LogbookHOS;

import android.util.Log;

public abstract class ILogbookDelegate {

	public abstract void setRequestResponseListener(LogbookDelegateResponseListener listener);
	public abstract boolean requestDriverProfile(String driverId);
	public abstract boolean requestDriverLogs(String driverId, CalendarDay from, CalendarDay to);
	
	public abstract boolean uploadDriverProfile(Driver profile);
	public abstract boolean uploadStatusChange(LogbookEntry previousEntry, LogbookEntry newEntry);

    public NativeAdapter getNativeAdapter() { return mNativeAdapter; }

    public void destroy()
    {
        mNativeAdapter.destroy();
    }

    /**
     * This initializer runs before any subclass constructor body, so createNativeStub receives
     * this before the subclass has finished setting up its own fields.
     */
    private NativeAdapter mNativeAdapter = new NativeAdapter(this);

	public static class NativeAdapter {

        public NativeAdapter(ILogbookDelegate delegate)
        {
            mNativeID = createNativeStub(delegate);
        }

        public void destroy()
        {
            if (mNativeID != 0)
            {
                // Clearing the id before destroyNativeStub makes destroy() safe to call twice and
                // silences the finalize check.
                int nativeID = mNativeID;
                mNativeID = 0;
                destroyNativeStub(nativeID);
            }
        }

        @Override
        protected void finalize() throws Throwable
        {
            try
            {
                // Only logs a missed destroy(); the stub is not freed here.
                if (mNativeID != 0)
                    Log.e(TAG, "LogbookDelegate.NativeAdapter has not been destroyed");
            }
            finally
            {
                super.finalize();
            }
        }

        static
        {
            initIDs();
        }

        private static native void initIDs();

        private static native int createNativeStub(ILogbookDelegate delegate);
        private static native void destroyNativeStub(int nativeID);

        private static final String TAG = "EML";
        private int mNativeID;
	}
}
