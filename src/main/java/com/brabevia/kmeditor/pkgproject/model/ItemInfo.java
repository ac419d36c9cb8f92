/*
 * Plain holder for one item's type, name, path, id and size, all kept as strings.
 */
package com.brabevia.kmeditor.pkgproject.model;

public class ItemInfo {
    public String  type;
    public String name;
    public String path;
    public String id;
    public String  size;
}
