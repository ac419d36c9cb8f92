/*
 * Plain holder of a group's id and displayed name.
 */
package com.brabevia.kmeditor.personal.j;

public class GroupInfo {
    public String id;
    public String name;
}
