/*
 * Checked exception whose only state is the message passed to its single constructor.
 */
package com.quarerex.mapsafe.api.exception;

/**
 * if token validation fails
 * 
 */
public class TokenRevokedException extends Exception {

	private static final long serialVersionUID = -5144648238596660777L;

	public TokenRevokedException(String detailMessage) {
		super(detailMessage);
	}

}
