/*
 * Print-history entry saved and loaded through BeanBase's reflection, each annotated public field
 * naming its column. The static sql reads every column of tblprinthis. description and getimg
 * derive display text and the label image from the stored fields.
 */
package com.brabevia.kmeditor.bean;

import android.graphics.Bitmap;
import android.text.TextUtils;

import app.util.BitmapUtils;
import app.zennovan.XmlField;

public class BeanPrintRecord extends BeanBase {
    public static String sql = "select * from tblprinthis";

    /**
     * Not annotated, so the reflective load and save methods skip it.
     */
    public boolean selected;
    @XmlField(name = "uuid")
    public String printid;            //打印uuid
    @XmlField(name = "keyid")
    public String keyid;            //索引ID
    @XmlField(name = "serialid")
    public String serialid = "";
    @XmlField(name = "labelID")
    public String labelid;
    @XmlField(name = "printtime")
    public String printtime = "";    //打印时间
    @XmlField(name = "printpos")
    public String printpos = "";    //打印位置
    @XmlField(name = "content")
    public String content;        //标签内容
    @XmlField(name = "modelID")
    public String modelid;    //模型ID
    @XmlField(name = "userid")
    public String userid = "";    //用户ID
    @XmlField(name = "labelspec")
    public String labelspec;    //标签规格
    @XmlField(name = "pngpath")
    public String pngpath;        //标签生成的图片的路径
    @XmlField(name = "printdevice")
    public String devname = "";    //打印装备名称
    @XmlField(name = "imsi")
    public String imsi = "";

    /**
     * Joins device name, imsi and print position with slashes, e.g. "P1", "9" and "A" give
     * "P1/9/A".
     */
    public String description() {
        return devname+"/"+imsi+"/"+printpos;
    }

    /**
     * Returns null when no image path is stored; otherwise it decodes the file again on every
     * call.
     */
    public Bitmap getimg() {
        if (TextUtils.isEmpty(pngpath))
            return null;
        return BitmapUtils.decodeFile(pngpath);
    }
}
