/*
 * Checked exception that carries only a message, handed straight to Exception.
 */
package com.brabevia.kmlib.exception;

public class NoFindPrintTypeException extends Exception{
	public NoFindPrintTypeException(String msg) {
		super(msg);
	}
}
