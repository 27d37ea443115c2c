/*
 * Checked exception whose only state is the detail message, so callers must catch or declare it.
 */
package com.quarerex.mapsafe.api.exception;

/**
 * attempting to simultaneously change committed object 
 * 
 */
public class IllegalConcurrentAccessException extends Exception {
    
    /**
     * A fixed serialization id keeps serialized instances compatible.
     */
    private static final long serialVersionUID = 4784615053435383003L;

    public IllegalConcurrentAccessException(String detailMessage) {
        super(detailMessage);
    }
    
}
