/*
 * Holds a label's printer settings, each field tagged with its XML name, type and default. fromXml
 * passes the name and text of each child node that is not a text node to FieldValue.setValue,
 * logging and skipping any that fail; toXml appends a PrinterInfo element with the type as an
 * attribute and lets FieldValue.saveFields write the fields.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.util.Log;

import com.brabevia.kmlib.kmprintsdk.annotation.FieldValue;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/// 打印机信息
public class PrinterInfo implements Cloneable {
  @LabelAnnotation(name = "PrinterType", type = "String", def = "")
  public String  PrinterType = "";
  @LabelAnnotation(name = "PrinterName", type = "String", def = "")
  public String  PrinterName = "";
  @LabelAnnotation(name = "PrintDirect", type = "Integer", def = "0")
  public int     PrintDirect = 0;
  @LabelAnnotation(name = "PrinterFix", type = "Integer", def = "0")
  public int     PrinterFix = 0; // 0:固定 8:向前扩展 4:向后扩展 C:双向扩展
  @LabelAnnotation(name = "leftMargin", type = "Float", def = "0")
  public float   leftMargin = 0.0f;
  @LabelAnnotation(name = "topMargin", type = "Float", def = "0")
  public float   topMargin = 0.0f;


  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  /// 判断向左展开
  public boolean isLeftExpand() {
    // Tests bit 0x800 of PrinterFix; e.g. a value of 0xC00 sets both this bit and the 0x400 bit
    // read by isRightExpand.
    return (PrinterFix & 0x800) != 0;
  }

  /// 判断向右展开
  public boolean isRightExpand() {
    return (PrinterFix & 0x400) != 0;
  }

  /**
   * Checks the four tokens in the order shown and returns the first one found as a substring, or
   * an empty string if none is; a null value throws.
   */
  public static String toType(String value) {
    if (value.contains("T20")) return "T20";
    else if (value.contains("800C")) return "800C";
    else if (value.contains("600C")) return "600C";
    else if (value.contains("C168")) return "C168";
    else return "";
  }

  public void fromXml(Node node) {
    NodeList kk = node.getChildNodes();
    for (int j = 0; j < kk.getLength(); j++) {
      Node cn = kk.item(j);
      if (cn.getNodeType() == Node.TEXT_NODE) continue;
      try {
        FieldValue.setValue(this, cn.getNodeName(), cn.getTextContent());
      }catch(Exception ee){
        Log.d("xml",ee.getMessage());
      }
    }
  }

  public Element toXml(Document document, Node node) {
    Element element = document.createElement("PrinterInfo");
    node.appendChild(element);
    element.setAttribute("type", this.PrinterType);
    FieldValue.saveFields(document, element, this);
    return element;
  }
}
