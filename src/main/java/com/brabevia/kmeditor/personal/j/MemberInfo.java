/*
 * Plain holder of a member's name and id as shown by MemberAdapter.
 */
package com.brabevia.kmeditor.personal.j;

public class MemberInfo {
    public String name;     //名称
    public String id;         //id
}
