/*
 * Java peer for a native local-data-point observer; onChanged passes a change reason, a
 * full-replacement flag and a DataWrapper list, and onError passes error text. The protected
 * constructor builds a native object and owns it, while the private id constructor wraps an
 * existing one without owning it. destroy() frees only an owned object, and finalize logs an error
 * and frees an owned object whose id is still non-zero.
 */
package com.quanotra.EML.LocalDataPointManager;

import com.quanotra.SmartEco.Util.Logger;

import java.util.List;

public class LocalDataPointObserver {

    protected LocalDataPointObserver()
    {
        nativeConstructor();
        mOwnsNativeObject = true;
    }

    private LocalDataPointObserver(int nativeID)
    {
        mNativeID = nativeID;
        mOwnsNativeObject = false;
    }

    public native void onChanged(LocalDataPointChangeReason reason, boolean isFullReplacement, List<DataWrapper> dataList);
    public native void onError(String errorDescription);

    public void destroy()
    {
        if (mOwnsNativeObject)
            nativeDestructor();
        // Clearing the id in both modes stops finalize from running nativeDestructor a second time
        // after destroy().
        mNativeID = 0;
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            if (mOwnsNativeObject && (mNativeID != 0))
            {
                Logger.e(TAG, "LocalDataPointListener.NativeAdapter has not been destroy()ed");
                nativeDestructor();
            }
        }
        finally
        {
            super.finalize();
        }
    }

    private native int nativeConstructor();
    private native void nativeDestructor();

    static
    {
        initIDs();

    }

    private static native void initIDs();

    private static final String TAG = "EML";
    private int mNativeID;
    private boolean mOwnsNativeObject;
}
