/*
 * Builds a two-group expandable file list in which every header and row view is created once, in
 * the constructor, and then handed out unchanged by the adapter. The constructor takes a two-row
 * array of file entries. It inflates one header per group and one row per entry, and stores them
 * in parentht and rowht, keyed by group index and child index. The adapter reads counts and items
 * from generals and generalsTypes and returns these cached views. setCurrent marks a file by
 * fetching its cached rows through the adapter and switching their circle image between a white
 * and a teal drawable.
 */
package com.brabevia.kmeditor.datasrc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

import java.util.Hashtable;
import java.util.Map;

public class ImportExpandableListView {
    Context _context = null;
    String[] generalsTypes = {};
    /**
     * Row i holds the file entries of group i, each read as a map with fileName, filePath,
     * lastModified and fileSize keys; the constructor replaces this with its argument.
     */
    public Object[][] generals = new Object[2][];

    Hashtable<Object, LinearLayout> parentht = new Hashtable<Object, LinearLayout>();
    /**
     * Maps a group index to a table of child index to row layout; values are stored as Object, so
     * getChildView casts them back.
     */
    Hashtable<Object, Object> rowht = new Hashtable<Object, Object>();
    public ExpandableListAdapter adapter = new BaseExpandableListAdapter() {
        @Override
        public Object getChild(int arg0, int arg1) {
            return generals[arg0][arg1];
        }

        @Override
        public long getChildId(int arg0, int arg1) {
            return arg1;
        }

        @Override
        public View getChildView(int arg0, int arg1, boolean arg2, View arg3,
                                 ViewGroup arg4) {
            // Returns the view built in the constructor for this position and ignores the recycled
            // arg3, so each position always shows the same instance; a child index with no built
            // row gives null.
            Hashtable<Object, LinearLayout> row = (Hashtable<Object, LinearLayout>) rowht.get(arg0);
            return row.get(arg1);
        }

        @Override
        public int getChildrenCount(int arg0) {
            return generals[arg0].length;
        }

        @Override
        public Object getGroup(int arg0) {
            return generalsTypes[arg0];
        }

        @Override
        public int getGroupCount() {
            return generalsTypes.length;
        }

        @Override
        public long getGroupId(int arg0) {
            return arg0;
        }

        @Override
        public View getGroupView(int arg0, boolean arg1, View arg2,
                                 ViewGroup arg3) {
            LinearLayout parentLayout = parentht.get(arg0);
            return parentLayout;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

    };

    public ImportExpandableListView(Context context, Object[][] generalarr) {
        this.generals = generalarr;
        _context = context;

        // There are exactly two groups, so generalarr must supply at least two rows or the loop
        // below fails with an index error.
        generalsTypes = new String[]{context.getString(R.string.main_app_name), context.getString(R.string.sd_card2)};
        for (int i = 0; i < generalsTypes.length; i++) {
            LinearLayout parentLayout = new LinearLayout(_context);
            parentLayout.setOrientation(LinearLayout.HORIZONTAL);

            View parentV = LayoutInflater.from(_context).inflate(
                    R.layout.export_contentwindow_parent, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The same params object is reused for every child row built below.
            parentV.setLayoutParams(lp);
            parentLayout.addView(parentV);

            TextView mainlabelTextView = (TextView) parentV
                    .findViewById(R.id.textView1);
            mainlabelTextView.setText(generalsTypes[i]);

            TextView xxgTextView = (TextView) parentV
                    .findViewById(R.id.textView2);

            // Each group gets a fixed subtitle; only indexes 0 and 1 are handled, matching the two
            // labels above.
            if (i == 0) {
                xxgTextView.setText("E维护数据文件");
            } else if (i == 1) {
                xxgTextView.setText("SD卡文件");
            }
            parentht.put(i, parentLayout);

            Hashtable<Object, LinearLayout> childlins = new Hashtable<Object, LinearLayout>();
            for (int j = 0; j < generalarr[i].length; j++) {
                // Unchecked cast: every entry must be a Map<String, String>, and a missing key
                // passes null to setText.
                Map<String, String> itemdata = (Map<String, String>) generalarr[i][j];

                LinearLayout sparentLayout = new LinearLayout(_context);
                sparentLayout.setOrientation(LinearLayout.HORIZONTAL);

                View childV = LayoutInflater.from(_context).inflate(
                        R.layout.export_contentwindow_child, null);
                childV.setLayoutParams(lp);
                sparentLayout.addView(childV);

                TextView spsx = (TextView) childV.findViewById(R.id.textView1);
                spsx.setText(itemdata.get("fileName"));
                // The full path is kept as the name view's tag, so code holding the row can
                // recover it without going back to the data array.
                spsx.setTag(itemdata.get("filePath"));

                TextView spjjnr = (TextView) childV
                        .findViewById(R.id.textViewprintname);
                spjjnr.setText(itemdata.get("lastModified"));

                TextView fsj = (TextView) childV.findViewById(R.id.textView3);
                fsj.setText(itemdata.get("fileSize"));

                childlins.put(j, sparentLayout);
            }
            rowht.put(i, childlins);
        }
    }

    /**
     * Marks the entry of group _typeindex whose fileName matches: every other row in both groups
     * is reset to the white circle, then the match is toggled. Because setImage with 1 toggles,
     * calling this twice for the same file clears the mark again. If two entries match, the reset
     * done for the second clears the first, so only the last stays marked. fileName must not be
     * null.
     */
    public void setCurrent(int _typeindex, String fileName) {
        for (int i = 0; i < generals[_typeindex].length; i++) {
            Map<String, String> d = (Map<String, String>) generals[_typeindex][i];
            if (fileName.equals(d.get("fileName"))) {
                unSelected(0, generals[0].length, _typeindex, i);
                unSelected(1, generals[1].length, _typeindex, i);

                LinearLayout o = (LinearLayout) adapter.getChildView(
                        _typeindex, i, false, null, null);
                ImageView image = (ImageView) o
                        .findViewById(R.id.mainlabelimageview);
                TextView tv = (TextView) o.findViewById(R.id.textView1);
                setImage(image, 1, tv);
            }
        }
    }

    /**
     * Resets rows 0 to len-1 of group _typeindex to unselected and skips only the row at (_tindex,
     * _cindex), leaving its current state for setImage to toggle.
     */
    void unSelected(int _typeindex, int len, int _tindex, int _cindex) {
        for (int i = 0; i < len; i++) {
            if (_typeindex != _tindex || i != _cindex) {
                LinearLayout o = (LinearLayout) adapter.getChildView(_typeindex, i, false, null, null);
                if (o != null) {
                    ImageView image = (ImageView) o.findViewById(R.id.mainlabelimageview);
                    TextView tv = (TextView) o.findViewById(R.id.textView1);
                    setImage(image, 0, tv);
                }
            }
        }
    }

    /**
     * Value 0 forces the white circle with tag "0". Any other value flips the state, using the tag
     * as memory: a tag of "1" becomes white with "0", and a null or "0" tag becomes teal with "1".
     */
    void setImage(ImageView image, int value, TextView withTv) {
        if (image == null) {
            return;
        }
        if (value == 0) {
            image.setImageResource(R.drawable.pcircle_white);
            image.setTag("0");
        } else {
            Object tag = image.getTag();
            String s = tag != null ? tag.toString() : null;
            // Tags set in this class are only "0" or "1", so parseInt succeeds; a non-numeric tag
            // set elsewhere would throw NumberFormatException.
            if (s != null && Integer.parseInt(s) != 0) {
                image.setImageResource(R.drawable.pcircle_white);
                image.setTag("0");
            } else {
                image.setImageResource(R.drawable.pcircle_teal);
                image.setTag("1");
            }

        }
    }
}
