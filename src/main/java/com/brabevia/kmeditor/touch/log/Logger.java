/*
 * Minimal logging contract; info returns an int result from the implementation.
 */
package com.brabevia.kmeditor.touch.log;

public interface Logger {

    public abstract int info(String tag, String message);

}
