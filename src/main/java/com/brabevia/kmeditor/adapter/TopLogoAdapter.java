/*
 * Lists logo categories by name in a horizontal strip, colouring the row at the selected index
 * orange and the others white. The selected index is a static field, so every instance and every
 * caller of the static accessors share one value.
 */
package com.brabevia.kmeditor.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

import java.util.List;
import java.util.Map;

public class TopLogoAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, String>> items;
	/**
	 * Static and starting at 0, so the first row is highlighted until another index is set.
	 * Setting it affects every instance.
	 */
	private static int selectedIndex;

	public TopLogoAdapter(List<Map<String, String>> items, Context context) {
		this.context = context;
		this.items = items;
	}

	public static int getSelectedIndex() { return selectedIndex; }

	public static void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	@Override
	public Map<String, String> getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TopLogoViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.logo_top_item, null);
			holder = new TopLogoViewHolder();
			holder.label = convertView.findViewById(R.id.horizontallistview_tv);

			convertView.setTag(holder);
		} else {
			holder = (TopLogoViewHolder) convertView.getTag();
		}

		Object obj = items.get(position).get("name");
		// A missing name leaves the label as it was set before.
		if(obj != null) {
			holder.label.setText(obj.toString());
		}

		if(selectedIndex == position) {
			// Passing a null theme resolves the colour without theme attributes.
			holder.label.setTextColor(context.getResources().getColor(R.color.colorOrange, null));
		} else {
			holder.label.setTextColor(context.getResources().getColor(R.color.colorWhite, null));
		}

		return convertView;
	}
	
	static class TopLogoViewHolder{
		TextView label;
	}

}
