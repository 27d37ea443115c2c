/*
 * Reference-counted native factory that builds CalendarDay values (current day, current day and
 * time, from date parts, an epoch or an ISO string) and Quarter values from a day or a year and
 * quarter number. The public constructor creates the native factory from a TimeZoneProvider, and
 * setTimezoneLocation later passes it a GeographicCoord. The private id constructor wraps an
 * existing native factory. Holders use retain() and release(), and finalize runs checkRelease
 * before clearing mNativeID.
 */
package com.quanotra.EML.LogbookHOS;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.TimeZoneProvider;

public final class CalendarDayFactory implements ReferenceCountable {

    public native boolean isSameAs(CalendarDayFactory calendarDayFactory);

    // Factory methods for building CalendarDays.
    public native CalendarDay createCurrentDay();
    public native CalendarDay createCurrentDayAndTime();
    public native CalendarDay createFromDate(int year, int month, int day);
    /**
     * The createFromDate overloads add precision one step at a time: date only, then hour, then
     * hour and minute.
     */
    public native CalendarDay createFromDate(int year, int month, int day, int hour);
    public native CalendarDay createFromDate(int year, int month, int day, int hour, int minute);
    public native CalendarDay createFromEpoch(long epoch);
    public native CalendarDay createFromISOString(String isoString);

    // Quarter methods for building Quarters.
    public native Quarter createQuarterFromCalendarDay(CalendarDay date);
    public native Quarter createQuarterFromQuarterNumber(int year, Quarter.QuarterNumber requestedQuarter);

    public CalendarDayFactory(TimeZoneProvider timeZoneProvider)
    {
        nativeConstructor(timeZoneProvider);
    }

    public native void setTimezoneLocation(GeographicCoord geographicCoord);

    @Override public native void retain();
    @Override public native void release();
    @Override public native void logRefCount();

    @Override protected void finalize()
    {
        checkRelease();
        mNativeID = 0;
    }

    static
    {
        initIDs();
    }

    private static native void initIDs();
    private native void nativeConstructor(TimeZoneProvider timeZoneProvider);
    private native void checkRelease();

    private CalendarDayFactory(int nativeID)
    {
        mNativeID = nativeID;
    }

    private int mNativeID;
}
