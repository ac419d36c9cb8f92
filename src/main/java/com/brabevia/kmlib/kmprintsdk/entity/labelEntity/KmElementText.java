/*
 * Renders a text label element onto an Android canvas. drawPreView picks the string to show,
 * truncates it, converts the element box from millimetres to print pixels, and gets a bitmap from
 * drawAllText, which it rotates and places, optionally right below another element. drawAllText
 * lays characters out one at a time with a TextPaint, using getOneLineData for wrapped rows or
 * getSingleLineData for one row that may be scaled, then moves the result vertically into a second
 * bitmap. justifySize repeats the wrapped layout at smaller sizes when auto-fit is on, and
 * calcTextHeight and calcRowSpace give every layout path its line height and row gap. calcSizes
 * separately measures content into readyContents, readyWidths, realWidth and realHeight, while
 * m_realtop and m_realheight written during drawing are what following elements read.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.draws.DrawsFont;
import com.brabevia.kmlib.kmcommon.draws.DrawsText;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmpresent.KMPrintFonts;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KmElementText extends KmElementFont {

    @LabelAnnotation(name = "textAlignMode", def = "0", type = "Integer")
    public int textAlignMode;//0左对齐  1居中  2右对齐  3分散对齐  4缩放(单行)
    /**
     * Set by calcSizes: realWidth is the widest measured row and realHeight the stacked height of
     * all rows, in the paint's pixel units.
     */
    float realWidth, realHeight;
    @LabelAnnotation(name = "textCellSpace", def = "0", type = "Float")
    public float textCellSpace;//表示文字和文字的距离
    @LabelAnnotation(name = "textRowSpaceHeight", def = "0", type = "Float")
    public float textRowSpaceHeight;//行距
    @LabelAnnotation(name = "textVertAlignMode", def = "1", type = "Integer")
    public int textVertAlignMode = 1;  //0顶端对齐   1居中   其他末尾对齐
    @LabelAnnotation(name = "maxContentSize", def = "-1", type = "Integer")
    public int maxContentSize = -1;
    @LabelAnnotation(name = "textMode", def = "1", type = "Integer")
    public int textMode = 1;  //0单行  1多行
    @LabelAnnotation(name = "maxLineNum", def = "-1", type = "Integer")
    public int maxLineNum = -1;   //最大显示行数
    @LabelAnnotation(name = "chkAdjust", def = "false", type = "Boolean")
    public boolean chkAdjust = false; //自动调整字号以适应文本框
    @LabelAnnotation(name = "chkManual", def = "true", type = "Boolean")
    public boolean chkManual = true;
    @LabelAnnotation(name = "chkWidth", def = "false", type = "Boolean")
    public boolean chkWidth = false;
    @LabelAnnotation(name = "chkHeight", def = "false", type = "Boolean")
    public boolean chkHeight = false;
    @LabelAnnotation(name = "rowSpaceMode", def = "-1", type = "Integer")
    public int rowSpaceMode = -1;


    /**
     * Clamps the point size into 4..72 before storing it, e.g. 2 becomes 4 and 90 becomes 72; the
     * only return is true.
     */
    public boolean changeFontSize(float size) {
        float minLimit = 4.0F, maxLimit = 72;

        if (size < minLimit) {
            size = minLimit;
        }
        if (size > maxLimit) {
            size = maxLimit;
        }
        fontSize = size;
        return true;
    }

    /**
     * Filled by calcSizes with one entry per row, in matching order: row width here, row text in
     * readyContents.
     */
    List<Float> readyWidths;
    List<String> readyContents;

    @Override
    public void drawPreView(Canvas canvas, String data, LabelEntity env)
    {
        // With no data passed in, empty content returns without drawing; otherwise content is
        // decoded as a UTF-8 byte string only when the element has no data source columns.
        if (data == null || "".equals(data))
        {
            if (this.content == null || this.content.equals(""))
                return;
            else
            {
                if (dataSourceColName.size()==0) {
                    data = KMString.byteStringToString(content, "UTF-8");

                }

            }
        }
        // Still null when the element is bound to data columns but received no data; the empty
        // string then draws an empty box.
        if (data == null)
            data = "";
        //region 字符截取
        if (maxContentSize > 0)
        {
            // Keeps only the first maxContentSize characters, e.g. 5 turns "ABCDEFG" into "ABCDE";
            // zero or negative means no limit.
            if (data.length() > maxContentSize)
                data = data.substring(0, maxContentSize);
        }
        //endregion

        int costsize = UnitConvert.mm2PrintPX(fontSize * 0.3527f);

        // The text size computed just above turns points into millimetres (one point is about
        // 0.3527 mm) and then print pixels, and drawAllText receives it as its dpi argument and
        // uses it as the paint text size.
        int customTextViewElementLeft = UnitConvert.mm2PrintPX(ElementLeft);
        int customTextViewElementTop = UnitConvert.mm2PrintPX(ElementTop);
        int customTextViewElementWidth = UnitConvert.mm2PrintPX(ElementWidth);
        int customTextViewElementHeight = UnitConvert.mm2PrintPX(ElementHeight);
        int customCanvasHeight = UnitConvert.mm2PrintPX(ElementHeight);
        // When the element height converts to 0 pixels, the bitmap takes the whole canvas height
        // instead.
        if (customCanvasHeight == 0) {
            customCanvasHeight = canvas.getHeight();
        }
        Bitmap textBitmap = drawAllText(customTextViewElementWidth, customCanvasHeight, costsize, data);
        if (Rotation != 0) {//旋转
            textBitmap = KMBitmap.bmpRotate(textBitmap, Rotation);

        }
        // After a half turn the top moves down by box height minus rotated bitmap height, e.g. a
        // 200 px box with a 150 px bitmap moves down by 50.
        if (Rotation == 180)//旋转后处理
        {
            customTextViewElementTop = customTextViewElementTop + (customTextViewElementHeight - textBitmap.getHeight());
        }
        // Stored so an element following this one can place itself below it.
        m_realtop = customTextViewElementTop;
        if (FollowUp)
        {
            // 跟随指定元素，紧接在其下方
            for (int kk = 0; kk < env.elements.size(); kk++)
            {
                // The first element whose Title equals FollowId wins, and this top becomes its
                // bottom (m_realtop plus m_realheight, from its own last draw); with no match the
                // element keeps its own top.
                if (env.elements.get(kk).Title!=null && env.elements.get(kk).Title.equals(FollowId))
                {
                    m_realtop = env.elements.get(kk).m_realtop + env.elements.get(kk).m_realheight;
                    break;
                }
            }
        }
        canvas.drawBitmap(textBitmap, customTextViewElementLeft, m_realtop, new Paint());
        // 回收
        if (!textBitmap.isRecycled()) {
            // The bitmap is created for this call only, so its pixel memory is released as soon as
            // it has been drawn.
            textBitmap.recycle();
        }
    }
    // 使用DrawsText绘制文字
    private Bitmap drawAllText2(int wWidth, int wHeight, int dpi, String data)
    {
        // Alternative layout through DrawsText: the font size comes from the DrawsFont table at
        // fontIndex and the DPI from the owner page, and both the plain and rotated bitmaps are
        // kept in fields while the plain one is returned.
        DrawsText draw = new DrawsText(wWidth, wHeight, Rotation, m_owner.PageDpi, data);
        draw.fontBold = fontBold;
        draw.fontUnderline = fontUnderline;
        draw.fontItalic = fontItalic;
        draw.fontSize = DrawsFont.fontSizemm[fontIndex];
        draw.vertAlignMode = textVertAlignMode;
        draw.horzAlignMode = textAlignMode;
        draw.textMode = textMode;
        draw.cellSpace = textCellSpace;
        draw.lineSpace = textRowSpaceHeight;
        draw.lineSpaceMode = rowSpaceMode;
        draw.sectionSpace = 0;
        draw.vertical = false;

        draw.chkAdjust = chkAdjust;
        draw.autoHeight = false;
        draw.autoWidth = false;
        draw.drawsFontType = KMPrintFonts.getFont("heiti");
        // Every option is set before buildBitmap, and originBmp is read only after it.
        draw.buildBitmap();

        // 图像
        normalBmp = draw.originBmp;
        rotatedBmp = KMBitmap.bmpRotate(normalBmp, Rotation);
        return normalBmp;
    }

    /**
     * Draws data into a wWidth by wHeight bitmap with dpi as the text size in pixels, returns a
     * same-sized bitmap shifted for vertical alignment, and sets m_realheight to the bottom of the
     * text inside that box.
     */
    private Bitmap drawAllText(int wWidth, int wHeight, int dpi, String data) {
        // Carriage returns are removed and trailing newlines cut, so '\n' is the only break the
        // layout sees and a final empty line adds no height.
        data = data.replaceAll("\r", "");

        while (data.endsWith("\n"))
            data = data.substring(0, data.length() - 1);

        char[] chars = data.toCharArray();
        Bitmap bitmap = Bitmap.createBitmap(wWidth, wHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        TextPaint paint = new TextPaint();
        setFont(paint);

        // Auto-fit swaps in the first size, going down from dpi in steps of 3, at which all
        // wrapped rows fit the box.
        float tSize = dpi;
        if (chkAdjust) {
            tSize = justifySize(wWidth, wHeight, dpi, data);
        }

        paint.setTextSize(tSize);//设置文字大小
        paint.setColor(Color.BLACK);

        int cellSp = UnitConvert.mm2PrintPX(textCellSpace);

        // Line height is the font's ascent-to-descent span capped at the text size; the gap from
        // rowSpaceMode goes between rows.
        float nowItemHeight = calcTextHeight(paint, tSize);

        int realRowHeight = calcRowSpace(nowItemHeight, rowSpaceMode, textRowSpaceHeight);

        int lineoffset = 0;
        float y = 0;
        // Each pass asks getOneLineData how many characters start at lineoffset, draws them on
        // baseline y plus line height, and moves down by line height plus gap; a row's count
        // includes its ending newline, so lineoffset moves past it.
        if (textMode == 1) {
            int rowNum = 0;
            while (lineoffset < chars.length) {
                float[] params = getOneLineData(paint, chars, lineoffset, wWidth,
                        cellSp, textAlignMode);
                float xoffset = params[0];
                // Adding cell and then subtracting cellSp below leaves params[1], so each
                // character advances by its width plus the returned spacing, e.g. 20 px wide with
                // spacing 4 moves the next one 24 px right.
                float cell = params[1] + cellSp;
                int itemCnt = (int) params[2];


                for (int j = 0; j < itemCnt; j++) {
                    canvas.drawText(String.valueOf(chars[lineoffset + j]), xoffset, y + nowItemHeight, paint);
                    String word = String.valueOf(chars[lineoffset + j]);
                    float charWidth = paint.measureText(word);
                    xoffset = xoffset + charWidth + cell - cellSp;
                }
                lineoffset = lineoffset + itemCnt;
                y = y + (nowItemHeight + realRowHeight);
                rowNum++;
                // Once maxLineNum rows are drawn, the remaining characters are left out.
                if (maxLineNum > 0 && rowNum >= maxLineNum)
                    break;

            }
        } else {      //单行
            // Single-line mode uses the characters up to the first newline and returns offset,
            // spacing, count and horizontal scale; a scale other than 1 stretches the canvas in x
            // only, so positions computed unscaled land scaled, and save/restore limits it to this
            // row.
            float[] params = getSingleLineData(paint, chars, 0, wWidth,
                    cellSp, textAlignMode);


            float xoffset = params[0];
            float cell = params[1] + cellSp;
            int cnt = (int) params[2];
            float scalex = params[3];
            if (scalex != 1.0f) {
                canvas.save();
                canvas.scale(scalex, 1);
            }
            for (int j = 0; j < cnt; j++) {
                canvas.drawText(String.valueOf(chars[j]), xoffset, y + nowItemHeight, paint);
                String word = String.valueOf(chars[j]);
                float charWidth = paint.measureText(word);
                xoffset = xoffset + charWidth + cell - cellSp;
            }
            if (scalex != 1.0f)
                canvas.restore();

            y = y + (nowItemHeight + realRowHeight);
        }

        // Total text height is y minus the gap added after the last row, plus 3; e.g. two 30 px
        // rows with a 6 px gap give y 72 and height 69, then 70 if it is under wHeight, otherwise
        // exactly wHeight.
        float newHeight = y - realRowHeight + 3;

        Paint paint2 = new Paint();
        paint2.setColor(Color.BLACK);

        if (newHeight < wHeight)
            newHeight += 1;
        else
            newHeight = wHeight;

        float vertTop = 0;
        // Mode 1 centres, mode 0 keeps the top, and any other value aligns to the bottom; e.g.
        // wHeight 100 and height 70 give 15 centred or 30 at the bottom.
        switch (textVertAlignMode) {//对齐
            case 1: {//居中
                vertTop = (wHeight - newHeight) / 2.0f;
                break;
            }
            default: {//末尾
                vertTop = wHeight - newHeight;
                break;
            }
            case 0: {    //顶端对齐
                break;
            }
        }

        // With the numbers above, centring gives 15 + 70 + 1 = 86, the bottom that following
        // elements use.
        m_realheight = (int) (vertTop + newHeight + 1);
        Bitmap bitmap2 = Bitmap.createBitmap(wWidth, wHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(bitmap2);

        // Copying down by vertTop into a same-sized bitmap cuts off whatever lands below wHeight.
        canvas2.drawBitmap(bitmap, 0, vertTop, paint2);
        return bitmap2;
    }

    /**
     * Tries sizes dpi, dpi-3, dpi-6 and so on, stopping at the first one where the row count is
     * within maxLineNum (1000 when unset) and the height, with a gap after every row, stays below
     * wHeight. If no size above 10 fits, the first value at or below 10 is returned, e.g. dpi 40
     * tries 40, 37 ... 13 and then returns 10.
     */
    private int justifySize(int wWidth, int wHeight, int dpi, String data) {
        int maxRows = 1000;//最大显示行数
        if (maxLineNum > 0)
            maxRows = maxLineNum;

        char[] chars = data.toCharArray();
        Bitmap bitmap = Bitmap.createBitmap(wWidth, wHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);

        setFont(paint);

        int cellSp = UnitConvert.mm2PrintPX(textCellSpace);
        float currentDpi = dpi;

        while (currentDpi > 10) {
            paint.setTextSize(currentDpi);

            float nowItemHeight = calcTextHeight(paint, currentDpi);
            int realRowHeight = calcRowSpace(nowItemHeight, rowSpaceMode, textRowSpaceHeight);

            int lineoffset = 0;
            int rows = 0;
            float y = 0;
            while (lineoffset < chars.length) {
                float[] params = getOneLineData(paint, chars, lineoffset, wWidth,
                        cellSp, textAlignMode);
                int itemCnt = (int) params[2];

                rows++;
                lineoffset = lineoffset + itemCnt;
                y = y + nowItemHeight + realRowHeight;
            }

            if (rows <= maxRows && y < wHeight) //是否适应文本框的大小
                break;
            currentDpi = currentDpi - 3;          //调整文字大小
        }
        return (int) currentDpi;
    }

    /**
     * Measures content, not the data given to drawPreView, at fontSize times scale, breaks it into
     * rows for maxWidth, fills readyContents and readyWidths, sets realWidth and realHeight, and
     * returns the row count.
     */
    public int calcSizes(Paint paint, float scale, float maxWidth)
    {
        paint.setTextSize(fontSize * scale);
        float costsize = paint.getTextSize();

        realHeight = 0;
        realWidth = 0;

        readyContents = new ArrayList<>();
        readyWidths = new ArrayList<>();
        String[] orgitems = null;
        // Single-line mode strips line breaks so everything forms one item; multi-line mode makes
        // each "\r\n"-separated part its own paragraph.
        if (textMode == 0)
        {
            String s = content.replace("\r", "").replace("\n", "");
            orgitems = s.split("\r\n");
        }
        else
            orgitems = content.split("\r\n");

        float realItemHeight = calcTextHeight(paint, costsize);
        int realRowSpace = calcRowSpace(realItemHeight, rowSpaceMode, textRowSpaceHeight);

        int rows = 0;
        float nowRowWidth = 0;
        String nowitem = "";
        for (int i = 0; i < orgitems.length; i++) {
            // Each paragraph after the first closes the previous row and adds line height plus
            // gap.
            if (i > 0)
            {
                readyWidths.add(nowRowWidth);
                readyContents.add(nowitem);
                realHeight = realHeight + realItemHeight;
                realHeight = realHeight + calcRowSpace(realItemHeight, rowSpaceMode, textRowSpaceHeight);
                rows++;
                nowRowWidth = 0;
                nowitem = "";
            }
            String word = "";
            for (char ch : orgitems[i].toCharArray()) {
                float charWidth = 0;
                // A space is measured as the width of 'M'.
                if (ch == ' ')//空格宽度
                {
                    charWidth = paint.measureText(String.valueOf('M'));
                } else {
                    charWidth = paint.measureText(String.valueOf(ch));
                }

                // In multi-line mode a character that would bring the row to maxWidth or past it
                // starts a new row first, e.g. maxWidth 100, row 90, character 8 and spacing 2
                // reach 100 and wrap.
                if (textMode != 0 && nowRowWidth + charWidth + textCellSpace >= maxWidth)
                {
                    readyWidths.add(nowRowWidth);
                    readyContents.add(nowitem);

                    realHeight = realHeight + calcRowSpace(realItemHeight, rowSpaceMode, textRowSpaceHeight);
                    realHeight = realHeight + realItemHeight;

                    rows++;

                    word = "";

                    nowitem = word;
                    nowRowWidth = 0;
                }

                word = word + ch;

                nowitem = word;
                nowRowWidth = nowRowWidth + charWidth * fontWidthScale + textCellSpace;

            }
        }
        // The last row is recorded only if it has width, and no gap follows it.
        if (nowRowWidth > 0) {
            readyWidths.add(nowRowWidth);
            readyContents.add(nowitem);

            rows++;
            realHeight = realHeight + realItemHeight;
        }

        // A single-line element is exactly one line tall however many parts were counted.
        if (textMode == 0)
            realHeight = realItemHeight;
        // Collections.max throws NoSuchElementException when no row was recorded, as with empty
        // content.
        realWidth = Collections.max(readyWidths);//  数列里的最大值

        return rows;
    }

    // 单行文字
    private float[] getSingleLineData(Paint paint, char[] chars, int lineoffset, int wWidth, int cell, int xalign) {
        // Measures characters from lineoffset to the first newline, each as width plus spacing,
        // and returns offset, spacing, count and x scale. Centre puts half the spare width in
        // front, right puts all of it, and spread adds spare over (count - 1) to each gap; e.g. a
        // 160 px line of 5 characters in 200 px gives 20, 40, or 10 more per gap.
        int len = 0;
        float nowLineWidth = 0;
        float xoffset = 0;
        float cellSp = cell;		// 文字间距

        for (int i = lineoffset; i < chars.length; i++) {
            String word = String.valueOf(chars[i]);
            float charWidth = paint.measureText(word);
            // The newline ends the row and is not counted.
            if (chars[i] == '\n') {
                len = i - lineoffset;
                break;
            }
            nowLineWidth = nowLineWidth + charWidth + cellSp;
            len = len + 1;
        }

        if (nowLineWidth < wWidth) {
            float spareSpace = wWidth - nowLineWidth;

            switch (xalign) {   //文字对齐
                case 1: {//居中
                    xoffset = spareSpace / 2;
                    break;
                }
                case 2: {//右
                    xoffset = spareSpace;
                    break;
                }
                case 3: {//散
                    cellSp += spareSpace / (len - 1);
                    break;
                }
                case 4:    //缩放，在下面处理
                {
                    break;
                }
            }
        }
        // Mode 4 scales the row to fill the width exactly, whether it is too long or too short:
        // 250 px in 200 gives 0.8, and 160 px gives 1.25. Other modes keep scale 1, so a too-long
        // row is drawn at full size.
        float scalex = 1;
        if (nowLineWidth >= wWidth)
        {
            if ((xalign & 0x0F) == 4)//缩放
                scalex = wWidth * 1.0f / nowLineWidth;
        } else if ((xalign & 0x0F) == 4) {
            switch (xalign) {
                case 4: {
                    scalex = wWidth * 1.0f / nowLineWidth;
                    break;
                }
            }
        }
        float[] ret = {xoffset, cellSp, len, scalex};
        return ret;
    }

    // 换行数据计算
    private float[] getOneLineData(Paint paint, char[] chars, int lineoffset, int wWidth, int cell, int xalign) {
        // Counts how many characters from lineoffset form one wrapped row, always at least one,
        // and returns offset, spacing and count. The check adds only the next character's width to
        // the width so far, so with 30 px characters, 5 px spacing and width 100 the third one
        // fits (70 + 30 is not over 100), the row reaches 105, and no alignment applies.
        int len = 0;
        float nowLineWidth = 0;
        float xoffset = 0;
        float cellSp = cell;		// 文字间距
        boolean ok = false;     // 是否以换行符结束
        for (int i = lineoffset; i < chars.length; i++) {
            // A newline is counted in the row and ends it.
            if (chars[i] == '\n') {
                len = len + 1;
                ok = true;
                break;
            }
            String word = String.valueOf(chars[i]);
            float charWidth = paint.measureText(word);
            if (nowLineWidth + charWidth > wWidth && len > 0) {
                break;
            }

            nowLineWidth = nowLineWidth + charWidth + cellSp;
            len = len + 1;
        }


        if (nowLineWidth < wWidth) {
            float spareSpace = wWidth - nowLineWidth;
            switch (xalign) {   //文字对齐
                case 1: {//居中
                    xoffset = spareSpace / 2;
                    break;
                }
                case 3: //散
                {
                    // Spreading divides the spare width over the gaps, one fewer when the counted
                    // row ends in a newline.
                    cellSp += spareSpace / (len - 1 - (ok ? 1 : 0));
                    break;
                }
                case 2: {//右
                    xoffset = spareSpace;
                    break;
                }
            }
        }
        float[] ret = {xoffset, cellSp, len};
        return ret;
    }

    // 计算行高
    private int calcRowSpace(float height, int rowSpaceMode, float textRowSpaceHeight) {
        // Row gap in pixels: mode 1 is half the line height, 2 the full line height, 3
        // textRowSpaceHeight in millimetres converted; any other mode, including the default -1,
        // gives 0. E.g. height 31 gives 15 in mode 1.
        int realRowSpace = 0;
        switch (rowSpaceMode) {
            case 1:    //0.5倍
            {
                height = 0.5f * height;
                realRowSpace = (int) height;
                break;
            }
            case 2:    //1倍
            {
                realRowSpace = (int) height;
                break;
            }
            case 3:    //精确值是用户输入的毫米

                realRowSpace = UnitConvert.mm2PrintPX(textRowSpaceHeight);
                break;
        }
        return realRowSpace;
    }

    //计算字体高度，不超过字号
    private float calcTextHeight(Paint paint, float costsize) {
        // Needs the paint's size and face set first; e.g. a metrics span of 35 at size 30 returns
        // 30.
        float non = costsize;
        Paint.FontMetrics fm = paint.getFontMetrics();
        float f_off = (fm.descent - fm.ascent);
        if (!(f_off > non))
            non = f_off;
        return non;
    }

    // 设置画笔字体及样式
    private void setFont(TextPaint paint) {

        // Starts from the "font_heiti" face and derives bold, italic or both from it; a nonzero
        // fontWidthScale stretches glyphs horizontally, and size and colour are left to the
        // caller.
        KMPrintFonts.setFont(paint, "font_heiti");
        paint.setUnderlineText(fontUnderline != 0);
        if (fontBold != 0 && fontItalic != 0) {
            paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.BOLD_ITALIC));
        } else if (fontBold != 0) {
            paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.BOLD));
        } else if (fontItalic != 0) {
            paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.ITALIC));
        }
        if (fontWidthScale != 0) {
            paint.setTextScaleX(fontWidthScale);
        }
    }


}
