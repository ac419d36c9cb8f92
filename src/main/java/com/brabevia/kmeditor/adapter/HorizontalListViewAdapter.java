/*
 * Renders a category bar from maps whose "text" entry becomes a centred TextView, with at most one
 * position in orange. The selection lives in static fields shared by every instance of this
 * adapter. setCurrentItem and setClick therefore affect all bars, and they show only on the next
 * getView, e.g. after notifyDataSetChanged.
 */
package com.brabevia.kmeditor.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brabevia.kmeditor.R;

import java.util.List;
import java.util.Map;

/**
 * 横向分类条：每项显示"text"，当前选中项（被点过时）以主题色显示
 */
public class HorizontalListViewAdapter extends BaseAdapter {
    private static int currentItem = 0;
    /**
     * While false, no item is highlighted, not even position 0.
     */
    private static boolean clicked = false;

    private final List<Map<String, Object>> items;
    private final Context context;

    public HorizontalListViewAdapter(List<Map<String, Object>> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public static void setCurrentItem(int position) {
        currentItem = position;
    }

    public static void setClick(boolean click) {
        clicked = click;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled TextView is reused, so every property, colour included, is set again on each
        // bind.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setGravity(Gravity.CENTER);
        // setPadding takes pixels, so the spacing does not scale with screen density.
        view.setPadding(24, 12, 24, 12);
        // String.valueOf turns a missing "text" entry into the text "null" instead of throwing.
        view.setText(String.valueOf(items.get(position).get("text")));
        boolean selected = clicked && position == currentItem;
        view.setTextColor(ContextCompat.getColor(context, selected ? R.color.colorOrange : R.color.colorBlack));
        return view;
    }
}
