package com.brabevia.kmlib.kmcommon.view;

import android.content.Context;

/**
 * The main activity, or the application context when none is open (KMContext.getMainOrAppContext).
 */
public abstract class ContextProvider extends KMContext {

    public static Context current() {
        return getMainOrAppContext();
    }
}
