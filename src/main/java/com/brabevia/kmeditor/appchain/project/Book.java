/*
 * Holds one book record whose fields map to XML tags and JSON keys through the annotations, so the
 * same object can be filled from either format. clone gives a shallow copy of the fields, and
 * toString joins name, id and description for display.
 */
package com.brabevia.kmeditor.appchain.project;

import com.google.gson.annotations.SerializedName;
import com.brabevia.kmeditor.bean.BeanBase;

import app.zennovan.XmlField;

public class Book extends BeanBase implements Cloneable {
    @XmlField(name = "bid")
    @SerializedName(value = "bid")
    public String bookId;

    @XmlField(name = "bname")
    @SerializedName(value = "bname")
    public String bookName;

    @XmlField(name = "bclass")
    @SerializedName(value = "bclass")
    public String bookClass;

    @XmlField(name = "bgrade")
    @SerializedName(value = "bgrade")
    public String bookGrade;

    @XmlField(name = "bdescription")
    @SerializedName(value = "bdescription")
    public String bookDescription;


    @XmlField(name = "bpic")
    @SerializedName(value = "bpic")
    public String bookPic;

    public int   sortOrder;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        // Null parts print as "null": name "Maths", id "7" and no description give "Maths(7)null".
        return bookName + "(" + bookId + ")" + bookDescription;
    }
}
