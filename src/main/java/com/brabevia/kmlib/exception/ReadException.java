/*
 * Checked exception with a fixed serialVersionUID and a single message constructor.
 */
package com.brabevia.kmlib.exception;

public class ReadException extends Exception{
	private static final long serialVersionUID = 4128462289707623332L;
	public ReadException(String msg) {
		super(msg);
	}

}
