/*
 * Reference-counted native record of one duty-status span. It holds start and end CalendarDay,
 * DriverStatus, driver id, location, flags for custom status mode, team driving and adverse
 * conditions, the cycle type, and a remark, which is the only value with a setter. The private id
 * constructor only stores the native id, and finalize runs checkRelease before clearing it.
 */
package com.quanotra.EML.LogbookHOS;

import com.quanotra.Common.ReferenceCountable;

public final class LogbookEntry implements ReferenceCountable {
	
	public native boolean isSameAs(LogbookEntry entry);
	
	public native CalendarDay getStart();
	public native CalendarDay getEnd();
	
	public native DriverStatus getStatus();
	public native String getDriverId();
	
	public native boolean getCustomStatusModeFlag();
	public native CycleType getCycleType();
	public native boolean getTeamDrivingFlag();
	public native boolean getAdverseConditionsFlag();

	public native String getLocation();
	public native String getRemark();
    public native void setRemark(String remark);

	
	/**
	 * Each constant names a region, an hour limit and a day count, for example Type_US_70hr_8d:
	 * US, 70 hours, 8 days.
	 */
	public static enum CycleType {

		Type_US_60hr_7d,
		Type_US_70hr_8d,
		Type_Alaskan_70hr_7d,
		Type_Alaskan_80hr_8d,
		Type_Canadian_70hr_7d,
		Type_Canadian_120hr_14d,
		Type_Canadian_80hr_7d
	}

    @Override public native void release();
    @Override public native void retain();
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
	
	private LogbookEntry(int nativeID)
	{
		mNativeID = nativeID;
	}
	
	private int mNativeID;
}
