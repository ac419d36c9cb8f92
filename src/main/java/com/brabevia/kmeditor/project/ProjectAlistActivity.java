/*
 * Lists the projects of one group, using the group id from the PROJECTGROUPID extra, and opens a
 * chosen project's details. The details open in a fragment when the layout has a detail container,
 * and in ProjectDetailActivity otherwise. BeanProjectTable.setCurrent receives myHandler. Each
 * message that handler gets rebuilds the list adapter over BeanProjectTable.ITEMS and refreshes
 * the count in the header. The floating button calls BeanProjectTable.reload. Row clicks and the
 * new-project button both go through showOrEdirProject, which carries the group and project ids
 * onward.
 */
package com.brabevia.kmeditor.project;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanProject;
import com.brabevia.kmeditor.bean.BeanProjectGroup;
import com.brabevia.kmeditor.bean.BeanProjectGroupTable;
import com.brabevia.kmeditor.bean.BeanProjectTable;

import java.util.List;

public class ProjectAlistActivity extends ProjectBaseActivity implements View.OnClickListener{

	RecyclerView recyclerView;
	ImageView iv_newer;
	ImageView iv_sync;
	private LinearLayout ll_personal;
	private boolean mTwoPane;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The base onCreate has already run at this point, copying a non-empty group id into
		// g_projectgroupid.
		String groupid = getIntent().getStringExtra("PROJECTGROUPID");

		ginfo = BeanProjectGroupTable.getProjectGroupInfo(groupid);


		// myHandler is a field initialiser, so it already exists here. Its handleMessage uses
		// recyclerView and tv_groupname, which are assigned further down.
		BeanProjectTable.setCurrent(groupid,myHandler);

		setTitle("应用类:"+ginfo.name);
		setBackHome();

		tv_groupname = findViewById(R.id.tv_groupname);
		// Shows the group name followed by the project count, so a group of 5 projects reads
		// name(5).
		tv_groupname.setText(ginfo.name+"("+BeanProjectTable.ITEMS.size()+")");

		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BeanProjectTable.reload();
			}
		});
		// mTwoPane depends only on whether the inflated layout contains project_detail_container.
		// It has to be set before setupRecyclerView, because the adapter keeps its own copy of the
		// flag.
		if (findViewById(R.id.project_detail_container) != null) {
			mTwoPane = true;
		}
		recyclerView = (RecyclerView) findViewById(R.id.projectgroup_list);
		setupRecyclerView(recyclerView);

		ll_personal =	(LinearLayout)findViewById(R.id.ll_personal);
		iv_newer =(ImageView)findViewById(R.id.iv_newer);
		iv_sync =(ImageView)findViewById(R.id.iv_sync);

		iv_newer.setOnClickListener(this);
	}
	ProjectRecyclerViewAdapter adapter;
	private void setupRecyclerView(RecyclerView recyclerView) {
		// The adapter holds ITEMS by reference, so it shows the table's list as it stands when the
		// list is redrawn.
		adapter = new ProjectRecyclerViewAdapter(this, BeanProjectTable.ITEMS, mTwoPane);
		recyclerView.setAdapter(adapter);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_project_alist;
	}

	@Override
	public void onClick(View rootView) {
		int id = rootView.getId();
		if(id== R.id.iv_newer){
			// The new project gets a fixed id, is marked isNew and is put into ITEM_MAP under that
			// id. It is then opened the same way as an existing row.
			BeanProject bean = new BeanProject();
			bean.groupid=ginfo.groupid;
			bean.projectid = "3001";
			bean.projectname = "未命名的";
			bean.isNew = true;
			BeanProjectTable.ITEM_MAP.put(bean.projectid,bean);

			showOrEdirProject(bean);
		}
	}


	/**
	 * Both paths pass the group and project ids. Only the single-pane path also sets g_projectid,
	 * and in two-pane mode the fragment replaces whatever detail was shown before.
	 */
	private void showOrEdirProject(BeanProject bean) {
		if (mTwoPane) {
			Bundle arguments = new Bundle();
			arguments.putString("PROJECTGROUPID", bean.groupid);
			arguments.putString("PROJECTID", bean.projectid);
			ProjectDetailFragment fragment = new ProjectDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.project_detail_container, fragment)
					.commit();
		} else {
			Intent intent = new Intent(ProjectAlistActivity.this, ProjectDetailActivity.class);
			intent.putExtra("PROJECTGROUPID", bean.groupid);
			intent.putExtra("PROJECTID", bean.projectid);
			g_projectid=bean.projectid;
			startActivity(intent);
		}
	}

	BeanProjectGroup ginfo;
	private TextView tv_groupname;
	/**
	 * Any message, whatever it contains, replaces the adapter instead of notifying the old one.
	 * The list and the header count then match the current ITEMS.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			adapter = new ProjectRecyclerViewAdapter(ProjectAlistActivity.this, BeanProjectTable.ITEMS, mTwoPane);
			recyclerView.setAdapter(adapter);

			tv_groupname.setText(ginfo.name+"("+BeanProjectTable.ITEMS.size()+")");
		}
	};

	public class ProjectRecyclerViewAdapter
			extends RecyclerView.Adapter<ProjectRecyclerViewAdapter.ViewHolder> {

		private final ProjectAlistActivity mParentActivity;
		private final List<BeanProject> mValues;
		private final boolean mTwoPane;
		/**
		 * Each row carries its BeanProject as the view tag, so one shared listener serves every
		 * row.
		 */
		private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BeanProject bean = (BeanProject) view.getTag();
				showOrEdirProject(bean);
			}
		};


		ProjectRecyclerViewAdapter(ProjectAlistActivity parent,
								   List<BeanProject> items,
								   boolean twoPane) {
			mValues = items;
			mParentActivity = parent;
			mTwoPane = twoPane;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.project_list_content, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, int position) {
			holder.mIdView.setText(mValues.get(position).projectid);
			holder.mContentView.setText(mValues.get(position).projectname);

			// The tag is reset on every bind because a holder is reused for different positions.
			holder.itemView.setTag(mValues.get(position));
			holder.itemView.setOnClickListener(mOnClickListener);

		}

		@Override
		public int getItemCount() {
			return mValues.size();
		}

		class ViewHolder extends RecyclerView.ViewHolder {
			final TextView mIdView;
			final TextView mContentView;

			ViewHolder(View view) {
				super(view);
				mIdView = (TextView) view.findViewById(R.id.id_text);
				mContentView = (TextView) view.findViewById(R.id.content);
			}
		}
	}

}
