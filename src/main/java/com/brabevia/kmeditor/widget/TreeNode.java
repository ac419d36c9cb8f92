/*
 * One node of a category tree, carrying an id, parent id, name and key, links set from outside,
 * and flags for expansion, check boxes, checking and selection. Visibility and the partial and
 * full check states are computed on each call by walking parents or children, so they always
 * reflect the current flags. Collapsing cascades down to every descendant.
 */
package com.brabevia.kmeditor.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * 云端标签分类树的节点
 */
public class TreeNode {
    private int id;
    private int pId;
    private String name;
    private String key;
    private TreeNode parent;
    /**
     * Returned live by getChildren; isLeaf is true while the list is empty.
     */
    private List<TreeNode> children = new ArrayList<>();
    private boolean expanded;
    private boolean checkable;
    private boolean checked;
    private boolean selected;
    /**
     * Stays -1 until setIconRes is called.
     */
    private int iconRes = -1;

    public TreeNode(int id, int pId, String name, String key) {
        this.id = id;
        this.pId = pId;
        this.name = name;
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public int getPId() {
        return pId;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns name; there is no separate title field.
     */
    public String getTitle() {
        return name;
    }

    public TreeNode getParent() {
        return parent;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    // 层级,根为0
    public int getLevel() {
        // Counts ancestors recursively: a root is 0, its child 1, and a grandchild 2.
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    public boolean isExpanded() {
        return expanded;
    }

    // 收起时子孙节点一并收起
    public void setExpanded(boolean expanded) {
        // Expanding affects only this node; descendants keep their own flags.
        this.expanded = expanded;
        if (!expanded) {
            for (TreeNode n : children)
                n.setExpanded(false);
        }
    }

    // 根节点或父节点展开时可见
    public boolean isVisible() {
        // Every ancestor must be expanded. With the root open and its child closed, a grandchild
        // is hidden.
        return parent == null || (parent.isExpanded() && parent.isVisible());
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    // 不可选时不显示选择框
    public boolean isHidden() {
        // Nodes start hidden because checkable defaults to false.
        return !checkable;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    // 部分子节点被选中
    public boolean isPartial() {
        // A checked node or a leaf is never partial. A branch is partial when any child is checked
        // or is itself partial, which reaches checked descendants at any depth.
        if (checked || isLeaf())
            return false;
        for (TreeNode n : children) {
            if (n.isChecked() || n.isPartial())
                return true;
        }
        return false;
    }

    // 本节点及全部子孙都被选中
    public boolean isFullyChecked() {
        // Requires the checked flag on this node and on every descendant, so a checked leaf is
        // fully checked.
        if (!checked)
            return false;
        for (TreeNode n : children) {
            if (!n.isFullyChecked())
                return false;
        }
        return true;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    // 叶子节点用小号字
    public boolean isSmall() {
        // A root with no children is a leaf but is not small.
        return isLeaf() && parent != null;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }
}
