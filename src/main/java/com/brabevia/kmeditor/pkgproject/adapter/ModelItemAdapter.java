/*
 * Shows ModelItemInfo entries as rows with a type, a label id and a preview bitmap, each with an
 * edit button. getView reuses a recycled view through its ModelItemViewHolder tag. It rewrites all
 * three fields on every bind, so recycled rows never keep an old image or text. The edit button
 * starts KMPkgModelRelyonActivity and passes the whole ModelItemInfo as the "model" extra.
 */
package com.brabevia.kmeditor.pkgproject.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.pkgproject.KMPkgModelRelyonActivity;
import com.brabevia.kmeditor.pkgproject.ResultCallback;
import com.brabevia.kmeditor.pkgproject.model.ModelItemInfo;

import java.util.List;

public class ModelItemAdapter extends BaseAdapter {
	private List<ModelItemInfo> items;
	private Context context;


	public ModelItemAdapter(List<ModelItemInfo> items, Context context,
			ResultCallback listener) {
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

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ModelItemViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.pkgentity_modelitem_item, null);
			holder = new ModelItemViewHolder();

			holder.typeText = (TextView) convertView
					.findViewById(R.id.tv_printertype);
			holder.labelText = (TextView) convertView
					.findViewById(R.id.tv_labelid);
			holder.preview = (ImageView) convertView
					.findViewById(R.id.iv_preview);
			holder.editButton = (Button) convertView.findViewById(R.id.btn_edit);
			convertView.setTag(holder);
		} else {
			holder = (ModelItemViewHolder) convertView.getTag();
		}
		final ModelItemInfo itemInfo = items.get(position);
		String labelId = itemInfo.labelId;
		// A null labelId clears the label text: setText shows null as "".
		holder.labelText.setText(labelId);
		// String.valueOf makes setText receive a String. If the field is an int, passing it
		// directly would make setText treat it as a resource id.
		holder.typeText.setText(String.valueOf(itemInfo.type));
		// A null preview leaves the ImageView empty, which clears any bitmap left from the
		// recycled row.
		holder.preview.setImageBitmap(itemInfo.preview);

		holder.editButton.setOnClickListener(v -> {
            Intent intent = new Intent(context,
                    KMPkgModelRelyonActivity.class);
            // The whole object travels in the Intent, so ModelItemInfo must be Serializable or
            // Parcelable for this putExtra call to compile.
            intent.putExtra("model", itemInfo);
            intent.putExtra("aa","BB");
            context.startActivity(intent);
        });

		return convertView;
	}

	public static class ModelItemViewHolder {
		TextView typeText;
		TextView labelText;
		ImageView preview;
		Button editButton;

	}

}
