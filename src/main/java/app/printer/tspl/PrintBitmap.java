/*
 * Data holder pairing a bitmap with byte-array rows and a dirty flag.
 */
package app.printer.tspl;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class PrintBitmap
{

    public List<byte[]> rows = new ArrayList<byte[]>();
    public Bitmap bitmap;
    public boolean dirty;
}
