/*
 * Fills one horizontal LinearLayout inside the scroll view with a view for each adapter item. The
 * strip is rebuilt whenever setAdapter is called or the adapter reports a data change. Each item
 * view gets its own click listener, which forwards that item's position to the stored
 * OnItemClickListener.
 */
package com.brabevia.kmeditor.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 横向列表:按适配器的数据横排各项,可左右滑动,点击某项时通知 OnItemClickListener
 */
public class HorizontalListView extends HorizontalScrollView {
    private final LinearLayout itemsLayout;
    private ListAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Any data change rebuilds every item view from scratch.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            buildItems();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A HorizontalScrollView holds only one child, so all items go into this layout.
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(itemsLayout);
    }

    public void setAdapter(ListAdapter listAdapter) {
        // The old adapter's observer is removed so that its later changes no longer rebuild this
        // view.
        if (adapter != null)
            adapter.unregisterDataSetObserver(observer);
        adapter = listAdapter;
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        buildItems();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    private void buildItems() {
        // Views are never recycled, because getView always receives a null convertView. A null
        // adapter leaves the strip empty.
        itemsLayout.removeAllViews();
        if (adapter == null)
            return;
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View item = adapter.getView(i, null, itemsLayout);
            // position is a final copy made per item, so each listener reports its own index.
            item.setOnClickListener(v -> {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(null, v, position, adapter.getItemId(position));
            });
            itemsLayout.addView(item);
        }
    }
}
