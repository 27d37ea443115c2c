package com.quanotra.EML;

/**
 * Java handle to the engine's guidance voice manager, as returned by Engine.getGuidanceVoiceManager.
 */
public final class GuidanceVoiceManager
{
	private GuidanceVoiceManager(int nativeID) { mNativeID = nativeID; }
	private int mNativeID;

	/**
	 * Chooses the sound played ahead of guidance instructions.
	 */
	public native void setChimeSounds(ChimeGuidanceSound sound);

	// JNI
	private static native void initIDs();
	static { initIDs(); }
}
