/*
 * Draws the element's text once, in black and centred, on a transparent bitmap; empty text leaves
 * the bitmap blank but still transformed.
 */
package app.text.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

/**
 * 对象：透明底上居中画出对象的文字
 */
public class ObjectRenderer extends CodeImageBase {

	public ObjectRenderer(float width, float height, int orientation, int rotation, float dpi, String text) {
		super(width, height, orientation, rotation, dpi);
		this.content = text;
	}

	public Bitmap render() {
		bitmap = Bitmap.createBitmap(Math.max(1, (int) width), Math.max(1, (int) height), Bitmap.Config.ARGB_8888);
		if (!TextUtils.isEmpty(content)) {
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLACK);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(height * 0.8f);
			// 太长时按宽度缩小字号
			float w = paint.measureText(content);
			// For example, height 40 gives size 32; if the text then measures 200 px in a 100 px
			// box, the size drops to 16.
			if (w > width) paint.setTextSize(paint.getTextSize() * width / w);
			Paint.FontMetrics fm = paint.getFontMetrics();
			// fm.top is negative, so this baseline centres the glyph box vertically.
			canvas.drawText(content, width / 2, (height - fm.bottom - fm.top) / 2, paint);
		}
		applyTransform();
		return bitmap;
	}
}
