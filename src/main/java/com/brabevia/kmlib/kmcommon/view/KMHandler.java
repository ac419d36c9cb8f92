/*
 * Lazily creates one Handler on the main looper and returns it afterwards, so posted work runs on
 * the UI thread.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.os.Handler;
import android.os.Looper;

public abstract class KMHandler {

    protected static Handler mainHandler;

    /**
     * Synchronized so that two threads making the first call cannot each create a handler.
     */
    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        return mainHandler;
    }

}
