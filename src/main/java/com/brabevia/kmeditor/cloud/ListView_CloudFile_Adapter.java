/*
 * Adapter for the cloud template rows. It holds the caller's list itself, so the activity's clear,
 * addAll and notify cycle refreshes it. Rows reuse their child views through a ViewHolder kept as
 * the view's tag. A row tap opens details or a shopping screen by the model's mark. The cart icon
 * toggles the model's purchased flag and reports the id to the activity's handler with
 * KMTemplateActivity's message codes.
 */
package com.brabevia.kmeditor.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.ModelFileInfo;
import com.brabevia.kmeditor.shopping.CommodityShoppingActivity;
import com.brabevia.kmeditor.tagdetails.ModelDetailsActivity;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmwidget.ImageNumView;

import java.util.List;

public class ListView_CloudFile_Adapter extends BaseAdapter{

	private List<ModelFileInfo> list;
	private Context context;
	private Handler handler;
	
	public ListView_CloudFile_Adapter(List<ModelFileInfo> list, Context context, Handler handler) {
		this.context = context;
		// Stored by reference, so changes the owner makes to the list appear after
		// notifyDataSetChanged.
		this.list = list;
		this.handler = handler;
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
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		// Child views are looked up only when a row is first inflated; recycled rows take them
		// from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.gridview_cloud_item, null);
			vh = new ViewHolder();
			vh.ll_gridview_item = (LinearLayout) convertView.findViewById(R.id.ll_gridview_item);
			vh.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
			vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			vh.tv_size = (TextView) convertView.findViewById(R.id.tv_size);
			vh.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
			vh.iv_bus = (ImageNumView) convertView.findViewById(R.id.iv_bus);
			vh.iv_detail = (ImageView) convertView.findViewById(R.id.iv_detail);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		final ModelFileInfo model = list.get(position);
		// An in-memory bitmap takes precedence; clearing Glide first cancels a pending load on a
		// recycled view so a late image cannot overwrite this one.
		if(model.getLabelimg() != null){
			Glide.with(context).clear(vh.iv_img);
			vh.iv_img.setImageBitmap(model.getLabelimg());
		}
		else {
			// RESOURCE caches the decoded result on disk, not the original download.
			RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
			Glide.with(context).load(model.getLabelimgUrl()).apply(options).into(vh.iv_img);
		}
		vh.iv_bus.setImageResource(R.drawable.n_mall);
		// The badge shows the model's purchased value, 0 or 1 as set by this adapter and the
		// activity.
		vh.iv_bus.setNum(model.getPurchased());
		vh.tv_name.setText(KMString.getDisplayStr(model.getLabelName(), 4));
		vh.tv_size.setText(model.getLabelsize());
		vh.tv_money.setText(model.getPrice());

		vh.ll_gridview_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mark "1" opens details. Mark "2" opens shopping with PaperOrPrinters "0" when
				// the size is "0", otherwise "1". Any other mark does nothing.
				if (model.getMark().equals("1")) {
					Intent intent = new Intent(context, ModelDetailsActivity.class);
					intent.putExtra("id", model.getModelId());
					context.startActivity(intent);
				} else if (model.getMark().equals("2")) {
					if(model.getLabelsize().equals("0")){
						Intent intent = new Intent(context, CommodityShoppingActivity.class);
						intent.putExtra("id", model.getModelId());
						intent.putExtra("PaperOrPrinters", "0");
						context.startActivity(intent);
					}else{
						Intent intent = new Intent(context, CommodityShoppingActivity.class);
						intent.putExtra("id", model.getModelId());
						intent.putExtra("PaperOrPrinters", "1");
						context.startActivity(intent);
					}
				}
			}
		});

		vh.iv_detail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ModelDetailsActivity.class);
				intent.putExtra("id", model.getModelId());
				context.startActivity(intent);
			}
		});
		
		vh.iv_bus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is changed on the model, so it survives view recycling. Without a
				// handler only the row's flag and badge change and the activity's purchase list is
				// not updated.
				if(model.getPurchased() > 0) {
					model.setPurchased(0);
					if(handler != null){
						Message message = new Message();
						message.what = KMTemplateActivity.MSG_DEL_PURCHASE;
						message.obj = model.getModelId();
						handler.sendMessage(message);
					}
				}else{
					model.setPurchased(1);
					if(handler != null){
						Message message = new Message();
						message.what = KMTemplateActivity.MSG_ADD_PURCHASE;
						message.obj = model.getModelId();
						handler.sendMessage(message);
					}
				}
				((ImageNumView)v).setNum(model.getPurchased());
			}
		});

		return convertView;
	}

	static class ViewHolder {
		LinearLayout ll_gridview_item;
		ImageView iv_img;
		TextView tv_name;
		TextView tv_size;
		TextView tv_money;
		ImageNumView iv_bus;
		ImageView iv_detail;
	}

}
