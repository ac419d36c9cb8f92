/*
 * Turns two parallel lists of names and values into rows of two text views for an AdapterView.
 * setData pairs each name with the value at the same index, fills in an empty string where no
 * value exists, and asks the view to redraw; getData returns the values in the same row order.
 * getView builds a horizontal LinearLayout with two TextViews only when no recycled row is
 * offered. It stores them in a ViewHolder kept as the row's tag, so a reused row only needs its
 * text rebound.
 */
package com.brabevia.kmeditor.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MSimAdapter extends BaseAdapter {

    public class BeanItem {
        public String name;
        public String value;
    }

    private List<BeanItem> mData;
    private Context mContext;

    public MSimAdapter(Context c) {
        mContext = c;
    }

    /**
     * Builds a new list on every call, replacing the old rows instead of merging. The row count
     * follows namelist alone: names [a,b,c] with values [x] give rows (a,x), (b,""), (c,"").
     * Values past the end of namelist are dropped. valuelist may be null, but namelist must not
     * be.
     */
    public void setData(List<String> namelist, List<String> valuelist) {
        mData = new ArrayList<BeanItem>();
        for (int a = 0; a < namelist.size(); a++) {
            BeanItem bi = new BeanItem();
            bi.name = namelist.get(a);
            if (valuelist != null && a < valuelist.size()) {
                bi.value = valuelist.get(a);
            } else {
                bi.value = "";
            }
            mData.add(bi);
        }

        notifyDataSetChanged();
    }

    /**
     * Reads mData without the null check getCount has, so setData must have run first.
     */
    public List<String> getData() {
        List<String> retlist = new ArrayList<String>();
        for (int a = 0; a < mData.size(); a++) {
            retlist.add(mData.get(a).value);
        }
        return retlist;
    }

    @Override
    public int getCount() {
        // mData stays null until setData runs, so the list shows as empty rather than failing.
        if (mData == null)
            return 0;
        return mData.size();
    }

    @Override
    public BeanItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they follow the row's place in the list, not its content.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // With no recycled row, the row and its holder are made here and the holder is stored as
        // the row's tag; the else branch gets it back from that tag.
        if (convertView == null) {
            LinearLayout layout = new LinearLayout(mContext);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.setOrientation(LinearLayout.HORIZONTAL);
            TextView tv1 = new TextView(mContext);
            tv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView tv2 = new TextView(mContext);
            tv2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(tv1);
            layout.addView(tv2);

            convertView = layout;
            holder = new ViewHolder(convertView, tv1, tv2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.setData(position, mData.get(position));

        return convertView;
    }

    private class ViewHolder implements android.view.View.OnClickListener {
        public TextView tvname;
        public TextView tvvalue;

        private BeanItem mbean;

        public ViewHolder(View v, TextView tv1, TextView tv2) {
            tvname = tv1;
            tvvalue = tv2;
        }

        public void setData(int position, BeanItem mEntity) {
            mbean = mEntity;
            tvname.setText(mEntity.name);
            tvvalue.setText(mEntity.value);
            // The value view's tag holds the row position, which onClick reads back to find the
            // row in mData.
            tvvalue.setOnClickListener(this);
            tvvalue.setTag(position);
        }

        @Override
        public void onClick(View v) {
            // Unboxes the Integer tag set in setData.
            int idx = (int) v.getTag();
            BeanItem bi = mData.get(idx);

        }

    }

}
