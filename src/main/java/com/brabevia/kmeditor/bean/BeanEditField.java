/*
 * Plain holder for one editable field: value, title, name, hint, default, type code and allowed
 * range.
 */
package com.brabevia.kmeditor.bean;

class BeanEditField {
    public String fldvalue;
    public String fldtitle;
    public String fldname;
    public String fldhint;
    public String defaultvalue;
    public int fldtype;
    public String valuerange;
}
