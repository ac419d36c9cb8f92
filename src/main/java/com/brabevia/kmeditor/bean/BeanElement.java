package com.brabevia.kmeditor.bean;

/**
 * Plain holder with public fields and no behaviour.
 */
public class BeanElement {
    public String typename;
    public String name;
    public int idx;
    public boolean selected;
}
