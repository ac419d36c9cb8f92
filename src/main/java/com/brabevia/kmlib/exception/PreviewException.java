/*
 * Unchecked exception with one mutable static int shared across all instances.
 */
package com.brabevia.kmlib.exception;

public class PreviewException extends RuntimeException {
	public static int id;

}
