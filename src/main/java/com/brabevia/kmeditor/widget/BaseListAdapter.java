/*
 * Turns the data list into TreeNodes through TreeHelper.flattenTree and shows only the visible
 * ones in the host ListView. The adapter installs its own item click handler on that ListView.
 * After each click it rebuilds visibleNodes before refreshing, so positions always index the
 * current visible set. A row whose view contains a check box toggles its node through TreeHelper
 * and reports every checked node to the listener. Subclasses only supply the row view.
 */
package com.brabevia.kmeditor.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 树形列表适配器:由数据列表(含 id、pId、name、key 字段)建树,点击叶子选中、点击分支展开或收起,
 * 可选模式下选择框联动父子节点
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Holds every node in the order flattenTree returns them. visibleNodes is the shown subset in
     * the same order, and list positions index into visibleNodes.
     */
    protected List<TreeNode> allNodes;
    protected List<TreeNode> visibleNodes = new ArrayList<>();
    private OnNodeClickListener nodeClickListener;

    public interface OnNodeClickListener {
        void onNodeClick(TreeNode node, int position);

        default void onCheckChange(TreeNode node, int position, List<TreeNode> checkedNodes) {
        }

        default void onSelectionChanged(TreeNode node, int position, List<TreeNode> checkedNodes) {
        }
    }

    /**
     * IllegalAccessException propagates from flattenTree.
     */
    public BaseListAdapter(ListView listView, Context context, List<T> values, int expandLevel, boolean checkable)
            throws IllegalAccessException {
        this.context = context;
        inflater = LayoutInflater.from(context);
        allNodes = TreeHelper.flattenTree(values, expandLevel, checkable);
        refreshVisible();
        // Replaces any item click listener already set on the ListView.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            TreeNode n = visibleNodes.get(position);
            if (n.isLeaf()) {
                // Clears the selection on every node, including hidden ones, so at most one leaf
                // is selected.
                for (TreeNode other : allNodes)
                    other.setSelected(false);
                n.setSelected(true);
            } else {
                n.setExpanded(!n.isExpanded());
            }
            // The visible list is rebuilt before notifyDataSetChanged so that getCount and
            // positions match the new expansion.
            refreshVisible();
            notifyDataSetChanged();
            if (nodeClickListener != null)
                nodeClickListener.onNodeClick(n, position);
        });
    }

    private void refreshVisible() {
        visibleNodes.clear();
        for (TreeNode n : allNodes) {
            if (n.isVisible()) {
                // Icons are refreshed only for nodes that end up visible.
                TreeHelper.updateNodeIcon(n);
                visibleNodes.add(n);
            }
        }
    }

    public void setOnTreeNodeClickListener(OnNodeClickListener listener) {
        nodeClickListener = listener;
    }

    // 打开或关闭选择框
    public void setCheckMode(boolean checkable) {
        // Changes only each node's checkable flag; checked states are kept.
        for (TreeNode n : allNodes)
            n.setCheckable(checkable);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return visibleNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in visibleNodes, so they change when branches open or close.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final TreeNode node = visibleNodes.get(position);
        convertView = getView(node, position, convertView, parent);
        // Indents 30 px per level, so a level-2 node gets 60 px of left padding.
        convertView.setPadding(node.getLevel() * 30, 3, 3, 3);
        // The click listener is set again on every getView because a recycled row must act on the
        // node it currently shows.
        CheckBox checkBox = ViewUtil.findChildOfType(convertView, CheckBox.class, true);
        if (checkBox != null) {
            checkBox.setOnClickListener(v -> {
                TreeHelper.setNodeChecked(node, !node.isChecked());
                // Collected after the toggle, so the list already includes this change.
                List<TreeNode> checked = TreeHelper.getCheckedNodes(allNodes);
                notifyDataSetChanged();
                if (nodeClickListener != null) {
                    nodeClickListener.onCheckChange(node, position, checked);
                    // Both callbacks receive the same node, position and checked list.
                    nodeClickListener.onSelectionChanged(node, position, checked);
                }
            });
        }
        return convertView;
    }

    public abstract View getView(TreeNode node, int position, View convertView, ViewGroup parent);
}
