/*
 * Maps an object's public fields to XML child elements and back through LabelAnnotation.
 * saveFields turns each annotated, non-null field into text by its type string and writes an
 * element named after the annotation's name. setValue does the reverse for one attribute: it finds
 * the field by name or name2 and parses the text into that field. Both methods use the same type
 * strings, so the element name and type link the two directions.
 */
package com.brabevia.kmlib.kmprintsdk.annotation;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.utils.Base64Utils;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.KMCellArray;

import java.lang.reflect.Field;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FieldValue {

    /**
     * 通过注解将对象内容存储在xml文件中
     *
     * @param doc      待存储的文档
     * @param parent   待存储的节点
     * @param bindJade 待存储的对象
     */
    public static void saveFields(Document doc, Node parent, Object bindJade) {
        String name, type, def;
        Element xmlelement;
        Object temp;
        // getFields returns public fields only, inherited ones included; private or protected
        // annotated fields are never saved, and the JVM does not promise any order, so child
        // element order may vary.
        Field fields[] = bindJade.getClass().getFields();
        for (int i = 0; i < fields.length; i++) {
            Field currentField = fields[i];
            LabelAnnotation annotation = currentField.getAnnotation(LabelAnnotation.class);
            if (annotation != null) {
                name = annotation.name();
                type = annotation.type();
                def = annotation.def();
                try {
                    String value;
                    temp = currentField.get(bindJade);
                    // A null field writes no element, so after loading the field keeps whatever
                    // value it already had.
                    if (temp == null) {    //如果该参数为空，那么不存储
                        continue;
                    }
                    // Type strings are case-sensitive; "integer" matches no case and hits the
                    // default branch.
                    switch (type) {
                        case "String":
                            value = temp.toString();
                            break;
                        case "UTF8String":
                            value = KMString.stringToByteString(temp.toString(), "UTF-8");
                            break;
                        case "Integer":
                            // getInt needs a primitive field that widens to int; on a boxed
                            // Integer field it throws, the catch below logs it, and no element is
                            // written.
                            value = String.valueOf(currentField.getInt(bindJade));
                            break;
                        case "Float":
                            // String.valueOf on a float always gives a decimal point: a value of 2
                            // becomes "2.0", so it is dropped only if def is "2.0", not "2".
                            value = String.valueOf(currentField.getFloat(bindJade));
                            break;
                        case "Boolean":
                            value = String.valueOf(currentField.getBoolean(bindJade));
                            break;
                        case "ListInt":
                            value = KMString.ListIntToStr((List<Integer>) temp);
                            break;
                        case "ListFloat":
                            value = KMString.ListFloatToStr((List<Float>) temp);
                            break;
                        case "ListString":
                            value = KMString.ListStrToStr((List<String>) temp);
                            break;
                        case "IMAGE":
                            value = Base64Utils.bitmapToBase64((Bitmap) temp, false);
                            break;
                        case "KMCellArray":
                            value = new Gson().toJson(temp);
                            break;
                        default:
                            // Inside the switch, continue moves on to the next field, so an
                            // unknown type writes nothing and raises no error.
                            continue;
                    }

                    //如果当前值为默认值，那么不存储
                    if (!value.equals(def)) {
                        // Because def defaults to "", an empty-string value is also not written
                        // unless def is set to something else.
                        xmlelement = doc.createElement(name);
                        xmlelement.setTextContent(value);
                        parent.appendChild(xmlelement);
                    }
                } catch (Exception e) {
                    // A failure on one field skips only that field; the loop goes on with the
                    // rest.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the first public annotated field whose name, or non-empty name2, equals attrname
     * ignoring case; if no field matches, the object is left unchanged and nothing is thrown.
     */
    public static void setValue(Object bindJade, String attrname, String value) throws Exception {
        Field fields[] = bindJade.getClass().getFields();// 获取字段
        for (int i = 0; i < fields.length; i++) {
            Field currentField = fields[i];// 获取字段
            LabelAnnotation annotation = currentField.getAnnotation(LabelAnnotation.class);
            if (annotation != null) {
                String name = annotation.name();
                String name2 = annotation.name2();
                // The TextUtils check stops a field with the default empty name2 from matching an
                // empty attrname through name2.
                if (name.equalsIgnoreCase(attrname) || (!TextUtils.isEmpty(name2) && name2.equalsIgnoreCase(attrname))) {
                    try {
                        // An unknown type string matches no case, so the field is left unchanged,
                        // yet the method still returns as if it had been handled.
                        switch (annotation.type()) {
                            case "ListInt":
                                currentField.set(bindJade, KMString.StrToIntList(value));
                                break;
                            case "ListFloat":
                                currentField.set(bindJade, KMString.StrToFloatList(value));
                                break;
                            case "ListString":
                                currentField.set(bindJade, KMString.StrToStrList(value));
                                break;
                            case "KMCellArray":
                                currentField.set(bindJade, (KMCellArray) new Gson().fromJson(value, new TypeToken<KMCellArray>() {
                                }.getType()));
                                break;
                            case "IMAGE":
                                // An empty string clears the image field to null instead of trying
                                // to decode it.
                                if (TextUtils.isEmpty(value)) {
                                    currentField.set(bindJade, null);
                                } else {
                                    currentField.set(bindJade, Base64Utils.stringToBitmap(value));
                                }
                                break;
                            case "Float":
                                currentField.set(bindJade, Float.parseFloat(value));
                                break;
                            case "Integer":
                                // parseInt rejects text such as "1.0" or "" with
                                // NumberFormatException; the catch below logs it and the field
                                // keeps its old value.
                                currentField.set(bindJade, Integer.parseInt(value));
                                break;
                            case "Boolean":
                                // Any text other than "true", in any letter case, becomes false,
                                // so a malformed value quietly turns into false.
                                currentField.set(bindJade, Boolean.parseBoolean(value));
                                break;
                            case "UTF8String":
                                currentField.set(bindJade, KMString.byteStringToString(value, "UTF-8"));
                                break;
                            case "String":
                                currentField.set(bindJade, value);
                                break;
                        }
                    } catch (Exception ex) {
                        // A parse or set failure is logged and swallowed, so callers cannot tell
                        // it apart from success.
                        Clog.v("SETFIELDVALUE:" + ex.getMessage());
                        ex.printStackTrace();
                    }
                    // Returning on the first match means a later field with the same name or name2
                    // is never set.
                    return;
                }
            }
        }
    }
}
