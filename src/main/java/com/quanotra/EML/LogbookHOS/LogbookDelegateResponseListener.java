/*
 * Reference-counted native callback object that an ILogbookDelegate implementation uses to return
 * a requested driver profile or list of logbook entries. Its only constructor is private and takes
 * a native id, so Java code receives instances rather than creating them. finalize runs
 * checkRelease before clearing the id.
 */
package com.quanotra.EML.LogbookHOS;

import com.quanotra.Common.ReferenceCountable;

import java.util.List;

public final class LogbookDelegateResponseListener implements ReferenceCountable {

	// To be called when the logbook delegate has responded to a call to
	// - ILogbookDelegate::requestDriverLogs
	// - ILogbookDelegate::requestDriverProfile
	
	public native void onDriverProfileResponse(Driver profile);
	
	public native void onDriverLogsResponse(List<LogbookEntry> entries);


    public native boolean isSameAs(LogbookDelegateResponseListener responseListener);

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

    static private native void initIDs();

	private native void checkRelease();
	
	private LogbookDelegateResponseListener(int nativeID)
	{
		mNativeID = nativeID;
	}

	private int mNativeID;

}
