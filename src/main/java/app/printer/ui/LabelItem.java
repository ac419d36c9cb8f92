package app.printer.ui;

import android.graphics.Bitmap;

/**
 * Plain mutable record of one label image with its row, sub-index and optional text, which starts
 * null.
 */
public class LabelItem {
    public Bitmap bitmap;
    public int row;
    public int subIndex;
    public String text;

    public LabelItem(Bitmap bitmap, int row, int subIndex) {
        this.row = row;
        this.subIndex = subIndex;
        this.bitmap = bitmap;
    }
}
