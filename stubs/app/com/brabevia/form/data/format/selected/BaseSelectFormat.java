// Stand-in for the SmartTable table library (not served by the registry; the app carries it under com.brabevia.form): fills the selected cell.
package com.brabevia.form.data.format.selected;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BaseSelectFormat {
    public void draw(Canvas canvas, Rect rect, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x5533B5E5);
        canvas.drawRect(rect, paint);
    }
}
