/*
 * Moves values between objects and XML by reflection over public fields marked with XmlFieldAlias.
 * writeFields turns each marked, non-null field into a child element whose text is encoded
 * according to the annotation's type. setFieldValue decodes one key/value string back into the
 * matching field. The same type string picks the encoding on both sides, so a new type needs a
 * case in both switches. No state is kept between calls.
 */
package app.zennovan;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.element.Table;
import app.element.TextSourceType;
import app.util.BitmapUtils;
import app.util.Logger;
import app.util.StringUtils;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlBinder {
    /**
     * Copies an ArrayList into a typed list, casting each element. Any other object, including a
     * List that is not an ArrayList, yields null. A wrong element type throws ClassCastException,
     * which writeFields catches for that field only.
     */
    private static <T> List<T> castList(Object obj, Class<T> clazz) {
        List<T> result = new ArrayList<T>();
        if (obj instanceof ArrayList<?>) {
            for (Object o : (List<?>) obj) {
                result.add(clazz.cast(o));
            }
            return result;
        }
        return null;
    }

    // 将对象中带注解的字段输出到指定节点中
    public static void writeFields(Document doc, Node nodePrinter, // 父节点
                                   Object subject) {
        Class<?> clazz = subject.getClass();
        // getFields returns public fields, including inherited ones, in no guaranteed order, so
        // the order of the output elements is not fixed.
        Field[] files = clazz.getFields();// 只允许Public的属性有效
        for (Field field : files) {
            XmlFieldAlias anno = field.getAnnotation(XmlFieldAlias.class);
            if (anno != null) {
                String name = anno.name();
                String type = anno.type();
                String defaultValue = anno.def();

                try {
                    Object value = field.get(subject);
                    // A null field writes nothing. Primitive fields come back boxed from get, so
                    // they are never null here.
                    if (value != null) {
                        String elementValue = "";

                        // The annotation's type decides the text. Numbers and booleans use
                        // String.valueOf, DataType uses its numeric code, KMCellArray uses Gson
                        // JSON, and lists use the StringUtils join helpers.
                        switch (type) {
                            case "Boolean":
                                Boolean b1 = field.getBoolean(subject);
                                elementValue = String.valueOf(b1);
                                break;
                            case "Float":
                                float f1 = field.getFloat(subject);
                                elementValue = String.valueOf(f1);
                                break;
                            case "Integer":
                                int i1 = field.getInt(subject);
                                elementValue = String.valueOf(i1);
                                break;
                            case "String":
                                elementValue = value.toString();
                                break;
                            case "UTF8String":
                                elementValue = StringUtils.bytesToHexCsv(value.toString(), StandardCharsets.UTF_8);
                                break;
                            case "IMAGE":
                                elementValue = BitmapUtils.toBase64((Bitmap) value, false);
                                break;
                            case "ListInt":
                                List<Integer> vi = castList(value, Integer.class);
                                elementValue = StringUtils.joinIntegers(vi);
                                break;
                            case "ListFloat":
                                List<Float> vf = castList(value, Float.class);
                                elementValue = StringUtils.joinFloats(vf);
                                break;
                            case "ListString":
                                List<String> vs = castList(value, String.class);
                                elementValue = StringUtils.joinStrings(vs);
                                break;
                            case "KMCellArray":
                                elementValue = new Gson().toJson(value);
                                break;
                            case "DataType":
                                elementValue = String.valueOf(((TextSourceType) value).getCode());
                                break;
                            default:
                                // An unrecognised type continues the outer field loop, so the
                                // field is skipped with no output.
                                continue;// 跳过default
                        }

                        // Text equal to def is left out. For example, an Integer field holding 0
                        // with def "0" adds no element, so a reader finds no such key and the
                        // target keeps whatever value it already has.
                        if (!elementValue.equals(defaultValue)) {// 只输出默认值以外的内容
                            Element element = doc.createElement(name);
                            element.setTextContent(elementValue);
                            nodePrinter.appendChild(element);
                        }
                    }
                } catch (Exception e) {
                    // A failure is printed, and the loop moves on to the next field.
                    e.printStackTrace();
                }
            }
        }
    }

    // 将字符串型key-value的值，按照类型转换后，赋值给对象中的指定字段
    // key是字段名或别名
    public static void setFieldValue(Object subject, String key, String value) {
        Class<?> clazz = subject.getClass();
        Field[] files = clazz.getFields();    // 只允许Public的属性有效
        for (Field field : files) {
            XmlFieldAlias anno = field.getAnnotation(XmlFieldAlias.class);
            if (anno != null) {
                String name = anno.name();
                String name2 = anno.name2();
                // The first public annotated field whose name, or non-empty name2, equals key
                // ignoring case receives the value.
                if (name.equalsIgnoreCase(key) || (!TextUtils.isEmpty(name2) && name2.equalsIgnoreCase(key))) { // 可以名称和别名都有效
                    try {
                        String type = anno.type();

                        // Each case reverses the matching writeFields encoding: hex text decoded
                        // as UTF-8, Base64 back to a Bitmap, the numeric code back to a
                        // TextSourceType, and JSON back to a Table.
                        switch (type) {
                            case "String":
                                field.set(subject, value);  //直接赋值
                                break;
                            case "UTF8String":
                                field.set(subject, StringUtils.decodeHexString(value, "UTF-8")); //解码
                                break;
                            case "IMAGE":
                                // An empty string sets the image to null instead of decoding it.
                                if (TextUtils.isEmpty(value)) {
                                    field.set(subject, null);
                                } else {
                                    field.set(subject, BitmapUtils.fromBase64(value));
                                }
                                break;

                            case "Float":
                                float vf = Float.parseFloat(value);//转换值
                                field.set(subject, vf);
                                break;
                            case "Integer":
                                // Malformed numbers throw NumberFormatException; for example,
                                // "1.5" for an Integer does. The exception is logged, and the
                                // field keeps its value.
                                int vi = Integer.parseInt(value);
                                field.set(subject, vi);
                                break;
                            case "DataType":
                                int i = Integer.parseInt(value);
                                TextSourceType ds = TextSourceType.fromCode(i);
                                field.set(subject, ds);
                                break;
                            case "Boolean":
                                // parseBoolean never throws; any text other than "true" (ignoring
                                // case) gives false.
                                boolean b = Boolean.parseBoolean(value);
                                field.set(subject, b);
                                break;
                            case "ListInt":
                                List<Integer> listi = StringUtils.parseIntegerList(value);
                                field.set(subject, listi);
                                break;
                            case "ListFloat":
                                List<Float> listf = StringUtils.parseFloatList(value);
                                field.set(subject, listf);
                                break;
                            case "ListString":
                                List<String> lists = StringUtils.splitToList(value);
                                field.set(subject, lists);
                                break;
                            case "KMCellArray":
                                Gson gson = new Gson();
                                // The anonymous TypeToken subclass passes the Table type to Gson.
                                Table table = gson.fromJson(value, new TypeToken<Table>() {
                                }.getType());
                                field.set(subject, table);
                                break;
                            default:
                                // An unknown type assigns nothing but still ends the search at
                                // this field.
                                break;
                        }
                    } catch (Exception e) {
                        // Conversion and access errors are logged with the annotation name, not
                        // thrown.
                        Logger.logPlain("错误：SETFIELDVALUE:" + name + "->" + e.getMessage());
                    }
                    // Returning here stops at the first match, so a later field with the same name
                    // or alias is never set.
                    return;
                }
            }
        }
    }
}
