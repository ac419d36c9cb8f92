/*
 * Stretches the held bitmap, image, over a bitmap the size of the element, rotates it and then
 * calls the base build step. Resizing adds the deltas directly to breadth and height.
 */
package app.element;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import app.util.BitmapUtils;
import app.zennovan.XmlFieldAlias;

public class FreeDrawElement extends PrintElement {

    @XmlFieldAlias(name = "image", type = "IMAGE")
    public Bitmap image;

    public FreeDrawElement(Label label) {
        super(label, ElementType2.FREEDRAW, "", 0, 0, 1, 1, 1);
    }

    public FreeDrawElement(Label label, float left, float top, float breadth, float height, float scale) {
        super(label, ElementType2.FREEDRAW, "", left, top, breadth, height, scale);
    }

    /**
     * 将图片绘制到元素尺寸的位图上.
     */
    @Override
    public void buildBitmap() {

        if (image == null)
            return;

        // The bitmap width is taken from getScreenHeight and the height from getScreenWidth; for a
        // vertical element the two are swapped.
        float w = this.getScreenHeight();
        float h = this.getScreenWidth();
        
        if(this.isVertical()){
            float temp = w;
            w = h;
            h = temp;
        }
                
        // Each side is truncated to whole pixels and kept at least 1, because Bitmap.createBitmap
        // rejects a width or height of zero.
        int x = (int) (w < 1 ? 1 : w);
        int y = (int) (h < 1 ? 1 : h);
        
        sourceBitmap = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_4444);
        Rect srcRect = new Rect(0, 0, image.getWidth(), image.getHeight());
        Rect dstRect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        Canvas canvas = new Canvas(sourceBitmap);
        canvas.drawBitmap(image, srcRect, dstRect, null);
        renderedBitmap = BitmapUtils.rotate(sourceBitmap, rotation);

        super.buildBitmap();
    }

    /**
     * @see app.element.PrintElement#nudge(float, float)
     */
    @Override
    public void nudge(float dLength, float dBreadth) {
        // Deltas are added as given, with no unit conversion and no minimum size; a vertical
        // element takes dLength on height instead of breadth.
        if (!isVertical()) {
            breadth = breadth + dLength;
            height = height + dBreadth;
        } else {
            breadth = breadth + dBreadth;
            height = height + dLength;
        }
    }
}
// end class
