/*
 * Wraps content built by a subclass inside a checkable row and reuses the row and its content view
 * when a view is recycled. initView finds or inflates the KMCheckableLayout, then passes the inner
 * LinearLayout and any current content to initContent. It swaps the first child only if
 * initContent returns a different view.
 */
package com.brabevia.kmlib.kmcommon.view.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.view.KMCheckableLayout;

public abstract class CheckableLayout extends CheckableBase {
    @Override
    protected View initView(View convertView, ViewGroup parent) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        LinearLayout itemView;
        View contentView = null;

        // On reuse the content is taken from index 0 of the inner LinearLayout, and an empty one
        // passes null to initContent.
        if (convertView instanceof KMCheckableLayout) {
            KMCheckableLayout view = (KMCheckableLayout) convertView;
            itemView = (LinearLayout) view.getChildAt(0);
            if (itemView.getChildCount() >= 1) {
                contentView = itemView.getChildAt(0);
            }
        } else {
            convertView = mInflater.inflate(R.layout.layout_checkable_item, null);
            itemView = (LinearLayout) ((KMCheckableLayout) convertView).getChildAt(0);
        }

        View newContent = initContent(contentView, itemView);

        // Returning the same view means it was updated in place, so nothing is removed or added.
        if (contentView != newContent) {
            if (contentView != null) {
                itemView.removeViewAt(0);
            }
            if (newContent != null) {
                itemView.addView(newContent, 0);
            }
        }

        return convertView;
    }

    protected abstract View initContent(View convertView, ViewGroup parent);
}
