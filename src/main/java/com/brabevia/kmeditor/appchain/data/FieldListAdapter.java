/*
 * Shows each TableField in Android's two-line list row, with the name on the first line and the
 * type name on the second. Rows are recycled through convertView. The list is held by reference,
 * so changes to it appear after notifyDataSetChanged.
 */
package com.brabevia.kmeditor.appchain.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.database.TableField;

import java.util.List;

/**
 * 表的字段列表：字段名和类型
 */
public class FieldListAdapter extends BaseAdapter {
    private List<TableField> items;
    private Context context;

    public FieldListAdapter(List<TableField> items, Context context) {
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
            // simple_list_item_2 supplies text1 and text2, which the two lookups below depend on.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        TableField field = items.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(field.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(field.getTypeName());
        return convertView;
    }
}
