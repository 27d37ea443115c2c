package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.NetworkAdministrator.NetworkMetric;

import java.util.List;

/**
 * Java handle to the engine's traffic manager, as returned by Engine.getTrafficManager.
 */
public final class TrafficManager
{
	/**
	 * Outcome of update(). Values cross into native code by ordinal.
	 */
	public static enum UpdateStatus
	{
		TRAFFIC_UPDATE_SUCCESS,
		TRAFFIC_UPDATE_NO_COMMUNICATION,
		TRAFFIC_UPDATE_ERROR
	};

	private TrafficManager(int nativeID) { mNativeID = nativeID; }
	private int mNativeID;

	/**
	 * The manager keeps its own reference to provider.
	 */
	public native void addProvider(TrafficProvider provider);
	public native void setEnabled(boolean enabled);
	/**
	 * Traffic is fetched only over networks of these types.
	 */
	public native void setAllowedNetworkTypes(List<NetworkMetric.NetworkType> allowedTypes);
	/**
	 * Fetches traffic around position; blocks until done or cancelled by cancelUpdate.
	 */
	public native UpdateStatus update(GeographicCoord position);
	public native void cancelUpdate();
	public native void onSuspend();
	public native void onResume();

	// JNI
	private static native void initIDs();
	static { initIDs(); }
}
