/*
 * Lays out a text string and renders it into a bitmap, either as wrapped lines or as one line.
 * buildBitmap normalises the text, splits it into WordInfo tokens, converts the font size to print
 * pixels and hands off to doDrawText. doDrawText measures the layout, draws the tokens onto an
 * oversized working canvas, then copies that canvas into a bitmap of the final size with a
 * vertical-alignment offset. Line breaking comes from getOneLineData and single-line fitting from
 * getSingleLineData. Both read the shared m_paint and m_textarr, so a paint must exist and the
 * token list must be built before either runs.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.Font16;
import com.brabevia.kmlib.kmcommon.common.Font24;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes data, width, height, fontSize, cellSpace and the font flags from DrawsFont, and stores its
 * result in originBmp.
 */
public class DrawsText extends DrawsFont {
    public int textMode = 0;    //"0.横版文本;1.竖版文本;2.横向切字;"
    public boolean vertical;  //文字竖排
    public int maxContentSize = 0;  //最大输入数 0默认无穷大 无上限
    public int maxLineNum = 0;  //最大打印行数 0默认无穷大 无上限
    public int lineSpaceMode = 0;  //行距模式 0.无；1.超小/0.2；2.小/0.5；3.中/1.0；4.大/自定义固定值（单位毫米）
    public float lineSpace = 0;
    public boolean autoWidth, autoHeight;
    public int vertAlignMode = 0;   //对齐模式;0.居上;1.居中;2.居下
    public float sectionSpace;    //段落间距 0无效
    public boolean chkAdjust = false;    //是否自动缩小字体

    /**
     * Written by calcTextSize; doDrawText later replaces m_realheight with the height actually
     * taken, including the alignment offset.
     */
    private float m_realwidth, m_realheight;    //实际宽和高
    /**
     * Token list built in buildBitmap; every layout and drawing pass indexes into it.
     */
    private List<WordInfo> m_textarr;
    /**
     * Created anew in each doDrawText call; calcTextSize and the line-layout helpers change its
     * text size as they measure.
     */
    private TextPaint m_paint;

    //画布最大宽或高(点数)
    private final static int MAXPERMITSIZE = 1600;
    /**
     * Caps the lines justifySize will accept when maxLineNum is 0.
     */
    private final static int MAXPERMITLINENUM = 1000;   //最大打印行数
    /**
     * Lower bound for justifySize; smaller sizes are clamped up to this value.
     */
    private final static int MINPERMITFONTSIZE = 8;  //最小字体8点

    public DrawsText(float left, float top, int align, float fontsize, String data) {
        super(left, top, align, fontsize);
        this.data = data;
    }

    @Override
    public void buildBitmap() {
        // Runs the parent's preparation before data is touched.
        super.buildBitmap();

        //内容为空
        if (TextUtils.isEmpty(data)) {
            // Null is normalised here, so every later string call on data can assume a non-null
            // value.
            data = "";
        } else {
            //截取最大输入数
            if (maxContentSize > 0) {
                if (data.length() > maxContentSize) {
                    // Truncation counts UTF-16 chars, so maxContentSize 5 keeps the first five
                    // chars.
                    data = data.substring(0, maxContentSize);
                }
            }
        }

        // Carriage returns are dropped so that only '\n' acts as a line break.
        data = data.replaceAll("\r", "");
        // Trailing newlines would otherwise produce empty final lines and add row spacing below
        // the text.
        while (data.endsWith("\n"))
            data = data.substring(0, data.length() - 1);

        //换行替换为无
        if (textMode == 0) {
            data = data.replaceAll("\n", "");
        }
        // Only horizontal mode 2 splits the text into whole letter runs, so a word stays on one
        // line. All other cases use one token per char.
        if (textMode != 0 && textMode != 1 && !vertical) {
            //横排英文按单词切分
            m_textarr = Split2WordArray(data);
        } else {
            m_textarr = Split2ZiArray(data, textMode);
        }

        // fontSize is in millimetres; drawing works in print pixels.
        int szpx = UnitConvert.mm2PrintPX(fontSize);
        // An auto dimension, or a height of 0 or less, gets a 1600-pixel working canvas; the
        // result is cropped afterwards.
        originBmp = doDrawText((int) (autoWidth ? MAXPERMITSIZE : width),
                (int) (autoHeight || height <= 0 ? MAXPERMITSIZE : height),
                (int) width, (int) height, szpx);
    }

    /**
     * 得到高、宽
     * 计算时要用这实际高宽，不能用期望高宽
     */
    public float getRealWidth() {
        // Valid only after buildBitmap; before that it holds 0 or the values from an earlier
        // build.
        return m_realwidth;
    }

    public float getRealHeight() {
        return m_realheight;
    }

    /**
     * 画文字生成对应Bitmap
     */
    private Bitmap doDrawText(int maxwidth, int maxheight, int w, int h, int fontsize) {
        // A non-auto width of 0 or less leaves originBmp null.
        if (maxwidth <= 0 || maxheight <= 0)
            return null;

        //生成BMP
        Bitmap bmp = Bitmap.createBitmap(maxwidth, maxheight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        m_paint = new TextPaint();
        m_paint.setColor(Color.BLACK);
        // Font style comes from DrawsFont; the size is set later, once justifySize or calcTextSize
        // has settled it.
        setFont(m_paint);

        float cellspace = UnitConvert.mm2PrintPX(cellSpace);
        //自动缩小字体
        if (chkAdjust) {
            // Shrinks fontsize against the requested box; it also leaves m_realwidth and
            // m_realheight measured at the size it returns.
            fontsize = justifySize(w, h, fontsize, cellspace);
        } else {
            // Runs even in single-line mode, so m_realwidth and m_realheight are always set before
            // they are read below.
            calcTextSize(maxwidth, fontsize, cellspace);
        }

        m_paint.setTextSize(fontsize);

        if (fontHollow != 0) {   //空心字体
            m_paint.setStyle(Paint.Style.STROKE);
        }

        //文字高度,相同模式下文字高度也不一样
        float textheight = getTextHeight(m_paint);
        float textwidth = getTextWidth(m_paint);

        //行距
        int rowspace = calcRowSpace(textheight, lineSpaceMode, lineSpace);

        //画文字
        float drawy = 0;
        float sy;   //文字基线偏移

        sy = -m_paint.getFontMetrics().top;
        sy = -m_paint.getFontMetrics().ascent;

        //实际画面宽度(多行，有空格)或最大值都可以由右对齐算出来
        if (maxwidth > w) {
            // With a 1600-pixel working width, the target widens to the measured widest line, e.g.
            // w 200 and real width 250.3 give 251.
            if (m_realwidth > w) {
                maxwidth = w = (int) Math.ceil(m_realwidth);
            }
        } else {
            w = maxwidth;
        }

        // Modes 1 and 2 wrap into lines; mode 0 and any other value take the single-line path.
        if (textMode == 1 || textMode == 2) {
            //多行文本，逐行绘制
            for (int idx = 0, cot = 0; idx < m_textarr.size(); ) {

                //一行的字符数及首个字坐标
                LineInfo li = getOneLineData(idx, w, textwidth, cellspace, horzAlignMode);
                // getOneLineData returns startpos already offset by horizontal alignment, so x
                // starts there.
                float x = li.startpos;
                int num = li.charnum;
                for (int i = 0; i < num; i++) {
                    WordInfo wi = m_textarr.get(idx + i);
                    switch (wi.type) {
                        case ALPDIG:
                            canvas.drawText(wi.wstr, x, drawy + sy, m_paint);
                            x += m_paint.measureText(wi.wstr) + li.gapChar;
                            break;
                        case HZ:
                        case SYMBOL:
                        case SPACE:
                            // A token of any other type, including NEWLINE, hits the default
                            // branch and moves x nowhere.
                            x += drawCharacter(canvas, wi.wstr.charAt(0), x, drawy, sy, textheight) + li.gapChar;
                            break;
                        default:
                    }

                }
                // charnum includes a trailing NEWLINE token, so the next line starts after the
                // break.
                idx += num;
                drawy += textheight;

                //最后一行不加行距
                if (idx < m_textarr.size()) {
                    // Mirrors calcTextSize, which adds the same spacing, so drawing and
                    // measurement agree.
                    drawy += rowspace;
                    //段间距(即需要换行)加正段落间距
                    if (li.hardline) {
                        drawy += UnitConvert.mm2PrintPX(sectionSpace);
                    }
                }

                //达到最大行数跳出
                cot++;
                // Drawing stops at maxLineNum, but calcTextSize has already counted widths from
                // every line.
                if (maxLineNum > 0 && cot >= maxLineNum) {
                    break;
                }
            }
        } else {
            //单行文本
            LineInfo li = getSingleLineData(0, w, cellspace, horzAlignMode);
            // charnum here is the whole token list; NEWLINE tokens are skipped in the loop.
            float x = li.startpos;
            // Horizontal scaling only; save and restore confine it to this line.
            if (li.fontScale != 1) {
                canvas.save();
                canvas.scale(li.fontScale, 1);
            }
            for (int idx = 0; idx < li.charnum; idx++) {
                WordInfo wi = m_textarr.get(idx);

                //换行不处理
                if (wi.type == WordType.NEWLINE)
                    continue;

                switch (wi.type) {
                    case ALPDIG:
                        canvas.drawText(wi.wstr, x, drawy + sy, m_paint);
                        x += m_paint.measureText(wi.wstr) + li.gapChar;
                        break;
                    case HZ:
                    case SYMBOL:
                    case SPACE:
                        x += drawCharacter(canvas, wi.wstr.charAt(0), x, drawy, sy, textheight) + li.gapChar;
                        break;
                    default:
                }
            }

            if (li.fontScale != 1) {
                canvas.restore();
            }
            // drawy ends as one text height, which feeds the bitmap height below.
            drawy += textheight;
        }

        //打印实体宽高，旋转时需要用到
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        // Used height plus one pixel, capped at the working canvas height.
        float bmpHight = drawy < maxheight ? drawy + 1 : maxheight;
        float drawHight = 0;

        if (autoHeight) {
            drawHight = 0;
            // With autoHeight the measured height wins and no vertical offset is applied.
            h = (int) Math.ceil(m_realheight);
        } else {
            // A requested height larger than the drawn height is kept for alignment; otherwise h
            // shrinks to what was drawn.
            if (!(h > bmpHight)) {
                if (maxheight > bmpHight) {
                    h = (int) bmpHight;
                } else {
                    h = maxheight;
                }
            }
            // Example: h 100 with bmpHight 41 gives a centre offset of 29.5 and a bottom offset of
            // 59.
            if (vertAlignMode == 0) {
                //上对齐不用调整高度
                drawHight = 0;
            } else if (vertAlignMode == 1) {
                //居中 实际需y轴偏移
                drawHight = (h - bmpHight) / 2;
            } else {
                //居下 实际需y轴偏移
                drawHight = h - bmpHight;
            }
        }
        // Reports the space taken including the offset, e.g. 29.5 + 41 + 1 truncates to 71.
        m_realheight = (int) (drawHight + bmpHight + 1);

        Clog.v("画文本：期望(" + w + "," + h + "),实际(" + m_realwidth + "," + bmpHight +
                "),占用：" + m_realheight + ",字高=" + textheight + ",字宽=" + textwidth + ",字体=" + familyName);

        //打印区域
        w = autoWidth ? (int) Math.ceil(m_realwidth) : w;
        // Bitmap.createBitmap rejects sizes of 0 or less, so both sides are forced to at least 1.
        if (w <= 1) w = 1;
        if (h <= 1) h = 1;
        Bitmap resBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas resCanvas = new Canvas(resBmp);
        // Copies the working canvas down by the alignment offset; anything past w or h is cut off.
        resCanvas.drawBitmap(bmp, 0, drawHight, paint);
        return resBmp;
    }

    /**
     * 画单个字符，返回占用宽度
     * 竖排时字符旋转后绘制，括号等部分标点不旋转
     * 小字号使用点阵字库，大字号使用系统字体
     */
    private float drawCharacter(Canvas canvas, char ch, float startx, float drawy, float sy, float textheight) {
        String str = String.valueOf(ch);
        if (vertical && canVertival(ch)) {
            Bitmap b;
            // sy is the baseline distance. Up to 20 uses the 16-dot bitmap font, up to 26 the
            // 24-dot one, and larger sizes the system font.
            if (sy <= 20) {
                b = new Font16().drawStringLine(str);
            } else if (sy <= 26) { //24点自定义字库
                b = new Font24().drawStringLine(str,24);
            } else {    //系统字体
                int w = (int) m_paint.measureText(str);
                if (m_paint.getTextSkewX() != 0) {  //倾斜
                    w += textheight / 4;
                }

                int h = (int) textheight;
                if (w < 10) w = 10;
                if (h < 10) h = 10;
                b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);

                c.drawText(str, 0, sy, m_paint);

            }

            //向左旋转(文字由上向下，打印机右旋转)
            b = KMBitmap.bmpRotate(b, 270);
            // The rotated glyph is centred in a cell one text height wide, and that height is also
            // the advance.
            canvas.drawBitmap(b, startx, drawy + (textheight - b.getHeight()) / 2, m_paint);
            return textheight;
        }

        if (sy <= 20) {
            Bitmap b = new Font16().drawStringLine(str);
            canvas.drawBitmap(b, startx, drawy, m_paint);
            // Bitmap-font advances are fixed: half width for chars below 128, full width
            // otherwise.
            return ch < 128 ? 8 : 16;
        } else if (sy <= 26) {
            Bitmap b = new Font24().drawStringLine(str,24);
            canvas.drawBitmap(b, startx, drawy, m_paint);
            return ch < 128 ? 12 : 24;
        } else {
            canvas.drawText(str, startx, drawy + sy, m_paint);
            // The advance is the system font's measured width.
            return m_paint.measureText(str);
        }
    }

    /**
     * 自动调整字体大小，以适合文本框大小
     * 最小支持8
     */
    private int justifySize(float w, float h, int fontsizepx, float cellspace) {
        // Steps down by 3. Example: starting at 20 it tries 20, 17, 14 and 11, then stops at 8.
        int fsize = fontsizepx;
        int maxlinenum = maxLineNum > 0 ? maxLineNum : MAXPERMITLINENUM;

        while (fsize > MINPERMITFONTSIZE) {
            //打印行数
            int linenum = calcTextSize(w, fsize, cellspace);

            //最大打印行数
            if (linenum > maxlinenum) {
                fsize -= 3;
                continue;
            }

            // A height of 0 or less accepts the first size whose line count fits.
            if (h <= 0 || m_realheight < h) {
                break;
            }

            fsize -= 3;
        }

        // The final calcTextSize re-measures at the clamped size, so m_realwidth and m_realheight
        // match the returned size.
        if (fsize <= MINPERMITFONTSIZE) {
            fsize = MINPERMITFONTSIZE;
            calcTextSize(w, fsize, cellspace);
        }

        return fsize;
    }

    /**
     * 按设置的字体大小判断打印区域大小，返回行数
     */
    private int calcTextSize(float w, float fontsize, float cellspace) {
        // Wraps the text at width w and sums the height of lines within maxLineNum. m_realwidth
        // becomes the widest line.
        int idx = 0, linenum = 0;
        m_realwidth = m_realheight = 0;
        m_paint.setTextSize(fontsize);
        float textheight = getTextHeight(m_paint);
        float textwidth = getTextWidth(m_paint);
        //行距
        int rowspace = calcRowSpace(textheight, lineSpaceMode, lineSpace);
        while (idx < m_textarr.size()) {
            LineInfo li = getOneLineData(idx, w, textwidth, cellspace, horzAlignMode);
            idx += li.charnum;
            // Lines past maxLineNum add no height but still count toward the returned total and
            // the width.
            boolean drawn = maxLineNum <= 0 || linenum < maxLineNum;
            m_realheight += drawn ? textheight : 0;
            //最后一行不加行距
            if (drawn && idx < m_textarr.size()) {
                m_realheight += rowspace;
                //段落间距(即需要换行)
                if (li.hardline) {
                    m_realheight += UnitConvert.mm2PrintPX(sectionSpace);
                }
            }

            //实际宽度为最宽行的宽度
            if (li.linewidth > m_realwidth) {
                m_realwidth = li.linewidth;
            }

            linenum++;
        }
        // Fixed 8-pixel margin added to every measured height.
        m_realheight += 8;

        return linenum;
    }

    /**
     * 返回从idx行第一个字到行尾(但不包含最后换行)所有字须需要的坐标数组
     * 一行的字符数及首个字坐标
     */
    private LineInfo getOneLineData(int idx, float w, float textwidth, float cellspace, int horzalign) {
        float linewidth = 0;
        LineInfo li = new LineInfo();
        //单行一行上的字符数
        int num = 0;

        //斜体
        float type = (!vertical && fontItalic != 0) ? textwidth * 3 / 8 : 0;
        // The italic slant adds 3/8 of a full-width glyph to a horizontal line, e.g. 8 for a width
        // of about 21.3.
        float gap = cellspace;

        boolean bNewLine = false;
        while (idx < m_textarr.size()) {
            //遇到换行跳出，保持偏移不变
            if (m_textarr.get(idx).type == WordType.NEWLINE) {
                // The NEWLINE token is counted in charnum but adds no width, and the line is
                // marked as a hard break.
                num++;
                bNewLine = true;
                li.hardline = true;
                break;
            }

            float tw = m_paint.measureText(m_textarr.get(idx).wstr);
            //竖排使用高度作为宽度
            if (vertical && canVertival(m_textarr.get(idx).wstr.charAt(0))) {
                tw = getTextHeight(m_paint);
            }

            //一行放不下则换行
            if (num > 0 && (linewidth + tw + gap + type > w)) {
                // The first token is always placed, even if wider than w, so each call advances by
                // at least one token.
                break;
            }

            // Gaps fall only between tokens: widths 10, 12 and 10 with gap 2 give 36.
            if (linewidth > 0) {
                linewidth += tw + gap;
            } else {
                linewidth = tw;
            }
            num++;
            idx++;
        }

        float startpos = 0;
        linewidth += type;
        // Alignment applies only when the line is narrower than w and the width is not automatic.
        if (linewidth < w && !autoWidth) {
            switch (horzalign) {
                case 0:
                    break;
                case 1:
                    startpos = (w - linewidth) / 2;
                    break;
                case 2:
                    startpos = w - linewidth;
                    break;
                case 3:
                    // Justify spreads the spare width over the gaps, e.g. w 100, linewidth 70 and
                    // four tokens add 10 to each gap.
                    gap += (w - linewidth) / (num - 1 - (bNewLine ? 1 : 0));
                    break;
            }
        }

        li.startpos = startpos;
        li.charnum = num;
        li.gapChar = gap;
        //倍数固定为1
        li.fontScale = 1;
        li.linewidth = linewidth;
        return li;
    }

    /**
     * 返回从idx行第一个字到行尾(但不包含最后换行)所有字须需要的坐标数组
     * 单行一行上的字符数
     * 单行大小不用考虑倾斜
     */
    private LineInfo getSingleLineData(int idx, int w, float cellspace, int horzalign) {
        // Measures every token on one line without wrapping; NEWLINE tokens add no width.
        float linewidth = 0;
        LineInfo li = new LineInfo();
        //单行一行上的字符数
        int num = 0;

        while (idx < m_textarr.size()) {
            //换行不计入宽度
            if (m_textarr.get(idx).type == WordType.NEWLINE) {
                idx++;
                continue;
            }

            float tw = m_paint.measureText(m_textarr.get(idx).wstr);
            //竖排使用高度作为宽度
            if (vertical) {
                tw = getTextHeight(m_paint);
            }

            if (num > 0) {
                linewidth += tw + cellspace;
            } else {
                // The cell spacing is counted after every token, the last one included.
                linewidth = tw + cellspace;
            }
            num++;
            idx++;
        }

        // The whole list is returned, so the draw loop walks every token and skips NEWLINE itself.
        int charnum = m_textarr.size();
        float startpos = 0;   //第一字起点
        float gap = cellspace;    //间距
        float fontScale = 1f;    //横向缩放倍数，默认1

        if (linewidth < w) {
            // 0.居左;1.居中;2.居右;3.自定义间距;4.自定义字体大小
            switch (horzalign) {
                case 0:
                    break;
                case 1:
                    startpos = (w - linewidth) / 2;
                    break;
                case 2:
                    startpos = w - linewidth;
                    break;
                case 3:
                    if (num > 1) {
                        gap += (w - linewidth) / (num - 1);
                    } else {
                        gap = 0;
                    }
                    break;
                case 4:
                    //按宽度缩放字体
                    fontScale = (float) w / linewidth;
                    break;
            }
        } else {
            // Text too wide is squeezed horizontally, e.g. w 200 and linewidth 250 give a scale of
            // 0.8. Mode 4 also stretches narrow text the same way.
            fontScale = (float) w / linewidth;
        }

        li.charnum = charnum;
        li.startpos = startpos;
        li.linewidth = linewidth;
        li.fontScale = fontScale;
        li.gapChar = gap;

        return li;
    }

    /**
     * 计算行距
     */
    private int calcRowSpace(float textheight, int rowspacemode, float rowspace) {
        // Example: a text height of 30 gives 0, 6, 15 and 30 for modes 0 to 3; mode 4 converts
        // lineSpace from millimetres.
        switch (rowspacemode) {
            case 0:
                return 0;
            case 1:
                return (int) (textheight * 0.2f);
            case 2:
                return (int) (textheight * 0.5f);
            case 3:
                return (int) (textheight * 1.0);
            case 4:
                return UnitConvert.mm2PrintPX(rowspace);
        }
        return 0;
    }

    /**
     * 获取文字高度
     */
    private float getTextHeight(Paint p) {
        // Uses the full ascent-to-descent span, so every line gets the same height whatever its
        // glyphs.
        Paint.FontMetrics fm = p.getFontMetrics();
        float textheight = fm.descent - fm.ascent;
        if (vertical && fontItalic != 0) {   //竖排斜体加大高度
            // Example: a height of 40 becomes 50 for vertical italic text.
            textheight = (textheight + textheight / 4);
        }
        return textheight;
    }

    private float getTextHeight(TextPaint textPaint, String text) {
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        int height = -fm.ascent;

        if (text.equals(" "))
            height = 3;

        if ("acemnorsuvwxz".contains(text)) {
            height = -fm.ascent + 10;
        } else if ("j()[]{}".contains(text)) {
            height = -fm.ascent + fm.descent;
        }
        return height;
    }

    /**
     * 获取文字宽度
     */
    private float getTextWidth(Paint p) {
        // The width of one CJK ideograph acts as the reference cell width for the italic
        // allowance.
        return p.measureText("国");
    }

    /**
     * Runs of chars that KMString.isAlpha accepts become one ALPDIG token; every other char
     * becomes its own token of a type chosen by the checks below.
     */
    private List<WordInfo> Split2WordArray(String str) {
        List<WordInfo> mWordList = new ArrayList<>();
        char[] arr = str.toCharArray();

        String alpha = "";
        boolean isalpha = false;
        for (int i = 0; i < arr.length; i++) {
            char ch = arr[i];
            if (KMString.isAlpha(ch)) {
                alpha += String.valueOf(ch);
                isalpha = true;
            } else {
                //间隔的字母字符串
                if (isalpha) {
                    // A letter run ends at the first char that is not a letter.
                    WordInfo wi = new WordInfo(alpha);
                    wi.type = WordType.ALPDIG;
                    mWordList.add(wi);
                    alpha = "";
                }
                isalpha = false;

                //加间隔
                if (KMString.isChinese(ch)) {
                    mWordList.add(new WordInfo(ch));
                } else {
                    if (ch == '\n') {
                        mWordList.add(new WordInfo(ch, WordType.NEWLINE));
                    } else if (ch == ' ') {
                        mWordList.add(new WordInfo(ch, WordType.SPACE));
                    } else {
                        mWordList.add(new WordInfo(ch, WordType.SYMBOL));
                    }
                }
            }
        }

        //数字字母结尾
        if (isalpha) {
            WordInfo wi = new WordInfo(alpha);
            wi.type = WordType.ALPDIG;
            mWordList.add(wi);
        }
        return mWordList;
    }

    /**
     * 按单个字符切分
     * 模式非0时换行当作一个换行字处理，否则忽略换行
     */
    private List<WordInfo> Split2ZiArray(String str, int textmode) {
        // Every char becomes its own SYMBOL token, so drawCharacter draws each one. A '\n' is kept
        // as NEWLINE only when textmode is not 0.
        List<WordInfo> mWordList = new ArrayList<>();
        char[] arr = str.toCharArray();
        for (int i = 0; i < arr.length; i++) {
            char ch = arr[i];
            if (ch == '\n') {
                if (textmode != 0) {
                    mWordList.add(new WordInfo(ch, WordType.NEWLINE));
                } else {
                    continue;
                }
            } else {
                // Chinese chars and spaces are tagged SYMBOL here too; drawing handles HZ, SYMBOL
                // and SPACE the same way.
                mWordList.add(new WordInfo(ch, WordType.SYMBOL));
            }
        }

        return mWordList;
    }

    /**
     * Returns false only for the four bracket chars, which are drawn upright and measured by their
     * own width when vertical.
     */
    private boolean canVertival(char ch) {
        //竖排不旋转的字符：括号
        if (ch == '(' || ch == ')' || ch == '{' || ch == '}') {
            return false;
        }
        return true;
    }

    /**
     * Result of one layout pass. startpos is the first token's x, gapChar is the spacing added
     * after each token, and linewidth is the measured width.
     */
    class LineInfo {
        boolean hardline;    //硬换行
        int charnum;
        float startpos; //开始
        float gapChar;
        float linewidth;
        float fontScale;    //横向缩放倍数

        LineInfo() {
            hardline = false;
        }
    }

    //字符类型
    private enum WordType {
        /**
         * Only Split2WordArray produces HZ, ALPDIG and SPACE; Split2ZiArray produces only SYMBOL
         * and NEWLINE.
         */
        HZ,
        ALPDIG,
        SYMBOL,
        SPACE,
        NEWLINE
    }

    /**
     * One drawable unit: one char, or a letter run for ALPDIG.
     */
    private class WordInfo {
        WordType type;
        String wstr;

        /**
         * The char constructor defaults to HZ and the String constructor to ALPDIG; other types
         * need the two-argument form.
         */
        WordInfo(char ch) {
            type = WordType.HZ;
            wstr = String.valueOf(ch);
        }

        WordInfo(String ch) {
            type = WordType.ALPDIG;
            wstr = ch;
        }

        WordInfo(char ch, WordType pt) {
            type = pt;
            wstr = String.valueOf(ch);
        }
    }
}
