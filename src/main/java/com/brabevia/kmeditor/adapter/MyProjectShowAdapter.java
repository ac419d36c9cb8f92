/*
 * Lists projects from string maps and wires each row's action area. A short click opens
 * ProjectLabelActivity for that project, and a long click passes the project's fields to
 * UpActivityData.getDialog. Rows are recycled through a ViewHolder stored as the view's tag. Every
 * map must hold "id", "name", "addTime", "printers", "mark" and "version", because a missing key
 * makes toString throw.
 */
package com.brabevia.kmeditor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.myproject.ProjectLabelActivity;
import com.brabevia.kmeditor.setting.UpActivityData;

import java.util.List;
import java.util.Map;

/**
 * 点击跳转
 */
public class MyProjectShowAdapter extends BaseAdapter {
	private Context context;// 运行上下文
	private List<Map<String, String>> list; // 信息集合
	/**
	 * Callback for the long press. It receives id, name, mark, printers and version in that order.
	 */
	private UpActivityData upData;
	// 构造器
	public MyProjectShowAdapter(List<Map<String, String>> list,
			Context context,UpActivityData upData) {
		this.context = context;
		this.list = list;
		this.upData = upData;
	}

	public class ViewHolder{
		TextView tv_project_name, tv_project_time, tv_project_printers, tv_project_mark, tv_project_version;
		LinearLayout ll_eidt_project, ll_btn_thing;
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
		ViewHolder holder = new ViewHolder();
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.myproject_item,
					null);
			holder = new ViewHolder();
			holder.tv_project_name = (TextView) view.findViewById(R.id.tv_project_name);
			holder.tv_project_time = (TextView) view.findViewById(R.id.tv_project_time);
			holder.tv_project_printers = (TextView) view.findViewById(R.id.tv_project_printers);
			holder.tv_project_mark = (TextView) view.findViewById(R.id.tv_project_mark);
			holder.tv_project_version = (TextView) view.findViewById(R.id.tv_project_version);
			holder.ll_eidt_project = (LinearLayout) view.findViewById(R.id.ll_eidt_project);
			holder.ll_btn_thing = (LinearLayout) view.findViewById(R.id.ll_btn_thing);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Texts are set on every bind, so a recycled row never shows the previous item's values.
		holder.tv_project_name.setText(list.get(position).get("name").toString());
		holder.tv_project_time.setText(list.get(position).get("addTime").toString());
		holder.tv_project_printers.setText(list.get(position).get("printers").toString());
		holder.tv_project_mark.setText(list.get(position).get("mark").toString());
		holder.tv_project_version.setText(list.get(position).get("version").toString());
		//短按跳转
		holder.ll_btn_thing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ProjectLabelActivity.class);
				intent.putExtra("projectId", list.get(position).get("id").toString());
				intent.putExtra("version", list.get(position).get("version").toString());

				// Needed when context is not an Activity, because starting an activity from such a
				// context without this flag throws.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		holder.ll_btn_thing.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				upData.getDialog(list.get(position).get("id").toString(),
						list.get(position).get("name").toString(),
						list.get(position).get("mark").toString(),
						list.get(position).get("printers").toString(),
						list.get(position).get("version").toString());
				// Returning true consumes the long press, so the short-click handler does not also
				// fire.
				return true;
			}
		});



		return view;
	}
}
