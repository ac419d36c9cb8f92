/*
 * Shows shop items as grid cells and opens CommodityShoppingActivity for the tapped one. Each item
 * is a map read by key: "img" holds a Bitmap, while "name", "size", "price" and "id" are read as
 * text. A "size" of "0" marks one kind of item, and that choice drives both the size label and the
 * PaperOrPrinters extra sent on tap. Cell views are cached in a MallViewHolder stored in the
 * view's tag.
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

public class MallGridAdapter extends BaseAdapter {

	/**
	 * Used both to inflate cells and to start the shopping activity.
	 */
	private Context context;// 运行上下文
	/**
	 * Each map must hold "name", "size" and "price", because toString is called on each of them.
	 */
	private List<Map<String, Object>> items;// 列表数据
	/**
	 * Holds the id of the last tapped item. It is overwritten on each tap.
	 */
	public String selectedId;

	// 实例化Adapter
	public MallGridAdapter(List<Map<String, Object>> items, Context context) {
		this.context = context;
		this.items = items;
	}

	// 返回数据集长度
	public int getCount() {
		return items.size();
	}

	// 返回索引对应的数据项
	public Object getItem(int position) {
		return items.get(position);
	}

	// 返回索引对应的ID
	public long getItemId(int position) {
		// The position is used as the id, so ids are not stable if the list changes.
		return position;
	}

	// 绘制Item
	public View getView(final int position, View convertView, ViewGroup parent) {

		MallViewHolder vh = null;
		// A recycled cell already has its holder in the tag, so the findViewById lookups run only
		// once per inflated cell.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.gridview_mall_item, null);
			vh = new MallViewHolder();
			// 新建模型
			vh.imageView = (ImageView) convertView.findViewById(R.id.iv_gridview);
			vh.nameView = (TextView) convertView.findViewById(R.id.tv_mall_name);
			vh.sizeView = (TextView) convertView.findViewById(R.id.tv_mall_size);
			vh.priceView = (TextView) convertView.findViewById(R.id.tv_mall_money);
			vh.layout = (LinearLayout) convertView.findViewById(R.id.ll_gridview_mall_item);
			convertView.setTag(vh);
		} else {
			vh = (MallViewHolder) convertView.getTag();
		}

		vh.imageView.setImageBitmap((Bitmap) items.get(position).get("img"));
		vh.nameView.setText(items.get(position).get("name").toString());
		// A size of "0" leaves the size label blank. Any other value is shown as is.
		if (items.get(position).get("size").toString().equals("0")) {
			vh.sizeView.setText("");
		} else {
			vh.sizeView.setText(items.get(position).get("size").toString());
		}
		vh.priceView.setText(items.get(position).get("price").toString());
		// The listener is replaced on every bind, so a recycled cell always opens the item at its
		// current position.
		vh.layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				String PaperOrPrinters = "0";
				// For size "0", PaperOrPrinters stays "0". Any other size sends "1" (for example
				// size "2" gives "1"). Both cases pass the item's "id".
				if (items.get(position).get("size").toString().equals("0")) {
					intent = new Intent(context, CommodityShoppingActivity.class);
					selectedId = (String) items.get(position).get("id");
					intent.putExtra("id", selectedId);
				} else {
					intent = new Intent(context, CommodityShoppingActivity.class);
					selectedId = (String) items.get(position).get("id");
					intent.putExtra("id", selectedId);
					PaperOrPrinters = "1";
				}
				intent.putExtra("PaperOrPrinters", PaperOrPrinters);
				// This starts the activity from the adapter's context. If that context is not an
				// Activity, Android needs FLAG_ACTIVITY_NEW_TASK, which is not set here.
				context.startActivity(intent);

			}
		});

		return convertView;
	}

	static class MallViewHolder {

		ImageView imageView;
		TextView nameView;
		TextView sizeView;
		TextView priceView;
		LinearLayout layout;
	}
}
