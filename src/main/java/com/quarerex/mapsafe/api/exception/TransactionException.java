/*
 * Checked exception holding only a message, with no wrapped cause.
 */
package com.quarerex.mapsafe.api.exception;

public class TransactionException extends Exception {
	
	private static final long serialVersionUID = 6404925342642754292L;

	public TransactionException(String message) {
		super(message);
	}
	
}
