/*
 * Builds a tree of CTreeNode objects from arbitrary data objects and keeps its expansion, icon and
 * check state up to date. convertData2Nodes reads each object's id, pId and name by reflection and
 * links parents to children. getSortedNodes then lists the nodes depth-first from the roots and
 * expands them down to a given depth. filterVisibleNode picks the rows to show. The nodes are
 * changed in place, so every returned list shares the same node objects.
 */
package com.brabevia.kmeditor.widget;

import com.brabevia.kmeditor.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CTreeHelper {
	/**
	 * 图标显示
	 */
	private static final int iLEAF_PRESSED = R.drawable.pcircle_teal;
	private static final int iLEAF_NORMAL = R.drawable.pcircle_white;
	private static final int iEXPAND_ICON = R.drawable.tree_expand;
	private static final int iCOLLAPS_ICON = R.drawable.tree_econpand;

	/**
	 * 过滤可见节点
	 */
	public static List<CTreeNode> filterVisibleNode(List<CTreeNode> nodes) {
		List<CTreeNode> result = new ArrayList<CTreeNode>();
		for (CTreeNode node : nodes) {
			// 如果为跟节点，或者上层目录为展开状态
			if (node.isRoot() || node.isParentExpand()) {
				// The icon is refreshed here because the expansion state may have changed since
				// the last pass.
				setNodeIcon(node);
				result.add(node);
			}
		}
		return result;
	}

	/**
	 * 从数据列表中构造树，排序，并设置节点的隐藏选择状态
	 * 
	 * @param data
	 *            数据列表
	 * @param iExpandDepth
	 *            默认展开的层数
	 * @param hasFilter
	 *            是否隐藏选择框
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public static <T> List<CTreeNode> getSortedNodes(List<T> data,
			int iExpandDepth, boolean hasFilter) throws IllegalAccessException,
			IllegalArgumentException {
		List<CTreeNode> result = new ArrayList<CTreeNode>();
		// 将用户数据转化为treeNode数据
		List<CTreeNode> nodes = convertData2Nodes(data, hasFilter);
		// 获取根节点
		List<CTreeNode> rootNodes = getRootNodes(nodes);
		for (CTreeNode node : rootNodes) {
			// Roots start at depth 1, and the result is a pre-order walk. For example, with
			// iExpandDepth 2, the roots and their direct children are expanded, while
			// grandchildren keep their current state.
			addNode(result, node, iExpandDepth, 1);
		}
		return result;
	}

	private static void addNode(List<CTreeNode> nodes, CTreeNode node,
			int iExpandDepth, int iDepth) {
		nodes.add(node);
		// This only ever sets expand to true; it never collapses a node.
		if (iExpandDepth >= iDepth) {
			node.setExpand(true);
		}
		if (node.isLeaf()) {
			return;
		}
		for (int i = 0; i < node.getChildrenNodes().size(); i++) {
			addNode(nodes, node.getChildrenNodes().get(i), iExpandDepth,
					iDepth + 1);
		}
	}

	/**
	 * 获取初始树中的根节点
	 */
	public static List<CTreeNode> getRootNodes(List<CTreeNode> nodes) {
		List<CTreeNode> root = new ArrayList<CTreeNode>();
		for (CTreeNode node : nodes) {
			if (node.isRoot()) {
				root.add(node);
			}
		}
		return root;
	}

	/**
	 * 实现数据类到树节点的装换
	 * 
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public static <T> List<CTreeNode> convertData2Nodes(List<T> data,
			boolean hasHide) throws IllegalAccessException,
			IllegalArgumentException {
		List<CTreeNode> nodes = new ArrayList<CTreeNode>();
		for (T t : data) {
			int id = -1;
			int pId = -1;
			String label = null;
			Class<?> clazz = t.getClass();
			Field[] declaredFields = clazz.getDeclaredFields();
			// Fields other than id, pId and name are skipped. Scanning stops at the first
			// remaining field reached while none of the three has been read yet.
			for (Field field : declaredFields) {
				if ("id".equals(field.getName())) {
					field.setAccessible(true);
					id = field.getInt(t);
				}
				if ("pId".equals(field.getName())) {
					field.setAccessible(true);
					pId = field.getInt(t);
				}
				if ("name".equals(field.getName())) {
					field.setAccessible(true);
					label = (String) field.get(t);
				}
				if ("desc".equals(field.getName())) {
					continue;
				}
				if ("length".equals(field.getName())) {
					continue;
				}
				// 尚未读到任何有效字段时停止扫描
				if (id == -1 && pId == -1 && label == null) {
					break;
				}
			}
			CTreeNode node = new CTreeNode(id, pId, label);
			node.setHideChecked(hasHide); // 设置隐藏
			nodes.add(node);
		}
		// Each pair is compared once, in either direction. For example, with A(id 1) and B(pId 1),
		// A gets B as a child whichever comes first in the list. If both conditions hold, only the
		// first link is made.
		for (int i = 0; i < nodes.size(); i++) {
			CTreeNode node = nodes.get(i);
			for (int j = i + 1; j < nodes.size(); j++) {
				CTreeNode node2 = nodes.get(j);
				if (node.getId() == node2.getpId()) {
					node.getChildrenNodes().add(node2);
					node2.setParent(node);
				} else if (node.getpId() == node2.getId()) {
					node.setParent(node2);
					node2.getChildrenNodes().add(node);
				}
			}
		}
		// 设置节点图标
		for (CTreeNode node : nodes) {
			setNodeIcon(node);
		}
		return nodes;
	}

	/**
	 * 设置节点图标
	 */
	public static void setNodeIcon(CTreeNode node) {
		// The test is on the child count, so a node with no children always gets a leaf icon.
		if (node.getChildrenNodes().size() > 0) {
			if (node.isExpand()) {
				node.setIcon(iEXPAND_ICON);
			} else {
				node.setIcon(iCOLLAPS_ICON);
			}
		} else {
			if (node.isPressed()) {
				node.setIcon(iLEAF_PRESSED);
			} else {
				node.setIcon(iLEAF_NORMAL);
			}
		}
	}

	/**
	 * 设置节点选择状态
	 */
	public static void setNodeChecked(CTreeNode node, boolean checked) {
		// 设置节点为选中状态
		node.setChecked(checked);
		setChildrenNodeChecked(node, checked);
		// Ancestors are recomputed after the whole subtree has been updated, so they see its new
		// state.
		setParentNodeChecked(node);
	}

	/**
	 * 设置孩子节点为选中状态
	 */
	private static void setChildrenNodeChecked(CTreeNode node, boolean checked) {
		// 设置孩子节点为选中状态
		node.setChecked(checked);
		if (!node.isLeaf()) {
			for (CTreeNode n : node.getChildrenNodes()) {
				setChildrenNodeChecked(n, checked);
			}
		}
	}

	/**
	 * 根据孩子节点设置父节点的选中状态
	 */
	private static void setParentNodeChecked(CTreeNode node) {
		// 获得父亲节点
		if (!node.isRoot()) {
			CTreeNode parent = node.getParent();
			boolean allChildSelected = true;
			// A parent is checked only if every child is checked. For example, with children A
			// checked and B unchecked, the parent becomes unchecked.
			for (CTreeNode n : parent.getChildrenNodes()) {
				if (!n.isChecked()) {
					allChildSelected = false;
					break;
				}
			}
			if (allChildSelected) {
				parent.setChecked(true);
			} else {
				parent.setChecked(false);
			}
			// The recursion climbs until it reaches a root.
			setParentNodeChecked(parent);
		}
	}
}
