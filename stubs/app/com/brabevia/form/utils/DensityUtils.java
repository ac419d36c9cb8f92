// Stand-in for the SmartTable table library (not served by the registry; the app carries it under com.brabevia.form): dp to pixels.
package com.brabevia.form.utils;

import android.content.Context;

public class DensityUtils {
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
