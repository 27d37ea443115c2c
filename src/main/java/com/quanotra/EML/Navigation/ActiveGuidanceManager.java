package com.quanotra.EML.Navigation;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Location;
import com.quanotra.mutable.MutableBoolean;
import com.quanotra.mutable.MutableEnum;
import com.quanotra.mutable.MutableLong;
import com.quanotra.mutable.MutableShort;

import java.util.List;

/**
 * Wrapper over the native active guidance object. equals is not overridden, so use isSameAs to
 * compare the native objects. Callers can only obtain instances, never create them, because the
 * only constructor is private.
 */
public final class ActiveGuidanceManager
{
	/**
	 * Configuration values with public fields. The public constructor serves Java callers. The
	 * private (Void, int) constructor cannot be called from outside this class.
	 */
	public static final class Config
	{
		public float			mVisibleBOTTime;						///< The amount of time ahead that a via subpoint becomes visible.
		public float			mMinBOTTime;							///< The amount of time ahead that a via subpoint becomes eligible for selection.
		public float			mFailedBOTDelay;						///< The amount of time after a BOT request has failed that a new request may be made.
		public long			mMaxSignpostDisplayDistance;			///< The maximum distance ahead of the vehicle at which a signpost is allowed to appear.
		public long			mMinTrafficDetourLegTime;				///< The minimum amount of time that a leg must take to traverse before a more efficient trafffic detour is considered.
		public long			mMinTrafficImpactOnLeg;					///< The minimum amount of impact a traffic event must have on a leg before a more efficient trafffic detour is considered.
		public long			mMinTrafficImprovementOnLeg;			///< The minimum amount of improvement to a leg traversal time required by a traffic detour before it is considered.
		public long			mMinTrafficDetourTimeDifferenceBetter;	///< The minimum difference in time between the original traffic detour and a new one for the new one to be offered.
		public long			mMaxUnforcedBOTCount;					///< The number of unforced BOT requests that are allowed on one (1) trip.
		public float			mUTurnTimeAllowance;					///< The threshold amount of time that the driver can be behind for an U-turn to be invoked rather than front end avoidance.
		public float			mRecalculateRouteInterval;				///< The amount of the time that a vehicle may spend on the wrong route before a recalculation is requested.
		public float			mFailedTrafficDetourDelay;				///< The amount of time after a traffic detour request has failed that a new request may be made.
		public boolean		mCalculateTrafficDetours;
		public boolean		mAutoRegisterTrafficDetours;
		public boolean		mRecalculateRouteOnError;
		public boolean		mActiveGuidanceAllowed;

	// java_public
	// {
		public Config()
		{
			nativeConstructor();
		}
	// } java_public

	// java_private
	// {
		private Config(Void dummyVar, int dataPtr)
		{
			// dummyVar can only be null, since Void has no instances. It exists only to give this
			// constructor a signature distinct from the no-argument one.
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
	};

	/**
	 * A reference-counted guidance snapshot. Callers can create one with new, and it is passed to
	 * update or getGuidanceInfo on the manager.
	 */
	public static final class GuidanceInfo implements ReferenceCountable
	{
	// java_public
	// {
		public GuidanceInfo()
		{
			nativeConstructor();
		}
	// } java_public

	// java_private
	// {
		private GuidanceInfo(int nativeID) { mNativeID = nativeID; }
		/**
		 * The field is cleared only after checkRelease returns, so checkRelease still runs while
		 * the handle is set.
		 */
		@Override protected void finalize() { checkRelease(); mNativeID = 0; }
		private int mNativeID;
	// } java_private
	// cxx_priv
	// {
		private native void nativeConstructor();
		private native void checkRelease();
	// } cxx_priv
	
	// properties
	// {
		public native List<Location> getOrigDestinations();
		public native List<Location> getOrigDestinations(long destRef);
		public native long getInstructionCount();
		public native long getInstructionCount(boolean bIncludeHidden);
		public native long getDestinationCount();
		public native long getNextInstructionIx();
		public native long getNextInstructionIx(boolean bIncludeHidden);
		public native long getNextDestinationIx();
		public native long getNextHiddenDestinationIx();
		public native GuidanceInstruction getInstruction(long nInstructionIx);
		public native GuidanceInstruction getInstruction(long nInstructionIx, boolean bIncludeHidden);
		public native Location getDestination(long nDestinationIx);
		public native List<Location> getDestinations();
		public native List<Location> getDestinations(long destRef);
		/**
		 * The return type is the outer ActiveGuidanceManager.State, the same enum that the
		 * manager's own getState returns.
		 */
		public native State getState();
		public native RouteResult getRouteResult();
		public native Guidance.ManeuverMnemonics getManeuverMnemonics();
		public native JunctionViewInfo getJunctionViewInfo();
		public native void highlightInstruction(int index);
		public native void highlightInstruction(int index, boolean on);
		public native boolean hasUpcomingAJV();
		/**
		 * These getters return void, so their results come back only through the Mutable holders
		 * passed in.
		 */
		public native void getTimeToNextAlert(MutableLong nSecsToNextAlert);
		public native void getTimeToNextAlert(MutableLong nSecsToNextAlert, MutableEnum alertType);
		public native void getTimeAndDistanceToInstruction(long nInstructionIx, MutableLong pnSecs);
		public native void getTimeAndDistanceToInstruction(long nInstructionIx, MutableLong pnSecs, MutableLong pnMetres);
		public native void getTimeAndDistanceToInstruction(long nInstructionIx, MutableLong pnSecs, MutableLong pnMetres, boolean bIncludeHidden);
		public native void getTimeAndDistanceToNextDestination(MutableLong pnSecs);
		public native void getTimeAndDistanceToNextDestination(MutableLong pnSecs, MutableLong pnMetres);
		public native void getTimeAndDistanceToEnd(MutableLong pnSecs);
		public native void getTimeAndDistanceToEnd(MutableLong pnSecs, MutableLong pnMetres);
		public native SignsInfo getSignsInfo();
		public native String getMileMarkerName();
		/**
		 * Returns a long and also writes a flag into the supplied MutableBoolean.
		 */
		public native long getTrafficDelayToNextDest(MutableBoolean bTrafficDelay);
		/**
		 * sameResultAs and isSameAs are two distinct native comparisons, and neither one is
		 * equals.
		 */
		public native boolean sameResultAs(GuidanceInfo currRes);
		public native boolean isSameAs(GuidanceInfo other);
	// } properties
	// methods
	// {
		public native void reset(State calcState, RouteResult route);
	// } methods
	// ref_count
	// {
		@Override public native void retain();
		/**
		 * Pairs with retain. Note that finalize calls checkRelease, not release.
		 */
		@Override public native void release();
		@Override public native void logRefCount();
		// JNI
		private static native void initIDs();
		static { initIDs(); }
	// } ref_count
	};

	/**
	 * Moving or inserting constants changes their ordinal() values, so any mapping by ordinal
	 * follows this order.
	 */
	public static enum State
	{
		STATE_INACTIVE,
		STATE_CALCULATING,
		STATE_PAUSED,
		STATE_NORMAL,
		STATE_VIA_POINT_REACHED,
		STATE_DESTINATION_REACHED,
		STATE_LOCATION_UNKNOWN,
		STATE_UTURN_REQUIRED,
		STATE_LEFT_ROUTE,
		STATE_BACK_ON_TRACK,
		STATE_TRAFFIC_DETOUR
	};

	/**
	 * This private constructor is the only constructor, and nothing in this class calls it.
	 */
	private ActiveGuidanceManager(int nativeID) { mNativeID = nativeID; }
	private int mNativeID;

	// properties
	// {
		public native RouteDirector getActive();
		public native Config getConfig();
		public native State getState();
	// } properties
	// methods
	// {
		public native void setActive(RouteDirector registered);
		public native boolean IsOnPredefinedRoute();
		public native void setConfig(Config config);
		public native void setSpeakLandmark(boolean enabled);
		public native void setSpeakRoadName(boolean enabled);
		public native void setShowGeneratedJunctionViews(boolean enabled);
		public native void setShowArchiveJunctionViews(boolean enabled);
		public native void update();
		/**
		 * The no-argument update and this form are separate native entries.
		 */
		public native void update(GuidanceInfo guidanceInfo);
		public native void getGuidanceInfo(GuidanceInfo guidanceInfo);
		public native RouteExclusion calculateDistanceExclusion(long range);
		public native RouteDirector startRecalcWithPrefs(RouteUserPreferences prefs);
		public native RouteDirector startRecalcWithPrefs(RouteUserPreferences prefs, short currents);
		public native void pause();
		public native void resume();
		public native DynamicGuidance.RepeatInstructionResult repeatLastVoiceInstruction();
		public native boolean canSkipNextDestination();
		public native RouteDirector skipNextDestination();
		public native boolean acceptTrafficDetour();
		public native boolean rejectTrafficDetour();
		public native void setTrafficSettings(boolean autoRegister, boolean calculateDetours);
		public native RouteResult getTrafficDetour();
		/**
		 * The boolean result and the progress value written into pProgress are separate outputs.
		 */
		public native boolean getProgress(MutableShort pProgress);
		public native RouteDirector getTrafficAlongLeg(List<TrafficEvent> trafficEvents);
		public native RouteDirector getTrafficAlongLeg(List<TrafficEvent> trafficEvents, List<java.lang.Long> impactingEvents);
		/**
		 * Each longer overload adds one more output or holder argument to the shorter form. All of
		 * them are separate native entries.
		 */
		public native RouteDirector getTrafficAlongLeg(List<TrafficEvent> trafficEvents, List<java.lang.Long> impactingEvents, List<java.lang.Float> timesOnLeg);
		public native RouteDirector getTrafficAlongLeg(List<TrafficEvent> trafficEvents, List<java.lang.Long> impactingEvents, List<java.lang.Float> timesOnLeg, MutableLong nTrafficTicksAlongLeg);
		public native void addRouteExclusion(long fromLeg);
		public native void addRouteManeuverExclusion(long fromManeuver);
		public native void addRouteManeuverExclusion(long fromManeuver, boolean forward);
		public native void addRouteManeuverExclusion(long fromManeuver, boolean forward, boolean includeFirstLeg);
		public native void SetDynamicGuidanceArrivalThresholds(DynamicGuidanceRuntimeParameters.ArrivalThreshholds arrivalThreshholds);
		public native RouteDirector getMergedTrafficAlongLeg(List<TrafficEvent> trafficEvents);
		public native RouteDirector getMergedTrafficAlongLeg(List<TrafficEvent> trafficEvents, List<java.lang.Long> impactingEvents);
		public native RouteDirector getMergedTrafficAlongLeg(List<TrafficEvent> trafficEvents, List<java.lang.Long> impactingEvents, List<java.lang.Float> timesOnLeg);
		public native RouteDirector getMergedTrafficAlongLeg(List<TrafficEvent> trafficEvents, List<java.lang.Long> impactingEvents, List<java.lang.Float> timesOnLeg, MutableLong nTrafficTicksAlongLeg);
		public native boolean isDynamicGuidanceActive();
// } methods
	public void addListener(IActiveGuidanceListener listener) { addListener(listener.getNativeAdapter()); }
	/**
	 * addListener hands over the adapter from getNativeAdapter. A null listener throws
	 * NullPointerException before this call.
	 */
	private native void addListener(IActiveGuidanceListener.NativeAdapter nativeAdapter);

	/**
	 * removeListener calls getNativeAdapter again. Removal matches the earlier registration only
	 * if the same listener yields the same adapter.
	 */
	public void removeListener(IActiveGuidanceListener listener) { removeListener(listener.getNativeAdapter()); }
	private native void removeListener(IActiveGuidanceListener.NativeAdapter nativeAdapter);

// cxx_pub
// {
	public native boolean isSameAs(ActiveGuidanceManager other);
// } cxx_pub

	// JNI
	private static native void initIDs();
	static { initIDs(); }
};
