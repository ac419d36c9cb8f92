package com.brabevia.kmlib.kmcommon.common;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KMBitmapTest {

    /** A blue pixel beside black ones gives a gradient above 255; the channel stays pure blue. */
    @Test
    public void neonEdgeKeepsItsColour() {
        Bitmap src = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.BLACK);
        src.setPixel(0, 0, Color.BLUE);
        assertEquals(Color.BLUE, KMBitmap.toNeonBmp(src).getPixel(0, 0));
    }

    /** A lone black dot on white is cleaned away; a bar two pixels thick stays black. */
    @Test
    public void cleanLinesRemovesALoneDot() throws Exception {
        Bitmap src = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.WHITE);
        src.setPixel(2, 1, Color.BLACK);
        for (int x = 0; x < 6; x++) {
            src.setPixel(x, 3, Color.BLACK);
            src.setPixel(x, 4, Color.BLACK);
        }
        Bitmap out = KMBitmap.cleanLinesInImage(src);
        assertEquals(Color.WHITE, out.getPixel(2, 1));
        assertEquals(Color.BLACK, out.getPixel(2, 3));
    }
}
