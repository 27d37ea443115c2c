package com.cm.cmt.unified;

/**
 * Exception class for errors occurred in Unified module. 
 *
 */
public class UnifiedException extends Exception {

	/** 
	 * Unspecified error
	 */
	public static final int NOT_IMPLEMENTED = 0;
	
	/**
	 * Error initializing Unified module resources.
	 */
	public static final int INITIALIZATION_ERROR = 1;
	
	/**
	 * Error in Unified object state machine.
	 */
	public static final int UNIFIED_STATE_ERROR = 2;
	
	/**
	 * Error in Search object state machine.
	 */
	public static final int SEARCH_STATE_ERROR = 3;
	
	/**
	 * Holds one of the four constants above; SEARCH_STATE_ERROR marks a null session or search
	 * handle. Codes 0 to 2 repeat MapsafeException's values.
	 */
	private int errorCode;
	
    /** Needed by Java */
	private static final long serialVersionUID = 1L;
	
	/**
	 * @param errorCode Error code of the Unified module
	 */
	public UnifiedException(int errorCode) {
		
		this.errorCode = errorCode;
	}
	
	/**
	 * @return Error code of the Unified module.
	 */
	public int getErrorCode() {
		
		return errorCode;
	}
}
