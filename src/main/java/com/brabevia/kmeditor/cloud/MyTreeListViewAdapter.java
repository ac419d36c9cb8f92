/*
 * Binds the rows of a tree list for the shared CTreeListViewAdapter base, which supplies mInflater
 * and calls getConvertView for each visible node. Each row shows the node's icon, name and a check
 * box, and leaf titles are drawn smaller than branch titles.
 */
package com.brabevia.kmeditor.cloud;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.widget.CTreeListViewAdapter;
import com.brabevia.kmeditor.widget.CTreeNode;

import java.util.List;

public class MyTreeListViewAdapter<T> extends CTreeListViewAdapter<T> {

    public MyTreeListViewAdapter(ListView mTree, Context context,
                                 List<T> datas, int defaultExpandLevel, boolean isCheckable)
            throws IllegalArgumentException, IllegalAccessException {
        super(mTree, context, datas, defaultExpandLevel, isCheckable);
    }

    @Override
    public View getConvertView(CTreeNode node, int position, View convertView, ViewGroup parent) {

        // Recycled rows keep their holder in the tag, so each branch below sets every property;
        // otherwise a reused row would keep the previous node's settings.
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lv_tree_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_tree_icon);
            viewHolder.label = (TextView) convertView.findViewById(R.id.tv_tree_title);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_tree_choose);
            convertView.setTag(viewHolder);
            // Read once per inflated view, before any resize, so later scaling always starts from
            // the layout's own size.
            viewHolder.baseTextSize = viewHolder.label.getTextSize();

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Leaf titles are shrunk to 90%, for example 20px becomes 18px. The size is derived from
        // the size recorded at inflation, so binding the same view again does not shrink it further.
        if (node.isLeaf()) {
            viewHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHolder.baseTextSize * 0.9f);
        } else {
            viewHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHolder.baseTextSize);
        }

        // -1 marks a node with no icon; the view is hidden and takes no space.
        if (node.getIcon() == -1) {
            viewHolder.icon.setVisibility(View.GONE);
        } else {
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.icon.setImageResource(node.getIcon());
        }

        // The checked state is shown through the background drawable set below.
        if (node.isHideChecked()) {
            viewHolder.checkBox.setVisibility(View.GONE);
        } else {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            setCheckBoxBg(viewHolder.checkBox, node.isChecked());
        }

        viewHolder.label.setText(node.getName());

        return convertView;
    }

    /**
     * Uses check when state is true and checks_light otherwise.
     */
    private void setCheckBoxBg(CheckBox checkBox, boolean state) {
        if (state)
            checkBox.setBackgroundResource(R.drawable.check);
        else
            checkBox.setBackgroundResource(R.drawable.checks_light);
    }

    /**
     * baseTextSize is in pixels, as getTextSize returns it.
     */
    private final class ViewHolder {
        ImageView icon;
        TextView label;
        CheckBox checkBox;
        float baseTextSize;
    }

}
