/*
 * Lists table names one per line, putting each map's "name" value into a simple_list_item_1 row.
 * Any other keys in the maps are ignored.
 */
package com.brabevia.kmeditor.appchain.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 数据库中的表名列表，每项的 "name" 为表名
 */
public class TableNameAdapter extends BaseAdapter {
    private List<Map<String, String>> items;
    private Context context;

    public TableNameAdapter(List<Map<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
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
        if (convertView == null) {
            // The inflated root is a TextView, which allows the cast below; a map without "name"
            // shows an empty row.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(items.get(position).get("name"));
        return convertView;
    }
}
