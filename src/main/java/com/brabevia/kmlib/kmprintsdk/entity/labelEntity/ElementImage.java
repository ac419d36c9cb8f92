/*
 * Image label element: it takes its source bitmap from image, or loads one from the path in data
 * when image is null. It applies the chosen imageFilter, stretches the result into the element's
 * box in print pixels, rotates it and paints it at the element's print-pixel position. incSize and
 * setSize convert view pixels to millimetres and, when keepproportion is on, follow workImg's
 * aspect ratio. chkMinSize then keeps each side at or above MINWIDTH. newImage adds a picture: it
 * shrinks oversized bitmaps, converts their pixel size to millimetres and asks the label for a
 * free position.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMBitmapProcess;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

/**
 * 图片元素
 */
public class ElementImage extends ElementBase {

    private static final long serialVersionUID = -8982600397734844199L;
    @LabelAnnotation(name = "image", type = "IMAGE")
    public Bitmap image = null;

    @LabelAnnotation(name = "imageFilter", type = "Integer",def="0")
    public int imageFilter = 0; //0-不过滤，1-灰度，2-黑白，3-抖动，4-浮雕，5-反转

    @LabelAnnotation(name = "imageUrl", type = "String")
    public String imageUrl;

    @LabelAnnotation(name = "threshHold", type = "Integer",def="192")
    public int threshHold = 192; //二值化门限

    @LabelAnnotation(name = "ditherWidth", type = "Integer",def="576")
    public int ditherWidth = 576;

    @LabelAnnotation(name = "keepproportion", type = "Boolean",def="true")
    public boolean keepproportion = true;

    /**
     * The bitmap that buildBitmap processes; incSize and chkMinSize read its width and height as
     * the aspect ratio.
     */
    private Bitmap workImg; // 工作图像

    /**
     * Lower bound for ElementWidth and ElementHeight, applied by chkMinSize.
     */
    static final int MINWIDTH = 5; // mm

    public ElementImage(ModelLabel m_owner) {
        super(m_owner, ELEMENTTYPE.IMAGE, "{{photo}}", 0, 0, 2, 2, 1);
        this.dataType = DATASOURCE_TYPE; // 图像处理中会和样本内的变量关联，要处理
    }

    public ElementImage(ModelLabel m_owner, Bitmap bmp, float x, float y, float w, float h, float scale) {
        super(m_owner, ELEMENTTYPE.IMAGE, "{{photo}}", x, y, w, h, scale);

        this.dataType = DATASOURCE_TYPE; // 图像处理中会和样本内的变量关联，要处理

        this.image = bmp;
        if (bmp != null) {
            // ditherWidth starts as the source bitmap's pixel width.
            this.ditherWidth = bmp.getWidth();
        }

        // Set here so that aspect-ratio sizing works before the first buildBitmap.
        workImg = bmp;
    }

    @Override
    public void buildBitmap() {
        if (image == null) {
            // With no image set, data is used as the file path to load from.
            workImg = KMBitmap.loadBmpFromFile(this.data);
        } else {
            workImg = this.image;
        }

        // 读出各种效果的显示图
        Bitmap showbmp = mkShowBmp(workImg,imageFilter);

        int iw = showbmp.getWidth();
        int ih = showbmp.getHeight();
        Rect src = new Rect(0, 0, iw, ih);

        // 默认状态
        chkMinSize();

        // chkMinSize has just run, so both sides are at least MINWIDTH and, with keepproportion,
        // already match the image's aspect ratio before conversion to print pixels.
        float w = UnitConvert.mm2PrintPX(ElementWidth);
        float h = UnitConvert.mm2PrintPX(ElementHeight);

        int dw = (int) w;
        int dh = (int) h;

        normalBmp = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
        Rect dest = new Rect(0, 0, dw, dh);
        Canvas canvas = new Canvas(normalBmp);

        // The filtered image is stretched to fill the whole box; if the ratios differ, the image
        // is distorted.
        canvas.drawBitmap(showbmp, src, dest, null);

        // 旋转
        rotatedBmp = KMBitmap.bmpRotate(normalBmp, Rotation);

        super.buildBitmap();
    }

    /**
     * 返回用于显示的图像
     * @param workImg
     * @param filterID
     * @return
     */

    private Bitmap mkShowBmp(Bitmap workImg, int filterID) {
        Bitmap drawbmp;

        // Filter ids 1 to 5 select a transform; 0 and any unknown id fall to the default branch.
        switch (filterID) {
            case 1:// 灰度
                drawbmp = KMBitmap.toGrayBmp(workImg);
                break;
            case 2:// 二值化
                drawbmp = KMBitmap.toBlackWhiteBmp(workImg, threshHold);
                break;
            case 3:// 抖动
                {
                    // The dither width comes from the element's on-screen width converted to print
                    // pixels with this element's scale, not from ditherWidth.
                    int w = (int) UnitConvert.PX2PrPX(RWidth(),scale);
                    // 抖动宽度
                    Clog.v("\u6296\u52a8\u5bbd\u5ea6="+w+","+UnitConvert.m_curPrintDPI);

                    drawbmp = KMBitmapProcess.toDither(workImg,  w);
                }
                break;
            case 4:// 浮雕
                drawbmp = KMBitmap.toNeonBmp(workImg);
                break;
            case 5:// 反显
                drawbmp = KMBitmap.toReverseBmp(workImg);
                break;
            case 0:
            default:
                drawbmp = KMBitmap.copy(workImg);
        }
        return drawbmp;
    }

    @Override
    public void draw(Canvas canvas) {
        if (isresize > 0 || rotatedBmp == null) {// 第一次添加图片上画布 或者 缩放图片时
            buildBitmap();
        }

        // rotatedBmp is drawn at its own pixel size; only the position is converted from
        // millimetres to print pixels.
        int iw = rotatedBmp.getWidth();
        int ih = rotatedBmp.getHeight();
        Rect src = new Rect(0, 0, iw, ih);

        // 主要这里是打印时的尺寸

        int left = UnitConvert.mm2PrintPX(ElementLeft);
        int top = UnitConvert.mm2PrintPX(ElementTop);

        int w = iw;
        int h = ih;

        RectF dest = new RectF(left, top, left + w, top + h);


        canvas.drawBitmap(rotatedBmp, src, dest, null);
        super.draw(canvas);
    }

    /**
     * 动画改变大小
     */
    @Override
    public void incSize(float dx, float dy) {
        dx = ViewPx2MM(dx);
        dy = ViewPx2MM(dy);

        if (keepproportion) {
            // Fallback ratio, taken from the current box, used when workImg gives no usable size.
            float zoomScale = RWidth() / RHeight();

            if (workImg != null) {
                int w = workImg.getWidth();
                int h = workImg.getHeight();
                if (w != 0 && h != 0) {
                    zoomScale = (float) w / (float) h;
                    // A vertical element's box is rotated relative to the image, so the ratio is
                    // inverted.
                    if (isVertical()) {
                        zoomScale = 1f / zoomScale;
                    }
                }
            }

            // A non-zero dx drives the change and dy is ignored. For example, a 300 by 100 image
            // has ratio 3, so a dx of 6 mm adds 6 mm to the width and 2 mm to the height.
            if (dx != 0) {
                incWidth(dx);
                incHeight(dx / zoomScale);
            } else {
                incWidth(dy * zoomScale);
                incHeight(dy);
            }
        } else {
            incWidth(dx);
            incHeight(dy);
        }

        // Applied after the increment, this clamp can also reset one side to match the image
        // ratio.
        chkMinSize();
    }
    @Override
    public void setSize(float newWidth, float newHeight) {
        // The target size is in view pixels, so the current size is converted to view pixels too.
        // The differences go through incSize, with the axes swapped for a vertical element.
        float oldW = MM2ViewPx(ElementWidth);
        float oldhH = MM2ViewPx(ElementHeight);

        float dx = newWidth - oldW;
        float dy = newHeight - oldhH;

        if (isVertical()) {
            incSize(dy, dx);
        } else {
            incSize(dx, dy);
        }
    }

    /**
     * 标签默认图像尺寸的设置，如果大于标签宽度，则除以比例
     */
    public static Bitmap scaleMatchLabel(ModelLabel m_owner, Bitmap bmp) {

        float w = bmp.getWidth();
        float h = bmp.getHeight();
        // Ratio of image pixels to label print pixels on each axis; the larger of the two decides.
        float scaleX = w / UnitConvert.mm2PrintPX(m_owner.Width);
        float scaleY = h / UnitConvert.mm2PrintPX(m_owner.Height);

        float scale = Math.max(scaleX, scaleY);

        Clog.v("\u4f60\u5bfc\u5165\u7684\u56fe\u7247\uff1a" + w + "," + h + "," + scale);

        scale = scale < 0 ? 1f : scale;
        // An image larger than 1.2 times the label on any axis is shrunk to exactly 1.2 times on
        // that axis. For example, a 1200 px image on a 500 px label gives scale 2.4, so the factor
        // is 0.5 and the result is 600 px.
        if (scale > 1.2) {
            scale = 1.2f / scale;
            bmp = KMBitmap.toScale(bmp, scale);
        }

        Clog.v("\u7f29\u653e\u4e3a\uff1a" + bmp.getWidth() + "," + bmp.getHeight());

        return bmp;
    }

    private void chkMinSize() {
        // A zero height skips the proportional path, whose ratio would divide by it.
        if (keepproportion && this.ElementHeight > 0) {
            float zoomScale = this.ElementWidth / this.ElementHeight;

            if (workImg != null) {
                int w = workImg.getWidth();
                int h = workImg.getHeight();
                if (w != 0 && h != 0) {
                    zoomScale = (float) w / (float) h;
                }
            }

            // The shorter side of the image is clamped and the other side follows from the ratio.
            // For example, a 400 by 200 image (ratio 2) with height 3 ends up with height 5 and
            // width 10.
            if (zoomScale < 1) {// 宽度不小于最小值
                {
                    if (this.ElementWidth < MINWIDTH)
                        this.ElementWidth = MINWIDTH;
                }

                this.ElementHeight = this.ElementWidth / zoomScale;

            } else {
                {
                    if (this.ElementHeight < MINWIDTH)
                        this.ElementHeight = MINWIDTH;
                }

                this.ElementWidth = this.ElementHeight * zoomScale;

            }
        } else {
            if (this.ElementWidth < MINWIDTH)
                this.ElementWidth = MINWIDTH;
            if (this.ElementHeight < MINWIDTH)
                this.ElementHeight = MINWIDTH;
        }
    }

    /**
     * 外部得到 新的图片的添加方式
     *
     * @param m_owner
     * @param imagData
     * @param pos
     */
    public static ElementImage newImage(ModelLabel m_owner, Bitmap imagData, int pos) {
        // The possibly shrunk bitmap becomes both image and workImg, and its pixel size in
        // millimetres sets the element's initial size.
        imagData = scaleMatchLabel(m_owner, imagData);

        float w = UnitConvert.PrintPX2mm(imagData.getWidth());
        float h = UnitConvert.PrintPX2mm(imagData.getHeight());
        PointF pf = m_owner.findAvailablePlace(w, h, pos);

        ElementImage ene = new ElementImage(m_owner, imagData, pf.x, pf.y, w, h,
                m_owner.scale);

        return ene;
    }
}
