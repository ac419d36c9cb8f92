/*
 * Turns any list of beans into TreeNode objects by reading fields named id, pId, name and key
 * through reflection, links parents and children by comparing ids, and flattens the result
 * depth-first from each root. buildTree does the reading and linking, flattenTree walks it through
 * collectNodes, and the remaining methods spread check state and pick icons.
 */
package com.brabevia.kmeditor.widget;

import com.brabevia.kmeditor.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TreeHelper {

    /**
     * Adds nodes in pre-order. Roots are level 1, and nodes down to maxLevel are expanded with
     * their icon refreshed. Deeper nodes are still added, but this walk doesn't expand them. With
     * maxLevel 2, roots and their children are expanded and grandchildren are not.
     */
    private static void collectNodes(List<TreeNode> nodes, TreeNode node, int maxLevel, int currentLevel) {
        nodes.add(node);
        if (maxLevel >= currentLevel) {
            node.setExpanded(true);
            updateNodeIcon(node);
        }
        if (node.isLeaf()) {
            return;
        }
        for (int i = 0; i < node.getChildren().size(); i++) {
            collectNodes(nodes, node.getChildren().get(i), maxLevel, currentLevel + 1);
        }
    }

    /**
     * Reads only the bean class's own declared fields. id and pId must be int fields read with
     * getInt, and name and key are cast to String. A field that is missing leaves -1 or null.
     */
    public static <T> List<TreeNode> buildTree(List<T> source, boolean checkable) throws IllegalAccessException {
        List<TreeNode> nodeList = new ArrayList<>();
        int sourceListSize;
        // 通过反射读取每个对象的 id、pId、name、key 字段
        for (T bean : source) {
            int id = -1;
            int pId = -1;
            String name = null;
            String key = null;
            Field[] declaredFields = bean.getClass().getDeclaredFields();
            sourceListSize = declaredFields.length;
            for (int i = 0; i < sourceListSize; i++) {
                Field field = declaredFields[i];
                if ("id".equals(field.getName())) {
                    field.setAccessible(true);
                    id = field.getInt(bean);
                }
                if ("pId".equals(field.getName())) {
                    field.setAccessible(true);
                    pId = field.getInt(bean);
                }
                if ("name".equals(field.getName())) {
                    field.setAccessible(true);
                    name = (String) field.get(bean);
                }
                if ("key".equals(field.getName())) {
                    field.setAccessible(true);
                    key = (String) field.get(bean);
                }
                if ("desc".equals(field.getName()) || "length".equals(field.getName())) {
                    continue;
                }
                // The scan stops at the first field, other than desc or length, after which id,
                // pId and name are all still unset. The order of getDeclaredFields is not
                // specified, so whether a field is read depends on where it falls in that order.
                if (id == -1 && pId == -1 && name == null) {
                    break;
                }
            }
            TreeNode node = new TreeNode(id, pId, name, key);
            node.setCheckable(checkable);
            nodeList.add(node);
        }

        // 遍历节点 设置root 及子父节点关系
        sourceListSize = 0;
        // Compares each node with every later node once. A later node whose pId equals this id
        // becomes a child, and a later node whose id equals this pId becomes the parent. Children
        // keep list order. Nodes whose pId matches no id, such as 0 when ids start at 1, stay
        // without a parent and become roots.
        while (sourceListSize < nodeList.size()) {

            TreeNode treeNode = nodeList.get(sourceListSize);
            for (int i = sourceListSize + 1; i < nodeList.size(); i++) {
                TreeNode n = nodeList.get(i);
                if (treeNode.getId() == n.getPId()) {
                    treeNode.getChildren().add(n);
                    n.setParent(treeNode);
                } else if (treeNode.getPId() == n.getId()) {
                    treeNode.setParent(n);
                    n.getChildren().add(treeNode);
                }
            }

            sourceListSize++;
            continue;
        }

        // 设置node 的展开关闭图片
        for (TreeNode node : nodeList) {
            updateNodeIcon(node);
        }
        return nodeList;
    }

    /**
     * Returns nodes that are checked or partial, in list order, and refreshes the icon of each one
     * returned.
     */
    public static List<TreeNode> getSelectedNodes(List<TreeNode> nodeList) {
        List<TreeNode> treeNodes = new ArrayList<>();
        for (TreeNode n : nodeList) {
            if (n.isChecked() || n.isPartial()) {
                updateNodeIcon(n);
                treeNodes.add(n);
            }
        }
        return treeNodes;
    }

    // 获取所有被选择的节点
    public static List<TreeNode> getCheckedNodes(List<TreeNode> nodeList) {
        List<TreeNode> treeNodes = new ArrayList<>();
        for (TreeNode n : nodeList) {
            if (n.isChecked()) {
                treeNodes.add(n);
            }
        }
        return treeNodes;
    }

    /**
     * Each root node (one without a parent) starts a walk. Each walk adds that node and all its
     * descendants.
     */
    public static <T> List<TreeNode> flattenTree(List<T> source, int maxLevel, boolean checkable) throws IllegalAccessException {
        List<TreeNode> listTree = new ArrayList<>();
        List<TreeNode> nodes = buildTree(source, checkable);
        for (TreeNode n : nodes) {
            if (n.getParent() == null)
                collectNodes(listTree, n, maxLevel, 1);
        }
        return listTree;
    }

    /**
     * Sets the flag on the node itself and on every descendant.
     */
    private static void setChildrenChecked(TreeNode node, boolean checked) {
        node.setChecked(checked);
        if (!node.isLeaf()) {
            for (TreeNode n : node.getChildren()) {
                setChildrenChecked(n, checked);
            }
        }
    }

    /**
     * Both checking and unchecking recompute the ancestors, up to the root.
     */
    public static void setNodeChecked(TreeNode node, boolean checked) {
        node.setChecked(checked);
        setChildrenChecked(node, checked);
        updateParentChecked(node);
    }

    /**
     * Nodes with children get the expanded or collapsed icon. Leaves get an icon chosen by
     * isSelected rather than isChecked.
     */
    public static void updateNodeIcon(TreeNode node) {
        // 设置node 的展开关闭图片
        int resId;
        if (node.getChildren().size() > 0) {
            if (node.isExpanded()) {
                resId = R.drawable.tree_expand;
            } else {
                resId = R.drawable.tree_econpand;
            }
        } else {
            if (node.isSelected()) {
                resId =R.drawable.pcircle_teal;
            } else {
                resId = R.drawable.pcircle_white;
            }
        }
        node.setIconRes(resId);
    }

    /**
     * The parent's checked flag is set to the AND of its children's isFullyChecked, so unchecking
     * one child unchecks every ancestor. Partial state is not set here.
     */
    private static void updateParentChecked(TreeNode node) {
        if (node.getParent() == null) {
            return;
        }

        TreeNode parent = node.getParent();
        boolean parentChecked = true;
        // The parent is checked only when every child reports isFullyChecked. The recursion then
        // continues upward until it reaches the root.
        for (TreeNode n : parent.getChildren()) {
            if (!n.isFullyChecked()) {
                parentChecked = false;
                break;
            }
        }
        if (parentChecked) {
            parent.setChecked(true);
        } else {
            parent.setChecked(false);
        }
        updateParentChecked(parent);
    }
}
