/*
 * Checked exception carrying only a caller-supplied detail message, later returned by getMessage.
 */
package com.quarerex.mapsafe.api.exception;

public class NoCredentialsException extends Exception {
    
    private static final long serialVersionUID = -2762183421139250508L;

    public NoCredentialsException(String detailMessage) {
        super(detailMessage);
    }
    
}
