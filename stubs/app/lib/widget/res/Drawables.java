// Stand-in for the lib.widget resource tables (not served by the registry): the picker's file and folder icons.
package lib.widget.res;

import com.brabevia.kmeditor.R;

public class Drawables {
    public static final int icon_file = R.drawable.icon_file;
    public static final int icon_folder = R.drawable.icon_folder;
}
