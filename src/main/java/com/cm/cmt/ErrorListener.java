package com.cm.cmt;

/**
 * Receives the error name as a string, not DeviceException's numeric code.
 */
public interface ErrorListener {
	/**
	 * Called when error occurs
	 * @param errorCode - error code
	 */
	void onError(String errorCode);
}
