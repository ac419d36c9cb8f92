/*
 * Backs a list of name/value rows shown in a dialog. setData pairs each name with the value at the
 * same index. getView binds each row through a reusable holder. Tapping a value opens a
 * DialogEditText, and an accepted result is written back into that row's BeanItem and redrawn.
 * getData then returns the edited values in the same order as the names.
 */
package com.brabevia.kmeditor.dialog;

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

public class DialogEditListAdapter extends BaseAdapter {
	public class BeanItem{
		public	String name;
		public  String value;
		public  String idx;
	}

	private List<BeanItem> mData;// 数据源
	private Context mContext;


	public DialogEditListAdapter(Context context) {
		mContext = context;
	}

	// 设置数据
	public void setData(List<String> listName,List<String> listValue) {
		// Rebuilds the list from scratch, and its length follows listName. Extra values are
		// dropped, and missing values or a null listValue become empty strings; for example, 3
		// names and 2 values give a third row whose value is "".
		mData = new ArrayList<BeanItem>();
		for(int i=0;i<listName.size();i++){
			BeanItem item = new BeanItem();
			item.name = listName.get(i);
			if(listValue!=null && i<listValue.size())
				item.value = listValue.get(i);
			else
				item.value = "";
			mData.add(item);
		}
		this.notifyDataSetChanged();
	}
	// 获取数据
	public List<String> getData() {
		List<String> list = new ArrayList<String>();
		for(int i=0;i<mData.size();i++){
			list.add(mData.get(i).value);
		}
		return list;
	}
	@Override
	public int getCount() {
		// Reports zero rows until setData has run.
		return mData==null?0:mData.size();
	}
	@Override
	public BeanItem getItem(int position) {
		return mData.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.dialog_editlistitem, null);
			holder = new ViewHolder(convertView);
			// The holder is kept as the view's tag, so a recycled view skips the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.setData(position,mData.get(position));
		return convertView;
	}
	private class ViewHolder implements View.OnClickListener {
		TextView tvname;
		TextView tvvalue;
		TextView tvidx;
		BeanItem mbean;
		public ViewHolder(View view) {
			tvname = (TextView)view.findViewById(R.id.tv_name);
			tvvalue = (TextView)view.findViewById(R.id.tv_value);
			tvidx = (TextView)view.findViewById(R.id.tv_idx);
		}
		public void setData(int pos,BeanItem bean){
			mbean = bean;
			tvname.setText(bean.name);
			tvvalue.setText(bean.value);
			tvidx.setText(bean.idx);
			tvvalue.setOnClickListener(this);
			// The row position travels on the value view's tag because recycled holders get
			// rebound to other rows; onClick reads it back to find the current bean.
			tvvalue.setTag(pos);
		}

		@Override
		public void onClick(View v) {
			int pos = (Integer)v.getTag();
			final BeanItem bean = mData.get(pos);
			(new DialogEditText((Activity) mContext, bean.name, bean.value, new OnDialogReturn() {
				@Override
				public boolean onPositiveReturn(String result) {
					// The edit lands in the shared BeanItem, so a later getData returns it.
					bean.value = result;
					DialogEditListAdapter.this.notifyDataSetChanged();
					return true;
				}
			})).show();
		}
	}
}
