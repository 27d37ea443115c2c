package com.quanotra.EML.StateMileage;

import com.quanotra.Common.ReferenceCountable;

/**
 * A single instance of this class represents state mileage data for the
 * jurisdiction of a state.
 */
public final class StateMileageData implements ReferenceCountable
{
    /**
     * Instances are made only from native code, which passes the C++ object pointer as an int.
     */
    private StateMileageData(int nativeID)
    {
        mNativeID = nativeID;
    }

    public native String getState();
    public native double getDistance();
    
    @Override
    public native void retain();
    
    @Override
    public native void release();
    
    public native boolean isSameAs(StateMileageData other);

    @Override
    public native void logRefCount();

    @Override
    protected void finalize()
    {
        // Gives native code one last look at the reference count before the pointer is cleared.
        checkRelease();
        mNativeID = 0;
    }

    private native void checkRelease();
   
    /** The C++ StateMileageData pointer */
    private int mNativeID;
    
    // Initialize the method and field IDs used by the JNI
    private static native void initIDs();

    static
    {
        // Runs once when the class loads, so JNI IDs are cached before any native method runs.
        initIDs();
    }
}
