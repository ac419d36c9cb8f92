/*
 * Renders a label table into an ARGB bitmap. It draws the outer frame, then walks the grid row by
 * row. For each cell returned by cells, it lays out the label element that cell references, copies
 * the element's bitmap in, and draws the cell's inner bottom and right borders. Before build runs,
 * rowsizes, colsizes, cells and m_lb must be set, and the size lists must hold at least rowcount
 * and colcount entries. Cell positions and sizes come from KMCellBody in millimetres and are
 * converted to print pixels here.
 */
package com.brabevia.kmlib.kmcommon.draws;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementText;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.KMCellArray;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.KMCellBody;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel;

import java.util.List;

public class DrawsTable extends DrawsFont {

    /**
     * Label model searched by each cell's elementId to find the element drawn inside that cell.
     */
    public ModelLabel m_lb;

    public List<Float> rowsizes;
    public List<Float> colsizes;
    public KMCellArray cells;
    /**
     * Border widths in print pixels, computed in build from strokeOuter and strokeInner; drawCell
     * reads mmStrokeInner, so it depends on build having set it first.
     */
    private float mmStrokeOuter, mmStrokeInner;

    public int rowcount = 3;
    public int colcount = 3;
    public float strokeInner = 0.5f;
    public float strokeOuter = 0.5f;
    /**
     * Half a millimetre in print pixels, set in build; it is taken off each cell's size to leave
     * padding around the element.
     */
    private float margin;

    public DrawsTable(float w, float h, int angle, float scale) {
        super(w, h, angle, scale);
    }

    @Override
    public Bitmap build() {

        Clog.v("画表元素:(" + width + "," + height + "," + rotation + "):" + colsizes.toString() + "," + rowsizes.toString() + "," + KMTask.startClock());
        margin = UnitConvert.mm2PrintPX(0.5f);
        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        mmStrokeOuter = UnitConvert.mm2PrintPX(strokeOuter);
        mmStrokeInner = UnitConvert.mm2PrintPX(strokeInner);
        if (mmStrokeOuter > 0) {
            //画外框
            paint.setStrokeWidth(mmStrokeOuter);
            // Insetting by half the stroke keeps the whole frame inside the bitmap.
            canvas.drawRect(new RectF(mmStrokeOuter / 2, mmStrokeOuter / 2, width - mmStrokeOuter / 2, height - mmStrokeOuter / 2), paint);

        }
        // Cell borders are drawn with drawLine, which ignores the paint style, so switching to
        // FILL leaves them stroked.
        paint.setStyle(Paint.Style.FILL);
        KMCellBody body = null;
        // One inner stroke width is shared by every border line drawn in drawCell.
        paint.setStrokeWidth(mmStrokeInner);
        for (int i = 0; i < rowcount; i++) {
            UnitConvert.mm2PrintPX(rowsizes.get(i).floatValue());
            // a drawn cell skips the columns it spans
            for (int j = 0; j < colcount; j += ((body != null) ? (body.colSpan) : 1)) {
                UnitConvert.mm2PrintPX(colsizes.get(j).floatValue());
                // Lookup takes the column first, then the row; a null result draws nothing and
                // advances by one column.
                body = cells.getCellAt(j, i);
                if (body != null) {
                    drawCell(canvas, body, j, i, paint);
                }
            }
        }
        Clog.v("画表完成：" + KMTask.endClock());
        return bitmap;
    }

    /**
     * draw Single Cell
     */
    private float drawCell(Canvas canvas, KMCellBody cell, int col, int row, Paint gc_black) {

        // cell.colSpan and cell.rowSpan act as the column and row span of this cell in the edge checks below.
        PointF psize = cell.calcCellSize(col, row, colsizes, rowsizes, strokeInner);
        //单元格坐标
        float px = cell.CellPosX(colsizes, rowsizes, strokeOuter, strokeInner);
        float py = cell.CellPosY(colsizes, rowsizes, strokeOuter, strokeInner);
        float pxX = UnitConvert.mm2PrintPX(px);
        float pxY = UnitConvert.mm2PrintPX(py);

        float pszX = UnitConvert.mm2PrintPX(psize.x);
        float pszY = UnitConvert.mm2PrintPX(psize.y);
        // Each cell gets at least 10 px per side, so a tiny or zero-size cell still leaves a
        // drawable area.
        if (pszX < 10) pszX = 10;
        if (pszY < 10) pszY = 10;
        //draw Element
        if (!TextUtils.isEmpty(cell.elementId)) {
            ElementBase eb = m_lb.findBElement(cell.elementId);
            if (eb != null) {
                // The element is moved to the origin, resized to the cell interior in millimetres
                // and set to scale 1 before buildBitmap regenerates its bitmaps; this changes the
                // element object held by the label model.
                eb.ElementLeft = 0;
                eb.ElementTop = 0;
                eb.ElementWidth = UnitConvert.PrintPX2mm(pszX - margin);
                eb.ElementHeight = UnitConvert.PrintPX2mm(pszY - margin);
                eb.scale = 1;
                eb.buildBitmap();
                if (eb.type == ElementBase.ELEMENTTYPE.TEXT) {
                    Clog.v("画单元(" + col + "," + row + "),坐标(" + px + "," + py + "),尺寸(" + pszX + "," + pszY + ")-->" + cell.colSpan + "," + cell.rowSpan + "-->" + eb.type + ":" + eb.content + "-->" + eb.normalBmp.getWidth() + "," + eb.normalBmp.getHeight() + "-->" + ((ElementText) eb).fontSize);
                }
                float sideSpan = margin / 2;
                Rect src, desc;

                if (eb.type == ElementBase.ELEMENTTYPE.BARCODE2D) {
                    int w = eb.rotatedBmp.getWidth();
                    int h = eb.rotatedBmp.getHeight();
                    // 2D barcodes are centred without scaling; e.g. a 100 px cell with 12 px
                    // margin and a 60 px bitmap gives an offset of (100-12-60)/2 = 14.
                    int offsetx = (int) (pszX - margin - w) / 2;
                    int offsety = (int) (pszY - margin - h) / 2;
                    canvas.drawBitmap(eb.rotatedBmp, (int) (pxX + sideSpan + offsetx), (int) (pxY + sideSpan + offsety), null);
                } else {
                    // Other elements take a source area of the cell interior's size and scale it
                    // into the cell padded by half the margin on each side.
                    src = new Rect(0, 0, (int) (pszX - margin), (int) (pszY - margin));
                    desc = new Rect((int) (pxX + sideSpan), (int) (pxY + sideSpan), (int) (pxX + pszX - sideSpan), (int) (pxY + pszY - sideSpan));
                    canvas.drawBitmap(eb.rotatedBmp, src, desc, null);
                }
            }
        }

        // Half the inner stroke, rounded up, puts border lines just outside the cell box so they
        // do not cover its content.
        int strokeInnerOffset= (int) (Math.ceil(mmStrokeInner / 2));
        //draw edge
        if (mmStrokeInner > 0) {
            // A bottom border is drawn only when the cell ends above the last row, since the outer
            // frame covers the final edge. When a column lies to the right, the border is extended
            // by the offset to meet the vertical line.
            if (cell.rowSpan + row < rowcount) {
                float lx = pxX + pszX + ((col + cell.colSpan < colcount) ? strokeInnerOffset : 0);
                float ly = pxY + pszY + strokeInnerOffset;
                canvas.drawLine(pxX, ly, lx, ly, gc_black);
            }
            // A right border is drawn only when the cell ends before the last column.
            if (cell.colSpan + col < colcount) {
                float lx = pxX + pszX + strokeInnerOffset;
                float ly = pszY + pxY + ((col + cell.colSpan < colcount) ? mmStrokeInner : 0);
                canvas.drawLine(lx, pxY, lx, ly, gc_black);
            }
        }
        // Returns the cell width in pixels after the 10 px minimum is applied.
        return pszX;

    }

}
