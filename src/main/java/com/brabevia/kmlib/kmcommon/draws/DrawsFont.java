/*
 * Holds text-style settings and font-size tables for elements that draw text, and applies the
 * style to a TextPaint in setFont. fontTip, fontSizept and fontSizemm are parallel tables ordered
 * from largest to smallest size, and findIndexBySize searches fontSizept.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

public class DrawsFont extends DrawsBase{

    public String familyName = "黑体";
    public float fontSize = 10f;
    public float cellScale = 1.0f;
    public float cellSpace;
    public int fontBold;
    public int fontItalic;
    public int fontUnderline;
    public int fontHollow;
    public int fontColor = Color.BLACK;
    public int horzAlignMode;
    public Typeface drawsFontType = null;

    public static String[] fontTip = new String[]{"128点", "100点", "84点", "特大号", "大特号", "特号", "初号", "小初号", "大一号", "一号", "小一号", "二号", "小二号", "三号", "四号", "小四号", "五号", "小五号", "六号", "小六号", "七号", "八号"};
    public static float[] fontSizept = new float[]{128.000f, 100.000f, 84.000f, 72.000f, 63.000f, 54.000f, 42.000f, 36.000f, 31.500f, 28.000f, 25.000f, 21.000f, 18.000f, 16.000f, 14.000f, 12.000f, 10.000f, 9.000f, 8.000f, 6.875f, 5.250f, 4.500f};
    public static float[] fontSizemm = new float[]{44.987f, 35.146f, 29.523f, 25.305f, 22.142f, 18.979f, 14.761f, 12.653f, 11.071f, 9.841f, 8.787f, 7.381f, 6.326f, 5.623f, 4.920f, 4.218f, 3.515f, 3.163f, 2.812f, 2.416f, 1.845f, 1.582f};

    public static float[] fontSizeList = {
            8.0f, 9.0f, 10.0f, 11.0f, 12.0f,
            14.0f, 16.0f, 18.0f, 20.0f, 22.0f, 24.0f,
            26.0f, 28.0f, 36.0f, 48.0f, 72.0f,
            42.0f, 36.0f, 26.0f, 24.0f, 22.0f, 18.0f,
            16.0f, 15.0f, 14.0f, 12.0f, 10.5f, 9.0f, 7.5f, 6.5f, 5.5f, 5.0f};


    public DrawsFont(float bkwidth, float bkheight, int nRotate, float printerdpi) {
        super(bkwidth, bkheight, nRotate, printerdpi);
    }

    /**
     * Because fontSizept descends, the first entry not above size is the largest listed size that
     * fits. For example, 13 skips 14 and returns index 15 (12 pt). A size below every entry, such
     * as 4, returns the last index, 21.
     */
    public static int findIndexBySize(float size) {
        int n = fontSizept.length;
        for (int i = 0; i < fontSizept.length; i++) {
            if (fontSizept[i] <= size) {
                n = i;
                break;
            }
        }
        if (n < fontSizept.length) {
            return n;
        } else {
            return fontSizept.length - 1;
        }
    }

    protected void setFont(TextPaint fontPaint) {
        if (drawsFontType != null) fontPaint.setTypeface(drawsFontType);
        // Bold and italic together use a BOLD_ITALIC typeface. Bold alone uses fake bold, and
        // italic alone skews the text by -0.5.
        if (fontBold != 0 && fontItalic != 0) {
            fontPaint.setTypeface(Typeface.create(fontPaint.getTypeface(), Typeface.BOLD_ITALIC));
        } else if (fontBold != 0) {
            fontPaint.setFakeBoldText(fontBold != 0);
        } else if (fontItalic != 0)
            fontPaint.setTextSkewX(fontItalic != 0 ? -0.5f : 0);
        fontPaint.setUnderlineText(fontUnderline != 0);
        // A scale of 0 leaves the paint's horizontal scale unchanged.
        if (cellScale != 0.0f)
            fontPaint.setTextScaleX(cellScale);
        fontPaint.setColor(fontColor);
        fontPaint.setStrokeCap(Paint.Cap.ROUND);
        fontPaint.setStrokeJoin(Paint.Join.ROUND);
        fontPaint.setLinearText(true);
    }
}
