/*
 * A ListView adapter that shows one label and value pair per row and lets the user edit each value
 * in a pop-up InputDialog. setItems builds the RecordItem rows, and getView reuses row views
 * through RecordViewHolder. Tapping a value opens the editor, which writes the new text into that
 * row's item. getValues reads the edited values back in row order.
 */
package com.brabevia.kmeditor.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

import app.print.progress.InputCallback;
import app.print.progress.InputDialog;

import java.util.ArrayList;
import java.util.List;

public class RecordAdapter extends BaseAdapter {

    public class RecordItem {
        public String index;
        public String label;
        public String value;
    }

    private Context context;
    private List<RecordItem> items;

    public RecordAdapter(Context c) {
        context = c;
    }

    /**
     * setItems must be called first, because items is null until then.
     */
    public List<String> getValues() {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            values.add(items.get(i).value);
        }
        return values;
    }

    @Override
    public RecordItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Builds one item per label. Missing values become "", so 3 labels with 1 value give [v0, "",
     * ""], and values beyond the label count are ignored.
     */
    public void setItems(List<String> labels, List<String> values) {
        items = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            RecordItem item = new RecordItem();
            item.label = labels.get(i);
            item.value = (values != null && i < values.size()) ? values.get(i) : "";
            items.add(item);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Reports 0 rows until setItems has run.
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordViewHolder holder;
        // The holder is kept in the view's tag, so reused views skip the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.dialog_listitemedit, null);
            holder = new RecordViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RecordViewHolder) convertView.getTag();
        }
        holder.bind(position, items.get(position));
        return convertView;
    }

    private class RecordViewHolder implements View.OnClickListener {

        TextView indexView, nameView, valueView;

        public RecordViewHolder(View convertView) {
            nameView = (TextView) convertView.findViewById(R.id.tv_name);
            valueView = (TextView) convertView.findViewById(R.id.tv_value);
            indexView = (TextView) convertView.findViewById(R.id.tv_idx);
        }

        public void bind(int position, RecordItem item) {
            nameView.setText(item.label);
            valueView.setText(item.value);
            indexView.setText(item.index);
            valueView.setOnClickListener(this);
            // The position is tagged again on every bind because reused views move between rows.
            valueView.setTag(position);
        }

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            final RecordItem item = items.get(position);
            // context must be an Activity for this cast to succeed.
            new InputDialog((Activity) context, item.label, item.value, new InputCallback() {

                @Override
                public boolean onInput(String text) {
                    // The item is changed in place, and the refresh redraws the row with the new
                    // value.
                    item.value = text;
                    RecordAdapter.this.notifyDataSetChanged();
                    return true;
                }
            }).show();
        }
    }
}
