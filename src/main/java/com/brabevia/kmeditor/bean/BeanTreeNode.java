/*
 * Tree node that links to its parent through pId and carries a display name, key, length and
 * description. The constructor sets id, parent, name and key only, so length stays 0 and desc null
 * until setLength and setDesc run.
 */
package com.brabevia.kmeditor.bean;

public class BeanTreeNode {
    /**
     * id是树形结构的id
     * pId是父节点的id
     */
    private int id;
    private int pId;
    /**
     * name 要显示的文件夹名称
     */
    private String name;

    private long length;

    private String key;

    private String desc;

    public BeanTreeNode(int id, int pId, String name, String key) {
        this.id = id;
        this.pId = pId;
        this.name = name;
        this.key = key;
    }

    public String getDesc() {
        return desc;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public long getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    /**
     * Parent id: nodes form a tree only by matching this value against another node's id.
     */
    public int getPid() {
        return pId;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLength(long l) {
        length = l;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPid(int pid) {
        this.pId = pid;
    }
}
