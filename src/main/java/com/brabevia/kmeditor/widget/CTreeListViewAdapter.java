/*
 * Builds a sorted node list from the data through CTreeHelper and keeps the visible subset in
 * mNodes, which drives the count, the items and the row views. The adapter installs its own item
 * click handler on the given ListView. A leaf click makes that leaf the only pressed node, a
 * branch click toggles it open or closed, and mNodes is filtered again before the list refreshes.
 * Rows that contain a check box toggle their node through CTreeHelper and pass every checked node
 * to the listener.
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
 * 树形列表适配器:由数据列表(含 id、pId、name 字段)建树,点击展开或收起,选择框联动父子节点
 */
public abstract class CTreeListViewAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected LayoutInflater mInflater;
    protected ListView mTree;
    /**
     * Holds all nodes in CTreeHelper's sorted order. mNodes is recomputed from it after each
     * expansion change, and list positions index into mNodes.
     */
    protected List<CTreeNode> mAllNodes;
    protected List<CTreeNode> mNodes;
    private OnTreeNodeClickListener onTreeNodeClickListener;

    public interface OnTreeNodeClickListener {
        void onClick(CTreeNode node, int position);

        void onCheckChange(CTreeNode node, int position, List<CTreeNode> checkedNodes);
    }

    public CTreeListViewAdapter(ListView mTree, Context context, List<T> datas, int defaultExpandLevel, boolean isHide)
            throws IllegalArgumentException, IllegalAccessException {
        mContext = context;
        this.mTree = mTree;
        mInflater = LayoutInflater.from(context);
        mAllNodes = CTreeHelper.getSortedNodes(datas, defaultExpandLevel, isHide);
        mNodes = CTreeHelper.filterVisibleNode(mAllNodes);
        // Replaces any item click listener already set on the ListView.
        mTree.setOnItemClickListener((parent, view, position, id) -> {
            CTreeNode n = mNodes.get(position);
            if (n.isLeaf()) {
                // Unpresses every node, including hidden ones, so at most one leaf is pressed.
                for (CTreeNode other : mAllNodes)
                    other.setPressed(false);
                n.setPressed(true);
            } else {
                n.setExpand(!n.isExpand());
            }
            // Filtering again before notifyDataSetChanged keeps getCount in step with the new
            // expansion.
            mNodes = CTreeHelper.filterVisibleNode(mAllNodes);
            notifyDataSetChanged();
            if (onTreeNodeClickListener != null)
                onTreeNodeClickListener.onClick(n, position);
        });
    }

    public void setOnTreeNodeClickListener(OnTreeNodeClickListener listener) {
        onTreeNodeClickListener = listener;
    }

    /**
     * Applies the constructor's isHide choice again to every node: true hides the check boxes.
     */
    public void setChecked(boolean isHide) {
        for (CTreeNode node : mAllNodes) {
            node.setHideChecked(isHide);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return mNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in mNodes, so they shift when branches open or close.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CTreeNode node = mNodes.get(position);
        convertView = getConvertView(node, position, convertView, parent);
        // Adds 30 px of left padding per level; a root stays at 0.
        convertView.setPadding(node.getLevel() * 30, 3, 3, 3);
        CheckBox checkBox = ViewUtil.findChildOfType(convertView, CheckBox.class, true);
        if (checkBox != null) {
            // Set on every getView because a recycled row must act on the node it currently shows.
            checkBox.setOnClickListener(v -> {
                CTreeHelper.setNodeChecked(node, !node.isChecked());
                List<CTreeNode> checked = new ArrayList<>();
                // Scans after the toggle, in mAllNodes order, so the list reflects the new state.
                for (CTreeNode n : mAllNodes) {
                    if (n.isChecked())
                        checked.add(n);
                }
                notifyDataSetChanged();
                if (onTreeNodeClickListener != null)
                    onTreeNodeClickListener.onCheckChange(node, position, checked);
            });
        }
        return convertView;
    }

    public abstract View getConvertView(CTreeNode node, int position, View convertView, ViewGroup parent);
}
