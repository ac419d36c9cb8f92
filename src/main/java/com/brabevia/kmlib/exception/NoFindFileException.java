/*
 * Checked exception whose only state is the message passed to Exception.
 */
package com.brabevia.kmlib.exception;

public class NoFindFileException extends Exception{
	public  NoFindFileException(String msg){
		super(msg);
	}
}
