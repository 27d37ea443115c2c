package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.mutable.MutableBoolean;
import com.quanotra.mutable.MutableFloat;
import com.quanotra.mutable.MutableInteger;

/**
 * getTimeZoneOffset reads the position stored by setPosition, so call setPosition first.
 */
public final class TimeZoneProvider {
	// Wraps an existing native object.
	private TimeZoneProvider( int nNativePtr ) {
		mNativeID = nNativePtr;
	}
	/**
	 * This method gives the time zone offset in UTC for the location that has been set via \ref setPosition.
	 * @param fOffset [out] time zone offset in UTC in hours
	 *
	 * @return true if successful
	 */
	public native boolean getTimeZoneOffset(MutableFloat fOffset);

	/**
	 * Sets the position used for the time zone lookup
	 * @param uPos [in] coordinate
	 */
	public native void setPosition( GeographicCoord uPos );

	/**
	 * Check if this instance has DST (Daylight Saving Time) and the offset in seconds.
	 *
	 * @param pfInZone [out] true if currently inside DST
	 * @param pnZoneOffs [out] offset in seconds
	 * @return true if this instance has DST, false otherwise
	 */
	public native boolean getDayLightSaving(MutableBoolean pfInZone, MutableInteger pnZoneOffs);

	/**
	 * Results come back through the mutable holders. The offset is a float in hours, so fractional
	 * zones fit, for example 5.5 for UTC+05:30.
	 */
	public native boolean getTimeZoneAndDayLightSaving(int year, int month, int dayOfMonth, int hourOfDay, MutableFloat fTimezoneOffsetInHours, MutableBoolean fIsIn, MutableInteger dstOffset);

	public native boolean isSameAs(TimeZoneProvider pOther);

	private int mNativeID;
	private native static void initIDs();
	static
	{
		initIDs();
	}
}
