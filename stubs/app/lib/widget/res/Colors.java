// Stand-in for the lib.widget resource tables (not served by the registry): the picker's divider colour.
package lib.widget.res;

import com.brabevia.kmeditor.R;

public class Colors {
    public static final int line_gray = R.color.line_gray;
}
