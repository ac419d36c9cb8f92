/*
 * Immutable tree node; the getter keeps the lower-case p in getpId, and nothing here checks that
 * pId refers to an existing node.
 */
package com.brabevia.kmeditor.bean;

/**
 * 模板分类树的节点：id为节点号，pId为父节点号（0为根）
 */
public class ModelNodeBean {
    private int id;
    private int pId;
    private String name;

    public ModelNodeBean(int id, int pId, String name) {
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
}
