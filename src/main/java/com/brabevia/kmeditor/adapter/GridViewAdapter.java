/*
 * Shows tiles built from maps holding a Bitmap "img" and a "text", and routes taps by the map's
 * "mark". Mark "1" opens ModelDetailsActivity; mark "2" opens CommodityShoppingActivity, with
 * "size" choosing the PaperOrPrinters extra. Any other mark makes the tap do nothing. The tapped
 * item's id is also stored in the public tag_id field.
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
import com.brabevia.kmeditor.tagdetails.ModelDetailsActivity;

import java.util.List;
import java.util.Map;

public class GridViewAdapter extends BaseAdapter {
    private List<Map<String,Object>> list;
    private Context context;
    /**
     * The last id passed to a started screen. It stays null until a tile with mark "1" or "2" is
     * tapped.
     */
    public  String tag_id;

    /**
     * GridView 适配器
     * @param list
     * @param context
     */
    public GridViewAdapter(List<Map<String,Object>> list, Context context) {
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder ;
        View view ;
        // A view is inflated and its children cached only when nothing is recycled; otherwise the
        // tag is reused. The image, text and listener are rebound on every call.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.gridview_item,null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) view.findViewById(R.id.iv_gridview);
            viewHolder.textView = (TextView) view.findViewById(R.id.tv_gridview_name);
            viewHolder.ll_gridview_item= (LinearLayout) view.findViewById(R.id.ll_gridview_item);
            view.setTag(viewHolder);
        }else{
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        // The cast accepts a Bitmap or null; null clears the image.
        viewHolder.imageView.setImageBitmap((Bitmap)list.get(position).get("img"));
        viewHolder.textView.setText(list.get(position).get("text").toString());
        viewHolder.ll_gridview_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mark and size are compared as strings via toString, so a stored Integer 1 also
                // matches "1". A missing key throws a NullPointerException.
                if(list.get(position).get("mark").toString().equals("1")){
                    //标签详情界面
                    Intent intent = new Intent(context, ModelDetailsActivity.class);
                    // The (String) cast requires the id to be stored as a String; any other type
                    // throws a ClassCastException here.
                    tag_id = (String) list.get(position).get("id");//获取当前标签的id
                    intent.putExtra("id",tag_id);
                    context.startActivity(intent);
                }else if (list.get(position).get("mark").toString().equals("2")){
                    // A size of "0" sends PaperOrPrinters "0"; every other size sends "1", so "12"
                    // also gives "1".
                    if (list.get(position).get("size").toString().equals("0")){
                        Intent intent = new Intent(context, CommodityShoppingActivity.class);

                        tag_id = (String) list.get(position).get("id");//获取当前标签的id
                        intent.putExtra("id",tag_id);
                        intent.putExtra("PaperOrPrinters","0");
                        context.startActivity(intent);
                    }else {
                        Intent intent = new Intent(context, CommodityShoppingActivity.class);

                        tag_id = (String) list.get(position).get("id");//获取当前标签的id
                        intent.putExtra("id",tag_id);
                        intent.putExtra("PaperOrPrinters","1");
                        context.startActivity(intent);
                    }

                }
            }
        });
        return view;
    }
    static class ViewHolder {
        ImageView imageView;
        TextView textView;
        LinearLayout ll_gridview_item;
    }

}
