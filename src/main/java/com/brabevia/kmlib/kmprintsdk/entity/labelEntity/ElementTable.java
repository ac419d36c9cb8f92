/*
 * Models a label table as a grid of cells. Per-row and per-column sizes in millimetres, plus an
 * inner and an outer stroke width, define the geometry, and a cell array holds merged cells whose
 * bodies link by id to other elements of the owning label. Rendering hands this geometry to
 * DrawsTable, rotates the bitmap it builds, and draws the result at the element's print-pixel
 * position. Row and column edits keep the counts, size lists and cell array in step, then resize
 * the element through incSize, which rescales every size via setSize. Hit testing, selection
 * drawing and the cell position helpers all derive coordinates from the same sizes and strokes.
 * Preview and print evaluation visit the cells and evaluate the elements they reference.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.draws.DrawsTable;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.brabevia.kmlib.kmprintsdk.entity.DataRow;

import java.util.ArrayList;
import java.util.List;

public class ElementTable extends ElementFont {

    /**
     * rowcount and colcount must match rowsizes.size() and colsizes.size(), because setSize,
     * calcSize and the cell loops index the lists up to these counts.
     */
    @LabelAnnotation(name = "rowcount", def = "3", type = "Integer")
    public int rowcount = 3;

    @LabelAnnotation(name = "colcount", def = "3", type = "Integer")
    public int colcount = 3;

    /**
     * Interior height of each row, strokes excluded; index 0 is the top row.
     */
    @LabelAnnotation(name = "rowsizes", def = "0", type = "ListFloat")
    public List<Float> rowsizes;//已mm为单位

    @LabelAnnotation(name = "colsizes", def = "0", type = "ListFloat")
    public List<Float> colsizes;

    /**
     * Inner line between adjacent cells, counted (count - 1) times across a dimension;
     * strokeWidthOut is the border and is counted twice.
     */
    @LabelAnnotation(name = "strokeWidth", def = "0.5", type = "Float")
    public float strokeWidth = 0.5f;

    @LabelAnnotation(name = "strokeWidthOut", def = "0.5", type = "Float")
    public float strokeWidthOut = 0.5f;
    /**
     * Cell grid with merge spans; each body's elementId is resolved to a label element through
     * m_owner.findBElement.
     */
    @LabelAnnotation(name = "cells", type = "KMCellArray")
    public KMCellArray cells;
    public boolean opened = true;

    /**
     * The superclass gets a 15 by 9 mm box, and init then splits it into a 3 by 3 grid with a 0.3
     * outer and 0.15 inner stroke.
     */
    public ElementTable(ModelLabel o) {
        super(o, ElementBase.ELEMENTTYPE.TABLE, "", 0, 0, 15, 9, 1.0f);
        init(3, 3, 0, 0, 15, 9, 0.3f, 0.15f, 1f);
    }

    public ElementTable(ModelLabel o, int colcount, int rowcount, float x, float y, float w, float h, float strokeWidthOut, float strokeWidth, float scale) {
        super(o, ElementBase.ELEMENTTYPE.TABLE, "", x, y, w, h, scale);
        init(colcount, rowcount, x, y, w, h, strokeWidthOut, strokeWidth, scale);
    }

    /**
     * Counts of zero or less become 1, so the divisions below never divide by zero and every list
     * has at least one entry.
     */
    private void init(int colcount, int rowcount, float x, float y, float w, float h, float strokeWidthOut, float strokeWidth, float scale) {
        if (colcount <= 0) colcount = 1;
        if (rowcount <= 0) rowcount = 1;
        this.rowcount = rowcount;
        this.colcount = colcount;
        rowsizes = new ArrayList<Float>();
        colsizes = new ArrayList<Float>();
        this.strokeWidth = strokeWidth;
        this.strokeWidthOut = strokeWidthOut;

        // Every cell gets an equal share of the space left after the strokes, e.g. w=15, out 0.3,
        // in 0.15, 3 columns: (15 - 0.6 - 0.3) / 3 = 4.7 mm each.
        float cellw = (w - strokeWidthOut * 2 - (this.colcount - 1) * strokeWidth) / colcount;
        float cellh = (h - strokeWidthOut * 2 - (this.rowcount - 1) * strokeWidth) / rowcount;

        for (int i = 0; i < this.rowcount; i++) rowsizes.add(cellh);

        for (int i = 0; i < this.colcount; i++) colsizes.add(cellw);
        // Columns come first, matching the (x, y) order used by getCellAt.
        cells = new KMCellArray(colcount, rowcount);
    }

    @Override
    public void buildBitmap() {
        super.buildBitmap();
        // The size lists and cell array are handed over as references, so DrawsTable reads this
        // table's current geometry.
        DrawsTable drawsTable = new DrawsTable(ElementWidth, ElementHeight, Rotation, m_owner.PageDpi);
        drawsTable.m_lb = m_owner;
        drawsTable.strokeInner = this.strokeWidth;
        drawsTable.strokeOuter = this.strokeWidthOut;
        drawsTable.rowsizes = rowsizes;
        drawsTable.colsizes = colsizes;
        drawsTable.rowcount = rowcount;
        drawsTable.colcount = colcount;
        drawsTable.cells = cells;
        normalBmp = drawsTable.build();
        // normalBmp is the upright table; draw only uses the rotated copy.
        rotatedBmp = KMBitmap.bmpRotate(normalBmp, Rotation);
    }


    @Override
    public void draw(Canvas canvas) {

        // A pending resize or a missing bitmap first runs setSize with the current size, which
        // re-fits the row and column sizes to the element box, then rebuilds.
        if (rotatedBmp == null || isresize > 0) {
            setSize(ElementWidth, ElementHeight);
            buildBitmap();
        }
        int bw = rotatedBmp.getWidth();
        int bh = rotatedBmp.getHeight();
        // Element position is in mm and is converted to print pixels; source and destination have
        // the same size, so the bitmap is drawn unscaled.
        int x = UnitConvert.mm2PrintPX(ElementLeft);
        int y = UnitConvert.mm2PrintPX(ElementTop);

        Rect rectsrc = new Rect(0, 0, bw, bh);
        RectF rectdst = new RectF(x, y, (x + bw), (y + bh));
        canvas.drawBitmap(rotatedBmp, rectsrc, rectdst, null);

        // Base-class drawing runs after the table bitmap, so anything it paints lies on top.
        super.draw(canvas);
    }

    /**
     * Names run row by row, column number first, both 1-based: a 2 by 2 table gives [1,1], [2,1],
     * [1,2], [2,2].
     */
    public List<String> getNameList() {
        List<String> list = new ArrayList<>();
        for (int r = 0; r < rowcount; r++) {
            for (int i = 0; i < colcount; i++) {
                list.add("单元格[" + (i + 1) + "," + (r + 1) + "]");
            }
        }
        return list;
    }

    @Override
    public void incSize(float incw, float inch) {
        //不可设置尺寸，只能用setsize修改,需要拉伸比例
        float w = RWidth() + incw;
        float h = RHeight() + inch;

        if (isVertical())
            setSize(ViewPx2MM(h), ViewPx2MM(w));
        else
            setSize(ViewPx2MM(w), ViewPx2MM(h));
    }

    @Override
    public void setSize(float w, float h) {
        Clog.v("********設置表尺寸：" + w + "," + h);
        // x0 and y0 track the narrowest column and the shortest row for the minimum-size check.
        float x0 = Integer.MAX_VALUE;
        float colsizeAll = 0;
        float y0 = Integer.MAX_VALUE;
        float rowsizeAll = 0;
        for (int i = 0; i < colcount; i++) {
            float cs = colsizes.get(i);
            colsizeAll += cs;
            if (cs < x0) x0 = cs;
        }

        for (int r = 0; r < rowcount; r++) {
            float cs = rowsizes.get(r);
            rowsizeAll += cs;
            if (cs < y0) y0 = cs;
        }

        float insize = (colcount - 1) * strokeWidth;
        float outsize = strokeWidthOut * 2;
        // One factor scales all columns so that their sum plus the strokes fills w, e.g. three 4.7
        // mm columns, in 0.15, out 0.3, w=30: modelw = 29.1, scaleW = 29.1 / 14.1 ≈ 2.064, each
        // column ≈ 9.70 mm.
        float modelw = w - insize - outsize;
        float scaleW = modelw / colsizeAll;
        float scaleH = (h - (rowcount - 1) * strokeWidth - outsize) / rowsizeAll;

        // The call is rejected if the narrowest column or shortest row would fall under 3 mm; both
        // checks happen before either list changes, so a rejected call leaves sizes and
        // ElementWidth/ElementHeight untouched.
        if (x0 * scaleW < 3) return;
        if (y0 * scaleH < 3) return;
        for (int i = 0; i < colcount; i++) {
            float cs = colsizes.get(i);
            colsizes.set(i, cs * scaleW);
        }
        for (int r = 0; r < rowcount; r++) {
            float cs = rowsizes.get(r);
            rowsizes.set(r, cs * scaleH);
        }
        Clog.v("调整表大小:(" + w + "," + h + "):" + colsizes.toString() + "," + rowsizes.toString());
        // The element size is stored only after both lists are rescaled.
        ElementWidth = w;
        ElementHeight = h;
    }

    public KMCellBody selectCell(float x, float y) {
        // x and y are view pixels; the offset from the element rect is turned into table
        // millimetres by dividing out the view scale.
        float toleft = x - RectLeft();
        float totop = y - RectTop();

        float toleft1 = UnitConvert.Px2MM(toleft) / scale;
        float totop1 = UnitConvert.Px2MM(totop) / scale;


        int d = 6;
        // Points within 6 view pixels of the element edge never select a cell.
        if (toleft < d || totop < d || toleft > RWidth() - d || totop > RHeight() - d) return null;
        KMCellBody body = null;

        // The rotation is undone so that the point is measured in the upright table: for 90 the x
        // offset is taken from the right edge and then swapped with y, for 180 both axes are
        // mirrored, and for 270 y is mirrored and then swapped.
        int r = UnitConvert.angle2rotation(Rotation);
        switch (r) {
            case 1://90
                toleft1 = UnitConvert.Px2MM(RWidth() / scale) - toleft1;
                float t = toleft1;
                toleft1 = totop1;
                totop1 = t;
                break;
            case 2://180
                toleft1 = UnitConvert.Px2MM(RWidth() / scale) - toleft1;
                totop1 = UnitConvert.Px2MM(RHeight() / scale) - totop1;
                break;
            case 3://270
                totop1 = UnitConvert.Px2MM(RHeight() / scale) - totop1;
                float tt = totop1;
                totop1 = toleft1;
                toleft1 = tt;
                break;
        }
        // Only header cells are tested, and calcCellSize uses the body's span, so a click anywhere
        // in a merged area returns its one body.
        for (int i = 0; i < rowcount; i++) {
            List<KMCell> line = cells.getRow(i);
            int num = line.size();

            for (int j = 0; j < num; j++) {
                KMCell cell = line.get(j);
                if (cell.isHeader() == false) continue;
                body = cell.body;
                if (body == null) continue;

                PointF cellPos = body.calcCellPos(colsizes, rowsizes, strokeWidthOut, strokeWidth);
                PointF cellSize = body.calcCellSize(j, i, colsizes, rowsizes, strokeWidth);

                // The point must lie one unit inside each cell edge, so clicks on or right beside
                // grid lines select nothing.
                if (toleft1 < cellPos.x + 1 || toleft1 >= cellPos.x + cellSize.x - 1) continue;
                if (totop1 < cellPos.y + 1 || totop1 >= cellPos.y + cellSize.y - 1) continue;
                return body;
            }
        }//end for
        return null;
    }

    /**
     * Both content and data of the linked element are set; cells without a body, without a link or
     * whose element is not found are ignored.
     */
    public void setCellContent(int x, int y, String str) {
        KMCellBody cb = cells.getCellOn(x, y);
        if (cb == null || cb.elementId == null) return;
        ElementBase e = m_owner.findBElement(cb.elementId);
        if (e == null) return;
        e.content = str;
        e.data = str;
    }

    public String CellContent(KMCellBody cell) {
        // Returns an empty string for a null cell, a missing link or an element that cannot be
        // found.
        if (cell == null || cell.elementId == null) return "";
        ElementBase e = m_owner.findBElement(cell.elementId);
        return e == null ? "" : e.content;
    }

    /***根据单元格计算坐标，单位像素*/
    public int CellPosX(KMCellBody cell) {
        // The offset is the outer stroke plus each preceding column and its inner stroke, e.g.
        // x=2, out 0.3, columns 4.7, in 0.15: 0.3 + 2 * 4.85 = 10.0 mm, then converted to view
        // pixels and truncated. The index is clamped to colcount so the loop stays inside
        // colsizes.
        float w = strokeWidthOut;
        int index = cell.x;
        if (index > colcount) index = colcount;
        for (int i = 0; i < index; i++) {
            w += colsizes.get(i) + strokeWidth;
        }
        return (int) MM2ViewPx(w);
    }

    public int CellPosY(KMCellBody cell) {
        // Same sum as CellPosX, over the rows above the cell.
        float w = strokeWidthOut;
        int index = cell.y;
        if (index > rowcount) index = rowcount;
        for (int i = 0; i < index; i++) {
            w += rowsizes.get(i) + strokeWidth;
        }
        return (int) MM2ViewPx(w);
    }

    /**
     * A row index or span reaching past rowsizes yields a fixed 5 pixels instead of a measured
     * height.
     */
    public int CellHeight(KMCellBody cell) {
        if (cell.y >= rowsizes.size()) {
            Clog.v("越界了");
            return 5;
        }
        float h = rowsizes.get(cell.y);
        // Spanned rows add the inner strokes between them, e.g. rowSpan 2 of 2.7 mm rows with in
        // 0.15: 2.7 + 0.15 + 2.7 = 5.55 mm.
        for (int i = 1; i < cell.rowSpan; i++) {
            int rr = cell.y + i;
            if (rr >= rowsizes.size()) return 5;
            h += strokeWidth + rowsizes.get(rr);
        }
        return (int) MM2ViewPx(h);
    }

    public int CellWidth(KMCellBody cell) {
        // cell.x + colSpan must not exceed colsizes.size(); otherwise List.get throws.
        float w = colsizes.get(cell.x);
        for (int i = 1; i < cell.colSpan; i++) {
            w += strokeWidth + colsizes.get(cell.x + i);
        }
        return (int) MM2ViewPx(w);
    }

    public void updateSelected() {

    }

    /**
     * Fills each selected cell in cyan, inset by 2 view pixels, mapped into the element's rotated
     * frame.
     */
    public void drawCellSelected(Canvas canvas) {
        Paint pp = new Paint();
        pp.setAntiAlias(true);
        pp.setColor(Color.CYAN);

        for (int r = 0; r < rowcount; r++) {
            for (int c = 0; c < colcount; c++) {
                KMCellBody cell = cells.getCellAt(c, r);
                if (cell == null || cell.selected == false) continue;

                float textw = 0;
                float texth = 0;
                float x0 = 0, y0 = 0, x1 = 0, y1 = 0;

                int rotation = UnitConvert.angle2rotation(Rotation);
                // Column and row offsets are mapped onto screen axes per rotation: for 90 the row
                // offset runs leftward from the right edge and the column offset runs downward, so
                // width and height also swap.
                switch (rotation) {
                    case 0:
                    default:
                        x0 = RectLeft() + CellPosX(cell) + 2;
                        y0 = RectTop() + CellPosY(cell) + 2;
                        textw = CellWidth(cell) - 2;
                        texth = CellHeight(cell) - 2;
                        break;
                    case 1:
                        x0 = RectLeft() + RWidth() - CellPosY(cell) - CellHeight(cell) + 2;
                        textw = CellHeight(cell) - 2;
                        y0 = RectTop() + CellPosX(cell) + 2;
                        texth = CellWidth(cell) - 2;
                        break;
                    case 2:
                        x0 = RectLeft() + RWidth() - CellPosX(cell) - CellWidth(cell) + 2;
                        textw = CellWidth(cell) - 2;
                        y0 = RectTop() + RHeight() - CellPosY(cell) - CellHeight(cell) + 2;
                        texth = CellHeight(cell) - 2;
                        break;
                    case 3:
                        x0 = RectLeft() + CellPosY(cell) + 2;
                        textw = CellHeight(cell) - 2;
                        y0 = RectTop() + RHeight() - CellPosX(cell) - CellWidth(cell) + 2;
                        texth = CellWidth(cell) - 2;
                        break;
                }

                // Coordinates are computed in view pixels and converted to print pixels with the
                // view scale before drawing.
                x0 = UnitConvert.PX2PrPX(x0, scale);
                y0 = UnitConvert.PX2PrPX(y0, scale);

                x1 = x0 + UnitConvert.PX2PrPX(textw, scale);
                y1 = y0 + UnitConvert.PX2PrPX(texth, scale);
                canvas.drawRect(x0, y0, x1, y1, pp);
            }
        }
    }

    /***********************************************************
     ************              修改表格                   ************
     ***********************************************************/
    public boolean insertRow(int row) {
        // Tables are limited to 10 rows. row must be a valid index, since its height is copied for
        // the new row, which is inserted before it.
        if (rowsizes.size() > 9) {
            KMToast.show("已有10行，不能再添加");
            return false;
        }
        float h = rowsizes.get(row);
        rowsizes.add(row, h);
        rowcount++;
        // List, count and cell array change before incSize, because setSize reads rowcount and
        // rowsizes.
        cells.incRow(row);
        // Growing the element by the copied height keeps setSize's row scale factor near 1, so
        // existing rows keep roughly their sizes.
        if (isVertical())
            incSize(MM2ViewPx(h), 0);
        else
            incSize(0, MM2ViewPx(h));
        return true;
    }

    /**
     * Appends after the last row the cell spans, e.g. y=1 with rowSpan 2 calls appendRow(2) and
     * the new row lands at index 3.
     */
    public boolean appendRow(int x, int y) {
        KMCellBody cellBody = cells.getCellAt(x, y);
        return appendRow(y + cellBody.rowSpan - 1);
    }

    public boolean appendRow(int row) {
        if (rowsizes.size() > 9) {
            KMToast.show("已有10行，不能再添加");
            return false;
        }
        float h = rowsizes.get(row);
        rowsizes.add(row + 1, h);
        rowcount++;
        cells.incRow(row + 1);
        if (isVertical())
            incSize(MM2ViewPx(h), 0);
        else
            incSize(0, MM2ViewPx(h));
        return true;
    }

    /**
     * The size list and count change only if cells.decRow reports success; otherwise nothing
     * changes and false is returned.
     */
    public boolean deleteRow(int row) {
        if (row < 0 || row >= rowsizes.size()) return false;
        if (rowsizes.size() <= 1) {
            KMToast.show("只有一行，不能再删除");
            return false;
        }
        if (cells.decRow(row)) {
            float h = rowsizes.get(row);
            rowsizes.remove(row);
            rowcount--;
            if (isVertical())
                incSize(-MM2ViewPx(h), 0);
            else
                incSize(0, -MM2ViewPx(h));
            return true;
        }
        return false;
    }

    /**
     * Column counterpart of insertRow; for a vertical table the added width goes to the on-screen
     * height.
     */
    public boolean insertCol(int col) {
        if (colsizes.size() > 9) {
            KMToast.show("已有10列，不能再添加");
            return false;
        }
        float w = colsizes.get(col);
        colsizes.add(col, w);
        colcount++;
        cells.incCol(col);
        if (isVertical())
            incSize(0, MM2ViewPx(w));
        else
            incSize(MM2ViewPx(w), 0);
        return true;
    }

    /**
     * Appends after the last column the cell spans, so a merged cell's columns stay adjacent.
     */
    public boolean appendCol(int x, int y) {
        KMCellBody cellBody = cells.getCellAt(x, y);
        return appendCol(x + cellBody.colSpan - 1);
    }

    public boolean appendCol(int col) {
        if (colsizes.size() > 9) {
            KMToast.show("已有10列，不能再添加");
            return false;
        }
        float w = colsizes.get(col);
        colsizes.add(col + 1, w);
        colcount++;
        cells.incCol(col + 1);
        if (isVertical())
            incSize(0, MM2ViewPx(w));
        else
            incSize(MM2ViewPx(w), 0);
        return true;
    }

    /**
     * Size changes follow only a successful cells.decCol, and the element then shrinks by the
     * removed column width.
     */
    public boolean deleteCol(int col) {
        if (col < 0 || col >= colsizes.size()) return false;
        if (colsizes.size() <= 1) {
            KMToast.show("只有一列，不能再删除");
            return false;
        }
        if (cells.decCol(col)) {
            float w = colsizes.get(col);
            colsizes.remove(col);
            colcount--;
            if (isVertical())
                incSize(0, -MM2ViewPx(w));
            else
                incSize(-MM2ViewPx(w), 0);
            return true;
        }
        return false;
    }

    /**
     * Returns grid indices, not pixels: left and top are the smallest selected header column and
     * row, right and bottom are the last column and row their spans cover, inclusive. With nothing
     * selected the result is (colcount, rowcount, 0, 0).
     */
    public Rect getSelectionRect() {
        int R = rowcount;
        int C = colcount;
        int ER = 0;
        int EC = 0;
        for (int r = 0; r < rowcount; r++) {
            List<KMCell> row = cells.getRow(r);
            for (int c = 0; c < colcount; c++) {
                KMCell cell = row.get(c);
                if (cell.isHeader() == false) continue;
                if (!cell.body.selected) continue;
                KMCellBody body = cell.body;
                if (C > c) C = c;
                if (R > r) R = r;
                // E.g. a selected header at column 1 with colSpan 2 makes EC at least 2.
                if (EC < c + body.colSpan - 1) EC = c + body.colSpan - 1;
                if (ER < r + body.rowSpan - 1) ER = r + body.rowSpan - 1;
            }
        }
        return new Rect(C, R, EC, ER);
    }

    /**
     * A merged cell counts once, through its header.
     */
    public int getSelectionNum() {
        int num = 0;
        for (int r = 0; r < rowcount; r++) {
            List<KMCell> row = cells.getRow(r);
            for (int c = 0; c < colcount; c++) {
                KMCell cell = row.get(c);
                if (cell.isHeader() == false) continue;
                if (!cell.body.selected) continue;
                num++;
            }
        }
        return num;
    }


    /**
     * Returns the element linked to the first selected header in row-major order, or null if
     * findBElement finds none.
     */
    public ElementBase firstSelectedCell() {
        for (int r = 0; r < rowcount; r++) {
            List<KMCell> row = cells.getRow(r);
            for (int c = 0; c < colcount; c++) {
                KMCell cell = row.get(c);
                if (cell.isHeader() == false) continue;
                if (!cell.body.selected) continue;
                KMCellBody body = cell.getCellBody();
                return m_owner.findBElement(body.elementId);
            }
        }
        return null;
    }


    public ElementBase joinCells(int curcol, int currow, int span_col, int span_row) {
        // Merging is delegated to the cell array, which receives this table; its returned element
        // is passed through.
        return cells.Join(this, curcol, currow, span_col, span_row);
    }

    /**
     * Rebuilds the element size from the row and column sizes: 2 * out + sum of sizes + (n - 1) *
     * in, e.g. three 2.7 mm rows, out 0.3, in 0.15: 0.3 + 3 * 2.85 + 0.15 = 9.0 mm.
     */
    public void calcSize() {
        float h = strokeWidthOut;
        for (int r = 0; r < rowcount; r++) {
            float hh = rowsizes.get(r);
            h += hh + strokeWidth;
        }
        ElementHeight = h + (strokeWidthOut - strokeWidth);

        float wi = strokeWidthOut;
        for (int i = 0; i < colcount; i++) {
            float ww = colsizes.get(i);
            wi += ww + strokeWidth;
        }
        ElementWidth = wi + (strokeWidthOut - strokeWidth);
    }

    @Override
    public ElementBase clone() {
        ElementTable e = null;
        e = (ElementTable) super.clone();
        // The size lists are copied into new lists so that editing the clone never changes this
        // table's sizes.
        e.rowsizes = new ArrayList<Float>();
        e.colsizes = new ArrayList<Float>();
        e.rowsizes.addAll(rowsizes);
        e.colsizes.addAll(colsizes);
        e.cells = new KMCellArray();
        try {
            // Cells are rebuilt with the clone as owner; on CloneNotSupportedException the stack
            // trace is printed and the clone keeps the newly created empty KMCellArray.
            e.cells.Nclone(e, this.cells);
        } catch (CloneNotSupportedException e1) {
            e1.printStackTrace();
        }

        return e;
    }

    public static ElementTable newTable(ModelLabel ml, int cols, int rows, int placeMode) {
        KMini mini = KMini.getInstance();
        // Stroke and cell defaults come from KMini settings, falling back to the literals given.
        float strokeOut = mini.getFloat("ELEMENTTABLE_STROKEOUT", 0.3f);
        float strokeIn = mini.getFloat("ELEMENTTABLE_STROKEIN", 0.3f);
        float cellWidth = mini.getFloat("ELEMENTTABLE_CELLWIDTH", 9.6f);
        float cellHeight = mini.getFloat("ELEMENTTABLE_CELLHEIGHT", 6.2f);
        // E.g. 3 columns with the defaults: 9.6 * 3 + 0.6 + 2 * 0.3 = 30.0 mm; init later divides
        // that back to 9.6 mm per column.
        float width = cellWidth * cols + strokeOut * 2 + (cols - 1) * strokeIn;
        float height = cellHeight * rows + strokeOut * 2 + (rows - 1) * strokeIn;

        PointF pt = ml.findAvailablePlace(width, height, placeMode);
        Clog.v("新建表格(" + rows + "," + cols + "),单元格(" + width + "," + height + ")-->尺寸(" + width + "," + height + ")");
        return new ElementTable(ml, cols, rows, pt.x, pt.y, width, height, strokeOut, strokeIn, ml.scale);
    }

    /**
     * Each linked element stores its own preview value in data; the table itself contributes no
     * text, so an empty string is returned.
     */
    @Override
    public String eval_preview(DataRow data) {
        for (int r = 0; r < rowcount; r++) {
            for (int c = 0; c < colcount; c++) {
                KMCellBody cb = cells.getCellAt(c, r);
                if (TextUtils.isEmpty(cb.elementId) == false) {
                    ElementBase e = m_owner.findBElement(cb.elementId);
                    if (e == null) continue;
                    e.data = e.eval_preview(data);
                }
            }
        }
        return "";
    }

    @Override
    public String eval_print(DataRow data, SerialSet serialSet) {
        for (int r = 0; r < rowcount; r++) {
            for (int c = 0; c < colcount; c++) {
                KMCellBody cb = cells.getCellAt(c, r);
                if (TextUtils.isEmpty(cb.elementId) == false) {
                    ElementBase e = m_owner.findBElement(cb.elementId);
                    if (e == null) continue;
                    e.data = e.eval_print(data, serialSet);
                    if (e.dataType == SERIAL_TYPE) {
                        String key = e.mkSerialName();
                        serialSet.put(key, e.serialPos);
                    }
                }
            }
        }
        return "";
    }
}
