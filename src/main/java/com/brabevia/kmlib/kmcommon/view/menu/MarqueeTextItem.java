/*
 * Single-line name row, with no value or start icon, whose name text scrolls as a marquee; the end
 * icon is hidden by default.
 */
package com.brabevia.kmlib.kmcommon.view.menu;

import android.view.View;
import android.widget.TextView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.view.KMView;

public class MarqueeTextItem extends ItemNameValue {
    public MarqueeTextItem(int itemName) {
        super(null, itemName, null, View.GONE);
    }

    public MarqueeTextItem(CharSequence itemName) {
        super(null, itemName, null, View.GONE);
    }

    public MarqueeTextItem(int itemName, int endVisible) {
        super(null, itemName, null, endVisible);
    }

    public MarqueeTextItem(CharSequence itemName, int endVisible) {
        super(null, itemName, null, endVisible);
    }

    @Override
    protected void postInitView(View convertView) {
        // Only rows that show the end icon get the item as click listener; otherwise the listener
        // is cleared.
        if (endVisibility == View.VISIBLE) {
            super.postInitView(convertView);
        } else {
            convertView.setOnClickListener(null);
        }
        // The marquee is applied on every getView, recycled views included.
        KMView.setTextViewMarquee((TextView) convertView.findViewById(R.id.listitem_name));
    }
}
