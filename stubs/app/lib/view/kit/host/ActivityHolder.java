// Stand-in for the lib.view.kit UI support library (not served by the registry): holds an Activity weakly.
package lib.view.kit.host;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ActivityHolder {
    protected final WeakReference<Activity> activityRef;

    public ActivityHolder(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }
}
