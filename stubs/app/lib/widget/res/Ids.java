// Stand-in for the lib.widget resource tables (not served by the registry): the picker row's view ids.
package lib.widget.res;

import com.brabevia.kmeditor.R;

public class Ids {
    public static final int picker_recycler_item_icon = R.id.picker_recycler_item_icon;
    public static final int picker_recycler_item_name = R.id.picker_recycler_item_name;
    public static final int picker_recycler_item_desc = R.id.picker_recycler_item_desc;
    public static final int picker_recycler_item_select = R.id.picker_recycler_item_select;
}
