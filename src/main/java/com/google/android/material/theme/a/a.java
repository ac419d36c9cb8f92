package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * Resolves the theme overlay a view should inflate with, given its attributes and default style.
 */
public class a {
    private static final int[] a = {android.R.attr.theme, R.attr.theme};
    private static final int[] b_3 = {R.attr.materialThemeOverlay};

    private static int a(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, a);
        int ta = array.getResourceId(0, /* def= */ 0);
        int tb = array.getResourceId(1, /* def= */ 0);
        array.recycle();

        // android:theme wins over the library theme attribute; 0 means neither is set.
        final int themeId = ta != 0 ? ta : tb;
        return themeId;
    }

    private static int b(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array = context.obtainStyledAttributes(attrs, b_3, defStyleAttr, defStyleRes);
        int ta = array.getResourceId(0, /* def= */ 0);
        array.recycle();
        final int overlayId = ta;
        return overlayId;
    }

    /**
     * Returns the context unchanged when no overlay is set or it already carries this overlay, so
     * repeated calls do not stack wrappers.
     */
    public static Context c(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int overlayId = b(context, attrs, defStyleAttr, defStyleRes);
        boolean isAlreadyThemedContext = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == overlayId;
        if (overlayId != 0 && !isAlreadyThemedContext) {
            Context wrappedContext = new ContextThemeWrapper(context, overlayId);

            int themeId = a(context, attrs);
            if (themeId != 0) {
                // With force set to true, the view's own theme overrides values the overlay set.
                wrappedContext.getTheme().applyStyle(themeId, true);
            }
            return wrappedContext;
        }
        return context;
    }
}
