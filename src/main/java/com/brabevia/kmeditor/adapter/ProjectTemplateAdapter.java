/*
 * Shows rows of one or two key/value pairs taken from maps with key1, value1, key2 and value2
 * entries. The second pair and tv_show_AD appear only when key2 is non-empty.
 */
package com.brabevia.kmeditor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

import java.util.List;
import java.util.Map;

public class ProjectTemplateAdapter extends BaseAdapter {
    private List<Map<String, String>> list;
    private Context context;

    public ProjectTemplateAdapter(List<Map<String, String>> list, Context context) {
        this.context = context;
        this.list = list;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int i) {
        return list.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up only for a freshly inflated row; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.projecttemplate_item, null);
            holder.tv_key_one = convertView.findViewById(R.id.tv_key_one);
            holder.tv_value_one = convertView.findViewById(R.id.tv_value_one);
            holder.tv_key_two = convertView.findViewById(R.id.tv_key_two);
            holder.tv_value_two = convertView.findViewById(R.id.tv_value_two);
            holder.tv_show_AD = convertView.findViewById(R.id.tv_show_AD);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //获取数据
        if (list.get(position).get("key2").isEmpty()) {
            holder.tv_show_AD.setVisibility(View.GONE);
            holder.tv_key_one.setText(list.get(position).get("key1").toString());
            holder.tv_value_one.setText(list.get(position).get("value1").toString());
        } else {
            // A two-pair row makes tv_show_AD visible and fills both pairs, so value2 must also be
            // present.
            holder.tv_show_AD.setVisibility(View.VISIBLE);
            holder.tv_key_one.setText(list.get(position).get("key1").toString());
            holder.tv_value_one.setText(list.get(position).get("value1").toString());
            holder.tv_key_two.setText(list.get(position).get("key2").toString());
            holder.tv_value_two.setText(list.get(position).get("value2").toString());
        }
        return convertView;
    }

    public class ViewHolder {
        TextView tv_key_one, tv_value_one, tv_key_two, tv_value_two, tv_show_AD;

    }

}
