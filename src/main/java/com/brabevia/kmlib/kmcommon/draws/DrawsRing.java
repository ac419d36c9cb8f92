/*
 * Lays text out along ellipses inscribed in the drawing area and renders it into the origin
 * bitmap. buildBitmap first cleans the data and splits it into tokens. doDrawText then fixes the
 * font size through justifySize or calcTextSize; both walk the tokens ring by ring with
 * getOneLineData, shrinking each ellipse inward by the height already used. In modes 1 and 2 each
 * further ring is drawn inside the previous one, while the other modes draw only the outermost
 * ring. The result is copied into a final bitmap with vertical alignment applied. m_paint,
 * m_textarr, m_realheight and m_realwidth are shared between these steps, so they must run in this
 * order.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.Font16;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;

import java.util.ArrayList;
import java.util.List;

public class DrawsRing extends DrawsFont   //环形字时还是用基类带手绘参数的
{
    private static final int MAXPERMITLINENUM = 1000;  //最大允许的行数,防止自动高度和自适应行高时行数过多
    private static final int MAXPERMITSIZE = 1600;    //不指定高宽时的最大默认值
    private static final int MINPERMITFONTSIZE = 8;

    public int textMode = 0;              //=0 段落模式, 1=单字模式，2=顺排模式，3=横排模式,其他=段落模式
    public int maxContentSize = 0;        //限制字数, 超出截取不显示
    public int maxLineNum = 0;          //限制行数
    public boolean chkAdjust = false;     //调整至合适宽高
    public int lineSpaceMode = 0;         //行间距模式：0=无间距, 1=较小(20%), 2=中等(50%), 3=较大(100%), 4=自定线距(mm)

    public float lineSpace = 0;           //(mm)
    public float sectionSpace = 0;        //段间距(mm)

    public int vertAlignMode = 0;          //垂直对齐0置上 1居中, 2居下
    public int startangle = 0;          //开始角度
    public int endangle = 360;          //结束角度

    /**
     * Makes buildBitmap use one token per character, gives rotatable glyphs the text height as
     * their advance, and pads the text height for italics.
     */
    public boolean vertical;
    public boolean autoWidth;  //自动宽度和样式定义的宽度冲突,以自动为准
    public boolean autoHeight;  //自动高度和样式定义的高度冲突,以自动为准

    /**
     * Token list built by buildBitmap; the count and charnum values used by the layout methods are
     * indexes and lengths within this list.
     */
    private List<WordInfo> m_textarr;
    private TextPaint m_paint;
    private float m_realheight;     //实际文字高度,可能根据最大高度自适应字号
    private float m_realwidth;      //实际文字宽度,可能根据最大宽度自适应字号

    private enum WordType {
        HZ,
        ALPDIG,
        SYMBOL,
        SPACE,
        NEWLINE
    }   //汉字,字母,符号,空格,换行

    /**
     * One drawable token: a single character, or for ALPDIG a run of characters; the split methods
     * set the type explicitly after construction.
     */
    private class WordInfo {
        WordType type;
        String wstr;

        WordInfo(char cstr) {
            type = WordType.HZ;
            wstr = String.valueOf(cstr);
        }

        WordInfo(String wstr) {
            type = WordType.ALPDIG;
            this.wstr = wstr;
        }

        WordInfo(char cstr, WordType type) {
            this.type = type;
            this.wstr = String.valueOf(cstr);
        }
    }

    /**
     * Layout result for one ring: the number of tokens that fit, the spacing added after each
     * token, the offset along the path where drawing starts, whether the ring ended on a newline
     * token, a horizontal scale and the measured width.
     */
    class LineInfo {
        int charnum;
        float gapChar;
        float startpos;
        boolean hardline = false;
        float fontScale;
        float linewidth;

    }

    /**
     * Layout options are public fields and must be set before buildBitmap is called.
     */
    public DrawsRing(float left, float top, int location, float angle, String data) {
        super(left, top, location, angle);
        this.data = data;
    }

    @Override
    public void buildBitmap() {
        super.buildBitmap();

        // Null or empty data becomes an empty string so the replace and endsWith calls below have
        // a string to act on; longer data is cut to maxContentSize chars.
        if (TextUtils.isEmpty(data)) {
            data = "";
        } else if (maxContentSize > 0 && data.length() > maxContentSize) { //最大内容长度
            data = data.substring(0, maxContentSize);
        }
        data = data.replaceAll("\r", ""); //去除回车，只保留换行
        //去除结尾空行
        while (data.endsWith("\n")) data = data.substring(0, data.length() - 1);
        if (textMode == 0) data = data.replaceAll("\n", "");  //段落模式丢弃换行

        // Modes 0 and 1 and vertical text get one token per character. Other modes keep runs of
        // alphabetic characters together as one token, so a word is never split across rings.
        if (textMode == 0 || textMode == 1 || vertical) {   //以下模式都必须以单字或者分开标点符号分别对待
            m_textarr = Split2ZiArray(data, textMode);  //分离出字,部首,数字和其它识别
        } else {
            m_textarr = Split2WordArray(data);  //分离出字,部首,数字和其它识别
        }

        int fontsize = UnitConvert.mm2PrintPX(fontSize);

        // With autoWidth, or with autoHeight or no height, the working bitmap is MAXPERMITSIZE
        // pixels on that axis, while postW and postH still pass the raw width and height, which
        // size the drawing ellipse.
        originBmp = doDrawText((int) (autoWidth ? MAXPERMITSIZE : width),
                (int) (autoHeight || height <= 0 ? MAXPERMITSIZE : height),
                (int) width, (int) height, fontsize);

    }

    /**************************************** doDrawText
     * @param trueW 绘制内容的实际宽度
     * @param trueH 绘制内容的实际高度
     * @param postW 可用区域(conttentPanel)的宽度(不含位置,角度)
     * @param postH 可用区域(conttentPanel)的高度(不含位置,角度)
     * @param fontsize
     * @return
     */
    private Bitmap doDrawText(int trueW, int trueH, int postW, int postH, int fontsize) {
        // When either working dimension is not positive the method returns null, which leaves
        // originBmp null.
        if (trueW <= 0 || trueH <= 0) return null;

        Bitmap bmpret = Bitmap.createBitmap(trueW, trueH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpret);
        m_paint = new TextPaint();
        m_paint.setColor(Color.BLACK);
        setFont(m_paint);

        float textspace = UnitConvert.mm2PrintPX(cellSpace);
        int txtsize = fontsize;
        int lineSpaceH;
        float starty = 0;

        // chkAdjust searches for a size that fits trueW by trueH. Otherwise calcTextSize runs only
        // to fill m_realheight and m_realwidth for the given size, and its line count is
        // discarded.
        if (chkAdjust)   //自适应大小
            txtsize = justifySize(trueW, trueH, fontsize, textspace);
        else
            calcTextSize(trueW, txtsize, textspace);

        m_paint.setTextSize(txtsize);
        if (fontHollow != 0)  //空心
            m_paint.setStyle(Paint.Style.STROKE);                            //设置样式为空心

        float textHeight = getTextHeight(m_paint);
        // The width of one full-width CJK glyph serves as the reference cell width, used for the
        // italic overhang.
        float textWidth = getTextWidth(m_paint);
        lineSpaceH = calcRowSpace(textHeight, lineSpaceMode, lineSpace);   //自定义行间距

        float ptop = m_paint.getFontMetrics().top;        //top93-100= -24.09  越往上越小
        float pascent = m_paint.getFontMetrics().ascent;   //ascent79-86 = -21.453

        //绘制
        if (textMode == 1 || textMode == 2) {       //1单字，2顺排，3横排，=0段落,其他=段落
            // Each pass builds an ellipse inset by line, the height used so far, so the rings nest
            // inward. For example, with textHeight 24 and a row space of 4, the second ring is
            // inset 28 pixels on every side.
            int count = 0;
            float line = 0;
            int iLine = 0;
            while (count < m_textarr.size()) {
                Path path = new Path();
                float dis = line;
                path.addOval(new RectF(dis, dis, postW - dis, postH - dis), Path.Direction.CW);
                PathMeasure measure = new PathMeasure(path, false);
                float length = measure.getLength();

                LineInfo lineinfo = getOneLineData(count, arcLength(length), textWidth, textHeight, textspace, horzAlignMode);
                int len = lineinfo.charnum;
                // Degrees are mapped linearly to path distance at length/360 per degree, shifted
                // by 90 and wrapped with % 360. For example, startangle 0 on a 720-pixel ring
                // starts 180 pixels along the path, plus the alignment offset.
                float startpos = length / 360 * ((startangle + 90) % 360) + lineinfo.startpos;
                int endangle1 = (endangle + 90) % 360;

                for (int i = 0; i < len; i++) {
                    // Subtracting one circuit lets text that crosses the path's start continue
                    // from the beginning of the closed ellipse.
                    if (startpos > length) startpos -= length;
                    WordInfo wi = m_textarr.get(count + i);
                    m_paint.setUnderlineText(true);
                    Clog.v("**** " + wi.wstr + "-->" + startpos + "/" + length + "," + m_paint.measureText(wi.wstr) + "," + lineinfo.gapChar);
                    // textHeight is passed as the vertical offset, so glyphs sit one text height
                    // off the ellipse line rather than on it.
                    canvas.drawTextOnPath(wi.wstr, path, startpos, textHeight, m_paint);
                    // The advance is the glyph width plus gapChar, which already includes any
                    // extra space from distributed alignment.
                    startpos += m_paint.measureText(wi.wstr) + lineinfo.gapChar;
                }

                count += len;
                line += textHeight;
                // Row spacing and section spacing are added only while tokens remain, so no
                // trailing gap is counted.
                if (count < m_textarr.size()) {
                    line += lineSpaceH;
                    if (lineinfo.hardline) line += UnitConvert.mm2PrintPX(sectionSpace);
                }
                iLine++;
                // maxLineNum caps the number of rings drawn; tokens left after the last allowed
                // ring are not drawn.
                if (maxLineNum > 0 && iLine >= maxLineNum) break;
            }
            starty = line;
        } else {
            // Only the outer ellipse spanning postW by postH is used here, so tokens that do not
            // fit on that one ring are not drawn.
            Path path = new Path();
            float dis = 0;
            path.addOval(new RectF(dis, dis, postW, postH), Path.Direction.CW);
            PathMeasure measure = new PathMeasure(path, false);
            float length = measure.getLength();

            LineInfo lineinfo = getOneLineData(0, arcLength(length), textWidth, textHeight, textspace, horzAlignMode);
            if (lineinfo.fontScale != 1) {
                canvas.save();
                canvas.scale(lineinfo.fontScale, 1);
            }
            float startpos = length / 360 * ((startangle + 90) % 360) + lineinfo.startpos;
            int endangle1 = (endangle + 90) % 360;
            for (int i = 0; i < lineinfo.charnum; i++) {
                if (startpos > length) startpos -= length;
                WordInfo wi = m_textarr.get(i);
                canvas.drawTextOnPath(wi.wstr, path, startpos, textHeight, m_paint);
                startpos += m_paint.measureText(wi.wstr) + lineinfo.gapChar;
            }

            if (lineinfo.fontScale != 1) canvas.restore();
            // This branch counts one text height as the content height.
            starty += textHeight;
        }

        Paint p = new Paint();
        p.setColor(Color.BLACK);
        // The content height plus one pixel, capped at the working height. For example, starty 52
        // in a 1600-pixel working bitmap gives 53.
        float basey = starty < trueH ? starty + 1 : trueH;     //绘制内容高度,不超过绘制区域
        // When the available height is too small, it grows to the content height, or to trueH when
        // the content fills the working bitmap, so the offsets below are never negative.
        if (postH <= basey) {                                  //可用区域高度不足时
            if (trueH > basey) postH = (int) basey;            //取绘制内容高度
            else postH = trueH;                                //否则取绘制区域高度
        }

        //垂直对齐
        float myshow_offsety = 0;
        switch (vertAlignMode) { //"上", "中", "下"
            case 0:  //上对齐
                myshow_offsety = 0;
                break;
            case 1:  //居中
                // For example, postH 100 and basey 53 give an offset of 23.5.
                myshow_offsety = (postH - basey) / 2;
                break;
            case 2: //下对齐
            default:
                myshow_offsety = (postH - basey);
                break;
        }

        // The drawn height is recomputed as content plus alignment offset plus one, and autoHeight
        // adopts it as the final height.
        m_realheight = (int) (basey + myshow_offsety + 1);
        if (autoHeight) postH = (int) Math.ceil(m_realheight);   //自适应高度,高度取绘制高度,丢弃原宏定义高度

        // m_realwidth comes from the most recent calcTextSize run, the widest ring measured there.
        if (autoWidth) trueW = (int) Math.ceil(m_realwidth);   //自适应宽度,使用宽度取绘制宽度,丢弃原宏定义宽度

        //生成实际的合适大小的图片
        Bitmap bmpsen = Bitmap.createBitmap(trueW<=1 ? 1 : trueW, postH<=1 ? 1 : postH, Bitmap.Config.ARGB_8888);
        Canvas cnew = new Canvas(bmpsen);
        // The whole working bitmap is drawn shifted down by the offset; anything beyond the final
        // size is clipped.
        cnew.drawBitmap(bmpret, 0, myshow_offsety, p);

        return bmpsen;
    }

    /************************** drawsCharacter
     * 垂直=true,是旋转后的纵向字符，垂直=false,则水平绘制
     * @param canvas    对象
     * @param c
     * @param px        水平起始位置
     * @param py        垂直起始位置(左上角)
     * @param baseline  基准线
     * @param fontsize  字号
     *
     * @return  水平绘制时,返回横向距离,垂直绘制,返回纵向距离
     */
    private float drawCharacter(Canvas canvas, char c, float px, float py, float baseline, float fontsize) {
        String szChar = String.valueOf(c);

        // Rotatable glyphs are rasterised upright, rotated with KMBitmap.bmpRotate at 270 and
        // centred in a cell fontsize tall; the brackets rejected by canVertival are drawn
        // horizontally.
        if (vertical && canVertival(c)) { //垂直绘制且可以垂直绘制
            Bitmap bmap = null;
            // Sizes of 16 pixels or less use the Font16 bitmap font instead of the paint.
            if (fontsize <= 16) {
                Font16 font = new Font16();
                bmap = font.drawStringLine(szChar);
            } else {
                int w = (int) (m_paint.measureText(szChar));
                // Italic glyphs get a quarter of the font size of extra width, and the bitmap is
                // at least 10 by 10 pixels.
                if (m_paint.getTextSkewX() != 0) w = (int) (w + fontsize / 4);  //有斜体效果的,加宽４分之一接上去
                int h = (int) (fontsize);
                bmap = Bitmap.createBitmap(w < 10 ? 10 : w, h < 10 ? 10 : h, Bitmap.Config.ARGB_8888);
                Canvas c1 = new Canvas(bmap);
                c1.drawText(szChar, 0, baseline, m_paint);
            }

            //旋转270度
            Bitmap brot = KMBitmap.bmpRotate(bmap, 270);

            float sx = px;
            float sy = py + (fontsize - brot.getHeight()) / 2;    //小点阵在字号高度内居中
            canvas.drawBitmap(brot, sx, sy, m_paint);

            // In vertical mode the advance is always the font size, whatever the glyph.
            return fontsize;
        } else {        //水平绘制
            float sx = px;
            float sy = py + baseline;
            float w;
            if (fontsize <= 16) {
                Font16 font = new Font16();
                Bitmap bmp = font.drawStringLine(szChar);
                canvas.drawBitmap(bmp, sx, sy, m_paint);
                // Font16 glyphs advance 8 pixels for chars below 0x80 and 16 for all others.
                w = c < 0x80 ? 8 : 16;
            } else {
                canvas.drawText(szChar, sx, sy, m_paint);
                w = m_paint.measureText(szChar);
            }

            return w;
        }
    }

    /**
     * Shrinks the font by 3 until both the line count and m_realheight fit. From 20, it tries 20,
     * 17, 14, 11, then measures and returns 8; the result is never below 8.
     */
    private int justifySize(float w, float h, int fontsize, float textspace) {
        int size = fontsize;

        // A maxLineNum of 0 or less limits the ring count only by MAXPERMITLINENUM.
        int nPermitLineNum = (maxLineNum > 0) ? maxLineNum : MAXPERMITLINENUM;


        while (size > MINPERMITFONTSIZE) {
            int fixLineNum = calcTextSize(w, size, textspace);
            if (fixLineNum > nPermitLineNum) {    //行数太多
                size -= 3;
                continue;
            }
            // m_realheight was just set by calcTextSize for this size and must be strictly below h
            // for the size to be accepted.
            if (m_realheight < h) break;
            size -= 3;
        }
        // A starting size of 8 or less skips the loop and ends at 8; for example fontsize 6
        // returns 8. The final measurement refreshes the shared sizes for whatever is returned,
        // even if it does not fit.
        if (size <= MINPERMITFONTSIZE) {
            size = MINPERMITFONTSIZE;
            calcTextSize(w, size, textspace);
        }

        return size;
    }

    //绘制文字,返回行数,并计算文字的最佳Y轴高度,最佳X轴宽度
    private int calcTextSize(float w, float fontsize, float textspace) {
        int count = 0;

        m_realheight = 0;
        m_realwidth = 0;

        // This sets m_paint's text size as a side effect; doDrawText sets it again after sizing.
        m_paint.setTextSize(fontsize);
        float textHeight = getTextHeight(m_paint);
        float textWidth = getTextWidth(m_paint);
        int lineSpaceH = calcRowSpace(textHeight, lineSpaceMode, lineSpace);

        int iLine = 0;
        //环形字符
        while (count < m_textarr.size()) {
            Path path = new Path();
            // Each ring is inset by the height accumulated so far, mirroring the drawing loop. The
            // ellipse height uses the height field, not the working bitmap height.
            float dis = m_realheight;
            path.addOval(new RectF(dis, dis, w - dis, height - dis), Path.Direction.CW);
            PathMeasure m = new PathMeasure();
            m.setPath(path, false);
            float len = arcLength(m.getLength());

            // getOneLineData always takes at least one token, so this loop ends even when a ring
            // is too short for any glyph.
            LineInfo li = getOneLineData(count, len, textWidth, textHeight, textspace, horzAlignMode);
            count += li.charnum;
            m_realheight += textHeight;
            if (count < m_textarr.size()) {
                m_realheight += lineSpaceH;
                if (li.hardline) m_realheight += UnitConvert.mm2PrintPX(sectionSpace);
            }

            if (li.linewidth > m_realwidth) m_realwidth = li.linewidth;
            iLine++;
        }
        // Adds a fixed margin of MINPERMITFONTSIZE pixels to the measured height.
        m_realheight += MINPERMITFONTSIZE;  //冗余

        return iLine;
    }

    //起止角度之间的弧长,起止角度相同时取整个椭圆
    private float arcLength(float length) {
        // Normalises the span to 0 through 359 even when the difference is negative. For example,
        // start 300 and end 60 give 120 degrees, a third of the perimeter.
        int arc = ((endangle - startangle) % 360 + 360) % 360;
        return arc == 0 ? length : length / 360 * arc;
    }

    //计算一行的数据
    //水平方向，左右对齐才有意义
    //y是纵向，上下对齐才有意义
    private LineInfo getOneLineData(int count, float w, float textWidth, float textHeight, float textspace, int horzAlign) {
        LineInfo li = new LineInfo();
        float linewidth = 0;

        float epsilon = 0;   //斜体右侧超出宽度(textWidth*3/8),水平绘制需要,垂直绘制不需要

        if (vertical || fontItalic == 0) epsilon = 0;
        else epsilon = textWidth * 3 / 8;

        // Greedy fill: the first token is always accepted even if it is wider than w, and later
        // tokens are added only while width, spacing and italic overhang still fit.
        int nCharNum = 0;
        for (int i = count; i < m_textarr.size(); i++) {
            WordInfo wi = m_textarr.get(i);
            if (wi.type == WordType.NEWLINE) {  //换行
                li.hardline = true;
                nCharNum++;   //换行也是字符
                break;
            }
            float len = m_paint.measureText(m_textarr.get(i).wstr);
            // A rotated vertical glyph advances by the text height rather than by its measured
            // width.
            if (vertical && canVertival(m_textarr.get(i).wstr.charAt(0))) len = getTextHeight(m_paint);
            if (nCharNum > 0 && linewidth + len + textspace + epsilon > w) break;

            // Spacing is counted only between tokens, not before the first one.
            linewidth = (linewidth > 0) ? linewidth + len + textspace : len;
            nCharNum++;
        }

        linewidth += epsilon; //斜体右侧超出部分需为更多(水平情况下)

        float startpos = 0;
        // Alignment applies only when the text is shorter than the arc and autoWidth is off.
        if (linewidth < w && !autoWidth) {   //文字宽度不足,不按自动宽度,才执行对齐调整
            switch (horzAlign) {
                case 1:  //居中对齐
                    startpos = (w - linewidth) / 2;
                    break;
                case 2: //右对齐
                    startpos = w - linewidth;
                    break;
                case 3: //分散对齐
                    int e = li.hardline ? 1 : 0;  //换行符不参与分散
                    // The spare length is spread as extra spacing per token, leaving out a closing
                    // newline. For example, w 300, linewidth 240 and 5 tokens add 12 to each gap.
                    float gap = (w - linewidth) / (nCharNum - e);
                    textspace += gap;
                    break;
                case 0: //左对齐
                default:   //no alignment
                    break;
            }
        }

        li.startpos = startpos;
        li.charnum = nCharNum;
        li.gapChar = textspace;
        li.fontScale = 1.0f;
        li.linewidth = linewidth;
        return li;
    }

    //单行描绘
    //以字数为单位,计算出行宽,要和每行实际内容相等
    private LineInfo getSingleLineData(int count, int w, float textspace, int horzAlign) {
        LineInfo li = new LineInfo();

        Path path = new Path();
        // Lays out every token from count onward on a single ellipse of width w and the field
        // height.
        path.addOval(new RectF(0, 0, w, height), Path.Direction.CW);
        PathMeasure m = new PathMeasure();
        m.setPath(path, false);
        float length = m.getLength();

        float linewidth = 0;
        int nCharNum = 0;
        for (int i = count; i < m_textarr.size(); i++) {
            WordInfo wi = m_textarr.get(i);
            // Newline tokens are skipped rather than ending the line.
            if (wi.type == WordType.NEWLINE) continue;

            float len = m_paint.measureText(m_textarr.get(i).wstr);
            if (vertical) len = getTextHeight(m_paint);
            // Spacing is counted after every token, including the last.
            linewidth += len + textspace;
            nCharNum++;
        }

        //如果linewidth < length ,按对齐接上，否则只能缩放(但可能变形)
        //scalex和textspace两个选一个
        float scalex = 1.0f;
        float startpos = 0;
        // Text shorter than the perimeter is positioned by offset, extra spacing or stretching;
        // longer text is always compressed.
        if (linewidth < length) {
            switch (horzAlign) {
                case 1:  //居中对齐
                    startpos = (length - linewidth) / 2;
                    break;
                case 2: //右对齐
                    startpos = length - linewidth;
                    break;
                case 3: //分散对齐
                    if (nCharNum > 1) {
                        float gap = (length - linewidth) / nCharNum;
                        textspace += gap;
                    } else textspace = 0;
                    break;
                case 4: //拉伸填充
                    scalex = length / linewidth;
                    break;
                case 0: //左对齐
                default:   //no alignment
                    break;
            }
        } else scalex = length / linewidth;

        // charnum is the full token list size, whatever count was passed in.
        li.charnum = m_textarr.size();
        li.startpos = startpos;
        li.linewidth = linewidth;
        li.fontScale = scalex;
        li.gapChar = textspace;
        return li;
    }

    /**
     * Results are truncated to int; for example, textHeight 30 gives 6 in mode 1 and 15 in mode 2,
     * and mode 4 converts lineSpace from millimetres.
     */
    private int calcRowSpace(float textHeight, int linespaceMode, float lineSpace) {
        int rowSpace = 0;
        switch (linespaceMode) {
            case 1:    //紧    极小间距
                rowSpace = (int) (textHeight * 0.2f);
                break;
            case 2:    //中   介于紧和松的
                rowSpace = (int) (textHeight * 0.5f);
                break;
            case 3:    //松  固定(大)间距
                rowSpace = (int) textHeight;
                break;
            case 4:    //自定
                rowSpace = UnitConvert.mm2PrintPX(lineSpace);
                break;
            case 0:    //自然
            default:// other is NORMAL
                rowSpace = 0;
                break;
        }
        return rowSpace;
    }

    //取文本高度  - 垂直方向的文字为旋转后的字符串,字符串的高度实际上是原始文本的宽度
    private float getTextHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so this is the full glyph box height without leading; for example,
        // ascent -21.5 and descent 5.5 give 27.
        float textheight = fm.descent - fm.ascent;
        if (vertical && fontItalic != 0) {
            textheight = textheight + textheight / 4;  //有斜体效果的,拉大1/4
        }
        return textheight;
    }

    /**
     * Per-character height starting from the ascent: a single space becomes 3 pixels, chars in bcd
     * get the ascent plus 10, and chars in djk add the descent. contains is a substring test, so a
     * multi-char string found inside a set also matches.
     */
    private float getTextHeight(TextPaint paint, String wstr) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        float textheight = -fm.ascent;
        int ypos = fm.ascent;

        String mid = " ";
        String bcd = "acemnorsuvwxz";
        String djk = "j()[]{}";
        String gpq = "gpqy";

        if (mid.equals(wstr)) textheight = 3;   //解决空格点变小问题
        if (bcd.contains(wstr)) textheight = -fm.ascent + 10;
        else if (djk.contains(wstr)) textheight += fm.descent;  //下部延伸
        else if (gpq.contains(wstr)) {
            int descent = fm.descent;
        }

        return textheight;
    }

    private float getTextWidth(Paint paint) {
        return paint.measureText("国");
    }

    /************************* Split2WordArray ****************************/
    //分为3种语言来割断
    private List<WordInfo> Split2WordArray(String tprtstr) {
        List<WordInfo> wordarr = new ArrayList<WordInfo>();
        String mywstr = "";

        boolean latins = false;

        char[] zfstr = tprtstr.toCharArray();
        for (int i = 0; i < zfstr.length; i++) {
            char cr = zfstr[i];
            if (KMString.isAlpha(cr))
            {
                mywstr += String.valueOf(cr);
                latins = true;
            } else {
                if (latins) {
                    WordInfo wi = new WordInfo(mywstr);
                    wi.type = WordType.ALPDIG;
                    wordarr.add(wi);
                    mywstr = "";
                }

                if (KMString.isChinese(cr)) {
                    WordInfo wi = new WordInfo(cr);
                    wi.type = WordType.HZ;
                    wordarr.add(wi);
                } else if (cr == '\n') {
                    WordInfo wi = new WordInfo('\n', WordType.NEWLINE);
                    wi.type = WordType.NEWLINE;
                    wordarr.add(wi);
                } else if (cr == ' ') {
                    WordInfo wi = new WordInfo(' ', WordType.SPACE);
                    wi.type = WordType.SPACE;
                    wordarr.add(wi);
                } else {
                    WordInfo wi = new WordInfo(cr, WordType.SYMBOL);
                    wi.type = WordType.SYMBOL;
                    wordarr.add(wi);
                }
                latins = false;
            }
        }

        // Flushes a run of alpha chars that reaches the end of the text.
        if (latins) {
            WordInfo wi = new WordInfo(mywstr);
            wi.type = WordType.ALPDIG;
            wordarr.add(wi);
        }

        return wordarr;
    }

    //按单字分割,texttype非0时保留换行
    private List<WordInfo> Split2ZiArray(String tprtstr, int texttype)
    {
        List<WordInfo> wordarr = new ArrayList<WordInfo>();

        char[] zfstr = tprtstr.toCharArray();
        for (int i = 0; i < zfstr.length; i++) {
            char cr = zfstr[i];

            {
                if (cr == '\n') {
                    if (texttype != 0) {
                        WordInfo wi = new WordInfo('\n', WordType.NEWLINE);
                        wi.type = WordType.NEWLINE;
                        wordarr.add(wi);
                    }
                } else {
                    WordInfo wi = new WordInfo(cr, WordType.SYMBOL);
                    wi.type = WordType.SYMBOL;
                    wordarr.add(wi);
                }
            }
        } //end for

        return wordarr;
    }

    /**********************************************************************/

    //以中心为原点旋转后绘制字符
    protected void DrawHz(Canvas canvas, String s, int startroat, int endroat, int index, int count, int posy, Paint pen) {
        // Rotates the canvas about the centre by startroat plus index sectors before drawing. The
        // sector division is on ints, so 0 to 360 over 7 chars gives 51 degrees each, and count
        // must be non-zero.
        float cx = width / 2;
        float cy = height / 2;

        float divroat1 = (endroat - startroat) / count;       //一个字的扇型区域

        canvas.save();
        canvas.rotate(divroat1 * index + startroat, cx, cy);

        canvas.drawText(s, width / 2, posy, pen);
        canvas.restore();
    }

    /**
     * Parentheses and curly braces return false and are drawn horizontally; every other char may
     * be rotated.
     */
    private boolean canVertival(char ch2) {
        return (ch2 != '(' && ch2 != ')' && ch2 != '{' && ch2 != '}');
    }
}
