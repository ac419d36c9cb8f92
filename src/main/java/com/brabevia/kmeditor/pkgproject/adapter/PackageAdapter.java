/*
 * Lists packages described by KeyInfo records and offers two gestures on each row's button area. A
 * tap opens KMPkgMainDetailActivity for an existing package, after first saving the record's text
 * form in preferences. A long press hands the package's fields to the SaveCallback instead.
 * getView reuses recycled views through the PackageViewHolder tag and rebinds both listeners each
 * time, so they always act on the current row.
 */
package com.brabevia.kmeditor.pkgproject.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.pkgproject.KMPkgMainDetailActivity;
import com.brabevia.kmeditor.pkgproject.SaveCallback;
import com.brabevia.kmeditor.pkgproject.model.KeyInfo;

import app.util.PrefsHelper;

import java.util.List;

public class PackageAdapter extends BaseAdapter {
	private List<KeyInfo> items;
	private Context context;

	private SaveCallback listener;

	public PackageAdapter(List<KeyInfo> items, Context context,
			SaveCallback listener) {
		super();
		this.context = context;
		this.items = items;
		this.listener = listener;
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
		PackageViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.pkgproject_item, null);
			holder = new PackageViewHolder();

			holder.name = (TextView) convertView
					.findViewById(R.id.tv_package_name);
			holder.time = (TextView) convertView
					.findViewById(R.id.tv_package_time);
			holder.printers = (TextView) convertView
					.findViewById(R.id.tv_package_printers);
			holder.mark = (TextView) convertView
					.findViewById(R.id.tv_package_mark);
			holder.version = (TextView) convertView
					.findViewById(R.id.tv_package_version);
			holder.buttons = (LinearLayout) convertView
					.findViewById(R.id.ll_btn_thing);
			convertView.setTag(holder);
		} else {
			holder = (PackageViewHolder) convertView.getTag();
		}
		final KeyInfo info = items.get(position);
		// The labels take keyB as the name, keyD as the time, keyC as the printers, keyA as the
		// mark and server as the version.
		holder.name.setText(info.keyB);
		holder.time.setText(info.keyD);
		holder.printers.setText(info.keyC);
		holder.mark.setText(info.keyA);
		holder.version.setText(info.server);

		// 编辑包详细信息
		holder.buttons.setOnClickListener(v -> {
            Intent intent = new Intent(context,
                    KMPkgMainDetailActivity.class);
            intent.putExtra("isNew", false);
            // The package is identified by attr as "pkgId", with keyB and server sent as its name
            // and version.
            intent.putExtra("pkgId", info.attr);
            intent.putExtra("pkgName", info.keyB);
            intent.putExtra("pkgVersion", info.server);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The record's toString is stored under "SAVED_CURPKGINFO", and commit is called
            // before startActivity, so the value is written before the detail screen is launched.
            PrefsHelper.getInstance().putString2("SAVED_CURPKGINFO", info.toString()).commit();
            context.startActivity(intent);
        });

		// 保存当前包信息
		holder.buttons.setOnLongClickListener(v -> {
            // SaveCallback receives attr, keyB, keyA, keyC and server in that order. These are the
            // id, then the name, mark, printers and version shown in the row.
            listener.onSave(info.attr, info.keyB, info.keyA,
                    info.keyC, info.server);
            // Returning true consumes the long press, so the click listener does not also fire and
            // open the detail screen.
            return true;
        });
		return convertView;
	}

	public static class PackageViewHolder {
		TextView name;
		TextView time;
		TextView printers;
		TextView mark;
		TextView version;
		LinearLayout buttons;
	}
}
