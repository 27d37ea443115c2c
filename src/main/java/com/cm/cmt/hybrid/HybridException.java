package com.cm.cmt.hybrid;

/**
 * Hybrid exception
 *
 */
public class HybridException extends Exception {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Error codes
	 */
	public static final int 
		NOT_IMPLEMENTED = 0,
		INITIALIZATION_ERROR = 1,
		HYBRID_STATE_ERROR = 2,
		SYNC_STATE_ERROR = 3;
	
	private int errorCode;
	
	/**
	 * Constructor
	 * @param code - error code
	 */
	public HybridException(int code) {
		// Any int is accepted, not just the constants above. getMessage returns null, so callers
		// must read getErrorCode.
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
