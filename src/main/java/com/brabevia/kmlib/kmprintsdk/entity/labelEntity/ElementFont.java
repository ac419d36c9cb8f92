/*
 * Holds the font settings for text-bearing label elements and turns them into an Android Typeface.
 * The annotated fields hold the font properties, and each annotation default matches its field's
 * initializer. The constructor sets the size index to 16 and reads fontSize from the same slot of
 * DrawsFont.fontSizept. The static helpers map between a size index and the DrawsFont size tables.
 * refreshFont resolves familyName into fontType, using a font file under KMConfig.getFontPath()
 * when one exists and a built-in family otherwise.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Typeface;

import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.draws.DrawsFont;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

import java.io.File;

/**
 * 带字体的元素
 */
public abstract class ElementFont extends ElementBase {

    @LabelAnnotation(name = "familyName", type = "String",def="\u9ed1\u4f53")
    public String familyName = "\u9ed1\u4f53";    //字体名

    @LabelAnnotation(name = "fontIndex", type = "Integer",def="16")
    public int fontIndex = 16;  //当前的字体是第几号

    @LabelAnnotation(name = "fontSize", type = "Float",def="0")
    public float fontSize = 0;//点

    @LabelAnnotation(name = "fontBold", type = "Integer",def="0")
    public int fontBold = 0;

    @LabelAnnotation(name = "fontItalic", type = "Integer",def="0")
    public int fontItalic = 0;

    @LabelAnnotation(name = "fontUnderline", type = "Integer",def="0")
    public int fontUnderline = 0;

    @LabelAnnotation(name = "fontHollow", type = "Integer",def="0")
    public int fontHollow = 0;

    @LabelAnnotation(name = "horzAlignMode", type = "Integer",def="0")
    public int horzAlignMode = 0; //水平对齐方式

    @LabelAnnotation(name = "cellSpace", type = "Float",def="0.0")
    public float cellSpace = 0f; //字间距

    @LabelAnnotation(name = "cellScale", type = "Float",def="1.0")
    public float cellScale = 1f; //字号横向缩放倍数

    public int fontStyle = 0;
    /**
     * Stays null until refreshFont has run.
     */
    public Typeface fontType = null;


    public ElementFont(ModelLabel m_owner, ELEMENTTYPE ObjectType, String data,
                       float x, float y, float w, float h, float scale) {
        super(m_owner, ObjectType, data, x, y, w, h, scale);

        // Keeps fontIndex and fontSize on the same table slot; a fontSizept with fewer than 17
        // entries throws here.
        this.fontIndex = 16;
        this.fontSize = DrawsFont.fontSizept[16];
    }

    @Override
    public void buildBitmap() {
        super.buildBitmap();
    }

    /**
     * 根据在窗口上显示时的像素尺寸，堆出字号
     *
     * @param szFont_px
     * @return 字号序号，找不到返回 -1
     */
    public static int findWidnowFontIdx(float szFont_px) {
        for (int vi = 0; vi < DrawsFont.fontSizeList.length; vi++) {
            // Uses exact float equality, so only a value taken from fontSizeList itself is found.
            if (szFont_px == DrawsFont.fontSizeList[vi]) {
                return vi;
            }
        }

        return -1;
    }

    /**
     * 根据在字号查找窗口上的大小
     *
     * @param x
     */
    public static float findWindowFontSize(int x) {
        // There is no range check, so an out-of-range index throws ArrayIndexOutOfBoundsException,
        // including the -1 returned by the lookups.
        return DrawsFont.fontSizeList[x];
    }

    /**
     * 根据实际 的字号，查找窗口上的显示编码位置
     *
     * @param fontSize
     * @return 字号序号，找不到返回 -1
     */
    public static int findFontIdx(float fontSize) {
        for (int vi = 0; vi < DrawsFont.fontSizeList.length; vi++) {
            // Returns the first index, counting up from 0, whose fontSizept entry is at or below
            // fontSize, so the result depends on the table's order; a size below every entry
            // yields -1.
            if (fontSize >= DrawsFont.fontSizept[vi]) {
                return vi;
            }
        }
        return -1;
    }


    // 字体处理类
    public void refreshFont() {
        // 先看存不存在
        String sFontPathName = KMConfig.getFontPath() + this.familyName;

        // The path is a plain concatenation with no separator added; a null familyName passes this
        // step but makes the switch below throw NullPointerException.
        File f = new File(sFontPathName);
        if (f.exists()) {
            fontType = Typeface.createFromFile(sFontPathName);
        } else {
            // Only the exact names SANS, SERIF and MONOSPACE select a distinct built-in family;
            // NORMAL and every other name get Typeface.DEFAULT.
            switch (familyName) {
                case "SANS":
                    fontType = Typeface.SANS_SERIF;
                    break;
                case "SERIF":
                    fontType = Typeface.SERIF;
                    break;
                case "MONOSPACE":
                    fontType = Typeface.MONOSPACE;
                    break;
                case "NORMAL":
                    fontType = Typeface.DEFAULT;
                    break;
                default:
                    fontType = Typeface.DEFAULT;
            }
        }
    }
}
