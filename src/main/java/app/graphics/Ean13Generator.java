/*
 * Exposes EAN13.getBitmap as createBitmap, drawing the barcode at the given width and height.
 */
package app.graphics;

import android.graphics.Bitmap;

import com.brabevia.kmlib.kmcommon.utils.EAN13;

/**
 * EAN-13 条码图（即 kmcommon.utils.EAN13）
 */
public class Ean13Generator extends EAN13 {
	public Bitmap createBitmap(int width, int height) {
		return getBitmap(width, height);
	}
}
