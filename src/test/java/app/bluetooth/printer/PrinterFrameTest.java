package app.bluetooth.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterFrameTest {

    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    /** T10 frames: header, variable-length values, inverted-sum checksum; a reply parses back. */
    @Test
    public void buildsAndParsesT10Frames() {
        // 300 = 0x12C takes the two-byte form C1 2C; ~(0x26 + 0x02 + 0xC1 + 0x2C) & 0xFF = 0xEA
        assertArrayEquals(b(0xAA, 0x26, 0x02, 0xC1, 0x2C, 0xEA),
                PacketWriter.DataPackage.create(new int[]{300}, (byte) 0x26, null).toBytes());
        byte[] reply = b(0xBB, 0x70, 0x01, 0x22, 0x6C);
        PacketWriter.DataPackage p = PacketWriter.DataPackage.parse(reply, reply.length);
        assertEquals(0x70, p.cmd);
        assertEquals(0x22, p.data[0]);
        reply[4] = 0;
        assertEquals(null, PacketWriter.DataPackage.parse(reply, reply.length));
    }

    /** A T10 reply value is read from the payload only: past its end, or with no payload, the default comes back. */
    @Test
    public void readsT10ValuesWithinThePayloadOnly() {
        PacketWriter.DataPackage one = PacketWriter.DataPackage.create(new int[]{5}, (byte) 0x70, null);
        assertEquals(5, one.readLength(new app.util.HexUtils(0), (short) -1));
        assertEquals(-1, one.readLength(new app.util.HexUtils(1), (short) -1));
        assertEquals(-1, PacketWriter.DataPackage.create(null, (byte) 0x70, null).readLength(new app.util.HexUtils(0), (short) -1));
    }

    /** T10 page: rows are packed MSB first, repeated rows are sent once with their count, blank rows as 0x22. */
    @Test
    public void packsT10PageRows() {
        Bitmap bmp = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        for (int y = 0; y < 2; y++) bmp.setPixel(9, y, Color.BLACK);
        List cmds = new PrintTask(bmp, -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, -1).buildCommands(384, 8);
        PacketWriter.DataPackage row = (PacketWriter.DataPackage) cmds.get(4);
        assertEquals(0x21, row.cmd);
        assertArrayEquals(b(1, 1, 0x40), row.data);                    // repeat 1, one leading zero byte, 0x40
        PacketWriter.DataPackage blank = (PacketWriter.DataPackage) cmds.get(5);
        assertEquals(0x22, blank.cmd);
        assertArrayEquals(b(1), blank.data);
        assertEquals(0x28, ((PacketWriter.DataPackage) cmds.get(cmds.size() - 1)).cmd);
    }

    /** T20 rows: raster rows keep leading bytes and drop trailing ones; run-length rows end in 0. */
    @Test
    public void packsT20Rows() {
        Bitmap bmp = Bitmap.createBitmap(32, 1, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        for (int x = 8; x < 24; x++) bmp.setPixel(x, 0, Color.BLACK);
        assertArrayEquals(b(0x16, 3, 0x00, 0xFF, 0xFF), PrintTask2.encodeRasterRow(bmp, 0));
        assertArrayEquals(b(0x18, 0x04, 0x00, 0xFF, 0xFF, 0x00, 0x00), PrintTask2.encodeRunLength(bmp, 0));
    }

    /** T20 rows: a width that is no multiple of 8 keeps its right edge in a last, partly filled byte. */
    @Test
    public void keepsRightEdgeOfT20Rows() {
        Bitmap bmp = Bitmap.createBitmap(12, 1, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLACK);
        assertArrayEquals(b(0x16, 2, 0xFF, 0xF0), PrintTask2.encodeRasterRow(bmp, 0));
    }
}
