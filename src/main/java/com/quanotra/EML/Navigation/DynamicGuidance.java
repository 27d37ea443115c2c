/*
 * Java handle to a native guidance speech and chime component. Instances come only through the
 * private constructor, which stores mNativeID. Every public member is native except the two
 * SetTTSClass wrappers. Those wrappers unwrap an IThirdPartyTTSEngineListener into its
 * NativeAdapter and forward it, with or without a speak mode, to private native overloads. Class
 * initialization runs initIDs first.
 */
package com.quanotra.EML.Navigation;

import com.quanotra.EML.Audio;
import com.quanotra.EML.ChimeGuidanceSound;
import com.quanotra.EML.IThirdPartyTTSEngineListener;

public final class DynamicGuidance
{
	/**
	 * Also the return type of ActiveGuidanceManager.repeatLastVoiceInstruction.
	 */
	public static enum RepeatInstructionResult { REPEAT_INSTRUCTION_FAILED, REPEAT_INSTRUCTION_BLOCKED, REPEAT_INSTRUCTION_QUEUED };

	private DynamicGuidance(int nativeID) { mNativeID = nativeID; }
	private int mNativeID;

	// methods
	// {
		public native void setMangenFileName(String fileName, boolean allowMangen);
		public native void setGuidanceSpeechEnabled(boolean enabled);
		public native void setMute(boolean enabled);
		/**
		 * Four overloads take the chime parameters either as a string or as a ChimeGuidanceSound,
		 * each optionally with an AlertAudioListener, and all return a boolean.
		 */
		public native boolean queueSampleChime(String params);
		public native boolean queueSampleChime(String paramstr, Audio.AlertAudioListener listener);
		public native boolean queueSampleChime(ChimeGuidanceSound params);
		public native boolean queueSampleChime(ChimeGuidanceSound params, Audio.AlertAudioListener listener);
		public native void setOnlyReachedInstructionGuidance(boolean only);
		public native void setSpeakLandmark(boolean enabled);
		public native void setSpeakRoadName(boolean enabled);
		public native void setShowGeneratedJunctionViews(boolean enabled);
		public native void setShowArchiveJunctionViews(boolean enabled);
// } methods
	public void SetTTSClass(IThirdPartyTTSEngineListener tts_engine) { SetTTSClass(tts_engine.getNativeAdapter()); }
	/**
	 * The speak mode is one of the three EThirdPartyTTSEngineListenerSpeakMode values; the
	 * one-argument form passes none.
	 */
	public void SetTTSClass(IThirdPartyTTSEngineListener tts_engine, EThirdPartyTTSEngineListenerSpeakMode speak_mode) { SetTTSClass(tts_engine.getNativeAdapter(), speak_mode); }
	private native void SetTTSClass(IThirdPartyTTSEngineListener.NativeAdapter tts_engine);
	private native void SetTTSClass(IThirdPartyTTSEngineListener.NativeAdapter tts_engine, EThirdPartyTTSEngineListenerSpeakMode speak_mode);

// cxx_pub
// {
	public native boolean isSameAs(DynamicGuidance other);
// } cxx_pub

	// JNI
	private static native void initIDs();
	static { initIDs(); }
};
