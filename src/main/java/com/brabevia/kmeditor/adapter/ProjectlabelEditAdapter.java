/*
 * Shows each map of the list as one row of projectversion_item holding one or two key/value pairs,
 * and hands that row's values to upMouldData.editLable when its edit button is tapped. Each map is
 * read by the keys key1, value1, key2, value2 and id. Child views are looked up once per inflated
 * row and kept in a ViewHolder stored as the row's tag, so recycled rows skip findViewById.
 */
package com.brabevia.kmeditor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.setting.UpMouldData;

import java.util.List;
import java.util.Map;

public class ProjectlabelEditAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, String>> list;
    public UpMouldData upMouldData;
    /**
     * Caches a row's child views; one instance lives in the tag of each inflated row.
     */
    public class ViewHolder {
        Button btn_edit_label;
        TextView et_key_one;
        TextView et_value_one;
        TextView et_key_two;
        TextView et_value_two;
        TextView tv_show_AD;

    }

    public ProjectlabelEditAdapter(List<Map<String, String>> list, Context context,UpMouldData upMouldData) {
        this.context = context;
        this.list = list;
        this.upMouldData =upMouldData;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        // A null convertView means no row is being recycled, so a new one is inflated and its
        // views are looked up; otherwise the holder set below is read back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.projectversion_item, null);
            viewHolder = new ViewHolder();
            viewHolder.et_key_one =  (TextView) convertView.findViewById(R.id.et_key_one);
            viewHolder.et_value_one =  (TextView) convertView.findViewById(R.id.et_value_one);
            viewHolder.et_key_two =  (TextView) convertView.findViewById(R.id.et_key_two);
            viewHolder.et_value_two =  (TextView) convertView.findViewById(R.id.et_value_two);
            viewHolder.tv_show_AD =  (TextView) convertView.findViewById(R.id.tv_show_AD);
            viewHolder.btn_edit_label =  (Button) convertView.findViewById(R.id.btn_edit_label);

            // The else branch relies on this tag; without it getTag returns null for recycled
            // rows.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // An empty key2 marks a one-pair row: tv_show_AD is hidden and the second pair is blanked,
        // which also wipes text left in a recycled row that last showed two pairs.
        if (list.get(position).get("key2").isEmpty()){
            viewHolder.tv_show_AD.setVisibility(View.GONE);
            viewHolder.et_key_one.setText(list.get(position).get("key1").toString());
            viewHolder.et_value_one.setText(list.get(position).get("value1").toString());
            viewHolder.et_key_two.setText("");
            viewHolder.et_value_two.setText("");
        }else {
            viewHolder.tv_show_AD.setVisibility(View.VISIBLE);
            viewHolder.et_key_one.setText(list.get(position).get("key1").toString());
            viewHolder.et_value_one.setText(list.get(position).get("value1").toString());
            viewHolder.et_key_two.setText(list.get(position).get("key2").toString());
            viewHolder.et_value_two.setText(list.get(position).get("value2").toString());
        }

        // The listener is set on every bind, so a recycled row's button uses the current position;
        // it reads key2, value2 and id with toString, so every map needs those keys even for
        // one-pair rows.
        viewHolder.btn_edit_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upMouldData.editLable(list.get(position).get("key1").toString(),list.get(position).get("value1").toString(), list.get(position).get("key2").toString(),  list.get(position).get("value2").toString(),list.get(position).get("id").toString());
            }
        });


        return convertView;
    }


}
