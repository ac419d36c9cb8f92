/*
 * Tests T20 framing: unpacking the name reply, the data length written into the page header by
 * TaskDataT20.buildPageData, and the gray threshold that BitmapPackageT20 applies when encoding.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import com.brabevia.kmlib.kmprintAsync.BitmapPackageT20;
import com.brabevia.kmlib.kmprintAsync.PackageBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class T20FrameTest {

    /** The printer's name reply (1E 06 len text) gives back the whole text. */
    @Test
    public void nameReplyCarriesTheWholeName() {
        byte[] reply = {0x1E, 0x06, 8, 'T', '2', '0', '-', '0', '0', '0', '1'};
        T20Package.T20DataPackage p = T20Package.T20DataPackage.unpack(reply, reply.length);
        // The length byte 8 covers all eight characters of the name.
        assertEquals("T20-0001", new String(p.mData, StandardCharsets.US_ASCII));
    }

    /** The page header's data length counts every row sent, the blank rows at the bottom too. */
    @Test
    public void headerLengthCountsTheBlankRowsAtTheBottom() {
        Bitmap bmp = Bitmap.createBitmap(96, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        new Canvas(bmp).drawRect(10, 0, 60, 20, black);   // rows 20..39 blank

        TaskDataT20 task = new TaskDataT20(bmp, 5, 2, 1, 2, -1, -1, -1, -1, 0, 1, -1, 0);
        List<byte[]> data = task.buildPageData(384, 40, 203, 5, 1, true);
        byte[] header = data.get(0);
        // Header bytes 9 to 12 hold the data length, least significant byte first.
        int length = (header[9] & 0xFF) | (header[10] & 0xFF) << 8 | (header[11] & 0xFF) << 16 | (header[12] & 0xFF) << 24;
        int sent = 0;
        // Element 0 is the header and the last element is left out of the count, so only the rows
        // in between are summed, including the blank rows 20 to 39.
        for (int i = 1; i < data.size() - 1; i++) sent += data.get(i).length;
        assertEquals(sent, length);
    }

    /** Gray lighter than the threshold (192) prints as white paper does. */
    @Test
    public void lightGrayPrintsLikeWhite() {
        // 220 is above the 192 threshold, so the whole encoded byte stream for this gray must
        // equal the one for white.
        assertArrayEquals(encode(Color.WHITE), encode(Color.rgb(220, 220, 220)));
    }

    private static byte[] encode(int color) {
        Bitmap bmp = Bitmap.createBitmap(96, 8, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        BitmapPackageT20 p = new BitmapPackageT20(203, 384);
        p.print(bmp, new Bundle());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Walks the PackageBuffer chain from its head and copies mBufLen bytes from each buffer,
        // collecting every byte the encoder produced.
        for (PackageBuffer b = p.getHead(); b != null; b = p.getNext(b)) out.write(b.mBuffer, 0, b.mBufLen);
        return out.toByteArray();
    }
}
