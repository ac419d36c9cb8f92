/*
 * Represents a text element on a label. Its annotated fields hold the layout settings. buildBitmap
 * copies those settings, with the inherited font settings, into a DrawsText renderer and keeps
 * both the unrotated and the rotated bitmap. draw and drawPrint paint the rotated bitmap at the
 * element's position, rebuilding first when isresize is positive or no rotated bitmap exists. The
 * static factories read default sizes from KMini, place the element, set its data type, and
 * replace data with the eval_preview result, so the stored text is what the preview shows.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.draws.DrawsFont;
import com.brabevia.kmlib.kmcommon.draws.DrawsText;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief 这个是文本类型的元素
 */
public class ElementText extends ElementFont {

    private static final long serialVersionUID = -6414581828298411241L;

    /**
     * Each LabelAnnotation repeats its field's name, type and initial value, so changing a default
     * means changing both the annotation and the initializer.
     */
    @LabelAnnotation(name = "textMode", type = "Integer", def = "1")
    public int textMode = 1;  // 文本模式
    @LabelAnnotation(name = "vertical", type = "Boolean", def = "false")
    public boolean vertical = false; // 是否垂直
    @LabelAnnotation(name = "chkAdjust", type = "Boolean", def = "false")
    public boolean chkAdjust = false;
    @LabelAnnotation(name = "chkManual", type = "Boolean", def = "false")
    public boolean chkManual = false;
    @LabelAnnotation(name = "autoHeight", type = "Boolean", def = "true")
    public boolean autoHeight = true;
    @LabelAnnotation(name = "autoWidth", type = "Boolean", def = "false")
    public boolean autoWidth = false;
    @LabelAnnotation(name = "lineSpaceMode", type = "Integer", def = "0")
    public int lineSpaceMode = 0;
    @LabelAnnotation(name = "lineSpace", type = "Float", def = "0")
    public float lineSpace = 0.0f;
    @LabelAnnotation(name = "sectionSpace", type = "Float", def = "0")
    public float sectionSpace = 0.0f; // 默认是 0
    @LabelAnnotation(name = "vertAlignMode", type = "Integer", def = "0")
    public int vertAlignMode = 0;   // 垂直对齐方式

    /**
     * Creates an empty text at the origin with width, height and scale of 1, leaving every setting
     * at its field default.
     */
    public ElementText(ModelLabel owner) {
        super(owner, ElementBase.ELEMENTTYPE.TEXT, "", 0, 0, 1, 1, 1);
    }

    /**
     * dataSpace is stored as cellSpace, and lineSpaceMode is reset to 0, so the given lineSpace
     * reaches DrawsText under mode 0.
     */
    public ElementText(ModelLabel owner, String data, float dataLeft, float dataTop, float dataWidth, float dataHeight, float dataSpace, float lineSpace, float scale) {
        super(owner, ElementBase.ELEMENTTYPE.TEXT, data, dataLeft, dataTop, dataWidth, dataHeight, scale);

        this.lineSpaceMode = 0;

        this.lineSpace = lineSpace;
        this.cellSpace = dataSpace;
    }


    /**
     * 调整字号(磅)，同时选中对应的字号序号
     */
    public boolean changeFontSize(float size) {
        // Clamps to the 4.5 to 72 point range before storing, so a request of 80 stores 72 and a
        // request of 3 stores 4.5. fontIndex is then looked up for the clamped size, which keeps
        // the two values in step for buildBitmap.
        if (size < 4.5F) size = 4.5F;
        if (size > 72) size = 72;
        fontSize = size;
        fontIndex = findFontIdx(size);
        return true;
    }

    /**
     * 文本元素位图创建
     */
    @Override
    public void buildBitmap() {
        // The base class's buildBitmap runs first; normalBmp and rotatedBmp are then overwritten
        // below with this element's rendering.
        super.buildBitmap();

        float datawidth = ElementWidth;
        float dataheight = ElementHeight;
        DrawsText textElement = new DrawsText(datawidth, dataheight, Rotation, m_owner.PageDpi, data);

        textElement.fontBold = fontBold;// 粗体
        textElement.fontUnderline = fontUnderline;// 下划线
        textElement.fontHollow = fontHollow; // 空心字
        textElement.fontItalic = fontItalic; // 斜体
        // The renderer takes its size from the DrawsFont.fontSizemm table at fontIndex, not from
        // fontSize, so fontIndex decides the rendered size here.
        textElement.fontSize = DrawsFont.fontSizemm[fontIndex];

        textElement.vertAlignMode = vertAlignMode;
        textElement.horzAlignMode = horzAlignMode;
        textElement.textMode = textMode;
        textElement.cellSpace = cellSpace;
        textElement.lineSpace = lineSpace;
        textElement.lineSpaceMode = lineSpaceMode;
        textElement.sectionSpace = sectionSpace;
        textElement.vertical = vertical;// 是否垂直
        textElement.chkAdjust = chkAdjust;
        textElement.autoHeight = autoHeight;
        textElement.autoWidth = autoWidth;


        // Runs before fontType is read, so the renderer receives the font type as refreshFont
        // leaves it.
        refreshFont();

        textElement.drawsFontType = fontType;
        textElement.buildBitmap();

        // normalBmp keeps the unrotated rendering, whose size drives autoWidth and autoHeight in
        // draw; rotatedBmp is the bitmap that gets painted.
        this.normalBmp = textElement.originBmp;
        this.rotatedBmp = KMBitmap.bmpRotate(normalBmp, Rotation);

    }

    /**
     * 装饰文本的基类绘制函数
     *
     * @param canvas
     */
    @Override
    public void draw(Canvas canvas) {

        // A positive isresize or a missing rotated bitmap forces a rebuild, so the first draw
        // after a change renders fresh bitmaps.
        if (isresize > 0 || (rotatedBmp == null)) {// 被修改，重新生成
            buildBitmap();
        }
        // Auto sizing measures the unrotated bitmap and converts its print pixels back into
        // ElementWidth or ElementHeight, so the stored size follows the rendered text.
        if (autoWidth) {
            ElementWidth = UnitConvert.PrintPX2mm(normalBmp.getWidth());
        }
        if (autoHeight) {
            ElementHeight = UnitConvert.PrintPX2mm(normalBmp.getHeight());
        }
        int drawWidth = rotatedBmp.getWidth();
        int drawHeight = rotatedBmp.getHeight();
        int drawOrgix = UnitConvert.mm2PrintPX(ElementLeft);
        int drawOrgiy = UnitConvert.mm2PrintPX(ElementTop);

        Rect srcRect = new Rect(0, 0, rotatedBmp.getWidth(), rotatedBmp.getHeight());
        // The destination has the rotated bitmap's own pixel size, so the bitmap is drawn
        // unscaled, with its top-left corner at the element's converted left and top.
        RectF destRect = new RectF(drawOrgix, drawOrgiy, drawOrgix + drawWidth, drawOrgiy + drawHeight);
        canvas.drawBitmap(rotatedBmp, srcRect, destRect, null);
        super.draw(canvas);
    }

    /**
     * 打印输出时绘制旋转后的文本
     * @param canvas
     */
    @Override
    public void drawPrint(Canvas canvas) {

        // Uses the same rebuild and auto-size steps as draw, so printing works from current
        // bitmaps and size.
        if (isresize > 0 || (rotatedBmp == null)) {// 被修改，重新生成
            buildBitmap();
        }
        if (autoWidth) {
            ElementWidth = UnitConvert.PrintPX2mm(normalBmp.getWidth());
        }
        if (autoHeight) {
            ElementHeight = UnitConvert.PrintPX2mm(normalBmp.getHeight());
        }
        int drawWidth = rotatedBmp.getWidth();
        int drawHeight = rotatedBmp.getHeight();
        int drawOrgix = UnitConvert.mm2PrintPX(ElementLeft);
        int drawOrgiy = UnitConvert.mm2PrintPX(ElementTop);

        Rect srcRect = new Rect(0, 0, rotatedBmp.getWidth(), rotatedBmp.getHeight());
        RectF destRect = new RectF(drawOrgix, drawOrgiy, drawOrgix + drawWidth, drawOrgiy + drawHeight);
        canvas.drawBitmap(rotatedBmp, srcRect, destRect, null);

        // 只打印旋转后的效果
        canvas.drawBitmap(rotatedBmp, drawOrgix, drawOrgiy, null);
    }


    /**
     * Converts the view-pixel drag deltas with ViewPx2MM, grows width and height by them, and then
     * holds each at 10 or more. For example, a drag that would shrink the width to 4 leaves it at
     * 10.
     */
    @Override
    public void incSize(float dx, float dy) {
        dx = ViewPx2MM(dx);
        dy = ViewPx2MM(dy);
        incWidth(dx);
        incHeight(dy);
        if (ElementWidth < 10) {
            ElementWidth = 10;
        }
        if (ElementHeight < 10) {
            ElementHeight = 10;
        }
    }

    /**
     * 创建新的文本
     */
    public static ElementBase newText(ModelLabel owner, String testData, int size) {
        // Default width and height come from KMini settings, falling back to 30 and 5 when unset.
        // size is passed to findAvailablePlace to pick a free position for that box.
        KMini mini = KMini.getInstance();
        float defaultWidth = mini.getFloat("ELEMENTTEXT_WIDTH", 30);
        float defaultHeight = mini.getFloat("ELEMENTTEXT_HEIGHT", 5);

        PointF pos = owner.findAvailablePlace(defaultWidth, defaultHeight, size);

        ElementText textBase = new ElementText(owner,
                testData, pos.x, pos.y, defaultWidth, defaultHeight,
                0, 1.0f, owner.scale);

        textBase.autoWidth = false;
        textBase.autoHeight = true;
        textBase.dataType = CONSTANT_TYPE;
        // data is replaced by the preview evaluation of the constant just set, so the element
        // holds the displayed value; autoHeight lets the height follow the rendered text.
        textBase.data = textBase.eval_preview(null);// 因为要看值
        return textBase;
    }

    /**
     * Places the text at the given left and top instead of searching for free space, with a
     * fallback default width of 20. Otherwise it sets up the element like the overload above.
     */
    public static ElementText newText(ModelLabel owner, String testData, float left,float top) {
        KMini mini = KMini.getInstance();
        float defaultWidth = mini.getFloat("ELEMENTTEXT_WIDTH", 20);
        float defaultHeight = mini.getFloat("ELEMENTTEXT_HEIGHT", 5);
        ElementText textBase = new ElementText(owner,
                testData, left, top, defaultWidth, defaultHeight,
                0 , 1.0f, owner.scale);

        textBase.autoWidth = false;
        textBase.autoHeight = true;
        textBase.dataType = CONSTANT_TYPE;
        textBase.data = textBase.eval_preview(null);// 因为要看值
        return textBase;
    }

    public static ElementBase newTextSerial(ModelLabel owner, String testData, int size) {
        KMini mini = KMini.getInstance();
        float defaultWidth = mini.getFloat("ELEMENTTEXT_WIDTH", 20);
        float defaultHeight = mini.getFloat("ELEMENTTEXT_HEIGHT", 5);
        PointF pos = owner.findAvailablePlace(defaultWidth, defaultHeight, size);

        ElementText textBase = new ElementText(owner,
                testData, pos.x, pos.y, defaultWidth, defaultHeight,
                0 , 1.0f, owner.scale);

        // genSerial runs before the preview, so eval_preview formats the generated serial. The
        // element then uses text mode 0 and lets its width follow the text.
        textBase.genSerial();// 产生序列号
        // 显示格式化后的数据
        textBase.data = textBase.eval_preview(null);
        textBase.textMode = 0;
        textBase.autoWidth = true;
        textBase.chkAdjust = false;
        return textBase;
    }

    /**
     * 新建日期时间
     *
     * @param owner      拥有者
     * @param dateFormat 日期格式
     * @param size       用于查找空闲位置
     * @return 默认的 自适应的文本
     */
    public static ElementBase newTextDatetime(ModelLabel owner, String dateFormat, int size) {
        // The date format string serves as both the initial data and dateFormat, with an empty
        // offset. Once DATETIME_TYPE is set, eval_preview turns it into the displayed date text,
        // and autoWidth lets the width follow that text.
        KMini mini = KMini.getInstance();
        float defaultWidth = mini.getFloat("ELEMENTTEXT_WIDTH", 20);
        float defaultHeight = mini.getFloat("ELEMENTTEXT_HEIGHT", 5);
        PointF pos = owner.findAvailablePlace(defaultWidth, defaultHeight, size);
        ElementText textBase = new ElementText(owner,
                dateFormat, pos.x, pos.y, defaultWidth, defaultHeight,
                0 , 1f, owner.scale);
        textBase.dataType = DATETIME_TYPE;
        textBase.dateFormat = dateFormat;
        textBase.dateOffset = "";
        textBase.autoWidth = true;
        textBase.data = textBase.eval_preview(null);// 因为要看值
        return textBase;
    }

    /**
     * Returns one fixed TEXT command, encoded by getBytes with the platform default charset.
     */
    @Override
    public List<byte[]> buildCPCL() {
        List<byte[]> list = new ArrayList<>();
        String cpcl = "TEXT 1,1,2,2";
        list.add(cpcl.getBytes());
        return list;
    }

}
