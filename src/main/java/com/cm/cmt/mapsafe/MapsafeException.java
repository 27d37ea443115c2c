package com.cm.cmt.mapsafe;

/**
 * Exception class for errors occurred in Mapsafe module.
 */
public class MapsafeException extends Exception {
	
	/**
	 * Unspecified error
	 */
	public static final int NOT_IMPLEMENTED = 0;
	
	/**
	 * Error initializing Mapsafe module resources.
	 */
	public static final int INITIALIZATION_ERROR = 1;
	
	/**
	 * Error in Mapsafe object state machine.
	 */
	public static final int MAPSAFE_STATE_ERROR = 2;
	
	/**
	 * Meant to hold one of the constants above, but the constructor stores any int unchanged.
	 */
	private int errorCode;
	
    /** Needed by Java */
	private static final long serialVersionUID = 1L;
	
	/**
	 * @param errorCode Error code of the Mapsafe module
	 */
	public MapsafeException(int errorCode) {
		
		this.errorCode = errorCode;
	}
	
	/**
	 * @return Error code of the Mapsafe module.
	 */
	public int getErrorCode() {
		
		return errorCode;
	}
}
