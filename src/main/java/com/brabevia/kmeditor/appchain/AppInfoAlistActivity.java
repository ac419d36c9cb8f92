/*
 * Lists the apps (ChainProject entries in AppCache.apps) of the current ProjectGroup and opens
 * their detail, either beside the list or in AppInfoDetailActivity. onCreate switches AppCache to
 * the group before building the adapter and title, and Chain events from EventBus redraw the list
 * and the count in the title. A tap selects a row and shows its id and name; btngo then opens it,
 * while a long press opens it directly. The new icon opens a placeholder app registered under a
 * fixed id.
 */
package com.brabevia.kmeditor.appchain;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.chain.Chain;
import com.brabevia.kmeditor.appchain.project.AppCache;
import com.brabevia.kmeditor.appchain.project.ChainProject;
import com.brabevia.kmeditor.appchain.project.ProjectGroup;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.print.progress.ConfirmDialog;

import java.util.List;

/**
 * 链中应用的列表与管理。
 * 宽屏时列表和详情并排显示，否则点击后打开 {@link AppInfoDetailActivity}。
 */
public class AppInfoAlistActivity extends AppChainBaseActivity
        implements View.OnClickListener {

    /**
     * Set to true when the layout contains project_detail_container; it decides between replacing
     * the detail pane here and opening a new screen.
     */
    private boolean isTwoPane;
    private TextView groupNameView;
    ProjectGroup currentGroup;
    RecyclerView recyclerView;
    /**
     * This is the row last tapped. It stays null until a tap, so btngo opens nothing before that.
     */
    ChainProject selectedGroup;
    AppInfoAlistActivity.GroupAdapter groupAdapter;

    @Override
    public void onClick(View v) {
        ChainProject chain;
        switch (v.getId()) {
            case R.id.iv_delete:
                // AppCache is cleared only when showConfirm returns -1; any other result leaves it
                // unchanged.
                if (ConfirmDialog.showConfirm("清除所有应用吗?") == -1) {
                    AppCache.clearAll();
                }
                break;
            case R.id.iv_refresh:
                // Nothing here redraws the list; onAppsChanged does that when a Chain event
                // arrives.
                AppCache.reload();
                break;
            case R.id.iv_newer:
                // The placeholder belongs to the current group, is flagged isNew, and is stored in
                // AppCache.appsById under the fixed key "999999". It is then opened at once.
                // Nothing here adds it to AppCache.apps, so the list itself does not change.
                chain = new ChainProject();
                chain.chainId = currentGroup.groupId;
                chain.projectId = "999999";
                chain.name = "未命名的";
                chain.isNew = true;
                AppCache.appsById.put("999999", chain);
                openGroupDetail(chain);
                break;
            case R.id.btngo:
                openGroupDetail(selectedGroup);
                break;
        }
    }

    private void openGroupDetail(ChainProject chain) {
        if (chain == null) {
            return;
        }
        // The chosen project reaches the detail through ChainProject.setCurrentProjectId; the
        // arguments bundle stays empty.
        if (isTwoPane) {
            Bundle arguments = new Bundle();
            ChainProject.setCurrentProjectId(chain.projectId);
            Fragment fragment = new AppInfoDetailFragment();
            fragment.setArguments(arguments);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.project_detail_container, fragment);
            transaction.commit();
        } else {
            Intent intent = new Intent(this, AppInfoDetailActivity.class);
            ChainProject.setCurrentProjectId(chain.projectId);
            startActivity(intent);
            // Finishing removes this list from the back stack, which is why
            // AppInfoDetailActivity's Up action starts the list again.
            finish();
        }
    }

    private void setupAdapter(RecyclerView recyclerView) {
        // The adapter holds AppCache.apps itself, so changes to that list appear after
        // notifyDataSetChanged. It does not use its context or isTwoPane arguments.
        groupAdapter = new GroupAdapter(this, AppCache.apps, isTwoPane);
        recyclerView.setAdapter(groupAdapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_apptemplate_alist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentGroup = ProjectGroup.getCurrent();
        // switchGroup must run before AppCache.apps.size() is read so the count belongs to this
        // group. The count is only a snapshot that onAppsChanged corrects later.
        // ProjectGroup.getCurrent must return non-null here.
        AppCache.switchGroup(currentGroup.groupId);
        setHeaderTitle("链:" + currentGroup.groupName);
        String title = currentGroup.groupName + "(" + AppCache.apps.size() + ")";

        groupNameView = findViewById(R.id.tv_groupname);
        groupNameView.setText(title);

        if (findViewById(R.id.project_detail_container) != null) {
            isTwoPane = true;
        }
        recyclerView = findViewById(R.id.app_list);
        setupAdapter(recyclerView);
        ViewUtil.setOnClickListener(this, R.id.iv_newer, this);
        ViewUtil.setOnClickListener(this, R.id.iv_refresh, this);
        ViewUtil.setOnClickListener(this, R.id.iv_delete, this);
        ViewUtil.setOnClickListener(this, R.id.btngo, this);
    }

    /**
     * 应用列表载入或变化后，刷新列表和标题中的数量
     */
    @Subscribe
    public void onAppsChanged(Chain event) {
        // EventBus may deliver on the posting thread, so the view updates are posted with
        // runOnUiThread.
        runOnUiThread(() -> {
            groupAdapter.notifyDataSetChanged();
            groupNameView.setText(currentGroup.groupName + "(" + AppCache.apps.size() + ")");
        });
    }

    @Override
    public void onPause() {
        // The activity is registered only while resumed, so Chain events posted while another
        // screen is in front are not delivered; onResume registers it again.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> {

        private final List<ChainProject> groups;
        private int selectedPosition = -1;

        GroupAdapter(AppInfoAlistActivity context,
                     List<ChainProject> groups,
                     boolean isTwoPane) {
            this.groups = groups;
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The tag set in onBindViewHolder supplies the project, so a long press opens its
                // detail without selecting the row.
                ChainProject item = (ChainProject) v.getTag();
                openGroupDetail(item);
                return true;
            }
        };

        @Override
        public void onBindViewHolder(final GroupViewHolder holder, int position) {
            final ChainProject chain = groups.get(position);
            holder.idText.setText(chain.projectId);
            holder.contentText.setText(chain.name);

            holder.itemView.setTag(chain);
            // Both the old and the new row are redrawn so only one keeps the red highlight. For
            // example, tapping row 2 and then row 5 rebinds row 2 without colour and row 5 in red.
            // The choice is kept in selectedGroup for btngo and shown in tv_id and tv_name.
            holder.itemView.setOnClickListener(v -> {
                notifyItemChanged(selectedPosition);
                selectedPosition = position;
                notifyItemChanged(selectedPosition);
                selectedGroup = chain;
                ViewUtil.setTextAndGet(AppInfoAlistActivity.this,R.id.tv_id,chain.projectId);
                ViewUtil.setTextAndGet(AppInfoAlistActivity.this,R.id.tv_name,chain.name);
            });
            holder.itemView.setOnLongClickListener(longClickListener);
            // 0xFFFF0000 is opaque red; 0 is transparent, which clears the colour a recycled
            // holder may still carry.
            holder.itemLayout.setBackgroundColor(selectedPosition == position ? 0xFFFF0000 : 0);
        }


        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.appchain_item_apptemplate, parent, false);
            return new GroupViewHolder(view);
        }

        class GroupViewHolder extends RecyclerView.ViewHolder {
            final TextView idText;
            final TextView contentText;
            final LinearLayout itemLayout;

            GroupViewHolder(View view) {
                super(view);
                idText = view.findViewById(R.id.id_text);
                contentText = view.findViewById(R.id.content);
                itemLayout = view.findViewById(R.id.ll_item);
            }
        }
    }
}
