/*
 * Camera state held in GoProStatusAndError: a recording flag plus battery level and remaining
 * video minutes as ints, with reference counting through retain and release and a checkRelease on
 * finalization.
 */
package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

public final class GoProStatus implements ReferenceCountable {
	private int mNativeID;

	native public boolean isSameAs(GoProStatus o);
	native public boolean isRecording();
	native public int getBatteryLevel();
	native public int getVideoMinutesAvailable();


	// ReferenceCountable implementation.
	@Override
	native public void retain();
	@Override
	native public void release();
	@Override
	native public void logRefCount();
	native private void checkRelease();
	@SuppressWarnings("unused")
	private GoProStatus(int nID) {
		mNativeID = nID;
	}
	
	private static native void initIDs();    
    static {
        initIDs();
    }
	
	@Override
	protected void finalize() {
		this.checkRelease();
		mNativeID = 0;
	}
}
