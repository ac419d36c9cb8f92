/*
 * Logger that forwards info messages to Android's Log.i and returns its result.
 */
package com.brabevia.kmeditor.touch.log;

import android.util.Log;

public class DefaultLogger implements Logger {
    @Override
    public int info(String tag, String message) {
        return Log.i(tag, message);
    }
}
