/*
 * Lists menu entries from string maps, showing each entry's text value. The row at selectedIndex
 * is coloured with the header colour and the others are gray.
 */
package com.brabevia.kmeditor.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brabevia.kmeditor.R;

import java.util.List;
import java.util.Map;

public class LeftMenuAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, String>> items;
	/**
	 * Starts at 0, so the first row is highlighted until setSelectedIndex is called.
	 */
	private int selectedIndex;

	public LeftMenuAdapter(List<Map<String, String>> items, Context context) {
		this.context = context;
		this.items = items;
	}

	/**
	 * Only stores the index. The highlight moves when the list next redraws its rows, for example
	 * after notifyDataSetChanged.
	 */
	public void setSelectedIndex(int index) {
		if(index!=selectedIndex) {
			selectedIndex = index;
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}


	@Override
	public long getItemId(int position) {
		return position;
	}


	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView,  ViewGroup parent) {
		LeftMenuViewHolder holder;
		if (convertView ==null){
			// Inflating with a null parent gives the row no layout params from the list. The lint
			// warning for this is suppressed above.
			convertView = LayoutInflater.from(context).inflate(R.layout.logo_left_item, null);
			holder = new LeftMenuViewHolder();
			ImageView icon = convertView.findViewById(R.id.image);
			holder.contentText = convertView.findViewById(R.id.show_cotent);
			holder.lineView = convertView.findViewById(R.id.line_normal);
			convertView.setTag(holder);
		}else {
			holder = (LeftMenuViewHolder) convertView.getTag();
		}
		holder.contentText.setText(items.get(position).get("text"));
		
		// Rows are recoloured on every bind because a recycled view may still carry the other
		// colour.
		if(selectedIndex == position) {
			holder.contentText.setTextColor(ContextCompat.getColor(context, R.color.colorHeader));
		}else {
			holder.contentText.setTextColor(ContextCompat.getColor(context, R.color.Grays));
		}
		
		// Only the last row hides its divider line here; other rows show it.
		if(position == (items.size()-1)) {
			holder.lineView.setVisibility(View.GONE);
		}else {
			holder.lineView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public static class LeftMenuViewHolder{
		TextView contentText;
		View lineView;
	}

}
