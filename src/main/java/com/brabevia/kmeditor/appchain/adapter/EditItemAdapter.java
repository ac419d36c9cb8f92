/*
 * Lists Option entries as label, value and hint rows, where tapping a value can open an
 * InputDialog to change it. setItems copies the options into a new list but keeps the same Option
 * objects, so an edit changes the caller's objects too. Each view holder tags its value view with
 * the row position, and its click handler uses that tag to find the option, update its value and
 * refresh the list. getValues then reads back the current values in order. The context must be an
 * Activity for the input dialog.
 */
package com.brabevia.kmeditor.appchain.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.project.Option;

import app.print.progress.InputDialog;
import app.print.progress.InputCallback;

import java.util.ArrayList;
import java.util.List;

public class EditItemAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Stays null until setItems is called; getCount allows for that, but getValues and getView
     * need setItems to have run first.
     */
    private List<Option> items;

    public EditItemAdapter(Context context)
    {
        this.context = context;
    }

    public List<String> getValues()
    {
        // Values come out in row order and include edits made through the input dialog.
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
        // A new list is built, so adding or removing entries in the caller's list later does not
        // change the rows; passing null throws in addAll.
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
        EditItemViewHolder viewHolder = null;
        if (convertView == null)
        {
            // Inflated only when there is no recycled view; the holder stored in the tag is
            // rebound on each call.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.dialog_listitemedit, null);
            viewHolder = new EditItemViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (EditItemViewHolder) convertView.getTag();

        viewHolder.bind(position, items.get(position));
        return convertView;
    }

    private class EditItemViewHolder implements View.OnClickListener
    {
        TextView nameView;
        TextView valueView;
        TextView indexView;

        public EditItemViewHolder(View view)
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
            // The listener and position tag are set on every bind, so a recycled view always
            // points to the row it currently shows.
            valueView.setOnClickListener(this);
            valueView.setTag(position);
        }

        @Override
        public void onClick(View v)
        {
            // The position comes back from the tag set in bind and is unboxed to an int.
            int position=(int)v.getTag();
            Option option=items.get(position);
            // Only options whose enabled flag is false open the input dialog; a tap on any other
            // option does nothing.
            if(!option.enabled)
            {
                InputDialog dialog = new InputDialog((Activity) context, option.label,option.value,new InputCallback()
                {
                    @Override
                    public boolean onInput(String value)
                    {
                        // Writes straight into the shared Option object, which is what later
                        // getValues calls read.
                        option.value=value;
                        // Redraws the rows so the new value appears at once.
                        notifyDataSetChanged();
                        return true;
                    }
                });
                dialog.show();
            }
        }
    }
}
