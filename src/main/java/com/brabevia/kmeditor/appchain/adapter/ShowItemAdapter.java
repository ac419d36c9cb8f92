/*
 * Lists Option entries as label, value and hint rows that cannot be edited, and reads the values
 * back with getValues. setItems copies the options into a new list while keeping the same Option
 * objects. getView reuses a static ShowItemViewHolder through the view tag and rebinds it for the
 * current position.
 */
package com.brabevia.kmeditor.appchain.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.project.Option;

import java.util.ArrayList;
import java.util.List;

public class ShowItemAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Null until setItems runs; getCount allows for that, but getValues and getView need setItems
     * to have run first.
     */
    private List<Option> items;
    public ShowItemAdapter(Context context)
    {
        this.context = context;
    }

    public List<String> getValues()
    {
        // Values are returned in row order, one per option.
        List<String> params = new ArrayList<>();
        for (int i=0;i<items.size();i++)
            params.add(items.get(i).value);
        return params;
    }

    @Override
    public Option getItem(int i) {
        return items.get(i);
    }

    public void setItems(List<Option> items)
    {
        // A new list is built, so later changes to the caller's list do not reach the rows; a null
        // argument throws in addAll.
        this.items = new ArrayList<>();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return this.items==null?0:this.items.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ShowItemViewHolder viewHolder = null;
        if (convertView == null)
        {
            // Inflated only when there is no recycled view; later rows reuse the holder from the
            // tag.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.dialog_listitemshow, null);
            viewHolder = new ShowItemViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (ShowItemViewHolder) convertView.getTag();

        viewHolder.bind(position, items.get(position));
        return convertView;
    }

    /**
     * Static and holds no click handling, unlike the holder in EditItemAdapter, so values here
     * cannot be changed.
     */
    private static class ShowItemViewHolder
    {
        TextView nameView;
        TextView valueView;
        TextView indexView;

        public ShowItemViewHolder(View view)
        {
            nameView=view.findViewById(R.id.tv_name);
            valueView=view.findViewById(R.id.tv_value);
            indexView=view.findViewById(R.id.tv_idx);
        }

        public void bind(int position, Option value)
        {
            nameView.setText(value.label);
            valueView.setText(value.value);
            indexView.setText(value.hint);
            valueView.setTag(position);
        }
    }
}
