/*
 * Shows a list of ItemInfo records as entity rows and lets each row open the entity edit screen.
 * getView reuses a recycled view through its EntityViewHolder tag, fills four labels from one
 * ItemInfo and wires a condition button. That button starts KMPkgEntity_EditActivity with the
 * record's values as extras. The mapping is fixed here: type is shown in the id label and sent as
 * "entityId", size goes to the time label, and path goes to the type label and to "entityType".
 */
package com.brabevia.kmeditor.pkgproject.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.pkgproject.KMPkgEntity_EditActivity;
import com.brabevia.kmeditor.pkgproject.model.ItemInfo;

import app.util.StringUtils;

import java.util.List;

public class EntityAdapter extends BaseAdapter {
    private List<ItemInfo> items;
    private Context context;

    public EntityAdapter(List<ItemInfo> items, Context context) {
        super();
        this.context = context;
        this.items = items;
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

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EntityViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.pkgentity_item, null);
            holder = new EntityViewHolder();
            holder.idText = (TextView) convertView
                    .findViewById(R.id.tv_entity_id);
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.tv_entity_name);
            holder.timeText = (TextView) convertView
                    .findViewById(R.id.tv_entity_time);
            holder.typeText = (TextView) convertView
                    .findViewById(R.id.tv_entity_type);
            holder.conditionButton = (Button) convertView
                    .findViewById(R.id.btn_condition);
            convertView.setTag(holder);
        } else {
            holder = (EntityViewHolder) convertView.getTag();
        }
        final ItemInfo itemInfo = items.get(position);
        // The type is cut by StringUtils.ellipsize with a limit of 10 for display only; the full
        // value still goes into the intent.
        holder.idText.setText(StringUtils.ellipsize(itemInfo.type, 10));
        holder.nameText.setText(itemInfo.name);
        holder.timeText.setText(itemInfo.size);
        holder.typeText.setText(itemInfo.path);
        // itemInfo is captured on each bind, so the button opens the record now shown at this
        // position.
        holder.conditionButton.setOnClickListener(v -> {
            Intent intent = new Intent(context,
                    KMPkgEntity_EditActivity.class
            );
            intent.putExtra("pkgId", itemInfo.id);
            intent.putExtra("entityId", itemInfo.type);
            intent.putExtra("entityName", itemInfo.name);
            intent.putExtra("entityType", itemInfo.path);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the adapter was given an
            // application or other non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });

        return convertView;
    }

    public static class EntityViewHolder {
        TextView idText;
        TextView nameText;
        TextView timeText;
        TextView typeText;
        Button conditionButton;
    }

}
