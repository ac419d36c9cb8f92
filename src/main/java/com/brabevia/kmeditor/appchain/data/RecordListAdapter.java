/*
 * Shows each row array as one line, joining its column values with " | ". For example,
 * {"1","A","5"} becomes "1 | A | 5". Rows are recycled, and the list is held by reference.
 */
package com.brabevia.kmeditor.appchain.data;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 表的记录列表，一行显示一条记录的各列值
 */
public class RecordListAdapter extends BaseAdapter {
    private List<String[]> rows;
    private Context context;

    public RecordListAdapter(List<String[]> rows, Context context) {
        this.rows = rows;
        this.context = context;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The root of simple_list_item_1 is itself a TextView, which is why convertView is
            // cast directly below.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(TextUtils.join(" | ", rows.get(position)));
        return convertView;
    }
}
