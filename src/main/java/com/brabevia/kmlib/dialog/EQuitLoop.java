/*
 * Unchecked exception type holding one mutable static int that every instance shares.
 */
package com.brabevia.kmlib.dialog;

public class EQuitLoop extends RuntimeException {
	public static int id;

}
