/*
 * Wraps a view's context in the theme overlay named by the materialThemeOverlay attribute,
 * resolved through the given default style attribute and resource. A theme set on the view itself
 * through android:theme or the app's theme attribute is then layered on top. When no overlay is
 * found, or the context already carries it, the context is returned unwrapped.
 */
package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class MaterialThemeOverlay {
    private static final int[] ANDROID_THEME_OVERLAY_ATTRS = {android.R.attr.theme, R.attr.theme};
    private static final int[] MATERIAL_THEME_OVERLAY_ATTR = {R.attr.materialThemeOverlay};

    private static int obtainAndroidThemeOverlayId(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, ANDROID_THEME_OVERLAY_ATTRS);
        int androidThemeId = array.getResourceId(0, /* def= */ 0);
        int appThemeId = array.getResourceId(1, /* def= */ 0);
        array.recycle();

        // android:theme wins over the app's theme attribute: with ids 0 and X the result is X, and
        // 0 means neither is set.
        return androidThemeId != 0 ? androidThemeId : appThemeId;
    }

    private static int obtainMaterialThemeOverlayId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array = context.obtainStyledAttributes(attrs, MATERIAL_THEME_OVERLAY_ATTR, defStyleAttr, defStyleRes);
        int materialThemeOverlayId = array.getResourceId(0, /* def= */ 0);
        array.recycle();
        return materialThemeOverlayId;
    }

    public static Context wrap(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int overlayId = obtainMaterialThemeOverlayId(context, attrs, defStyleAttr, defStyleRes);
        // An id of 0 can never match here, since the wrapper below is only made for a nonzero
        // overlay.
        boolean isAlreadyThemedContext = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == overlayId;
        if (overlayId != 0 && !isAlreadyThemedContext) {
            Context wrappedContext = new ContextThemeWrapper(context, overlayId);

            int themeId = obtainAndroidThemeOverlayId(context, attrs);
            if (themeId != 0) {
                // Passing true lets the view's own theme override values the overlay already set.
                wrappedContext.getTheme().applyStyle(themeId, true);
            }
            return wrappedContext;
        }
        return context;
    }
}
