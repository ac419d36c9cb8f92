/*
 * Tests the T10 wire format. It covers T10DataPackage framing with a length field and an
 * inverted-sum check byte, and EBV reading in both DataPackage and T10DataPackage. It also covers
 * TaskDataT10 page frames, which a small decoder here turns back into bitmap rows. Frames the host
 * sends start with 0xAA, while unpack reads frames that start with 0xBB, so reply() swaps the
 * start byte before decoding.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.brabevia.kmlib.kmcommon.common.KMInteger;
import com.brabevia.kmlib.kmprintAsync.DataPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class T10FrameTest {

    @Test
    public void framesCarryLengthDataAndInvertedSum() {
        byte[] small = new T10Package.T10DataPackage((byte) 0x43, 1, new byte[]{5}).pack();
        // The frame is the start byte, command 0x43, length 1, data 5, then a check byte. The
        // check byte is the bitwise NOT of 0x43 + 1 + 5 = 0x49.
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x43, 1, 5, (byte) ~(0x43 + 1 + 5)}, small);
        // 200 data bytes need the two-byte length 0xC0 0xC8
        byte[] big = new T10Package.T10DataPackage((byte) 0x21, 200, new byte[200]).pack();
        // 200 is 0xC8, and 0xC0 marks the two-byte length form, as in the ebv helper. The frame is
        // 1 start + 1 command + 2 length + 200 data + 1 check = 205 bytes.
        assertEquals((byte) 0xC0, big[2]);
        assertEquals((byte) 0xC8, big[3]);
        assertEquals(205, big.length);

        byte[] reply = {(byte) 0xBB, 0x70, 1, 35, 0};
        // calCRC over the three bytes after the start byte (command, length and data) fills in the
        // check byte.
        reply[4] = BluetoothUtil.calCRC(reply, 1, 3);
        T10Package.T10DataPackage p = T10Package.T10DataPackage.unpack(reply, reply.length);
        assertNotNull(p);
        assertEquals(35, p.mData[0]);
        reply[3] = 36;   // a changed data byte no longer matches the sum
        assertNull(T10Package.T10DataPackage.unpack(reply, reply.length));
    }

    /** A value from 0x40 to 0xBF is one EBV byte, as pushEBV writes it; the next byte is read apart. */
    @Test
    public void oneByteEbvLeavesTheNextByte() {
        byte[] d = {(byte) 0x80, 5};
        KMInteger at = new KMInteger(0);
        DataPackage p = new DataPackage((byte) 0x77, d);
        // The KMInteger cursor is shared between calls. 0x80 is below 0xC0, so it takes a single
        // byte, and the second call reads 5 from the next position.
        assertEquals(0x80, p.popEBV(at, (short) -1));
        assertEquals(5, p.popEBV(at, (short) -1));
        at = new KMInteger(0);
        T10Package.T10DataPackage t = new T10Package.T10DataPackage((byte) 0x77, 2, d);
        assertEquals(0x80, t.popEBV(at, (short) -1));
        assertEquals(5, t.popEBV(at, (short) -1));
    }

    /** The page frames, decoded as a printer does, give back every row of the bitmap. */
    @Test
    public void pageFramesRebuildTheRows() {
        Bitmap bmp = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        new Canvas(bmp).drawRect(20, 10, 70, 30, black);   // rows 10..29 equal, 30..59 blank
        new Canvas(bmp).drawRect(90, 40, 100, 41, black);

        TaskDataT10 task = new TaskDataT10(bmp, 5, 2, 1, 2, -1, -1, -1, -1, 0, 1, -1);
        List<T10Package.T10DataPackage> frames = task.buildPageData(384, 24);
        List<byte[]> rows = new ArrayList<>();
        int width = 0;
        for (T10Package.T10DataPackage f : frames) {
            byte[] wire = f.pack();
            T10Package.T10DataPackage d = T10Package.T10DataPackage.unpack(reply(wire), wire.length);
            // The width frame, command 0x27, gives the bytes per row: 100 pixels round up to 13
            // bytes.
            if (d.mCMD == 0x27) width = d.mData[0];
            // Commands 0x21 and 0x22 begin with an EBV repeat count, and each frame stands for rep
            // + 1 identical rows. 0x21 then holds an EBV start byte and the row bytes from there
            // on, while 0x22 leaves the row all zero.
            if (d.mCMD == 0x21 || d.mCMD == 0x22) {
                int[] rep = ebv(d.mData, 0);
                byte[] row = new byte[width];
                if (d.mCMD == 0x21) {
                    int[] start = ebv(d.mData, rep[1]);
                    // Bytes before the start offset stay zero, so leading blank bytes are never
                    // sent.
                    System.arraycopy(d.mData, start[1], row, start[0], d.mLen - start[1]);
                }
                for (int i = 0; i <= rep[0]; i++) rows.add(row);
            }
        }
        assertEquals(13, width);
        assertEquals(60, rows.size());
        for (int y = 0; y < 60; y++)
            for (int x = 0; x < 100; x++) {
                // Row bytes are most significant bit first: pixel x is bit 0x80 >> (x % 8) of byte
                // x / 8. Ink must match a red channel value below 128.
                boolean ink = (rows.get(y)[x / 8] & (0x80 >> (x % 8))) != 0;
                assertEquals("(" + x + "," + y + ")", Color.red(bmp.getPixel(x, y)) < 128, ink);
            }
    }

    // Turns a host frame into the printer's form (0xBB start) so unpack reads it back.
    private static byte[] reply(byte[] wire) {
        byte[] b = wire.clone();
        b[0] = (byte) 0xBB;
        return b;
    }

    private static int[] ebv(byte[] d, int pos) {
        int b = d[pos] & 0xff;
        // If the first byte is 0xC0 or higher, its low 6 bits are the high byte of a 14-bit value,
        // so 0xC0 0xC8 gives 200. Any lower byte is the value itself. The helper returns the value
        // and the position after it.
        if (b >= 0xC0) return new int[]{((b & 0x3F) << 8) | (d[pos + 1] & 0xff), pos + 2};
        return new int[]{b, pos + 1};
    }
}
