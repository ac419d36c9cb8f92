/*
 * Adapter for DialogEditRecord's list, with rows showing name, value and index. Tapping a value
 * opens a DialogEditText to change it. setData copies the list of bean references and refreshes
 * the list. The beans are shared with the caller, so an accepted edit changes the caller's objects
 * as well as what getData returns. Rows are recycled through a ViewHolder stored as the view tag,
 * and every getView rebinds the holder to its current position.
 */
package com.brabevia.kmeditor.project;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.dialog.DialogEditText;
import com.brabevia.kmlib.dialog.OnDialogReturn;

import java.util.ArrayList;
import java.util.List;

public class DialogEditRecordAdapter extends BaseAdapter {
	private Context mContext;
	private List<BeanField> mData;

	public DialogEditRecordAdapter(Context context) {
		mContext = context;
	}



	public void setData(List<BeanField> data) {
		mData = new ArrayList<>();
		mData.addAll(data);
		this.notifyDataSetChanged();
	}

	/**
	 * Returns one string per bean in list order, e.g. beans with values "a", null and "c" give
	 * ["a", null, "c"]. It assumes setData was called.
	 */
	public List<String> getData() {
		List<String> data = new ArrayList<>();
		for(int i = 0 ; i<mData.size();i++){
			data.add(mData.get(i).value);
		}
		return data;
	}

	@Override
	public int getCount() {
		// Before setData the list is empty rather than failing.
		if (mData == null) {
			return 0;
		}
		return mData.size();
	}

	@Override
	public BeanField getItem(int i) {
		return mData.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.dialog_editlistitem, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.setData(position, mData.get(position));
		return convertView;
	}

	private class ViewHolder implements View.OnClickListener {
		BeanField mbean;
		TextView tvname;
		TextView tvvalue;
		TextView tvidx;

		public ViewHolder(View convertView) {
			tvname = (TextView) convertView.findViewById(R.id.tv_name);
			tvvalue = (TextView) convertView.findViewById(R.id.tv_value);
			tvidx = (TextView) convertView.findViewById(R.id.tv_idx);
		}

		public void setData(int position, BeanField bean) {
			mbean = bean;
			tvname.setText(bean.name);
			tvvalue.setText(bean.value);
			tvidx.setText(bean.idx);

			tvvalue.setOnClickListener(this);
			// The position is stored on the value view because the holder and its view are reused
			// for different rows as the list scrolls.
			tvvalue.setTag(Integer.valueOf(position));
		}

		@Override
		public void onClick(View view) {
			int id = (int) view.getTag();
			// Indexes into mData by that tag, so the popup edits the bean of the row last bound to
			// this view.
			BeanField bean = mData.get(id);

			new DialogEditText((Activity) mContext, bean.name, bean.value, new OnDialogReturn() {
				@Override
				public boolean onPositiveReturn(String text) {
					// Writes the new text into the bean and refreshes every row. getData then
					// returns the edited value.
					bean.value = text;
					notifyDataSetChanged();
					return true;
				}
			}).show();
		}
	}

	public static class BeanField {
		public String name;
		public String title;
		public String idx;
		public String hint;

		public String value;
	}
}
