/*
 * Takes a bitmap from its image field, or decodes one from displayText or imageUrl, and runs it
 * through the chosen filter. The result is stretched onto a bitmap sized from breadth and height,
 * then rotated and mirrored. workBitmap holds the last source bitmap; adjustProportion and nudge
 * both read its aspect ratio, so resizing follows the image. setSize routes through nudge, so the
 * proportion rules also apply to direct size changes.
 */
package app.element;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;

import app.util.BitmapUtils;
import app.util.GrayscaleEnhancer;
import app.util.Logger;
import app.zennovan.XmlFieldAlias;
import app.screen.ScreenUtil;

/**
 * 图片元素.
 */
public class ImageElement extends PrintElement {

    // ──────────────── 公共字段 ────────────────
    @XmlFieldAlias(name = "image", type = "IMAGE")
    public Bitmap image = null;

    @XmlFieldAlias(name = "imageType", type = "Integer")
    public int imageType;

    @XmlFieldAlias(name = "imageUrl")
    public String imageUrl;

    /**
     * 图片处理方式
     */
    @XmlFieldAlias(name = "imageFilter", def = "0", type = "Integer")
    public int imageFilter;

    @XmlFieldAlias(name = "threshHold", def = "192", type = "Integer")
    public int threshHold = 192;

    @XmlFieldAlias(name = "ditherWidth", def = "576", type = "Integer")
    public int ditherWidth = 576;

    /**
     * 按比例缩放
     */
    @XmlFieldAlias(name = "keepproportion", def = "true", type = "Boolean")
    public boolean keepProportion = true;

    // ──────────────── 内部工作字段 ────────────────
    private Bitmap workBitmap;

    public ImageElement(Label label) {
        super(label, ElementType2.IMAGE, "{{photo}}", 0, 0, 2, 2, 1);
        super.dataType = TextSourceType.DATASOURCE;
    }

    /**
     * Sets ditherWidth to the image's pixel width and seeds workBitmap with the image, so the
     * proportion logic works before the first build.
     */
    public ImageElement(Label label, Bitmap image, float left, float top, float breadth, float height, float scale) {
        super(label, ElementType2.IMAGE, "{{photo}}", left, top, breadth, height, scale);
        super.dataType = TextSourceType.DATASOURCE;
        this.image = image;
        if (image != null) {
            this.ditherWidth = image.getWidth();
        }
        this.workBitmap = image;
    }

    /**
     * 保持比例时按图片宽高比修正尺寸, 宽高最小为 5.
     */
    private void adjustProportion() {

        // With keepProportion on and a positive height, the shorter side is floored at 5 and the
        // other side is derived from the ratio. For example, a 400 × 200 bitmap gives ratio 2, so
        // a height of 3 becomes 5 and breadth becomes 10. Without a bitmap, the current
        // breadth/height ratio is used.
        if (keepProportion && this.height > 0) {

            float ratio = this.breadth / this.height;

            if (this.workBitmap != null) {
                int bw = this.workBitmap.getWidth();
                int bh = this.workBitmap.getHeight();
                if (bw != 0 && bh != 0) {
                    ratio = ((float) bw) / ((float) bh);
                }
            }

            // A portrait ratio below 1 fixes breadth and derives height; for example, ratio 0.5
            // with breadth 6 gives height 12.
            if (ratio < 1.0f) {
                if (this.breadth < 5) {
                    this.breadth = 5;
                }
                this.height = this.breadth / ratio;
            } else {
                if (this.height < 5) {
                    this.height = 5;
                }
                this.breadth = this.height * ratio;
            }

        } else {
            // With keepProportion off, or with a height of 0 or less, each side is only floored at
            // 5.
            if (this.breadth < 5) {
                this.breadth = 5;
            }
            if (this.height < 5) {
                this.height = 5;
            }
        }
    }

    private Bitmap applyFilter(Bitmap source, int filter) {
        // Codes 1 to 5 select grayscale, threshold at threshHold, dithering, edge detection and
        // inversion; 0 and any other value return a copy of the source.
        switch (filter) {
        case 1: // 灰度
            return BitmapUtils.toGrayscale(source);
        case 2: // 黑白
            return BitmapUtils.threshold(source, threshHold);
        case 3: // 抖动
            // The dither width comes from getScreenHeight, converted with pxToRefMm at the
            // element's scale.
            return GrayscaleEnhancer.toDitheredGray(source, (int) ScreenUtil.pxToRefMm(getScreenHeight(), scale));
        case 4:
            return BitmapUtils.edgeDetect(source);
        case 5:
            return BitmapUtils.invert(source);
        case 0: // 原样
        default:
            return BitmapUtils.copy(source);
        }
    }

    public static ImageElement create(Label label, Bitmap image, int startZOrder) {

        // The image must not be null. It is shrunk first, so the element's millimetre size comes
        // from the scaled pixels.
        image = scaleBitmap(label, image);

        float w = ScreenUtil.pxToMm(image.getWidth());
        float h = ScreenUtil.pxToMm(image.getHeight());

        PointF point = label.findFreePosition(w, h, startZOrder);
        return new ImageElement(label, image, point.x, point.y, w, h, label.scale);
    }

    public static Bitmap scaleBitmap(Label label, Bitmap bitmap) {
        // 超出标签尺寸 1.2 倍时按比例缩小

        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();

        // Each ratio compares the bitmap's pixels with that label side converted to pixels; the
        // larger ratio decides whether to scale.
        float wMmRatio = bw / ScreenUtil.mmToPxRef(label.width);
        float hMmRatio = bh / ScreenUtil.mmToPxRef(label.height);

        float mmRatio = Math.max(wMmRatio, hMmRatio);
        Logger.logPlain("你导入的图片：" + bw + "," + bh + "," + mmRatio);

        if (mmRatio < 0) {
            mmRatio = 1;
        }

        // Only images larger than 1.2 times the label are scaled, by 1.2 / mmRatio, so the
        // limiting side ends at 1.2 times the label. For example, a ratio of 3 gives a factor of
        // 0.4.
        if (mmRatio > 1.2) {
            bitmap = BitmapUtils.scale(bitmap, 1.2f / mmRatio);
        }
        Logger.logPlain("缩放为：" + bitmap.getWidth() + "," + bitmap.getHeight());
        return bitmap;
    }

    /**
     * 按新的宽高调整元素尺寸.
     */
    @Override
    public void setSize(float breadth, float height) {
        // The differences are converted to screen units because nudge takes screen deltas and
        // converts them back; for a vertical element they are passed swapped.
        float ddx = toScreen(breadth - this.breadth);
        float ddy = toScreen(height - this.height);
        if (isVertical()) {
            nudge(ddy, ddx);
        } else {
            nudge(ddx, ddy);
        }
    }

    @Override
    public void buildBitmap() {

        workBitmap = null;

        // The image field is used first, then a file path in displayText, then imageUrl; if none
        // yields a bitmap, a sample bitmap is used.
        if (image == null) {
            // 从显示文本或图片地址载入
            if (!TextUtils.isEmpty(this.displayText)) {
                workBitmap = BitmapUtils.decodeFile(this.displayText);
            } else if (!TextUtils.isEmpty(this.imageUrl)) {
                workBitmap = BitmapUtils.decodeFile(this.imageUrl);
            }
        } else {
            workBitmap = image;
        }

        if (workBitmap == null) {
            workBitmap = BitmapUtils.createSample();
        }

        // 应用图片处理
        Bitmap filtered = applyFilter(workBitmap, imageFilter);

        int bw = filtered.getWidth();
        int bh = filtered.getHeight();

        Rect srcRect = new Rect(0, 0, bw, bh);

        // Runs after workBitmap is set, so the size it fixes follows the bitmap being drawn; the
        // pixel size below uses the adjusted breadth and height.
        adjustProportion();

        float pw = ScreenUtil.mmToPxRef(this.breadth);
        float ph = ScreenUtil.mmToPxRef(this.height);

        int cw = (int) pw;
        int ch = (int) ph;

        // If createBitmap throws, a 10 × 10 bitmap takes its place, so drawing and the later steps
        // still run.
        try {
            this.sourceBitmap = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            Logger.logVerbose(ImageElement.class.getName(), "图片溢出：" + pw + "," + ph);
            Bitmap badBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            this.sourceBitmap = badBitmap;
        }

        Rect dstRect = new Rect(0, 0, cw, ch);
        Canvas canvas = new Canvas(this.sourceBitmap);
        // The filtered image is stretched to fill the whole target, so with keepProportion off it
        // takes the element's shape.
        canvas.drawBitmap(filtered, srcRect, dstRect, null);

        // 旋转和镜像
        this.renderedBitmap = BitmapUtils.rotate(sourceBitmap, rotation);
        if (this.mirror != 0) {
            this.renderedBitmap = BitmapUtils.flipByFlags(this.renderedBitmap, this.mirror);
        }

        super.buildBitmap();
    }

    /**
     * 保持比例时按图片宽高比同时调整长宽.
     */
    @Override
    public void nudge(float dLength, float dBreadth) {
        dLength = toDesignUnits(dLength);
        dBreadth = toDesignUnits(dBreadth);

        if (this.keepProportion) {

            // Starts from the on-screen height/width ratio. Once a bitmap is present, its
            // width/height replaces that ratio, inverted for a vertical element.
            float ratio = getScreenHeight() / getScreenWidth();

            if (this.workBitmap != null) {
                int bw = this.workBitmap.getWidth();
                int bh = this.workBitmap.getHeight();
                if (bw != 0 && bh != 0) {
                    ratio = ((float) bw) / ((float) bh);
                    if (this.isVertical()) {
                        ratio = 1.0f / ratio;
                    }
                }
            }

            // A zero dLength means the breadth delta drives the change; otherwise dBreadth is
            // recomputed from dLength. For example, ratio 2 with dLength 4 gives dBreadth 2.
            if (dLength == 0) {
                dLength = dBreadth * ratio;
            } else {
                dBreadth = dLength / ratio;
            }
        }

        extendLength(dLength);
        extendBreadth(dBreadth);

        adjustProportion();
    }
}
// end class
