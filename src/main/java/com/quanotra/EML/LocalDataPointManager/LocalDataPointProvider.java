/*
 * Java peer for a native local-data-point provider; updateList hands a DataWrapper list to native
 * code and returns a LocalDataPointChangeType. The protected constructor creates and owns a native
 * object, the private id constructor only wraps one. destroy() frees the object only when owned,
 * and finalize logs and frees an owned object that still holds a non-zero id.
 */
package com.quanotra.EML.LocalDataPointManager;

import com.quanotra.SmartEco.Util.Logger;

import java.util.List;

public class LocalDataPointProvider {

    protected LocalDataPointProvider()
    {
        nativeConstructor();
        mOwnsNativeObject = true;
    }

    private LocalDataPointProvider(int nativeID)
    {
        mNativeID = nativeID;
        mOwnsNativeObject = false;
    }

    public native LocalDataPointChangeType updateList(List<DataWrapper> dataWrappers);

    public void destroy()
    {
        if (mOwnsNativeObject)
            nativeDestructor();
        // Zeroing the id here makes the finalize check skip nativeDestructor for an owned object
        // already destroyed.
        mNativeID = 0;
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            if (mOwnsNativeObject && (mNativeID != 0))
            {
                Logger.e(TAG, "LocalDataPointProvider.NativeAdapter has not been destroy()ed");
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
