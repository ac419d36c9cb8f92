/*
 * Renders a grid of table cells and reports taps through a Handler. Each Item's top and left
 * decide its role: the corner where both are zero is hidden, cells where exactly one is zero are
 * headers, and the rest are data cells. Item.visible drives the colour and is flipped by the tap
 * listeners. The listeners then post a Message carrying the new state and the cell's left and top.
 */
package com.brabevia.kmeditor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import app.table.Item;

import java.util.List;

public class ExcelAdapter extends BaseAdapter {
	private Context context;
	private List<Item> items;
	private Handler handler;
	
	public ExcelAdapter(List<Item> items, Context context, Handler _handler) {
		this.context = context;
		this.items = items;
		this.handler = _handler;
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
		ExcelViewHolder holder;
		Item item = items.get(position);
		// Exactly one zero coordinate marks a header. Top 0 and left 3 is a header, top 2 and left
		// 3 is a data cell, and top 0 and left 0 is neither.
		boolean isHeader = (item.top == 0 && item.left != 0) || (item.top != 0 && item.left == 0);
		if (convertView == null){
			holder = new ExcelViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_excelitem, null);
			holder.cellLayout = convertView.findViewById(R.id.ll_griditem);
			holder.nameText = convertView.findViewById(R.id.name);
			holder.valueText = convertView.findViewById(R.id.value);
			holder.checkBox = convertView.findViewById(R.id.checkBox);
			// The check box is hidden once at inflation and is not shown again anywhere in this
			// adapter.
			holder.checkBox.setVisibility(View.GONE);
			
			convertView.setTag(holder);
		}else{
			holder = (ExcelViewHolder) convertView.getTag();
		}
		holder.cellLayout.setVisibility(item.top == 0 && item.left == 0 ? View.INVISIBLE : View.VISIBLE);
		
		if (isHeader) {
			// Cells whose visible flag is off are drawn black. When it is on, headers use light
			// gray and data cells use cyan.
			convertView.setBackgroundColor(item.visible ? Color.LTGRAY : Color.BLACK);
			holder.nameText.setVisibility(View.INVISIBLE);
		}else {
			convertView.setBackgroundColor(item.visible ? Color.CYAN : Color.BLACK);
			holder.nameText.setVisibility(View.VISIBLE);
			
		}
		holder.nameText.setText(""+item.top);
		holder.valueText.setText(item.label);

		if(isHeader) {
			holder.cellLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A header tap toggles the flag both ways and sends what 1 when the cell
					// becomes visible and 0 when it is hidden.
					item.visible = !item.visible;
					if(handler!=null) {
						Message msg = new Message();
						msg.what = item.visible?1:0;
						msg.arg1 = item.left;
						msg.arg2 = item.top;
						msg.obj = "行" + item.left + "列" + item.top + "被点击";
						handler.sendMessage(msg);
					}
				}
			});
		}else {
			holder.cellLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A data cell tap only switches the flag on, so tapping an already visible
					// cell sends nothing.
					if(!item.visible){
						item.visible = !item.visible;

						if(handler!=null){
							Message msg = new Message();
							msg.what = 1;
							msg.arg1 = item.left;
							msg.arg2 = item.top;
							msg.obj = "行" + item.left + "列" + item.top + "被点击";
							handler.sendMessage(msg);
						}
					}
				}
			});
		}
		return convertView;
	}

	static class ExcelViewHolder{
		LinearLayout cellLayout;
		TextView nameText;
		TextView valueText;
		CheckBox checkBox;
	}
}
