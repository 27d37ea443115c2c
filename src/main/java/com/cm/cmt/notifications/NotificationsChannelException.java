package com.cm.cmt.notifications;

/**
 * Exception class for exception thrown by NotificationsChannel objects.
 */
public class NotificationsChannelException extends Exception {

	/**
	 * Notification channel cannot be created.
	 */
	public static final int CANT_OPEN_CHANNEL = 1;
	
	/**
	 * Notification channel is broken.
	 */
	public static final int CHANNEL_BROKEN = 2;
	
	/**
	 * Notification channel cannot get started, as it is already working.
	 */
	public static final int ALREADY_RUNNING = 3;

	/**
	 * Needed by Java runtime.
	 */
	private static final long serialVersionUID = -3794609804687561484L;
	
	/**
	 * Error code.
	 */
	private int _errorCode;
	
	/**
	 * @param errorCode Error code.
	 */
	public NotificationsChannelException(int errorCode) {
		// Holds one of the three constants above. Codes start at 1, and unlike the Mapsafe and
		// Unified exceptions there is no 0 code.
		_errorCode = errorCode;
	}
	
	/**
	 * @return Error code
	 */
	public int getErrorCode() {
		return _errorCode;
	}
}
