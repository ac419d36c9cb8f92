/*
 * Shows shop items from a list of maps, each map holding a ready "img" bitmap, "name", "size",
 * "price" and "id", and opens CommodityShoppingActivity on tap. The "size" value drives both the
 * display and the extra: "0" hides the size and sends PaperOrPrinters "0", and any other value is
 * shown and sends "1". The tapped item's "id" is stored in the public tag_id field before the
 * activity starts.
 */
package com.brabevia.kmeditor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.shopping.CommodityShoppingActivity;

import java.util.List;
import java.util.Map;

public class MallGridViewAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> list;
    /**
     * Holds the id of the most recently tapped item; it stays null until the first tap.
     */
    public String tag_id;

    public MallGridViewAdapter(List<Map<String, Object>> list, Context context) {
        super();
        this.context = context;
        this.list = list;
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


    /**
     * The views are inflated once per recycled cell and cached in the tag. Every call rebinds the
     * texts, image and click listener from the map at this position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.gridview_mall_item, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.iv_gridview);
            holder.tv_mall_name = (TextView) convertView.findViewById(R.id.tv_mall_name);
            holder.tv_mall_size = (TextView) convertView.findViewById(R.id.tv_mall_size);
            holder.tv_mall_money = (TextView) convertView.findViewById(R.id.tv_mall_money);
            holder.ll_gridview_item = (LinearLayout) convertView.findViewById(R.id.ll_gridview_mall_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The "img" entry must be a Bitmap or null; null leaves the image empty.
        Bitmap bitmap = (Bitmap) list.get(position).get("img");


        holder.imageView.setImageBitmap(bitmap);
        // "name", "size" and "price" must be non-null, since toString is called on each.
        holder.tv_mall_name.setText(list.get(position).get("name").toString());
        // The size is compared as text, so only exactly "0" is hidden; "00" or "0.0" would be
        // shown as is.
        if (list.get(position).get("size").toString().equals("0")) {
            holder.tv_mall_size.setText("");
        } else {
            holder.tv_mall_size.setText(list.get(position).get("size").toString());
        }
        holder.tv_mall_money.setText(list.get(position).get("price").toString());
        holder.ll_gridview_item.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                // The two branches differ only in the PaperOrPrinters extra.
                if (list.get(position).get("size").toString().equals("0")) {
                    Intent intent = new Intent(context, CommodityShoppingActivity.class);
                    // The "id" entry is cast to String, so it must be a String or null.
                    tag_id = (String) list.get(position).get("id");
                    intent.putExtra("id", tag_id);
                    intent.putExtra("PaperOrPrinters", "0");
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, CommodityShoppingActivity.class);
                    tag_id = (String) list.get(position).get("id");
                    intent.putExtra("id", tag_id);
                    intent.putExtra("PaperOrPrinters", "1");
                    context.startActivity(intent);
                }
            }
        });
        return convertView;
    }

    static class ViewHolder {
        ImageView imageView;
        TextView tv_mall_name;
        TextView tv_mall_size;
        TextView tv_mall_money;
        LinearLayout ll_gridview_item;
    }
}
