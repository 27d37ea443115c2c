package com.cm.cmt;

/**
 * Device exception
 *
 */
public class DeviceException extends Exception {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Error codes
	 */
	public static final int 
		NOT_IMPLEMENTED = 0,
		INITIALIZATION_ERROR = 1,
		DEVICE_STATE_ERROR = 2;
	
	private int errorCode;
	
	/**
	 * Constructor
	 * @param code - error code
	 */
	public DeviceException(int code) {
		// No message is set, so getMessage returns null; read getErrorCode instead.
		errorCode = code;
	}
	
	/**
	 * Get the error code
	 * @return numerical error code
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
