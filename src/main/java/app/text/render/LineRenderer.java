/*
 * Draws one black line shape into a fresh ARGB bitmap sized to the element: straight, diagonal,
 * wave or sine, chosen by lineType, and dashed when lineFormat is non-zero. The constructor
 * converts the stroke width to pixels once. render creates the bitmap, draws on it and then calls
 * the base applyTransform.
 */
package app.text.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import app.screen.ScreenUtil;

/**
 * 线条：0 直线，1 斜线，2 波浪线，3 正弦线；lineFormat 非0时按 lineStyle（"实长,间隔"，毫米）画虚线
 */
public class LineRenderer extends CodeImageBase {
	private final float strokeWidth;
	private final int lineType;
	private final int lineFormat;
	private final String lineStyle;
	private final float waveSize;

	public LineRenderer(float width, float height, int orientation, int rotation, float dpi,
						float strokeWidth, int lineType, int lineFormat, String lineStyle, float waveSize) {
		super(width, height, orientation, rotation, dpi);
		// Stroke width arrives in millimetres and is kept in px, never below 1.
		this.strokeWidth = Math.max(1, ScreenUtil.mmToPxRef(strokeWidth));
		this.lineType = lineType;
		this.lineFormat = lineFormat;
		this.lineStyle = lineStyle;
		this.waveSize = waveSize;
	}

	public Bitmap render() {
		bitmap = Bitmap.createBitmap(Math.max(1, (int) width), Math.max(1, (int) height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(strokeWidth);
		p.setColor(Color.BLACK);
		if (lineFormat != 0 && lineStyle != null) {
			try {
				String[] parts = lineStyle.split(",");
				// A single value is repeated so dash and gap match; for example, "2" gives [2,2]
				// mm. A parse failure, or an interval array that DashPathEffect rejects, is
				// swallowed and the line stays solid.
				float[] intervals = new float[parts.length < 2 ? 2 : parts.length];
				for (int i = 0; i < intervals.length; i++) {
					intervals[i] = Math.max(1, ScreenUtil.mmToPxRef(Float.parseFloat(parts[i % parts.length])));
				}
				p.setPathEffect(new DashPathEffect(intervals, 0));
			} catch (Exception ignored) {
			}
		}
		float mid = height / 2;
		switch (lineType) {
			case 1: // 斜线
				canvas.drawLine(0, 0, width, height, p);
				break;
			case 2: { // 波浪线：每个波长 waveSize 毫米
				float waveLen = Math.max(2, ScreenUtil.mmToPxRef(waveSize <= 0 ? 2 : waveSize));
				// The amplitude leaves room for the stroke. For example, height 20 with a 2 px
				// stroke gives mid 10 and amp 8.
				float amp = Math.max(1, mid - strokeWidth);
				Path path = new Path();
				path.moveTo(0, mid);
				boolean up = true;
				for (float x = 0; x < width; x += waveLen / 2, up = !up) {
					// Each half wavelength is one quadratic arc. A quadratic Bézier reaches half
					// of its control point's offset, so a control point at twice the amplitude
					// makes the arc peak exactly amp away from mid.
					path.quadTo(x + waveLen / 4, up ? mid - 2 * amp : mid + 2 * amp, x + waveLen / 2, mid);
				}
				canvas.drawPath(path, p);
				break;
			}
			case 3: { // 正弦线
				float waveLen = Math.max(2, ScreenUtil.mmToPxRef(waveSize <= 0 ? 2 : waveSize));
				float amp = Math.max(1, mid - strokeWidth);
				Path path = new Path();
				path.moveTo(0, mid);
				for (int x = 1; x <= (int) width; x++) {
					path.lineTo(x, (float) (mid - amp * Math.sin(x / waveLen * 2 * Math.PI)));
				}
				canvas.drawPath(path, p);
				break;
			}
			default: // 直线
				canvas.drawLine(0, mid, width, mid, p);
				break;
		}
		applyTransform();
		return bitmap;
	}
}
