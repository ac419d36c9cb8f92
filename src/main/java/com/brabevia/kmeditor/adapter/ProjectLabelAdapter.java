/*
 * Lists a project's labels with name, time and type, and gives each row two buttons that open
 * other screens. Edit goes to EditLabelActivity with the label's id, name and type. The mould
 * button goes to ProjectMouldActivity with the label id, user id and project id. Rows are recycled
 * through a ViewHolder kept in the view's tag, and all texts and listeners are set again on every
 * bind.
 */
package com.brabevia.kmeditor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.myproject.EditLabelActivity;
import com.brabevia.kmeditor.myproject.ProjectMouldActivity;

import java.util.List;
import java.util.Map;

public class ProjectLabelAdapter extends BaseAdapter {
	private Context context;// 运行上下文
	private List<Map<String, String>> list; // 信息集合
	// 构造器
	public ProjectLabelAdapter(List<Map<String, String>> list,
							   Context context) {
		this.context = context;
		this.list = list;
	}

	public class ViewHolder {
		TextView tv_projectlabel_name, tv_projectlabel_time, tv_projectlabel_type;
		Button btn_projectlabel_mondel, btn_projectlabel_edit;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		ViewHolder holder = new ProjectLabelAdapter.ViewHolder();
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.projectlabel_item,
					null);
			holder = new ViewHolder();
			holder.tv_projectlabel_name = (TextView) view.findViewById(R.id.tv_projectlabel_name);
			holder.tv_projectlabel_time = (TextView) view.findViewById(R.id.tv_projectlabel_time);
			holder.tv_projectlabel_type = (TextView) view.findViewById(R.id.tv_projectlabel_type);
			holder.btn_projectlabel_mondel = (Button) view.findViewById(R.id.btn_projectlabel_mondel);
			holder.btn_projectlabel_edit = (Button) view.findViewById(R.id.btn_projectlabel_edit);
			view.setTag(holder);
		} else {
			holder = (ProjectLabelAdapter.ViewHolder) view.getTag();
		}
		// Each map needs "name", "addTime" and "type" here, plus "id", "userId" and "projectid"
		// for the buttons. A missing key makes toString throw.
		holder.tv_projectlabel_name.setText(list.get(position).get("name").toString());
		holder.tv_projectlabel_time.setText(list.get(position).get("addTime").toString());
		holder.tv_projectlabel_type.setText(list.get(position).get("type").toString());

		// Listeners are rebound on every bind, so position matches the item now shown in the
		// recycled row.
		holder.btn_projectlabel_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, EditLabelActivity.class);
				// These key strings are the contract with EditLabelActivity. Renaming one here
				// alone would leave that extra unset for the reader.
				intent.putExtra("lableId", list.get(position).get("id").toString());
				intent.putExtra("lableName", list.get(position).get("name").toString());
				intent.putExtra("lableType", list.get(position).get("type").toString());
				// Needed when context is not an Activity, because such a context can start an
				// activity only as a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startActivity(intent);
			}
		});

		holder.btn_projectlabel_mondel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ProjectMouldActivity.class);
				intent.putExtra("lableId", list.get(position).get("id").toString());
				// The source keys differ in case: "userId" and "projectid" must exist in the map
				// exactly as spelled, or toString throws on null.
				intent.putExtra("userId", list.get(position).get("userId").toString());
				intent.putExtra("projectId", list.get(position).get("projectid").toString());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});


		return view;
	}

}
