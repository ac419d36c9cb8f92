/*
 * Shows the items of the project named by the PROJECTID extra in a RecyclerView backed by
 * BeanProjectItemTable.ITEMS. setCurrent receives the project id and myHandler. Each message the
 * handler gets rebuilds the adapter from ITEMS, so the list shows whatever the table holds at that
 * moment. Tapping a row stores the item id in g_projectitemid and opens ProjectItemDetailActivity
 * with the group, project and item ids.
 */
package com.brabevia.kmeditor.project;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanProjectItem;
import com.brabevia.kmeditor.bean.BeanProjectItemTable;

import java.util.List;

/**
 * Lists the items of one project and opens an item in ProjectItemDetailActivity.
 */
public class ProjectItemAlistActivity extends ProjectBaseActivity {

	RecyclerView recyclerView;
	String groupid;
	String projectid;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_projectitem_alist;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBackHome();
		groupid = getIntent().getStringExtra("PROJECTGROUPID");
		projectid = getIntent().getStringExtra("PROJECTID");
		// The title shows the project id, not a project name.
		setTitle("应用:" + projectid);

		recyclerView = (RecyclerView) findViewById(R.id.project_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// Shows the current contents of ITEMS at once; the handler replaces the adapter when a
		// message arrives.
		recyclerView.setAdapter(new ItemRecyclerViewAdapter(BeanProjectItemTable.ITEMS));
		// The table receives the handler, and any message sent to it refreshes the list.
		BeanProjectItemTable.setCurrent(projectid, myHandler);
	}

	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// ITEMS is read again here, so a list the table has swapped in is also picked up.
			recyclerView.setAdapter(new ItemRecyclerViewAdapter(BeanProjectItemTable.ITEMS));
		}
	};

	private void openItem(BeanProjectItem bean) {
		Intent intent = new Intent(this, ProjectItemDetailActivity.class);
		intent.putExtra("PROJECTGROUPID", groupid);
		intent.putExtra("PROJECTID", projectid);
		intent.putExtra("PROJECTITEMID", bean.itemid);
		// The id is stored in g_projectitemid as well as passed as an extra.
		g_projectitemid = bean.itemid;
		startActivity(intent);
	}

	class ItemRecyclerViewAdapter extends RecyclerView.Adapter<ItemRecyclerViewAdapter.ViewHolder> {
		/**
		 * Keeps the list reference it is given, so the rows reflect that list's contents whenever
		 * they are bound.
		 */
		private final List<BeanProjectItem> mValues;

		ItemRecyclerViewAdapter(List<BeanProjectItem> items) {
			mValues = items;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.project_list_content, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, int position) {
			// Each bind sets a fresh click listener for the bean at this position, so recycled
			// views open the right item.
			final BeanProjectItem bean = mValues.get(position);
			holder.mIdView.setText(bean.itemid);
			holder.mContentView.setText(bean.name);
			holder.itemView.setOnClickListener(v -> openItem(bean));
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
