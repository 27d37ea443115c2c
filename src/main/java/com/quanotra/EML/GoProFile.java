/*
 * Wraps one native file on a GoPro camera, reached through GoProFolder.getFiles; the getters
 * describe it, downloadTo copies it to a local folder and returns an int code, and retain and
 * release manage its reference count.
 */
package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

import java.util.List;

public final class GoProFile implements ReferenceCountable {
	private int mNativeID;

	public enum Type {
		TypeUnknown,
		TypeVideo,
		TypePhoto,
		TypeBurst,
		TypeTimeLapse
	}

	native public boolean isSameAs(GoProFile o);
	native public String getName();
	native public long getSize();
	native public Type getType();
	native public String getFolderName();
	native public List<String> getGroupFileList();
	native public boolean lowResolutionVideoExists();

	native public int downloadTo(String destinationFolder);


	// ReferenceCountable implementation.
	@Override
	native public void retain();
	@Override
	native public void release();
	@Override
	native public void logRefCount();
	native private void checkRelease();
	@SuppressWarnings("unused")
	private GoProFile(int nID) {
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
