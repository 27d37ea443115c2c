/*
 * Java handle to a native logbook service, keyed by Driver and CalendarDay. Every public member
 * except setDelegate is a native method tied to the instance through mNativeID. Only the private
 * constructor sets that ID, so Java code cannot create a manager itself. Results come back as
 * LogbookDay, LogbookEntry, DriverStatistics, lists of these, or the two result enums. The static
 * initializer runs initIDs when the class is initialized, ahead of any instance call.
 */
package com.quanotra.EML.LogbookHOS;

import java.util.List;

public final class LogbookManager
{
	/**
	 * Return type of startLogEntry, which reports its outcome through this value rather than a
	 * boolean.
	 */
	public static enum StartLogResult { SUCCESS, INTERNAL_ERROR, INVALID_DRIVER_STATUS, NO_CURRENT_DRIVER, TIME_SHIFT_DETECTED };
	/**
	 * Shared return type of all three generateReport overloads.
	 */
	public static enum GenerateReportResult { NOT_COMPLETE, ERROR_OPENING_FILE, SUCCEED };

	/**
	 * Private, so instances are only made with an existing native ID, never from Java callers.
	 */
	private LogbookManager(int nativeID) { mNativeID = nativeID; }
	private int mNativeID;

	public native boolean isDriverHasLogbook(Driver driver);

	public native CalendarDay getPreviousLogbookDayDate(Driver driver, CalendarDay date, boolean includeEmpty);
	public native CalendarDay getNextLogbookDayDate(Driver driver, CalendarDay date, boolean includeEmpty);

	public native LogbookDay getLogbookDay(Driver driver, CalendarDay date, boolean completeOnly);
	/**
	 * Same Driver and date query as the three-argument form, with an extra cachedOnly flag.
	 */
	public native LogbookDay getLogbookDay(Driver driver, CalendarDay date, boolean completeOnly, boolean cachedOnly);
	public native List<LogbookDay> getLogbookDays(Driver driver, CalendarDay startDate, CalendarDay endDate, boolean completeOnly);

	public native void setLogbookDay(LogbookDay logbookDay);
	public native boolean removeLogbookDay(Driver driver, CalendarDay date, boolean commit);
	public native boolean removeLogbookDay(LogbookDay logbookDay);

	public native List<LogbookEntry> getLogbookEntries(Driver driver, CalendarDay startDate, CalendarDay endDate);

	public native List<Integer> getAvailableYears(Driver driver, boolean include24hLogKeysOnly);

	public native List<DriverStatus> getAvailableDriverStatus();

	public native boolean addCustomDriverState(DriverStatus customDriverStatus);
	public native boolean removeCustomDriverState(DriverStatus customDriverStatus);
	public native void removeAllCustomDriverState();
	public native void setCustomStateMode(boolean isOn);
	public native boolean isCustomStateModeOn();

	public native DriverStatistics getDriverStatistics(Driver driver);

	public native StartLogResult startLogEntry(DriverStatus status, String odometer, String location);
	public native boolean isAdverseConditionsEnabled();
	public native void setAdverseConditions(boolean adverseConditions);

	public native boolean isDownloadInProgress();
	/**
	 * The three overloads take either a LogbookDay or a Checklist; only the LogbookDay form has an
	 * odometer display flag.
	 */
	public native GenerateReportResult generateReport(String outFile, LogbookDay logbookDay);
	public native GenerateReportResult generateReport(String outFile, Checklist checklist);
	public native GenerateReportResult generateReport(String outFile, LogbookDay logbookDay, boolean displayOdometerReadingAsDistance);

	public native LogbookEntry.CycleType getCycleType();
	public native boolean setCurrentCycleType(LogbookEntry.CycleType cycleType);

	public native Driver getDrivingUser();
	
	// Helpers
	public void setDelegate(ILogbookDelegate delegate) { setDelegate(delegate.getNativeAdapter()); }

	// JNI
	private native void setDelegate(ILogbookDelegate.NativeAdapter nativeAdapter);
	/**
	 * Equality is decided in native code rather than by Java reference comparison or equals.
	 */
	public native boolean isSameAs(LogbookManager other);
	private static native void initIDs();
	static { initIDs(); }
};
