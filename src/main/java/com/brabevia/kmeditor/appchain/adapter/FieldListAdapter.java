/*
 * Binds a list of Settings2 entries to rows showing title, alias, mode and size. setItems copies
 * the given list into a new one and treats null as empty, then refreshes. getView reuses a
 * FieldViewHolder through the view tag and rebinds it for the current position.
 */
package com.brabevia.kmeditor.appchain.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import app.table.Settings2;

import java.util.ArrayList;
import java.util.List;

public class FieldListAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Null until setItems runs; getCount reports 0 in that case, but getView and getItem need a
     * list.
     */
    private List<Settings2> items;

    public FieldListAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * Returns the adapter's own list, so changes the caller makes to it affect the rows shown
     * after the next refresh.
     */
    public List<Settings2> getItems() {
        return items;
    }

    @Override
    public Settings2 getItem(int i)
    {
        return items.get(i);
    }

    public void setItems(List<Settings2> items)
    {
        this.items = new ArrayList<>();
        // A null argument leaves the adapter with an empty list, so getCount returns 0.
        if(items!=null)
        {
            this.items.addAll(items);
        }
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
        FieldViewHolder viewHolder = null;
        if (convertView == null)
        {
            // Inflated only when there is no recycled view; later rows reuse the holder from the
            // tag.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.dialog_listfield, null);
            viewHolder = new FieldViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (FieldViewHolder) convertView.getTag();

        viewHolder.bind(position, items.get(position));
        return convertView;
    }

    private class FieldViewHolder
    {
        TextView nameView;
        TextView titleView;
        TextView typeView;
        TextView widthView;

        public FieldViewHolder(View view)
        {
            nameView=view.findViewById(R.id.tv_name);
            titleView=view.findViewById(R.id.tv_title);
            typeView=view.findViewById(R.id.tv_type);
            widthView=view.findViewById(R.id.tv_width);
        }

        public void bind(int position, Settings2 value)
        {
            // The title goes into nameView and the alias into titleView.
            nameView.setText(value.title);
            // Alias and mode are written when non-empty and cleared otherwise.
            if(!TextUtils.isEmpty(value.alias))
                titleView.setText(value.alias);
            else
                titleView.setText("");
            if(!TextUtils.isEmpty(value.mode))
                typeView.setText(value.mode);
            else
                typeView.setText("");
            // Size is written as decimal text, e.g. 12 shows as "12".
            widthView.setText(String.valueOf(value.size));
        }
    }
}
