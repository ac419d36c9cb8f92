/*
 * Lists logos loaded from URLs and returns the tapped one to the calling screen. Each row starts a
 * Glide bitmap load from the item's url. When the load finishes, the bitmap is shown and cached in
 * the item's map under img. A tap encodes that cached bitmap as Base64, hands it back as an
 * activity result with type logo, then closes the activity.
 */
package com.brabevia.kmeditor.adapter;

import android.annotation.SuppressLint;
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
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brabevia.kmeditor.R;

import app.util.BitmapUtils;

import java.util.List;
import java.util.Map;

public class LogoSelectAdapter extends BaseAdapter {
	private Context context;

    private List<Map<String, Object>> items;
    public LogoSelectAdapter(List<Map<String, Object>> items, Context context) {
    	this.context = context;
    	this.items = items;
    }
 
	@Override
	public int getCount() { return items.size(); }

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) { return position; }

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LogoViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_logoselect_item, null);
			holder = new LogoViewHolder();
			holder.logoView = convertView.findViewById(R.id.iv_logo);
			holder.nameText = convertView.findViewById(R.id.tv_name);
			holder.itemLayout = convertView.findViewById(R.id.ll_item);

			convertView.setTag(holder);
		}else {
			holder = (LogoViewHolder) convertView.getTag();
		}

		final LogoViewHolder viewHolder = holder;
		// Clearing the holder's previous target first stops an older load for a recycled row from
		// landing on the newly bound item.
		Glide.with(context).clear(viewHolder.logoTarget);
		viewHolder.logoTarget = Glide.with(context)
				.asBitmap()
				.load(items.get(position).get("url"))
				.into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
						viewHolder.logoView.setImageBitmap(resource);
						// The tap listener reads the bitmap cached here under img. Until this
						// callback runs, the entry has no image to return.
						items.get(position).put("img", resource);
					}
				});

		Object obj = items.get(position).get("text");
		// A missing text value leaves the label as it was set before.
		if(obj != null) {
		  holder.nameText.setText(obj.toString());
		}

		holder.itemLayout.setOnClickListener(v -> {
			String base64 = BitmapUtils.toBase64((Bitmap)items.get(position).get("img"), false);

			Intent intent = new Intent();
			intent.putExtra("type", "logo");
			intent.putExtra("bmp", base64);

			// The result is set and the screen closed only when the context is an Activity.
			// Otherwise the tap does nothing visible.
			if(context instanceof Activity) {
				((Activity) context).setResult(Activity.RESULT_OK, intent);
				((Activity) context).finish();
			}

		});

		return convertView;
	}

	static class LogoViewHolder {
		ImageView logoView;
		TextView nameText;
		LinearLayout itemLayout;
		SimpleTarget<Bitmap> logoTarget;
	}
}
