/*
 * Holds paper name, margins, size, and a grid of Rows by Cols labels with row and column spacing.
 * fromXml and toXml convert it to and from DOM nodes through FieldValue, which matches node names
 * to the annotated fields.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.util.Log;

import com.brabevia.kmlib.kmprintsdk.annotation.FieldValue;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 纸张信息数据类
 * */
public class PaperInfo {

    @LabelAnnotation(name="PaperName",def = "",type="String")
    public String PaperName = "";
    @LabelAnnotation(name="MarginLeft",def = "0.0",type="Float")
    public float MarginLeft = 0.0f;
    @LabelAnnotation(name="MarginTop",def = "0.0",type="Float")
    public float MarginTop = 0.0f;
    @LabelAnnotation(name="PaperWidth",def = "0.0",type="Float")
    public float PaperWidth = 0.0f;
    @LabelAnnotation(name="PaperHeight",def = "0.0",type="Float")
    public float PaperHeight = 0.0f;

    @LabelAnnotation(name="Rows",def = "0",type="Integer")
    public int Rows = 0;
    @LabelAnnotation(name="Cols",def = "0",type="Integer")
    public int Cols = 0;
    @LabelAnnotation(name="RowMargin",def = "0.0",type="Float")
    public float RowMargin = 0;
    @LabelAnnotation(name="ColMargin",def = "0.0",type="Float")
    public float ColMargin = 0;

    public void fromXml(Node node) {
        NodeList list1 = node.getChildNodes();
        // Every child node, whitespace text nodes included, is tried as a field; a failure is only
        // logged, so the remaining fields still load.
        for (int i = 0; i < list1.getLength(); i++) {
            Node vnode = list1.item(i);
            try {
                FieldValue.setValue(this, vnode.getNodeName(), vnode.getTextContent());
            } catch (Exception ex) {
                Log.d("xml", ex.getMessage());
            }
        }
    }

    public Element toXml(Document document, Node parent) {
        Element node = document.createElement("PaperInfo");
        // The new node is attached to parent before the fields are written into it, and is
        // returned so callers can add more.
        parent.appendChild(node);
        FieldValue.saveFields(document, node, this);
        return node;
    }
}
