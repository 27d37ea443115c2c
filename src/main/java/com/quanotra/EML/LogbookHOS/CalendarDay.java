/*
 * Date-and-time value (year, month, day, hour, minute, UTC offset) kept in public fields; each
 * constructor hands its work to a matching native nativeConstructor overload.
 */
package com.quanotra.EML.LogbookHOS;

public final class CalendarDay {

    public CalendarDay()
    {
        nativeConstructor();
    }

	public CalendarDay(int year, int month, int day, int hour, int minute, int offsetUTC)
    {
        nativeConstructor(year, month, day, hour, minute, offsetUTC);
    }

    /**
     * Private constructor taking a native id; the Void parameter only tells this overload apart
     * from the others, and its only possible value is null.
     */
    private CalendarDay(Void nullPointer, int nativeID)
    {
        nativeConstructor(nullPointer, nativeID);
    }

    static
    {
        initIDs();
    }

    private static native void initIDs();

    private native void nativeConstructor();
    private native void nativeConstructor(int year, int month, int day, int hour, int minute, int offsetUTC);
    private native void nativeConstructor(Void nullPointer, int nativeID); // Do not construct from Java

    public int mYear;
    public int mMonth;
    public int mDay;
    public int mHour;
    public int mMinute;
    public int mUTCOffset;
}
