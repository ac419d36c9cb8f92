/*
 * Holds process-wide editor state in static fields. These cover the current label with its model
 * id and path, the element and bitmaps being edited, the import mode, and print values and font
 * objects that are created on first use. Any screen can read or replace them, so the last write
 * wins.
 */
package com.brabevia.kmeditor.core;

import android.graphics.Bitmap;

import com.brabevia.kmeditor.font.font;
import com.brabevia.kmeditor.label.PrintValues;
import com.brabevia.kmeditor.ui_attrs.LabelEditView;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel;

public class KMEditorGlobal {
    private static KMEditorGlobal m_instance; //当前实例
    public static boolean bOnCPLPMode = false; //当前全局模式 是CP/LP模式还是CA模式
    public static int g_importfilemode = 0;//ImportFileActivity:单次、多次打印（复印）模式 *0：单次，1：单张复印，2：单列复印，3：全部复印
    public static ElementBase g_ele;
    public static Bitmap g_eleimage;   // g_ele-> g_eleimage
    public static LabelEditView g_editview;//用于设置ElementUI getCanvas
    public static Bitmap g_bitmap;//用于设置ElementUI getCanvas

    public static Bitmap g_curimportBmp;//导入的Bitmap 需要保存至label
    public static String g_curpath;//导入的文件ain.xml的路径

    /**
     * Takes the id and path from the arguments rather than from the label.
     */
    public static void setLabel(ModelLabel l, String id, String path) {
        KMEditorGlobal.g_label = l;
        g_modelId = id;
        g_path = path;
    }
    /**
     * l must not be null; its ModelId and path fields replace the globals.
     */
    public static void setLabel(ModelLabel l) {
        KMEditorGlobal.g_label = l;
        g_modelId = l.ModelId;
        g_path = l.path;
    }

    public static ModelLabel getLabel(){ return g_label; }

    /**
     * Start as empty strings, not null, until a label is set.
     */
    public static String g_modelId = "";
    public static String g_path = "";
    private static ModelLabel g_label;
    private static PrintValues g_other;
    private static font g_font;

    public static KMEditorGlobal getInstance() {
        if (m_instance == null)
            m_instance = new KMEditorGlobal();

        return m_instance;
    }

    /**
     * Created on the first call and reused after that.
     */
    public static PrintValues gloablOther() {
        if (g_other == null)
            g_other = new PrintValues();
        return g_other;
    }

    public static font gloablFont() {
        if (g_font == null)
            g_font = new font();
        return g_font;
    }

}
