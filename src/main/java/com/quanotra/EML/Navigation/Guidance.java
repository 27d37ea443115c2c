package com.quanotra.EML.Navigation;

public class Guidance
{
	/**
	 * Each comment in this enum sits below the constant it describes, not above it.
	 */
	public static enum AudibleManeuverAlertType
	{
		MANEUVER_ALERT_NONE,
		// Guidance will not announce upcoming maneuvers.
		MANEUVER_ALERT_GENERAL,
		// Guidance will always announce the imminent maneuver command, such as turn left in 1000 feet.
		MANEUVER_ALERT_SUMMARY
		// Guidance will provide a maneuver summary prompt prior to a major maneuver.
	};

	/**
	 * Returned by GuidanceInfo.getManeuverMnemonics. The two flags are independent public fields.
	 */
	public static final class ManeuverMnemonics
	{
	// java_public
	// {
		public ManeuverMnemonics()
		{
			nativeConstructor();
		}
	// } java_public

	// java_private
	// {
		private ManeuverMnemonics(Void dummyVar, int dataPtr)
		{
			nativeConstructor(dummyVar, dataPtr);
		}
	// } java_private
	// cxx_priv
	// {
		private native void nativeConstructor();
		private native void nativeConstructor(Void dummyVar, int dataPtr);
	// } cxx_priv

		// JNI
		private static native void initIDs();
		static { initIDs(); }

		public boolean mIsFromMnemonicOSMTracks;	///< If true, the name of the road is an actual mnemonic from OSM tracks.
		/**
		 * This is a separate flag from mIsFromMnemonicOSMTracks, and it has no comment of its own.
		 */
		public boolean mIsToMnemonicOSMTracks;
	};
};
