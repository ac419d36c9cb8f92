/*
 * Shows each GroupInfo's name as one list row. It keeps the caller's list itself rather than a
 * copy, so edits to that list appear once notifyDataSetChanged is called. Rows are inflated once
 * and reused through a ViewHolder tag.
 */
package com.brabevia.kmeditor.personal.j;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

import java.util.List;

public class GroupAdapter extends BaseAdapter {
    private Context context;
    private List<GroupInfo> groups;

    public GroupAdapter(List<GroupInfo> groups, Context context) {
        this.context = context;
        // The list is shared, not copied, and must not be null because getCount reads its size.
        this.groups = groups;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not GroupInfo.id.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated only for a new row; a recycled row keeps its view and holder.
            convertView = LayoutInflater.from(context).inflate(R.layout.usergroup_item, null);
            holder = new ViewHolder();

            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.ll_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GroupInfo group = groups.get(position);
        // Set on every bind, because a recycled row still holds the name of the group it showed
        // before.
        holder.nameText.setText(group.name);
        return convertView;
    }

    public static class ViewHolder {
        TextView nameText;
    }
}
