/*
 * Reference-counted Java handle to a native route calculation, exposing destinations, preference
 * presets, exclusions, calculation control and RouteResult access as native calls. Many members
 * come in pairs, one with a Routing.CalcType argument and one without. Presets are addressed by
 * short index and destinations by long index. The Java object keeps only mNativeID, and retain and
 * release are native. Listeners cross into native code as their NativeAdapter.
 */
package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Location;

import java.util.List;
import java.util.Set;

public final class RouteDirector implements ReferenceCountable
{
	/**
	 * Returned by getCalcState, with or without a CalcType.
	 */
	public static enum CalcState
	{
		CALC_STATE_INITIAL,
		CALC_STATE_CALCULATING,
		CALC_STATE_FINISHED,
		CALC_STATE_CANCELLED
	};

	/**
	 * Private, so a wrapper only ever wraps an ID handed to it; there is no Java-side way to start
	 * a new director.
	 */
	private RouteDirector(int nativeID) { mNativeID = nativeID; }
	/**
	 * checkRelease runs while mNativeID is still set, and the ID is zeroed only afterwards, so the
	 * native call can still find its object.
	 */
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	/**
	 * Only instance field, so the native methods have no other Java-side state to locate their
	 * target.
	 */
	private int mNativeID;

	// properties
	// {
		public native boolean isInPedestrianMode();
		public native boolean isInPedestrianMode(Routing.CalcType calcType);
		public native Location getDestination(long nIx);
		public native Location getDestination(long nIx, Routing.CalcType calcType);
		public native List<Location> getDestinations(boolean bIncludeHidden);
		public native List<Location> getDestinations(boolean bIncludeHidden, Routing.CalcType calcType);
		public native long getNumDestinations();
		public native long getNumDestinations(Routing.CalcType calcType);
		public native RouteUserPreferencesVector getPrefs();
		public native RouteUserPreferencesVector getPrefs(Routing.CalcType calcType);
		public native short getPresetCount();
		public native short getPresetCount(Routing.CalcType calcType);
		public native short getExpeditedPresetIdx();
		public native short getExpeditedPresetIdx(Routing.CalcType calcType);
		public native short getProgress();
		public native short getProgress(Routing.CalcType calcType);
		public native short getPresetProgress();
		/**
		 * The index is a short, as are the preset indexes used throughout this class.
		 */
		public native short getPresetProgress(short index);
		public native short getPresetProgress(short index, Routing.CalcType calcType);
		public native Routing.CalcError getCalcError();
		/**
		 * presetIx picks which preset's error is returned; the no-argument form takes none.
		 */
		public native Routing.CalcError getCalcError(short presetIx);
		public native Routing.CalcError getCalcError(short presetIx, Routing.CalcType calcType);
		/**
		 * Unlike getCalcError, there is no overload without a preset index.
		 */
		public native Set<Routing.CalcWarning> getCalcWarnings(short presetIdx);
		public native Set<Routing.CalcWarning> getCalcWarnings(short presetIdx, Routing.CalcType calcType);
		public native CalcState getCalcState();
		public native CalcState getCalcState(Routing.CalcType calcType);
		public native Set<RouteExclusion> getExclusions();
		public native Set<RouteExclusion> getExclusions(Routing.CalcType calcType);
	// } properties
	// methods
	// {
		@Override public native RouteDirector clone();
		public native void cancelAllCalculations();
		public native boolean isSameAs(RouteDirector other);
		public native boolean recalculate();
		/**
		 * Same as recalculate() but given a GPSLocation to use as the current position.
		 */
		public native boolean recalculate(GPSLocation currLoc);

		// RouteDirector methods
		public native boolean addDestination(Location dest);
		/**
		 * Same as addDestination above plus a long atPos.
		 */
		public native boolean addDestination(Location dest, long atPos);
		public native boolean removeDestination(long nIx);
		/**
		 * Both positions are long, matching the other destination indexes.
		 */
		public native boolean moveDestination(long fromIx, long toIx);
		public native boolean replaceDestination(long ix, Location replacement);
		public native boolean setDestinations(List<Location> destArray);
		/**
		 * The two-argument form also names a CalcType; the one-argument form takes none.
		 */
		public native void choosePreset(short presetIx);
		public native void choosePreset(short presetIx, Routing.CalcType calcType);
		public native void expeditePreset(short presetIx);
		public native void expeditePreset(short presetIx, Routing.CalcType calcType);
		public native boolean changePreferences(RouteUserPreferencesVector result);
		public native boolean changePreferences(RouteUserPreferencesVector result, short presetIx);
		public native void cancelCalculation();
		public native void cancelCalculation(Routing.CalcType calcType);
		public native void getResults(List<RouteResult> resultArray);
		public native void getResults(List<RouteResult> resultArray, Routing.CalcType calcType);
		public native RouteResult getResult();
		public native RouteResult getResult(short presetIx);
		public native RouteResult getResult(short presetIx, Routing.CalcType calcType);
		public native RouteResult getChosenResult();
		public native RouteResult getChosenResult(Routing.CalcType calcType);
		public native RouteResult getRegistered();
		public native boolean isWarningStateNotified(Routing.CalcWarning warning);
		public native void setWarningStateNotified(Routing.CalcWarning warning);
		public native void setWarningStateNotified(Routing.CalcWarning warning, boolean notified);
		public native boolean isWarningStateDismissed(Routing.CalcWarning warning);
		public native void setWarningStateDismissed(Routing.CalcWarning warning);
		public native void setWarningStateDismissed(Routing.CalcWarning warning, boolean dismissed);
		/**
		 * No shorter overload: preset index, CalcType, first-leg flag, leg list, direction flag
		 * and range must all be given.
		 */
		public native boolean addManeuverExclusionArray(short presetIx, Routing.CalcType calcType, boolean includeFirstLeg, List<Long> leglist, boolean back, long range);
		/**
		 * Each longer overload adds one argument: a RouteUserPreferencesVector, then a short route
		 * index.
		 */
		public native boolean fastForwardDests(long nIx);
		public native boolean fastForwardDests(long nIx, RouteUserPreferencesVector prefsVec);
		public native boolean fastForwardDests(long nIx, RouteUserPreferencesVector prefsVec, short routeIx);
		/**
		 * Each overload extends the previous by one argument: a GeographicCoord, then a list of
		 * fixed indexes, then a list of excluded ones.
		 */
		public native boolean optimiseDestinations();
		public native boolean optimiseDestinations(GeographicCoord nearGeo);
		public native boolean optimiseDestinations(GeographicCoord nearGeo, List<Long> fixed);
		public native boolean optimiseDestinations(GeographicCoord nearGeo, List<Long> fixed, List<Long> exclude);
		public native boolean addExclusion(RouteExclusion exclusion);
	// } methods
	public void setListener(IRouteDirectorListener listener) { setListener(listener.getNativeAdapter()); }
	/**
	 * Receives the adapter that the public setListener extracts from an IRouteDirectorListener.
	 */
	private native void setListener(IRouteDirectorListener.NativeAdapter nativeAdapter);
	/**
	 * Public and native, taking no listener, separate from the adapter overload above.
	 */
	public native void setListener();

	// JNI
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	/**
	 * retain, release and logRefCount fulfil ReferenceCountable natively, on the same native
	 * object that finalize checks through checkRelease.
	 */
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
};
