/*
 * Lists BeanPrinter entries in rows built in code. Each row is an image followed by text showing
 * the name and the address on two lines.
 */
package com.brabevia.kmlib.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印机列表的适配器：图标、名称和地址
 */
public class KMPrinterAdapter extends BaseAdapter {
    private final Context m_context;
    /**
     * Starts empty. setData may replace it with null, which getCount treats as empty.
     */
    private List<BeanPrinter> m_data = new ArrayList<>();

    public KMPrinterAdapter(Context context) {
        m_context = context;
    }

    public void setData(List<BeanPrinter> data) {
        // Stores the caller's list as is; refreshing the ListView is left to the caller.
        m_data = data;
    }

    @Override
    public int getCount() {
        return m_data == null ? 0 : m_data.size();
    }

    @Override
    public BeanPrinter getItem(int position) {
        return m_data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is taken to be one built below, with the image at child 0 and the text at
        // child 1.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(m_context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(16, 16, 16, 16);
            row.addView(new ImageView(m_context));
            TextView tv = new TextView(m_context);
            tv.setPadding(16, 0, 0, 0);
            row.addView(tv);
        }
        BeanPrinter bp = getItem(position);
        // An img of 0 leaves the image view as it is.
        if (bp.img != 0) ((ImageView) row.getChildAt(0)).setImageResource(bp.img);
        ((TextView) row.getChildAt(1)).setText(bp.name + "\n" + bp.address);
        return row;
    }
}
