/*
 * Checked exception with a fixed serialVersionUID and a message-only constructor.
 */
package com.brabevia.kmlib.exception;

public class ParameterErrorException extends Exception{

	private static final long serialVersionUID = 6195573993395069130L;
	public ParameterErrorException(String msg) {
		super(msg);
	}

}
