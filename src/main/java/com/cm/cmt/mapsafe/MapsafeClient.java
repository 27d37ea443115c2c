package com.cm.cmt.mapsafe;

import com.cm.cmt.DeviceInstance;
import com.cm.jni.CMTHybrid.CMTHybrid;
import com.cm.jni.CMTHybrid.CMT_Mapsafe;

/**
 * Objects of this class give access to CMT Mapsafe module.
 */
public class MapsafeClient {

	/**
	 * CMT Mapsafe handle.
	 */
	private CMT_Mapsafe mapsafeHandle;

	/**
	 * MapsafeClient object is a public API to Mapsafe NDK module.
	 * @param device Device on behalf of which mapsafe is created
	 * @param mapLibraryPath A path to CMT map metadata.
	 * @param cacheLocation A path to folder with CMT map cache.
	 * @param developerUserId String identifying developer user.
	 */
	public MapsafeClient(DeviceInstance device, String mapLibraryPath,
			String cacheLocation, String developerUserId)
			throws MapsafeException {
		
		// The native call returns null when the module cannot be created, and the constructor then
		// throws, so every constructed client starts with a handle.
		mapsafeHandle = CMTHybrid.CMT_mapsafeNew(device.getDeviceHandle(),
				mapLibraryPath, cacheLocation, developerUserId);
		
		if (mapsafeHandle == null)
			throw new MapsafeException(MapsafeException.INITIALIZATION_ERROR);
	}
	
	/**
	 * @return CMTHybrid handle of Mapsafe module.
	 */
	public CMT_Mapsafe getMapsafeHandle() {
		// Returns null once deinitialize has run.
		return mapsafeHandle;
	}
	
	/**
	 * Does nothing.
	 */
	public void initialize() throws MapsafeException {
	}
	
	/**
	 * Deinitializes Mapsafe module. If your client uses Unified module,
	 * deinitialize the Unified first.
	 */
	public void deinitialize() throws MapsafeException {
		
		if (mapsafeHandle == null)
			throw new MapsafeException(MapsafeException.MAPSAFE_STATE_ERROR);
		
		CMTHybrid.CMT_mapsafeFree(mapsafeHandle);
		// Clearing the handle makes a second deinitialize throw MAPSAFE_STATE_ERROR instead of
		// freeing the same handle again.
		mapsafeHandle = null;
	}
}
