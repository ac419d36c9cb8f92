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
}
