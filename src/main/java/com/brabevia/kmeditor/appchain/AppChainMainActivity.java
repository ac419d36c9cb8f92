/*
 * Lists application chains (project groups) under three tabs, private, team and public, above a
 * grid of embedded-app categories. The chosen tab lives in the static tabMode, and updateTabs
 * recolours the tabs and passes the tab to ProjectGroupCache. The list itself is rebuilt only when
 * a PairChain event arrives on EventBus, and the activity is registered only between onResume and
 * onPause. A group is opened either as a detail fragment in the two-pane layout or by setting
 * ProjectSession.groupId and starting AppChainInfoActivity, which finishes this screen.
 */
package com.brabevia.kmeditor.appchain;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.adapter.ChainGroupAdapter;
import com.brabevia.kmeditor.appchain.chain.PairChain;
import com.brabevia.kmeditor.appchain.data.EmbedDatabase;
import com.brabevia.kmeditor.appchain.project.AppInfo;
import com.brabevia.kmeditor.appchain.project.ProjectGroup;
import com.brabevia.kmeditor.appchain.project.ProjectGroupCache;
import com.brabevia.kmeditor.appchain.project.ProjectSession;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.print.progress.ConfirmDialog;
import app.util.Logger;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AppChainMainActivity extends AppChainBaseActivity {
    /**
     * Static, so the last chosen tab carries over to the next instance of this screen, and
     * onResume applies it again through updateTabs.
     */
    private static int tabMode = 0;
    /**
     * True when the layout has a detail container, meaning the two-pane layout in which openGroup
     * swaps a fragment instead of starting an activity.
     */
    private boolean isTablet;
    private LinearLayout personalLayout;
    private TextView privateTab;
    private TextView shareTab;
    private TextView commonTab;
    RecyclerView projectList;
    ChainGroupAdapter groupAdapter;
    private GridView myAppGrid;
    List<AppInfo> categories;


    /**
     * Set by a tap in GroupListAdapter, reset to null whenever the list is rebuilt, and opened by
     * btngo; while it is null, btngo does nothing because openGroup ignores null.
     */
    private ProjectGroup selectedGroup;

    @SuppressLint("HandlerLeak")
    Handler jumpHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 99) {
                Logger.logPlain("进入应用：" + msg.obj.toString());
                openEmbedMain();
            }
        }
    };

    private void openEmbedMain() {
        Intent ii = new Intent(this, AppEmbedMainActivity.class);
        startActivity(ii);
        // Finishing means Back from the embedded screen does not come back to this one.
        finish();
    }

    /**
     * Rebuilds the category grid from every tblEmbedCategory row and then appends an "All" entry,
     * so the grid holds at least that one item even when the query returns null.
     */
    private void loadCategories() {
        this.categories = new ArrayList();
        // Loads the categories from the database
        Cursor cursor = EmbedDatabase.queryTable("tblEmbedCategory", this);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                AppInfo category = new AppInfo();
                category.setData(cursor);
                categories.add(category);
            }
            cursor.close();
        }
        // Added after the database rows, so the "All" entry is always the last item in the grid.
        AppInfo categoryAll = new AppInfo();
        categoryAll.uuid = "All";
        categoryAll.appName = "内嵌应用";
        categoryAll.appDescription = "所有类型";
        categories.add(categoryAll);
        groupAdapter = new ChainGroupAdapter(categories, this,jumpHandler);
        myAppGrid.setAdapter(groupAdapter);
        groupAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_appchain_alist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitleWithBack("应用链", true);
        if (findViewById(R.id.projectgroup_detail_container) != null) {
            isTablet = true;
        }
        myAppGrid = ((GridView) findViewById(R.id.gv_myapp));
        loadCategories();

        personalLayout = findViewById(R.id.ll_personal);
        privateTab = ((TextView) findViewById(R.id.tv_private));
        shareTab = ((TextView) findViewById(R.id.tv_share));
        commonTab = ((TextView) findViewById(R.id.tv_common));

        privateTab.setOnClickListener(tabClickListener);
        shareTab.setOnClickListener(tabClickListener);
        commonTab.setOnClickListener(tabClickListener);

        // These five buttons share tabClickListener with the tabs, and the switch on the view id
        // decides what each click does.
        ViewUtil.setOnClickListener(this, R.id.tv_cleargroup, tabClickListener);
        ViewUtil.setOnClickListener(this, R.id.tv_removegroup, tabClickListener);
        ViewUtil.setOnClickListener(this, R.id.tv_newgroup, tabClickListener);
        ViewUtil.setOnClickListener(this, R.id.btngo, tabClickListener);
        ViewUtil.setOnClickListener(this, R.id.iv_refresh, tabClickListener);

        projectList = (RecyclerView) findViewById(R.id.project_list);
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btngo: {
                    openGroup(selectedGroup);
                }
                break;
                case R.id.iv_refresh: {
                    ProjectGroupCache.reload();
                }
                break;
                case R.id.tv_cleargroup: {
                    // Only a return value of -1 from the confirm dialog leads to clearing; any
                    // other value leaves the cache unchanged.
                    int res = ConfirmDialog.confirm("要删除私有链下的所有应用链吗？");
                    if (res == -1) {
                        ProjectGroupCache.clearAll();
                    }
                }
                break;
                case R.id.tv_removegroup: {
                    // The group removed is the one in ProjectSession.groupId, which openGroup sets
                    // in single-pane mode, not selectedGroup.
                    int res = ConfirmDialog.confirm("要删除应用链" + ProjectSession.groupId + "吗?");
                    if (res == -1) {
                        ProjectGroupCache.removeGroupById(ProjectSession.groupId);
                    }
                }
                break;
                case R.id.tv_newgroup: {
                    ProjectGroup group = new ProjectGroup();
                    group.uuid = StringUtils.randomUuid();
                    // Every new group gets the same id "999999", so a second tap replaces the
                    // first unsaved group in groupsById rather than adding another.
                    group.groupId = "999999";
                    group.groupName = "未命名链";
                    group.isNew = true;
                    ProjectGroupCache.getGroup("999999");

                    // The group goes into the shared cache map under its id before opening, since
                    // the detail screen receives only the id.
                    ProjectGroupCache.groupsById.put(group.groupId, group);
                    openGroup(group);
                }
                break;
                case R.id.tv_private: {
                    tabMode = 0;
                    updateTabs();
                }
                break;
                case R.id.tv_share: {
                    tabMode = 1;
                    updateTabs();
                }
                break;
                case R.id.tv_common: {
                    tabMode = 2;
                    updateTabs();
                }
                break;
            }
        }
    };

    /**
     * Paints the selected tab with colorAccent and the other two with colorBody, and shows the
     * personal actions only on the private tab. For a tabMode outside 0 to 2 no colours change,
     * but the cache is still told the tab.
     */
    private void updateTabs() {
        switch (tabMode) {
            case 0: {
                privateTab.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                shareTab.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBody));
                commonTab.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBody));
                personalLayout.setVisibility(View.VISIBLE);
            }
            break;

            case 1: {
                privateTab.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBody));
                shareTab.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                commonTab.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBody));
                personalLayout.setVisibility(View.GONE);
            }
            break;
            case 2: {
                privateTab.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBody));
                shareTab.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBody));
                commonTab.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                personalLayout.setVisibility(View.GONE);
            }
            break;
        }

        applyMode(projectList, tabMode);
    }

    /**
     * Does nothing besides passing the tab index to the group cache.
     */
    private void applyMode(RecyclerView projectlist, int t) {
        ProjectGroupCache.setTab(t);

    }

    /**
     * 链列表载入或变化后，显示当前页签下的链
     */
    @Subscribe
    public void onGroupsChanged(PairChain event) {
        // The listener wraps showGroups in runOnUiThread because the event may be posted from
        // another thread, while showGroups touches the RecyclerView.
        runOnUiThread(this::showGroups);
    }

    private void showGroups() {
        // Tab 1 maps to teamGroups, tab 2 to publicGroups, and any other value to personalGroups.
        List<ProjectGroup> groups = tabMode == 1 ? ProjectGroupCache.teamGroups
                : tabMode == 2 ? ProjectGroupCache.publicGroups : ProjectGroupCache.personalGroups;
        // Cleared because a selection made in the old adapter does not belong to the new list.
        selectedGroup = null;
        // The adapter gets a copy, so later changes to the cache list do not change the rows shown
        // until the next event.
        projectList.setAdapter(new GroupListAdapter(new ArrayList<>(groups)));
    }

    /**
     * A tap selects the group that btngo opens; a long press opens it at once.
     */
    class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.GroupViewHolder> {
        private final List<ProjectGroup> groups;
        /**
         * -1 means no row is highlighted yet.
         */
        private int selectedPosition = -1;

        GroupListAdapter(List<ProjectGroup> groups) {
            this.groups = groups;
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.appchain_item_apptemplate, parent, false);
            return new GroupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final GroupViewHolder holder, int position) {
            final ProjectGroup group = groups.get(position);
            holder.idText.setText(group.groupId);
            holder.contentText.setText(group.groupName);
            // The old row is redrawn first and then the new one, so only one row stays
            // highlighted; for example, with row 2 selected, tapping row 5 rebinds row 2 without
            // red and row 5 with red.
            holder.itemView.setOnClickListener(v -> {
                notifyItemChanged(selectedPosition);
                selectedPosition = position;
                notifyItemChanged(selectedPosition);
                selectedGroup = group;
            });
            holder.itemView.setOnLongClickListener(v -> {
                openGroup(group);
                return true;
            });
            // Both colours are set on every bind because rows are recycled, and a reused view
            // could otherwise keep another row's red highlight.
            holder.itemView.setBackgroundColor(selectedPosition == position ? 0xFFFF0000 : 0);
        }

        class GroupViewHolder extends RecyclerView.ViewHolder {
            final TextView idText;
            final TextView contentText;

            GroupViewHolder(View view) {
                super(view);
                idText = view.findViewById(R.id.id_text);
                contentText = view.findViewById(R.id.content);
            }
        }
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so groups are redrawn only
        // while the screen is in front.
        EventBus.getDefault().unregister(AppChainMainActivity.this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens before updateTabs, so any PairChain posted while the tab is applied
        // reaches this activity.
        EventBus.getDefault().register(AppChainMainActivity.this);
        updateTabs();
    }

    private void openGroup(ProjectGroup group) {
        if (group == null) return;
        // Show the detail view in this activity by
        // adding or replacing the detail fragment using a
        // fragment transaction.
        if (isTablet) {
            // In two-pane mode, replace swaps out any earlier detail fragment, so only one is
            // shown at a time.
            Bundle arguments = new Bundle();
            arguments.putString("PROJECTGROUPID", group.groupId);
            GroupDetailFragment fragment = new GroupDetailFragment();
            fragment.setArguments(arguments);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.projectgroup_detail_container, fragment);
            ft.commit();
        } else {
            Intent ii = new Intent(this, AppChainInfoActivity.class);
            ii.putExtra("PROJECTGROUPID", group.groupId);
            // AppChainInfoActivity reads the group from ProjectSession.groupId rather than from
            // the extra, so this assignment is required.
            ProjectSession.groupId = group.groupId;
            startActivity(ii);
            // The list closes itself, which is why the detail screen's up action starts it again.
            finish();
        }
    }
}
