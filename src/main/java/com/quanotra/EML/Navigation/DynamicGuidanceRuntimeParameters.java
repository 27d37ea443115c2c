package com.quanotra.EML.Navigation;

public class DynamicGuidanceRuntimeParameters
{
	/**
	 * Passed to ActiveGuidanceManager.SetDynamicGuidanceArrivalThresholds. The public constructor
	 * is for Java callers. The private one takes a Void that can only be null.
	 */
	public static final class ArrivalThreshholds
	{
	// java_public
	// {
		public ArrivalThreshholds()
		{
			nativeConstructor();
		}
	// } java_public

	// java_private
	// {
		private ArrivalThreshholds(Void dummyVar, int dataPtr)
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
	
		/**
		 * None of these fields states its unit.
		 */
		public long		MinArrivalDuration;			//!< The minimum time spent in the tolerance to arrive to the point.
		public long		MaxArrivalDrivingSpeed;
		public int		arrivalThreshold;			//!< Distance tolerance to arrive to the destination.
		public int		pedArrivalThreshold;		//!< Distance tolerance to arrive to the destination.
		public boolean	trailWayPointArrivalSpecialLogicFlag;
	};
};
