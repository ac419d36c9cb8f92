/*
 * Constructs a loader from an Android context; the shorter constructor supplies default connect
 * and read timeouts.
 */
package loader;

import android.content.Context;

public class Loader implements Loadable {
    public Loader(Context context) {

        this(context, 5000, 20000);
    }

    public Loader(Context context, int connectTimeout, int readTimeout) {
        context.getApplicationContext();
    }
}
