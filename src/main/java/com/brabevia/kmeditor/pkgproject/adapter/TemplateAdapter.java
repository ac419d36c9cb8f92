/*
 * Displays template parameters from string maps, each row showing a first key/value pair and, when
 * present, a second pair. getView inflates projecttemplate_item once per recycled view and caches
 * its labels in a TemplateViewHolder tag. On each bind it chooses between a one-pair and a
 * two-pair layout by switching visibility.
 */
package com.brabevia.kmeditor.pkgproject.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

import java.util.List;
import java.util.Map;

public class TemplateAdapter extends BaseAdapter {
	private List<Map<String, String>> items;
	private Context context;

	public TemplateAdapter(List<Map<String, String>> items, Context context) {
		super();
		this.context = context;
		this.items = items;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TemplateViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.projecttemplate_item, null);
			holder = new TemplateViewHolder();
			holder.keyOne = (TextView) convertView
					.findViewById(R.id.tv_key_one);
			holder.valueOne = (TextView) convertView
					.findViewById(R.id.tv_value_one);
			holder.keyTwo = (TextView) convertView
					.findViewById(R.id.tv_key_two);
			holder.valueTwo = (TextView) convertView
					.findViewById(R.id.tv_value_two);
			holder.adLabel = (TextView) convertView
					.findViewById(R.id.tv_show_AD);
			convertView.setTag(holder);
		} else {
			holder = (TemplateViewHolder) convertView.getTag();
		}
		// 模板第二个参数可能为空
		if (items.get(position).get("key2").isEmpty()) {
			// Visibility is set in both branches because a recycled view may come from a row of
			// the other kind. Here the second pair and adLabel are hidden rather than blanked, so
			// they take no space.
			holder.adLabel.setVisibility(View.GONE);
			holder.keyTwo.setVisibility(View.GONE);
			holder.valueTwo.setVisibility(View.GONE);
			holder.keyOne.setText(items.get(position).get("key1").toString());
			holder.valueOne
					.setText(items.get(position).get("value1").toString());
		} else {
			holder.adLabel.setVisibility(View.VISIBLE);
			holder.keyTwo.setVisibility(View.VISIBLE);
			holder.valueTwo.setVisibility(View.VISIBLE);
			holder.keyOne.setText(items.get(position).get("key1").toString());
			holder.valueOne
					.setText(items.get(position).get("value1").toString());
			holder.keyTwo.setText(items.get(position).get("key2").toString());
			holder.valueTwo
					.setText(items.get(position).get("value2").toString());
		}
		return convertView;
	}

	public class TemplateViewHolder {
		TextView keyOne;
		TextView valueOne;
		TextView keyTwo;
		TextView valueTwo;
		TextView adLabel;
	}

}
