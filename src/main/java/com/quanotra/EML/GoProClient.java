/*
 * Wraps a native GoPro camera client handed out by Engine.getGoProHero3Client and
 * getGoProHero4Client; camera actions are native calls returning int codes, while getStatus and
 * getFolders return holders pairing a result with an errorCode. Lifetime follows
 * ReferenceCountable retain and release.
 */
package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

public final class GoProClient implements ReferenceCountable {
	private int mNativeID;

	native public boolean isSameAs(GoProClient o);
	native public GoProStatusAndError getStatus();
	native public int startVideoRecording();
	native public int stopVideoRecording();
	native public int startPreviewStreaming();
	native public int stopPreviewStreaming();
	native public int takePhoto();
	native public String getPreviewStreamUrl();
	native public GoProFileUrls getFileUrls();	
	native public GoProFileListAndError getFolders();


	// ReferenceCountable implementation.
	@Override
	native public void retain();
	@Override
	native public void release();
	@Override
	native public void logRefCount();

	native private void checkRelease();
	@SuppressWarnings("unused")
	private GoProClient(int nID) {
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
