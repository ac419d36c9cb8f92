/*
 * Checked exception that stores just a message, with a fixed serialVersionUID.
 */
package com.brabevia.kmlib.exception;

public class WriteException extends Exception{
	private static final long serialVersionUID = -1280719536545048535L;
	public WriteException(String msg) {
		super(msg);
	}
	
}
