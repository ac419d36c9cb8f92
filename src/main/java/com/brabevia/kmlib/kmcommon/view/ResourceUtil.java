/*
 * Looks up drawables and strings by resource id through KMContext's application context, returning
 * null instead of throwing on any failure.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public abstract class ResourceUtil {
    public static Drawable getDrawable(int id) {
        try {
            return ContextCompat.getDrawable(KMContext.getApplicationContext(), id);
        } catch (Throwable e) {
        }
        // Any failure, such as an unknown id, ends here.
        return null;
    }

    public static String getString(int id) {
        try {
            return KMContext.getApplicationContext().getResources().getString(id);
        } catch (Throwable e) {
        }
        return null;
    }
}
