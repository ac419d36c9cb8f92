/*
 * Lists the items (ChainItem entries in ChainManager.items) of the current ChainProject and opens
 * their detail, either beside the list or in AppItemDetailActivity. A tap selects a row and shows
 * its id and name, and btngo opens the selected row. A long press opens the row directly, passing
 * its id only through ProjectSession.projectItemId. The new icon opens a placeholder item under a
 * fixed id. NamedPairChain events redraw the list while the screen is resumed, and unlike the app
 * list this screen stays open beneath the detail.
 */
package com.brabevia.kmeditor.appchain;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.chain.NamedPairChain;
import com.brabevia.kmeditor.appchain.project.ChainItem;
import com.brabevia.kmeditor.appchain.project.ChainManager;
import com.brabevia.kmeditor.appchain.project.ChainProject;
import com.brabevia.kmeditor.appchain.project.ProjectSession;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.print.progress.ConfirmDialog;
import app.util.Logger;

import java.util.List;

/**
 * 应用项目的列表界面；宽屏时列表和详情并排显示，
 * 否则点击后打开 {@link AppItemDetailActivity}。
 */
public class AppItemAlistActivity extends AppChainBaseActivity {
    private boolean isTwoPane;
    RecyclerView recyclerView;
    /**
     * This is the row last tapped. It stays null until a tap, so btngo opens nothing before that.
     */
    ChainItem selectedItem;
    ChainProject selectedGroup;
    AppItemAlistActivity.ItemAdapter itemAdapter;
    private ImageView clearIcon, newIcon;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChainItem chain;
            switch (v.getId()) {
                case R.id.iv_clear:
                    // ChainItem.reset runs only when showConfirm returns -1.
                    if (ConfirmDialog.showConfirm("清除所有应用吗?") == -1) {
                        ChainItem.reset();
                    }
                    break;
                case R.id.iv_refresh:
                    ChainManager.refresh();
                    break;
                case R.id.iv_newer:
                    // The placeholder is stored in ChainManager.itemsById under the fixed key
                    // "999999". It is tied to the current project through selectedGroup.projectId
                    // and opened at once. onCreate sets selectedGroup before any tap can arrive.
                    chain = new ChainItem();
                    chain.itemId = "999999";
                    chain.name = "未命名的";
                    chain.projectId = selectedGroup.projectId;
                    chain.isNew = true;
                    ChainManager.itemsById.put("999999", chain);
                    openItemDetail(chain);
                    break;
                case R.id.btngo:
                    openItemDetail(selectedItem);
                default:
                    break;
            }
        }
    };

    private void openItemDetail(ChainItem chain) {
        if (chain == null) {
            return;
        }
        // In two-pane mode only the item id goes to the fragment as an argument. In single-pane
        // mode the intent carries both the item id and the project id, and this list is not
        // finished.
        if (isTwoPane) {
            Bundle arguments = new Bundle();
            arguments.putString("PROJECTITEMID", chain.itemId);
            Fragment fragment = new AppItemDetailFragment();
            fragment.setArguments(arguments);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.projectgroup_detail_container, fragment);
            transaction.commit();
        } else {
            Intent intent = new Intent(this, AppItemDetailActivity.class);
            intent.putExtra("PROJECTITEMID", chain.itemId);
            intent.putExtra("PROJECTID", chain.projectId);
            startActivity(intent);
        }
    }

    private void setupAdapter(RecyclerView recyclerView) {
        // The adapter keeps ChainManager.items itself, so onItemsChanged's notifyDataSetChanged
        // shows whatever that list now holds.
        itemAdapter = new AppItemAlistActivity.ItemAdapter(this, ChainManager.items, isTwoPane);
        recyclerView.setAdapter(itemAdapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_projectitem_alist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitleWithBack("应用项目", true);

        // isTwoPane must be settled before setupAdapter runs, because ItemAdapter copies it at
        // construction and the long-press path reads only that copy.
        if (findViewById(R.id.projectgroup_detail_container) != null) {
            isTwoPane = true;
        }
        recyclerView = findViewById(R.id.project_list);
        setupAdapter(recyclerView);
        clearIcon = findViewById(R.id.iv_clear);
        newIcon = findViewById(R.id.iv_newer);
        clearIcon.setOnClickListener(clickListener);
        newIcon.setOnClickListener(clickListener);
        ViewUtil.setOnClickListener(this, R.id.btngo, clickListener);
        ViewUtil.setOnClickListener(this, R.id.iv_refresh, clickListener);
        selectedGroup = ChainProject.getCurrent();
        // When the current project has no id, the id is taken from ProjectSession.projectId and
        // loadDetail is called. The title text is set only in the other branch.
        if (selectedGroup.projectId == null) {
            selectedGroup.projectId = ProjectSession.projectId;
            selectedGroup.loadDetail();
        } else {
            setTitleText("应用"+selectedGroup.name);
        }
    }

    /**
     * 资源列表载入或有资源保存后，刷新列表
     */
    @Subscribe
    public void onItemsChanged(NamedPairChain event) {
        // EventBus may deliver on the posting thread, so the redraw is posted to the main thread.
        runOnUiThread(() -> itemAdapter.notifyDataSetChanged());
    }

    @Override
    public void onPause() {
        // The activity is registered only while resumed; NamedPairChain events posted while the
        // detail is in front are not delivered here.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    public class ItemAdapter extends RecyclerView.Adapter<AppItemAlistActivity.ItemAdapter.ItemViewHolder> {
        /**
         * The adapter keeps the activity so the long-press handler can reach its fragment manager.
         */
        private final AppItemAlistActivity activity;
        private final boolean isTwoPane;
        private final List<ChainItem> items;
        private int selectedPosition = -1;

        ItemAdapter(AppItemAlistActivity parent, List<ChainItem> items, boolean isTwoPane) {
            this.activity = parent;
            this.isTwoPane = isTwoPane;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ChainItem item = (ChainItem) v.getTag();
                // A long press skips selection and hands the item id over only through
                // ProjectSession.projectItemId. The fragment's arguments bundle is empty and the
                // intent carries no extras.
                ProjectSession.projectItemId = item.itemId;
                // This reads selectedGroup.projectId, so selectedGroup must already have been set
                // by onCreate.
                Logger.logPlain("call:"+selectedGroup.projectId+","+item.itemId );
                if (isTwoPane) {
                    Bundle arguments = new Bundle();
                    Fragment fragment = new AppItemDetailFragment();
                    fragment.setArguments(arguments);
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.projectgroup_detail_container, fragment);
                    transaction.commit();
                } else {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, AppItemDetailActivity.class);
                    context.startActivity(intent);
                }
                return true;
            }
        };

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {
            final ChainItem item = items.get(position);
            holder.idText.setText(item.itemId);
            holder.contentText.setText(item.name);

            holder.itemView.setTag(items.get(position));
            // Both the old and the new row are redrawn so only one shows the red highlight. For
            // example, tapping row 1 and then row 3 rebinds row 1 without colour and row 3 in red.
            // The item is kept in selectedItem for btngo and shown in tv_id and tv_name.
            holder.itemView.setOnClickListener(v -> {
                notifyItemChanged(selectedPosition);
                selectedPosition = position;
                notifyItemChanged(selectedPosition);
                selectedItem = item;
                ViewUtil.setTextAndGet(AppItemAlistActivity.this,R.id.tv_id,item.itemId);
                ViewUtil.setTextAndGet(AppItemAlistActivity.this,R.id.tv_name,item.name);
            });
            holder.itemView.setOnLongClickListener(longClickListener);
            // 0xFFFF0000 is opaque red; 0 is transparent, which clears the colour a recycled
            // holder may still carry.
            holder.itemLayout.setBackgroundColor(selectedPosition == position ? 0xFFFF0000 : 0);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.appchain_item_appentity, parent, false);
            return new ItemViewHolder(view);
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            final TextView idText;
            final TextView contentText;
            final LinearLayout itemLayout;

            ItemViewHolder(View view) {
                super(view);
                idText = view.findViewById(R.id.id_text);
                contentText = view.findViewById(R.id.content);
                itemLayout = view.findViewById(R.id.ll_item);
            }
        }
    }
}
