package com.cm.cmt;

import com.cm.jni.CMTHybrid.CMTHybrid;

/**
 * CMT error handler class
 */
public class ErrorHandler {
	/**
	 * Push error callback for device
	 * @param device - device instance
	 * @param errorCode - constant error type
	 * @param errorListener - listener
	 */
	public static void pushListener (DeviceInstance device, String errorCode, ErrorListener errorListener) {
		// The error name is turned into its native constant before registering. A null device
		// throws NullPointerException here.
		CMTHybrid.CMT_errorPushCallback(device.getDeviceHandle(), CMTHybrid.CMT_constantGet(errorCode), errorListener);
	}
	
	/**
	 * Remove error callback for device
	 * @param device - device instance
	 * @param errorCode - constant error type
	 */
	public static void popListener(DeviceInstance device, String errorCode) {
		// Uses the same name-to-constant lookup as pushListener.
		CMTHybrid.CMT_errorPopCallback(device.getDeviceHandle(), CMTHybrid.CMT_constantGet(errorCode));
	}
	
	/**
	 * Remove all error callbacks
	 * @param device - device instance
	 */
	public static void clearAllListeners(DeviceInstance device) {
		// Applies to every error type for this device.
		CMTHybrid.CMT_errorClearAllCallbacks(device.getDeviceHandle());
	}
}
