/*
 * Gives each list row a background colour taken from the "importance" entry of its row map, after
 * the normal SimpleAdapter binding has filled the row's views. It keeps its own reference to the
 * same list passed to the superclass, so the position it colours is the row that was just bound.
 */
package com.brabevia.kmlib.kmwidget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import androidx.core.content.ContextCompat;

import com.brabevia.kmeditor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//优先级背景填色加载
public class ImportanceAdapter extends SimpleAdapter {

    Context context;

    ArrayList<HashMap<String, String>> items;

    public ImportanceAdapter(Context context, List<? extends Map<String, ?>> data, int layourId, String[] from, int[] to) {
        super(context, data, layourId, from, to);
        // The cast means the data passed in must really be an ArrayList of HashMap<String,
        // String>; any other List type fails here with a ClassCastException.
        this.items = (ArrayList<HashMap<String, String>>) data;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int bgColor;
        View view = super.getView(position, convertView, parent);
        HashMap<String, String> item = items.get(position);
        // Rows without an "importance" value get no background, so a recycled convertView does not
        // keep its previous colour.
        String importance = item.get("importance");
        if (importance != null) { //不为空
            // Each of the four known labels has its own colour resource; any other non-null text
            // goes to the last branch.
            if (importance.equals("非常重要")) {
                bgColor = ContextCompat.getColor(context, R.color.colorRed);
            } else if (importance.equals("比较重要")) {
                bgColor = ContextCompat.getColor(context, R.color.colorPink);
            } else if (importance.equals("一般")) {
                bgColor = ContextCompat.getColor(context, R.color.colorDarkCyan);
            } else if (importance.equals("不重要")) {
                bgColor = ContextCompat.getColor(context, R.color.colorBlue);
            } else {
                bgColor = ContextCompat.getColor(context, position % 1 == 0 ? R.color.colorBody : R.color.colorRed);
            }
            view.setBackgroundColor(bgColor);
        } else {
            view.setBackground(null);
        }
        return view;
    }
}
