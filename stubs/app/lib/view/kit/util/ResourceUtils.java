// Stand-in for the lib.view.kit UI support library (not served by the registry): resource lookups.
package lib.view.kit.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class ResourceUtils {
    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }
}
