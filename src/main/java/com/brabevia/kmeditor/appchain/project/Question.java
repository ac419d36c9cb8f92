/*
 * Holds one question record whose fields map to XML tags and JSON keys through the annotations.
 * The _bw and _cr image paths are derived from its picture path.
 */
package com.brabevia.kmeditor.appchain.project;

import com.google.gson.annotations.SerializedName;
import com.brabevia.kmeditor.bean.BeanBase;

import app.zennovan.XmlField;

public class Question extends BeanBase implements Cloneable {
    @XmlField(name = "qid")
    @SerializedName(value = "qid")
    public String questionId = "";


    @XmlField(name = "qname")
    @SerializedName(value = "qname")
    public String questionName;

    @XmlField(name = "qcontent")
    @SerializedName(value = "qcontent")
    public String questionContent;

    @XmlField(name = "qrefer")
    @SerializedName(value = "qrefer")
    public String questionRefer;

    @XmlField(name = "qnotes")
    @SerializedName(value = "qnotes")
    public String questionNotes;

    @XmlField(name = "qpicpath")
    @SerializedName(value = "qpicpath")
    public String picPath;

    @XmlField(name = "qpicstatus", type = "Integer")
    @SerializedName(value = "qpicstatus")
    public int picStatus;

    // 图片状态位（1 原图、2 彩色图、4 黑白图已更新），交给记录编辑重新生成图片
    public int checked;

    public boolean thresholdLocked;

    /**
     * Replaces every ".jpg" in the path, not just the ending: "a.jpg/b.jpg" becomes
     * "a_bw.jpg/b_bw.jpg". A path without ".jpg" comes back unchanged.
     */
    public String getBwPicPath() {
        if (picPath == null) {
            return null;
        }
        return picPath.replace(".jpg", "_bw.jpg");
    }

    /**
     * Same rule with "_cr": "p/q.jpg" becomes "p/q_cr.jpg", and a null picPath gives null.
     */
    public String getCrPicPath() {
        if (picPath == null) {
            return null;
        }
        return picPath.replace(".jpg", "_cr.jpg");
    }

    /**
     * Uses the same bid key as Book.bookId, so a question and a book share that tag name.
     */
    @XmlField(name = "bid")
    @SerializedName(value = "bid")
    public String bookId = "";


    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return questionName + "(" + questionId + ")" + questionContent;
    }
}
