package com.quarerex.mapsafe.api.exception;

/**
 * exception thrown when communication with the server fails
 * 
 */
public class ServerCommunicationException extends Exception {
    
	private static final long serialVersionUID = -5183551234822759467L;

	/**
	 * The response text becomes the detail message.
	 */
	public ServerCommunicationException(String response) {
        super(response);
    }
    
    /**
     * With a non-null cause, getMessage returns the cause's toString().
     */
    public ServerCommunicationException(Throwable cause) {
        super(cause);
    }
    
}
