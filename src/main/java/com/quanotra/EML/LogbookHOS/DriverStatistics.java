/*
 * Reference-counted native view of a driver's hours: time available at start, still remaining,
 * used today and available tomorrow, the current status and its duration, plus per-type violation
 * status and time left. TimeRemainingStats is a separate value holding four of these figures in
 * public long fields and is built through native constructors. ViolationType names the break-time
 * and end-of-shift checks, and ViolationStatus gives their inactive, warning or active state.
 */
package com.quanotra.EML.LogbookHOS;

import com.quanotra.Common.ReferenceCountable;

public final class DriverStatistics implements ReferenceCountable {
	
	public final static class TimeRemainingStats {

        public TimeRemainingStats()
        {
            nativeConstructor();
        }

        private native void nativeConstructor();

        /**
         * These fields are long, while the matching getters on DriverStatistics return int.
         */
        public long mTimeRemainingToday;
		public long mTimeAvailableOnStart;
		public long mTimeAvailableTomorrow;
		public long mTimeUsedToday;

        static
        {
            initIDs();
        }

        private static native void initIDs();

        /**
         * The Void parameter only separates this native-id overload from the public one; its only
         * possible value is null.
         */
        private TimeRemainingStats(Void nullPointer, int nativeID) // Do not construct from Java
        {
            nativeConstructor(nullPointer, nativeID);
        }
        private native void nativeConstructor(Void nullPointer, int nativeID);
    }
	
	public enum ViolationType {
		
		BREAKTIME,
		ENDOFSHIFT
	}
	
	public enum ViolationStatus {
		
		INACTIVE,
		WARNING,
		ACTIVE
	}

    public native boolean isSameAs(DriverStatistics driverStatistics);

    public native int getTimeAvailableAtStart();
	public native int getTimeStillRemaining();
	public native int getStatusDuration();
	public native int getTimeUsedToday();
	public native int getTimeAvailableTomorrow();
	public native TimeRemainingStats getTimeRemainingStats();
	public native ViolationStatus getViolationStatus(ViolationType violationType);
	public native int getViolationTimeleft(ViolationType violationType);
	public native DriverStatus getStatus();
	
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
	private native void checkRelease();
	
	private DriverStatistics(int nativeID)
	{
		mNativeID = nativeID;
	}
	
	private int mNativeID;
}
