/*
 * Binds saved label models to grid cells through BaseQuickAdapter. For each cell it loads the
 * preview image, rotates it by the label's rotation and fills in the name, date and spec texts.
 * Select mode shows a cover and a selection mark on every cell.
 */
package com.brabevia.kmeditor.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;

import app.table.XlsdCodec;
import app.util.BitmapUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class LabelListAdapter extends BaseQuickAdapter<BeanModel, BaseViewHolder> {

	private boolean showSelect = false;

	public LabelListAdapter() {
		super(R.layout.adapter_mainlabelitem);
	}

	public void setShowSelect(boolean showSelect) {
		this.showSelect = showSelect;
	}

	@Override
	protected void convert(BaseViewHolder holder, BeanModel model) {
		int pos = holder.getAdapterPosition();

		// Models without a modelid are skipped, and nothing in their row is set.
		if (model.modelid == null)
			return;

		Bitmap bitmap = null;
		// History entries are plain image files. Other entries are label files whose preview is
		// read by XlsdCodec.
		if (model.his) {
			bitmap  = BitmapFactory.decodeFile(model.localPath);
		}
		else {
			bitmap = XlsdCodec.loadPreviewBitmap(model.localPath);
		}

		int rotate = model.labelRotation;
		if (rotate != 0) {
			bitmap = BitmapUtils.rotate(bitmap, rotate);
		}

		holder.setImageBitmap(R.id.iv_gridview, bitmap);
        holder.setText(R.id.tv_gridview_name, pos + ":" + model.labelName + "/" + model.labelSize);

		holder.setText(R.id.tv_gridview_date, model.labelDate);
		// For example, size 40x30, rotation 90 and a non-empty description give "40x30/90/心仪".
		holder.setText(R.id.tv_gridview_spec, model.labelSize + "/" + model.labelRotation + "/" + (TextUtils.isEmpty(model.description)?"":"心仪"));

		holder.setVisible(R.id.iv_cover, showSelect); // 是否显示蒙雪层
		holder.setVisible(R.id.iv_selected, showSelect); // 是否显示选择框
		holder.setImageResource(R.id.iv_selected, model.selected ? R.drawable.n_select_on : R.drawable.n_select_off); // 设置选择图
	}
}
