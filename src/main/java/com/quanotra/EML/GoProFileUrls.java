/*
 * Builds links to files on the camera for GoProClient.getFileUrls: each getter takes a group and
 * file name and returns the thumbnail, full-resolution or low-resolution URL string. Lifetime
 * follows ReferenceCountable retain and release.
 */
package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

public final class GoProFileUrls implements ReferenceCountable {
	private int mNativeID;

	native public boolean isSameAs(GoProFileUrls o);
	native public String getThumbnail(String groupName, String fileName);
	native public String getFullResolution(String groupName, String fileName);
	native public String getLowResolutionVideo(String groupName, String fileName);
	native public String getLowResolutionPhoto(String groupName, String fileName);


	// ReferenceCountable implementation.
	@Override
	native public void retain();
	@Override
	native public void release();
	@Override
	native public void logRefCount();
	native private void checkRelease();
	@SuppressWarnings("unused")
	private GoProFileUrls(int nID) {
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
