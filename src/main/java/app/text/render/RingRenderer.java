/*
 * Lays the characters of the text, with newlines removed, one by one around the ellipse inscribed
 * in the bitmap, each rotated so its top faces outward. The font size is fontSize in mm unless
 * checkAdjust is set or that size is not positive; then it is derived from the arc length.
 */
package app.text.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.text.TextUtils;

import app.screen.ScreenUtil;

/**
 * 环形文字：沿内切于区域的椭圆，从起始角度到结束角度均匀排布各字（角度0为正上方，顺时针）
 */
public class RingRenderer extends TextImageBase {
	public int textMode;
	public int lineSpaceMode;
	public float lineSpace;
	public float sectionSpace;
	public boolean vertical;
	public boolean checkAdjust;
	public int angleStart = 0;
	public int angleEnd = 360;

	public RingRenderer(float width, float height, int orientation, int rotation, float dpi, String text) {
		super(width, height, orientation, rotation, dpi);
		setContent(text, 0, false);
	}

	public Bitmap render() {
		bitmap = Bitmap.createBitmap(Math.max(1, (int) width), Math.max(1, (int) height), Bitmap.Config.ARGB_8888);
		String text = content == null ? "" : content.replace("\n", "");
		if (!TextUtils.isEmpty(text)) {
			TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
			applyStyle(paint);
			if (antiAlias) paint.setStyle(android.graphics.Paint.Style.STROKE);
			float size = ScreenUtil.mmToPxRef(fontSize);
			float sweep = angleEnd - angleStart;
			// An end angle at or before the start wraps around; for example, 270 to 90 gives a
			// 180° sweep.
			if (sweep <= 0) sweep += 360;
			// 椭圆周长近似值，自动调整时字号按弧长平分
			float arcLen = (float) (Math.PI * (width + height) / 2 * sweep / 360);
			// For example, 10 characters on a full ring in a 100×100 area: arcLen ≈ 314, so size =
			// min(31.4, 25) = 25.
			if (checkAdjust || size <= 0) size = Math.min(arcLen / text.length(), Math.min(width, height) / 4);
			paint.setTextSize(size);
			paint.setTextAlign(android.graphics.Paint.Align.CENTER);
			// 字的中心沿椭圆排布，字头朝外
			float rx = width / 2 - size, ry = height / 2 - size;
			int n = text.length();
			Canvas canvas = new Canvas(bitmap);
			for (int i = 0; i < n; i++) {
				// On a full ring, glyphs sit at half-step offsets so the first and last do not
				// meet. On a partial arc, the first sits at the start and the last at the end, and
				// a single glyph sits at the middle.
				float a = sweep >= 360 ? angleStart + (i + 0.5f) * sweep / n
						: angleStart + (n > 1 ? i * sweep / (n - 1) : sweep / 2);
				double r = Math.toRadians(a);
				float x = width / 2 + (float) (rx * Math.sin(r));
				float y = height / 2 - (float) (ry * Math.cos(r));
				canvas.save();
				canvas.rotate(a, x, y);
				canvas.drawText(text.substring(i, i + 1), x, y + size / 3, paint);
				canvas.restore();
			}
		}
		applyTransform();
		return bitmap;
	}
}
