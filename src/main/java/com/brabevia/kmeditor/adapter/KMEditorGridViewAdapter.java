/*
 * Shows a grid of images, each cell loaded with Glide from its map's "url" entry and captioned
 * with its "text" entry. When Glide delivers the bitmap, the target stores it back into the same
 * map under "img". A tap later reads that entry, encodes it with Base64Utils and returns it as a
 * "logo" result to the hosting activity, which then finishes. The map list is shared with the
 * caller and written to by the adapter.
 */
package com.brabevia.kmeditor.adapter;

import android.app.Activity;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.utils.Base64Utils;

import java.util.List;
import java.util.Map;

public class KMEditorGridViewAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> list;
    public String tag_id;

    public KMEditorGridViewAdapter(List<Map<String, Object>> list, Context context) {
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
     * position is final because both the Glide target and the click listener capture it.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.kmeditor_gridview_item, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.iv_gridview);
            holder.textView = (TextView) convertView.findViewById(R.id.tv_gridview_name);
            holder.ll_gridview_item = (LinearLayout) convertView.findViewById(R.id.ll_gridview_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // The target's super call shows the bitmap in the cell. The extra put caches it in the
        // item's map, so the tap handler can read it without another load.
        Glide.with(context)
                .asBitmap()
                .load(list.get(position).get("url"))
                .into(new BitmapImageViewTarget(holder.imageView) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        super.onResourceReady(resource, transition);
                        list.get(position).put("img", resource);
                    }
                });

        // Each map needs a non-null "text" value, since toString is called on it.
        holder.textView.setText(list.get(position).get("text").toString());

        holder.ll_gridview_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The tap reads whatever the Glide callback stored under "img" for this position.
                Bitmap img = (Bitmap) list.get(position).get("img");
                String bmp = Base64Utils.bitmapToBase64(img, false);
                Intent intent = new Intent();
                intent.putExtra("type", "logo");
                intent.putExtra("bmp", bmp);
                // The result is set and the screen closed only when the context is an Activity;
                // with any other context the tap has no visible effect.
                if (Activity.class.isInstance(context)) {
                    ((Activity) context).setResult(Activity.RESULT_OK, intent);
                    ((Activity) context).finish();
                }
            }
        });

        return convertView;
    }

    static class ViewHolder {
        ImageView imageView;
        TextView textView;
        LinearLayout ll_gridview_item;
    }
}
