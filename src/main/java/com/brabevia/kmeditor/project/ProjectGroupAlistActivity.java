/*
 * Lists project groups in three tabs and opens one group for viewing or editing. Tapping a tab
 * stores its page in currentPage and calls reshowView, which highlights that tab, shows the
 * personal toolbar only on page 0, and asks BeanProjectGroupTable.setCurrent to load the page. The
 * table answers through myHandler, which puts a new adapter over currGroupList into the
 * RecyclerView. Tapping a row or creating a group goes through showOrEditItem, which either
 * replaces the fragment in the side container or starts ProjectGroupDetailActivity, depending on
 * mTwoPane.
 */
package com.brabevia.kmeditor.project;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanProjectGroup;
import com.brabevia.kmeditor.bean.BeanProjectGroupTable;
import com.brabevia.kmlib.dialog.DialogPrompt;
import com.brabevia.kmlib.kmcommon.common.KMString;

import java.util.List;

/**
 * An activity representing a list of project groups. When the detail
 * container is present, the list and the item details are shown
 * side-by-side; otherwise touching an item opens a
 * {@link ProjectGroupDetailActivity}.
 */
public class ProjectGroupAlistActivity extends ProjectBaseActivity {

    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean mTwoPane;

    /**
     * Static, so the chosen tab is shared by every instance of this activity and survives its
     * recreation within the same process; onClicker sets 0 for the private tab, 1 for the share
     * tab and 2 for the common tab.
     */
    private static int currentPage = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_projectgroup_alist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("应用链");

        setBackHome(true);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button only asks the table to reload its data; this activity does no redraw
                // of its own here.
                BeanProjectGroupTable.reload();
            }
        });

        // Two-pane mode depends only on whether the inflated layout contains
        // projectgroup_detail_container, so the layout resource alone decides between side-by-side
        // detail and a separate activity.
        if (findViewById(R.id.projectgroup_detail_container) != null) {
            // If the detail container view is present, the
            // activity is in two-pane mode.
            mTwoPane = true;
        }

        ll_personal = (LinearLayout) findViewById(R.id.ll_personal);
        tv_private = (TextView) findViewById(R.id.tv_private);
        tv_share = (TextView) findViewById(R.id.tv_share);
        tv_common = (TextView) findViewById(R.id.tv_common);

        // The three tabs and the three personal actions all share onClicker, which dispatches on
        // the view id.
        tv_private.setOnClickListener(onClicker);
        tv_share.setOnClickListener(onClicker);
        tv_common.setOnClickListener(onClicker);

        tv_cleargroup = (TextView) findViewById(R.id.tv_cleargroup);
        tv_removeapp = (TextView) findViewById(R.id.tv_removegroup);
        tv_newapp = (TextView) findViewById(R.id.tv_newgroup);
        tv_cleargroup.setOnClickListener(onClicker);
        tv_removeapp.setOnClickListener(onClicker);
        tv_newapp.setOnClickListener(onClicker);
        recyclerView = (RecyclerView) findViewById(R.id.project_list);
        // reshowView uses the tab views, ll_personal and recyclerView, so it has to run after all
        // of them are looked up above.
        reshowView();


    }

    private TextView tv_private;
    private TextView tv_share;
    private TextView tv_common;
    private LinearLayout ll_personal;
    private TextView tv_cleargroup, tv_removeapp, tv_newapp;
    RecyclerView recyclerView;

    private void setupRecyclerView(RecyclerView recyclerView, int page) {
        // The list is filled when the table reports back through myHandler.
        BeanProjectGroupTable.setCurrent(page, myHandler);

    }

    ProjectGroupRecyclerViewAdapter adapter;

    /**
     * Every message, whatever its what value, builds a fresh adapter over
     * BeanProjectGroupTable.currGroupList and swaps it in, so the list shows the table's list as
     * it stands when the message is handled.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            adapter = new ProjectGroupRecyclerViewAdapter(ProjectGroupAlistActivity.this, BeanProjectGroupTable.currGroupList, mTwoPane);
            recyclerView.setAdapter(adapter);
        }

        ;
    };

    private View.OnClickListener onClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_private:
                    currentPage = 0;
                    reshowView();
                    break;
                case R.id.tv_share:
                    currentPage = 1;
                    reshowView();
                    break;
                case R.id.tv_common:
                    currentPage = 2;
                    reshowView();
                    break;
                case R.id.tv_newgroup:
                    // A new group gets a fresh UUID from KMString.genUUID but always the same
                    // fixed groupid and placeholder name, and is flagged isNew.
                    BeanProjectGroup projectGroup = new BeanProjectGroup();
                    projectGroup.uuid = KMString.genUUID();
                    projectGroup.groupid = "990101";
                    projectGroup.name = "未命名的";
                    projectGroup.isNew = true;
                    // The new group enters ITEM_MAP only when no group with this id exists yet.
                    // The detail fragment looks groups up in ITEM_MAP by id.
                    BeanProjectGroup temp = BeanProjectGroupTable.getProjectGroupInfo(projectGroup.groupid);
                    // Because groups are keyed by groupid, a second tap while a group with the
                    // fixed id exists leaves ITEM_MAP unchanged, and the detail fragment, which
                    // looks groups up in ITEM_MAP by id, shows the stored group instead of this
                    // new object.
                    if (temp == null) {
                        BeanProjectGroupTable.ITEM_MAP.put(projectGroup.groupid, projectGroup);
                    }

                    showOrEditItem(projectGroup);
                    break;
                case R.id.tv_cleargroup:
                    // clearPersons runs only when YesNo returns -1; any other return value leaves
                    // the groups alone.
                    int ret = DialogPrompt.YesNo("要删除所有的私有社区吗？");
                    if (ret == -1) {
                        BeanProjectGroupTable.clearPersons();
                    }
                    break;
                case R.id.tv_removegroup:
                    // Removes the group held in g_projectgroupid, which showOrEditItem sets in
                    // both modes.
                    BeanProjectGroupTable.removePerson(g_projectgroupid);
                    break;
            }
        }
    };

    /**
     * Records the group id in g_projectgroupid first, so the remove action targets the group last
     * opened. In two-pane mode the detail fragment is replaced, not added, so only one group
     * detail sits in the container; otherwise the id goes to ProjectGroupDetailActivity as the
     * PROJECTGROUPID extra.
     */
    private void showOrEditItem(BeanProjectGroup projectGroup) {
        g_projectgroupid = projectGroup.groupid;
        if (mTwoPane) {
            Bundle arguments = new Bundle();
            arguments.putString("PROJECTGROUPID", projectGroup.groupid);
            ProjectGroupDetailFragment fragment = new ProjectGroupDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.projectgroup_detail_container, fragment)
                    .commit();
        } else {
            Intent intent = new Intent(this, ProjectGroupDetailActivity.class);
            intent.putExtra("PROJECTGROUPID", projectGroup.groupid);
            startActivity(intent);
        }
    }

    /**
     * Gives the tab for currentPage colorAccent and the other two colorBody, then reloads the
     * list. For example currentPage 1 accents tv_share, hides ll_personal and calls
     * setupRecyclerView with page 1. A value outside 0 to 2 changes no colors or visibility but
     * still reloads that page.
     */
    private void reshowView() {
        switch (currentPage) {
            case 0:
                tv_private.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                tv_share.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBody));
                tv_common.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBody));
                ll_personal.setVisibility(View.VISIBLE);
                break;
            case 1:
                tv_private.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBody));
                tv_share.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                tv_common.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBody));
                ll_personal.setVisibility(View.GONE);
                break;
            case 2:
                tv_private.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBody));
                tv_share.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBody));
                tv_common.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                ll_personal.setVisibility(View.GONE);
                break;
        }
        setupRecyclerView(recyclerView, currentPage);
    }


    /**
     * Binds each BeanProjectGroup to a row showing its groupid and name. It keeps the list it was
     * given, not a copy, and as an inner class it routes row taps back to the enclosing activity's
     * showOrEditItem.
     */
    public class ProjectGroupRecyclerViewAdapter
            extends RecyclerView.Adapter<ProjectGroupRecyclerViewAdapter.ViewHolder> {

        public final List<BeanProjectGroup> mListProjectGroup;
        private final ProjectGroupAlistActivity mParentActivity;
        private final boolean mTwoPane;

        ProjectGroupRecyclerViewAdapter(ProjectGroupAlistActivity parent,
                                        List<BeanProjectGroup> groups,
                                        boolean twoPane) {
            mParentActivity = parent;
            mTwoPane = twoPane;
            mListProjectGroup = groups;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.project_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            holder.mIdView.setText(mListProjectGroup.get(position).groupid);
            holder.mContentView.setText(mListProjectGroup.get(position).name);

            // The row's group is stored as the tag so the shared mOnClickListener can recover
            // which group was tapped.
            holder.itemView.setTag(mListProjectGroup.get(position));
            holder.itemView.setOnClickListener(mOnClickListener);
        }

        @Override
        public int getItemCount() {
            return mListProjectGroup.size();
        }

        private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BeanProjectGroup item = (BeanProjectGroup) view.getTag();
                showOrEditItem(item);

            }
        };

        /**
         * Looks up the id and name TextViews once per inflated row, so binding does not search the
         * view tree each time.
         */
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
