package app.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

/**
 * EAN-13 条码图：条下按 1+6+6 分组印数字，护线加长；可在上方印一行说明文字
 */
public class Ean13Generator {
	private String code = "";
	private String title = "";
	private int gap = 3;
	private int textHeight = 20;

	public void setData(String code, String title, int gap, int textHeight) {
		this.code = code == null ? "" : code.trim();
		this.title = title == null ? "" : title;
		this.gap = gap;
		this.textHeight = textHeight;
	}

	/**
	 * 编码失败时返回null
	 */
	public Bitmap createBitmap(int width, int height) {
		BitMatrix m;
		try {
			m = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 0, 0);
		} catch (Exception e) {
			return null;
		}
		String digits = code.length() == 12 ? code + checkDigit(code) : code;
		int modules = m.getWidth();
		// 左侧留出一个数字的宽度给首位数字
		float unit = width / (float) (modules + 7);
		float left = unit * 7;
		int titleH = title.isEmpty() ? 0 : textHeight + gap;
		int barBottom = height - textHeight - gap;
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(textHeight);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int x = 0; x < modules; x++) {
			if (!m.get(x, 0)) continue;
			// 起始、中间、结束护线向下延长
			boolean guard = x < 3 || (x >= 45 && x < 50) || x >= modules - 3;
			canvas.drawRect(left + x * unit, titleH, left + (x + 1) * unit, guard ? barBottom + textHeight / 2f : barBottom, paint);
		}
		if (titleH > 0) canvas.drawText(title, width / 2f, textHeight, paint);
		float base = height - gap / 2f;
		if (digits.length() == 13) {
			canvas.drawText(digits.substring(0, 1), unit * 3.5f, base, paint);
			for (int i = 0; i < 6; i++) {
				canvas.drawText(digits.substring(1 + i, 2 + i), left + (3 + i * 7 + 3.5f) * unit, base, paint);
				canvas.drawText(digits.substring(7 + i, 8 + i), left + (50 + i * 7 + 3.5f) * unit, base, paint);
			}
		}
		return bmp;
	}

	private static int checkDigit(String s) {
		int sum = 0;
		for (int i = 0; i < 12; i++) sum += (s.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
		return (10 - sum % 10) % 10;
	}
}
