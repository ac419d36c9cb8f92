/*
 * Holds one category's id, parent id and name, together with its tree links and display flags. The
 * parent and children are set from outside, and the children list is returned live, so whoever
 * builds the tree must keep both sides consistent. Level and root status are derived from the
 * parent chain. Collapsing cascades to all descendants, while expanding affects only this node.
 */
package com.brabevia.kmeditor.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板分类树的节点
 */
public class CTreeNode {
    private int id;
    private int pId;
    private String name;
    private CTreeNode parent;
    /**
     * Returned directly by getChildrenNodes; isLeaf is true while the list is empty.
     */
    private List<CTreeNode> childrenNodes = new ArrayList<>();
    private boolean isExpand;
    /**
     * Stays -1 until setIcon is called.
     */
    private int icon = -1;
    private boolean isChecked;
    private boolean isHideChecked;
    private boolean isPressed;

    public CTreeNode(int id, int pId, String name) {
        this.id = id;
        this.pId = pId;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getpId() {
        return pId;
    }

    public String getName() {
        return name;
    }

    public CTreeNode getParent() {
        return parent;
    }

    public void setParent(CTreeNode parent) {
        this.parent = parent;
    }

    public List<CTreeNode> getChildrenNodes() {
        return childrenNodes;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return childrenNodes.isEmpty();
    }

    // 层级,根为0
    public int getLevel() {
        // Counts ancestors recursively: a root is 0, its child 1, and a grandchild 2.
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    public boolean isExpand() {
        return isExpand;
    }

    // 收起时子孙节点一并收起
    public void setExpand(boolean expand) {
        // Expanding touches only this node; children keep their own flags.
        isExpand = expand;
        if (!expand) {
            for (CTreeNode n : childrenNodes)
                n.setExpand(false);
        }
    }

    public boolean isParentExpand() {
        // Checks only the direct parent, so a root returns false, and a grandchild of a collapsed
        // node can still return true.
        return parent != null && parent.isExpand();
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isHideChecked() {
        return isHideChecked;
    }

    public void setHideChecked(boolean hide) {
        isHideChecked = hide;
    }

    public boolean isPressed() {
        return isPressed;
    }

    public void setPressed(boolean pressed) {
        isPressed = pressed;
    }
}
