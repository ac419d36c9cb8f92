/*
 * Tests EAN13. checkDigit computes the thirteenth digit, and a code set with a wrong last digit is
 * drawn with the computed digit instead, which ZXing's EAN13Reader then reads back from the
 * pixels.
 */
package com.brabevia.kmlib.kmcommon.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.EAN13Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EAN13Test {

    @Test
    public void wrongCheckDigitIsRecomputedAndTheBarsReadBack() throws Exception {
        assertEquals(2, EAN13.checkDigit("690123456789"));

        EAN13 ean = new EAN13();
        // For these twelve digits the last digit 9 is wrong, so the drawn code carries 2 instead.
        ean.setData("6901234567899", "12", 20, 14);
        Bitmap bars = ean.getBitmap(400, 120);
        // The bars are drawn 20 pixels in on a white page 40 pixels wider, which gives the reader
        // a quiet zone on both sides.
        Bitmap page = Bitmap.createBitmap(bars.getWidth() + 40, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bars, 20, 0, null);
        int[] px = new int[page.getWidth() * page.getHeight()];
        page.getPixels(px, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(page.getWidth(), page.getHeight(), px)));

        assertEquals("6901234567892", new EAN13Reader().decode(image).getText());
    }
}
