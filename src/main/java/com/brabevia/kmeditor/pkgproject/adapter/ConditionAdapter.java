/*
 * Binds a list of string maps to condition rows, each showing a first key/value pair and an
 * optional second pair. getView inflates pkgentity_condition_item once per recycled view and
 * caches its views in a ConditionViewHolder stored as the view's tag. Every call then rewrites all
 * fields, because a recycled view still carries the previous row's text. The edit button hands the
 * row's whole map back through the ResultCallback's onResult, and the caller decides what happens
 * next.
 */
package com.brabevia.kmeditor.pkgproject.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.pkgproject.ResultCallback;

import java.util.List;
import java.util.Map;

public class ConditionAdapter extends BaseAdapter {
    private List<Map<String, String>> items;
    private Context context;
    public ResultCallback listener;

    public ConditionAdapter(List<Map<String, String>> items, Context context,
                            ResultCallback listener) {
        super();
        this.context = context;
        this.items = items;
        this.listener = listener;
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
        // Ids are just positions, so they change when rows are inserted or removed above.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConditionViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.pkgentity_condition_item, null);
            holder = new ConditionViewHolder();
            holder.keyOne = (TextView) convertView.findViewById(R.id.et_key_one);
            holder.valueOne = (TextView) convertView
                    .findViewById(R.id.et_value_one);
            holder.keyTwo = (TextView) convertView.findViewById(R.id.et_key_two);
            holder.valueTwo = (TextView) convertView
                    .findViewById(R.id.et_value_two);
            holder.adLabel = (TextView) convertView
                    .findViewById(R.id.tv_show_AD);
            holder.editButton = (Button) convertView.findViewById(R.id.btn_edit);
            convertView.setTag(holder);
        } else {
            holder = (ConditionViewHolder) convertView.getTag();
        }
        // Each map is read through the keys "key1", "value1", "key2" and "value2". A missing key
        // gives null, and the TextView then shows nothing.
        holder.keyOne.setText(items.get(position).get("key1"));
        holder.valueOne.setText(items.get(position).get("value1"));

        // TextUtils.isEmpty treats null and "" alike, so a map without "key2" takes the one-pair
        // branch. There only adLabel is hidden; keyTwo and valueTwo stay visible but are blanked
        // so no text from a recycled row remains.
        if (TextUtils.isEmpty(items.get(position).get("key2"))) {
            holder.adLabel.setVisibility(View.GONE);
            holder.keyTwo.setText("");
            holder.valueTwo.setText("");
        } else {
            holder.adLabel.setVisibility(View.VISIBLE);
            holder.keyTwo.setText(items.get(position).get("key2"));
            holder.valueTwo.setText(items.get(position).get("value2"));
        }

        // The listener is replaced on every bind, so a recycled button reports the map at the
        // current position, not the one it was first made for.
        holder.editButton.setOnClickListener(v -> listener.onResult(items.get(position)));
        return convertView;
    }

    public static class ConditionViewHolder {
        TextView keyOne;
        TextView valueOne;
        TextView keyTwo;
        TextView valueTwo;
        TextView adLabel;
        Button editButton;
    }

}
