/*
 * Shows each MemberInfo's name and id in one list row. It keeps the caller's list itself rather
 * than a copy, so edits to that list appear after notifyDataSetChanged. New rows are inflated and
 * their name and id views cached in a ViewHolder tag. Recycled rows reuse that holder and only
 * have their text rebound.
 */
package com.brabevia.kmeditor.personal.j;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

import java.util.List;

public class MemberAdapter extends BaseAdapter {
    private Context context;
    private List<MemberInfo> members;

    public MemberAdapter(List<MemberInfo> members, Context context) {
        this.context = context;
        // The list is shared, not copied, and must not be null because getCount reads its size.
        this.members = members;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not MemberInfo.id.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated only when no recycled row is given.
            convertView = LayoutInflater.from(context).inflate(R.layout.usergroupmember_item, null);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            holder.idText = (TextView) convertView.findViewById(R.id.tv_id);
            ImageView img_header = (ImageView) convertView.findViewById(R.id.img_header);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MemberInfo group = members.get(position);
        // Both texts are set on every bind, so a recycled row never shows the previous member.
        holder.nameText.setText(group.name);
        holder.idText.setText(group.id);

        return convertView;
    }

    public static class ViewHolder {
        TextView nameText;
        TextView idText;
    }
}
