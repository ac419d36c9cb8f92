/*
 * Builds a label from XML with a pull parser: a top-level header tag fills a LabelHeaderEntity,
 * and each element tag creates the ElementBase subclass chosen by its numeric type attribute.
 * Inside either, each nested start tag is read as a field name, its text as the value, and
 * FieldValue.setValue assigns it. Finished elements are appended in document order, the order in
 * which other code searches the list.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.util.Xml;

import com.brabevia.kmlib.kmprintsdk.annotation.FieldValue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class LabelEntity {
    public LabelHeaderEntity header;
    public List<ElementBase> elements;
    public List<PrinterParamEntry> printerparms;//高级打印机设置


    public boolean sorted = false;
    public int curtextidx = 0;


    public LabelEntity() {
        this.elements = new ArrayList<>();
    }


    /**
     * encode is the character set handed to the parser.
     */
    public static LabelEntity getLabelEntityByInputStream(InputStream inputStream, String encode) throws Exception {
        LabelEntity labelEntity = new LabelEntity();

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, encode);    //为Pull解释器设置要解析的XML数据
        int event = parser.getEventType();

        //标志
        boolean isheader = false;
        boolean iselements = false;
        ElementBase entity = null;

        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    String startTagName = parser.getName();
                    if (startTagName != null) {
                        // Only header and element tags at the top level open an entity; inside
                        // one, any start tag, even another header or element, is a field, and
                        // nextText reads its text and moves past its end tag, throwing when the
                        // field has child tags.
                        if (!isheader && !iselements) {
                            if ("header".equals(startTagName)) {
                                labelEntity.header = new LabelHeaderEntity();
                                isheader = true;
                            } else if ("element".equals(startTagName)) {
                                // A missing or non-numeric type attribute throws
                                // NumberFormatException, and an unknown number throws from
                                // getTypeEntity.
                                entity = getTypeEntity(Integer.parseInt(parser.getAttributeValue(null, "type")));
                                iselements = true;
                            }
                        } else {
                            String nextName = parser.nextText();

                            Object object = isheader ? labelEntity.header : entity;
                            FieldValue.setValue(object, startTagName, nextName);

                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    String endTagName = parser.getName();
                    if (endTagName != null) {
                        if ("header".equals(endTagName)) {
                            isheader = false;
                        }
                        if ("element".equals(endTagName)) {

                            // 跳过未定义类型的元素
                            if (!(entity instanceof KmElementUndef))
                                labelEntity.elements.add(entity);

                            entity = null;
                            iselements = false;
                        }
                    }
                    break;
            }

            event = parser.next();
        }

        // A document without a header fails here, while an empty element list is accepted.
        if (labelEntity.header == null || labelEntity.elements == null) {
            throw new Exception("标签中打印类型xml缺少header或者elements节点");
        }

        return labelEntity;
    }

    /**
     * Maps type numbers 1 to 7 to a new element and its ELEMENTTYPE, e.g. 6 gives a text element
     * tagged TEXT and 7 a rectangle tagged SHAPE; every other number throws.
     */
    private static ElementBase getTypeEntity(int typeInt) throws Exception {
        ElementBase entity = null;
        ElementBase.ELEMENTTYPE type = null;
        switch (typeInt) {
            case 1://一维码
                entity = new KmElementCode1D();
                type = ElementBase.ELEMENTTYPE.BARCODE1D;
                break;
            case 2://二维码
                entity = new KmElementCode2D();
                type = ElementBase.ELEMENTTYPE.BARCODE2D;
                break;
            case 3://图片
                entity = new KmElementPicture();
                type = ElementBase.ELEMENTTYPE.IMAGE;
                break;
            case 4://直线
                entity = new KmElementLine();
                type = ElementBase.ELEMENTTYPE.LINE;
                break;
            case 5://表格
                entity = new KmElementTable();
                type = ElementBase.ELEMENTTYPE.TABLE;
                break;
            case 6://文字
                entity = new KmElementText();
                type = ElementBase.ELEMENTTYPE.TEXT;
                break;
            case 7://矩形
                entity = new KmElementRect();
                type = ElementBase.ELEMENTTYPE.SHAPE;
                break;
            default:
                throw new Exception("没发现该打印类型，请检查你的打印方法文件中的打印类型");
        }
        entity.type = type;
        return entity;
    }
}
