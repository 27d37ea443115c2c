package com.quanotra.EML.StateMileage;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.LogbookHOS.CalendarDay;

/**
 * An instances of this class represent a logical "trip"
 * The C++ version of this class stores trips which have been recorded
 * but not yet exported at the time.
 * 
 */
public final class StateMileageTrip implements ReferenceCountable
{
    /**
     * Instances are made only from native code, which passes the C++ object pointer as an int.
     */
    private StateMileageTrip(int nativeID)
    {
        mNativeID = nativeID;
    }

    public native CalendarDay getStartTime();
    
    public native String getName();
    
    public native CalendarDay getEndTime();
    
    /**
     * This changes only the end time. The name and start time have no setters here.
     */
    public native void setEndTime(CalendarDay endTime);
    
    @Override
    public native void retain();
    
    @Override
    public native void release();
    
    public native boolean isSameAs(StateMileageTrip other);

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
   
    /** The C++ StateMileageTrip pointer */
    private int mNativeID;
    
    // Initialize the method and field IDs used by the JNI
    private static native void initIDs();

    static
    {
        // Runs once when the class loads, so JNI IDs are cached before any native method runs.
        initIDs();
    }
}
