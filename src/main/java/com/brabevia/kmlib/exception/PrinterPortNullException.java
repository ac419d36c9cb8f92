/*
 * Checked exception with a fixed serialVersionUID, built only from a message string.
 */
package com.brabevia.kmlib.exception;

public class PrinterPortNullException extends Exception{
	private static final long serialVersionUID = 2186137760317816997L;
	public PrinterPortNullException(String msg) {
		super(msg);
	}
}
