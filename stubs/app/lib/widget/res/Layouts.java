// Stand-in for the lib.widget resource tables (not served by the registry): the picker row layout, shipped in the app's res.
package lib.widget.res;

import com.brabevia.kmeditor.R;

public class Layouts {
    public static final int recycler_item_file_picker = R.layout.recycler_item_file_picker;
}
