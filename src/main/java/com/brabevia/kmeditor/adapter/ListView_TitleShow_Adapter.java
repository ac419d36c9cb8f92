/*
 * Lists title maps as plain TextViews, painting the row at the static selectedPosition white and
 * the rest in the body colour. The index is shared by all instances and starts at 0, so the first
 * row is highlighted until changeSelected is called. The list must be redrawn before a change
 * shows.
 */
package com.brabevia.kmeditor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brabevia.kmeditor.R;

import java.util.List;
import java.util.Map;

/**
 * 分类标题列表：每项显示"text"，选中项以白底显示
 */
public class ListView_TitleShow_Adapter extends BaseAdapter {
    private static int selectedPosition = 0;

    private final List<Map<String, String>> items;
    private final Context context;

    public ListView_TitleShow_Adapter(List<Map<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public static void changeSelected(int position) {
        selectedPosition = position;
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
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setPadding(16, 20, 16, 20);
        // A missing "text" key gives null, which setText shows as an empty row.
        view.setText(items.get(position).get("text"));
        view.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
        // Both branches set a background, so a recycled row never keeps an old highlight.
        view.setBackgroundColor(ContextCompat.getColor(context, position == selectedPosition ? R.color.colorWhite : R.color.colorBody));
        return view;
    }
}
