/*
 * Wraps one camera folder from GoProFileListAndError, giving its name and the GoProFile entries
 * inside it; retain and release manage its native reference count, and finalize calls checkRelease
 * before clearing the id.
 */
package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

import java.util.List;

public final class GoProFolder implements ReferenceCountable {
	private int mNativeID;

	native public boolean isSameAs(GoProFolder o);
	native public String getName();
	native public List<GoProFile> getFiles();

	// ReferenceCountable implementation.
	@Override
	native public void retain();
	@Override
	native public void release();
	@Override
	native public void logRefCount();
	native private void checkRelease();
	@SuppressWarnings("unused")
	private GoProFolder(int nID) {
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
