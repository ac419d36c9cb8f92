/*
 * Static helpers that look up strings and drawables through the application context from
 * KMContext. They return null instead of throwing when the id is missing or no context is
 * available. The varargs getString formats args into the resource string.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.graphics.drawable.Drawable;

public abstract class KMResource {

    // /////////////////////////////////////////////////////////////////////////////////////
    // 获取资源的帮助方法
    public static String getString(int resId) {
        try {
            return KMContext.getApplicationContext().getResources().getString(resId);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getString(int resId, Object... args) {
        try {
            return KMContext.getApplicationContext().getResources().getString(resId, args);
        } catch (Throwable t) {
            return null;
        }
    }

    public static Drawable getDrawable(int resId) {
        try {
            return KMContext.getApplicationContext().getResources().getDrawable(resId);
        } catch (Throwable t) {
            return null;
        }
    }
}
