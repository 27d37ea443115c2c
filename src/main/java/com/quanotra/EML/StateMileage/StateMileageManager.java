package com.quanotra.EML.StateMileage;

import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.LogbookHOS.CalendarDay;
import com.quanotra.EML.LogbookHOS.Quarter;

import java.util.List;

/**
 * A Java handle on a C++ StateMileageManager. All work happens in native code, and instances come
 * only from JNI through the private constructor.
 */
public final class StateMileageManager
{
    //------------------------------------------------------------------------------------------
    // Public methods
    // -----------------------------------------------------------------------------------------
    /** Start a logging a trip with the given name.
     * 
     * @param name The name to give the trip.
     * 
     */
    public native void startTrip(String name);
    
    /** This will end the current trip and associate distances
     *  with the physical states traveled since the trip was started.
     */
    public native void endTrip();

    /** 
     *  @return All Trips that have been saved
     */
    public native List<StateMileageTrip> getTrips();
    
    /**
     * Mileage is returned per state, as StateMileageData objects that carry their own native
     * references.
     */
    public native List<StateMileageData> getTripMileage(StateMileageTrip trip);
    
    public native List<Quarter> getAvailableQuarters();
    
    public native List<StateMileageData> getMileageData(CalendarDay startDate, CalendarDay endDate);
    
    public native List<StateMileageData> getMileageData(String stateJurisdiction, CalendarDay startDate, CalendarDay endDate);
    
    /**
     * The result tells a file that could not be opened apart from a report that was not completed.
     */
    public native SaveReportResult saveToSD(String filename, CalendarDay startDate, CalendarDay endDate);
    
    /**
     * Same as the overload above, with the separator choice made by the caller.
     */
    public native SaveReportResult saveToSD(String filename, CalendarDay startDate, CalendarDay endDate, boolean useCommas);
    
    public native SaveReportResult saveToSD(String filename, StateMileageTrip trip);

    public native SaveReportResult saveToSD(String filename, StateMileageTrip trip, boolean useCommas);
    
    public native CalendarDay dateOfOldestRecord();
    
    /**
     * Deletes stored mileage records between the two calendar days.
     */
    public native void deleteMileageData(CalendarDay startDate, CalendarDay endDate);
    
    /**
     * The positions and the state resolution used while logging trips come from these two objects.
     */
    public native void setLocationUtilities(LocationProvider interpolatedPos, LocationResolver resolver);
    
    public native boolean isSameAs (StateMileageManager other);
    
    /**
     * Outcome of a saveToSD call. Only SUCCEED means the report was written.
     */
    public enum SaveReportResult
    {
        NOT_COMPLETE,
        ERROR_OPENING_FILE,
        SUCCEED
    }
    
    //------------------------------------------------------------------------------------------
    // Private methods
    // -----------------------------------------------------------------------------------------
    
    /**
     * A constructor for the object.
     * It is never intended to be called from Java, but a reference should
     * always be passed in from JNI.
     */
    private StateMileageManager(int nativeID)
    {
        mNativeID = nativeID;
    }
        
    
    /** The C++ StateMileageManager pointer */
    private int mNativeID;
    
    // Initialize the method and field IDs used by the JNI
    private static native void initIDs();

    static
    {
        // Runs once when the class loads, so JNI IDs are cached before any native method runs.
        initIDs();
    }
}
