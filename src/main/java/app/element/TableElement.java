/*
 * A table element on a label: the grid is described by per-row and per-column size lists in design
 * units, an inner divider stroke, an outer border stroke, and a Table model of spans that link
 * cells to child elements by id. The size lists and the rowCount and colCount fields must stay in
 * step, because setSize, updateSize and the cell geometry helpers loop by count. Inserting or
 * removing rows and columns edits the lists and the model, then calls nudge, which goes through
 * setSize to rescale all tracks in proportion to the new outer size. draw rebuilds the bitmap
 * through TableRenderer when needed, and cell lookups convert between screen pixels and design
 * units with rotation taken into account.
 */
package app.element;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import app.screen.ScreenUtil;
import app.text.render.TableRenderer;
import app.table.Record;
import app.util.Logger;
import app.util.PrefsHelper;
import app.util.ToastUtil;
import app.zennovan.XmlFieldAlias;

import java.util.ArrayList;
import java.util.List;

public class TableElement extends PrintElement {
    /**
     * Row heights and column widths exclude divider and border strokes; initGrid replaces both
     * lists and setSize rescales them in place.
     */
    @XmlFieldAlias(name = "rowsizes", def = "0",type="ListFloat")
    public List<Float> rowSizes;//每一行的高度
    @XmlFieldAlias(name = "colsizes", def = "0",type="ListFloat")
    public List<Float> colSizes;//每一列的宽度
    //行数
    @XmlFieldAlias(name = "rowcount",def = "3",type="Integer")
    public int rowCount = 3;
    //列数
    @XmlFieldAlias(name = "colcount",def = "3",type="Integer")
    public int colCount = 3;
    //分割线粗度
    @XmlFieldAlias(name="strokeWidth",def = "0.5",type="Float")
    public float strokeWidth = 0.5f;
    //外边框粗度
    @XmlFieldAlias(name="strokeWidthOut",def = "0.5",type="Float")
    public float strokeWidthOut = 0.5f;
    /**
     * Span model for the grid; cells are addressed by column x and row y through getSpanAt,
     * getSpanOwner and getRow.
     */
    @XmlFieldAlias(name="cells",type="KMCellArray")
    public Table cells;

    /**
     * Default 3 by 3 table, 15 by 9, with a 0.3 border and 0.15 dividers, which override the 0.5
     * field defaults; initGrid gives each column 4.7 and each row 2.7.
     */
    public TableElement(Label label){
        super(label, PrintElement.ElementType2.TABLE,"",0,0,15,9,1f);
        initGrid(3,3,15,9,0.3f,0.15f);

    }
    /**
     * Column count comes before row count; the strokes given here replace the field defaults
     * through initGrid.
     */
    public TableElement(Label label,int colCount,int rowCount,float left,float top,
                        float breadth, float height, float strokeOut,float strokeIn, float scale){
        super(label, PrintElement.ElementType2.TABLE,"",left,top,breadth,height,scale);
        //初始化栏位
        initGrid(colCount, rowCount,breadth,height, strokeOut,strokeIn);
    }
    /**
     * 平均设置行列宽度
     * @param colCount 列数
     * @param rowCount 行数
     */
    private void initGrid(int colCount, int rowCount,float breadth,float height,float strokeOut,float strokeIn){
        // Counts below 1 are raised to 1, so the divisions below never use zero and the lists are
        // never empty.
        if (colCount <= 0){
            colCount = 1;
        }
        if (rowCount <= 0){
            rowCount = 1;
        }
        this.rowCount = rowCount;
        this.colCount = colCount;

        rowSizes = new ArrayList<Float>();
        colSizes = new ArrayList<Float>();
        strokeWidth = strokeIn;
        strokeWidthOut = strokeOut;
        // The space left for cells is the outer size minus two border strokes and one divider
        // between each pair of tracks, split evenly. For 15 wide with 3 columns, border 0.3 and
        // divider 0.15: 15 - 0.6 - 0.3 = 14.1, so each column is 4.7.
        float innerBreadth = breadth - 2 * strokeWidthOut - (this.colCount - 1) * strokeWidth;
        float innerHeight1 = height - 2 * strokeWidthOut - (this.rowCount - 1) * strokeWidth;

        float colWidth = innerBreadth / colCount;
        float rowHeight = innerHeight1 / rowCount;
        for (int i = 0; i < this.rowCount; i++) {
            rowSizes.add(rowHeight);
        }
        for (int i = 0; i < this.colCount; i++) {
            colSizes.add(colWidth);
        }

        // A fresh Table of matching size replaces any earlier model, so earlier cell links are no
        // longer referenced by this element.
        cells = new Table(colCount,rowCount);
    }

    /**
     * 按偏好设置的单元格尺寸新建表格
     */
    public static TableElement createTable(Label label,int col, int row,int position){

        // Preference defaults are a 0.3 border, a 0.3 divider and a 9.6 by 6.2 cell.
        PrefsHelper pe = PrefsHelper.getInstance();
        float strokeOut = pe.getFloat("ELEMENTTABLE_STROKEOUT",0.3f);
        float strokeIn = pe.getFloat("ELEMENTTABLE_STROKEIN",0.3f);
        float cellWidth = pe.getFloat("ELEMENTTABLE_CELLWIDTH",9.6f);
        float cellHeight = pe.getFloat("ELEMENTTABLE_CELLHEIGHT",6.2f);

        // The outer size is built so that initGrid recovers the preferred cell size exactly. For 3
        // columns and 2 rows: 28.8 + 0.6 + 0.6 = 30.0 by 12.4 + 0.6 + 0.3 = 13.3, and initGrid
        // then splits 28.8 back into three columns of 9.6.
        float breadth = cellWidth * col + strokeOut * 2 + strokeIn * (col - 1);
        float height = cellHeight * row + strokeOut * 2 + strokeIn * (row - 1);

        PointF p = label.findFreePosition(breadth,height,position);

        Logger.logPlain("新建表格("+row+","+col+"),单元格("+cellWidth+","+cellHeight+")-->尺寸("+breadth+","+height+")");

        // The column count goes first, matching the constructor's order; the label's scale is
        // passed through.
        return new TableElement(label,col,row,p.x,p.y,breadth,height,strokeOut,strokeIn,label.scale);
    }
    /**
     * 根据外框宽度缩放行高列宽比例
     */
    @Override
    public void setSize(float breadth,float height) {
        // Each minimum starts at Integer.MAX_VALUE so that the first track replaces it. The loops
        // stop at colCount and rowCount, which must not exceed the list sizes.
        float minHeight = Integer.MAX_VALUE;
        float sumHeight = 0;
        float minWidth = Integer.MAX_VALUE;
        float sumWidth = 0;

        for (int i = 0; i < colCount; i++) {
            float cwidth = colSizes.get(i);
            sumWidth += cwidth;
            if (cwidth < minWidth) {
                minWidth = cwidth;
            }
        }
        for (int i = 0; i < rowCount; i++) {
            float rheight = rowSizes.get(i);
            sumHeight += rheight;
            if (rheight < minHeight) {
                minHeight = rheight;
            }
        }
        // Target track space at the requested size, using the same stroke layout as initGrid.
        float innerBreadth = breadth - ((colCount - 1) * strokeWidth + 2 * strokeWidthOut);
        float innerHeight1 = height - ((rowCount - 1) * strokeWidth + 2 * strokeWidthOut);

        // One factor per axis scales every track so that tracks plus strokes fill the new size
        // exactly while keeping their relative proportions.
        float ratioColumn = innerBreadth / sumWidth;
        float ratioRow = innerHeight1 / sumHeight;

        //有单元格小于3mm时，不缩放
        if (minWidth * ratioColumn < 3){
            // A rejection returns before anything is written, so the lists, breadth and height
            // stay as they were. Example: three columns of 4.7 with border 0.3 and divider 0.15
            // resized to 9 wide give 8.1 / 14.1 ≈ 0.574, and 4.7 × 0.574 ≈ 2.7 is below 3.
            return;
        }
        if (minHeight * ratioRow < 3){
            return;
        }

        // Both axes are checked before either list is written, so a rejection on rows also leaves
        // the columns untouched.
        for (int i = 0; i < colCount; i++) {
            float w = colSizes.get(i);
            colSizes.set(i,w * ratioColumn);
        }
        for (int i = 0; i < rowCount; i++) {
            float h = rowSizes.get(i);
            rowSizes.set(i,h * ratioRow);
        }

        // The outer size is stored only after both lists have been rescaled.
        this.breadth = breadth;
        this.height = height;
    }

    /**
     * Height of a span in screen pixels: the first row, plus one divider and one row height for
     * each extra spanned row. Two rows of 2.7 with divider 0.15 give 5.55 before toScreen, and the
     * int cast truncates the result.
     */
    public int getCellHeight(CellSpan s) {
        // A start row outside the list, or a span running past the last row, yields a fixed 5
        // instead of a measured height.
        if (s.row >= rowSizes.size()){
            Logger.logPlain("越界了");
            return 5;
        }
        float height= rowSizes.get(s.row);
        for (int i = 1; i < s.rowSpan; i++) {
            if (s.row + i >= rowSizes.size()){
                return 5;
            }
            height += strokeWidth + rowSizes.get(s.row+i);
        }
        return (int) toScreen(height);
    }

    /**
     * Left offset of a span: the outer border plus every preceding column and its divider,
     * converted with toScreen. For column 2 with columns of 4.7, border 0.3 and divider 0.15: 0.3
     * + 2 × 4.85 = 10.0.
     */
    public int getCellX(CellSpan s) {
        float x = strokeWidthOut;
        int colIndex = s.col;
        // The column index is capped at colCount so the loop reads no more than every column;
        // colCount itself gives the offset just past the last divider.
        if (colIndex > colCount){
            colIndex = colCount;
        }
        for (int i = 0; i < colIndex; i++) {
            x += colSizes.get(i) + strokeWidth;
        }
        return (int)toScreen(x);
    }
    /**
     * Same accumulation as getCellX, along the rows, with the row index capped at rowCount.
     */
    public int getCellY(CellSpan s) {
        float y = strokeWidthOut;
        int rowIndex = s.row;
        if (rowIndex > rowCount){
            rowIndex = rowCount;
        }
        for (int i = 0; i < rowIndex; i++) {
            y += rowSizes.get(i) + strokeWidth;
        }
        return (int)toScreen(y);
    }
    //计算某个Cell跨列时的宽度
    public int getCellWidth(CellSpan s) {
        // Spanned width is the first column plus one divider and one column for each extra span;
        // unlike getCellHeight, there is no range check here.
        float width = colSizes.get(s.col);
        for (int i = 1; i < s.colSpan; i++) {
            width += strokeWidth + colSizes.get(s.col + i);
        }
        return (int)toScreen(width);
    }

    /**
     * The new column copies the width at columnIndex and is placed right after it; the cells model
     * gets a matching column at the same index.
     */
    public boolean insertColumnAfter(int columnIndex) {
        // More than 9 entries means 10 columns already exist, so inserts stop at 10 columns and a
        // toast is shown.
        if (colSizes.size() > 9){
            ToastUtil.showText("已有10列，不能再添加");
            return false;
        }
        float w = colSizes.get(columnIndex);
        colSizes.add(columnIndex + 1, w);
        colCount++;
        cells.insertColumn(columnIndex + 1);

        // The element grows by the copied width, converted to screen units for nudge; on a
        // vertical element the width goes on the second nudge axis. nudge goes through setSize, so
        // the growth is subject to its 3-unit minimum check.
        if (isVertical()){
            nudge(0,toScreen(w));
        }else{
            nudge(toScreen(w),0);
        }
        return true;
    }

    /**
     * Inserts after the last column covered by the span at (x, y), counted from x: x = 1 with
     * colSpan 2 inserts after column 2.
     */
    public boolean insertColumnNear(int x, int y) {
        CellSpan currentCell = cells.getSpanAt(x, y);
        int nextCol = x + currentCell.colSpan - 1;
        return insertColumnAfter( nextCol);
    }

    /**
     * Mirrors insertColumnAfter for rows: the new row copies the height at row, goes right after
     * it, and rows are capped at 10.
     */
    public boolean insertRowAfter(int row) {
        if (rowSizes.size() >= 10){
            ToastUtil.showText("已有10行，不能再添加");
            return false;
        }
        float h = rowSizes.get(row);

        rowSizes.add(row + 1,h);
        rowCount++;
        cells.insertRow(row + 1);

        // Rows grow on the opposite nudge axis from columns, so vertical tables pass the height as
        // dx.
        if (isVertical()){
            nudge(toScreen(h),0);
        }else{
            nudge(0,toScreen(h));
        }

        return true;
    }

    /**
     * Inserts after row y + rowSpan - 1 of the span at (x, y).
     */
    public boolean insertRowNear( int x, int y) {
        CellSpan currentCell = cells.getSpanAt(x, y);
        int nextRow = y + currentCell.rowSpan - 1;
        return insertRowAfter( nextRow);
    }

    /**
     * 按行高列宽重新计算表格尺寸
     */
    public void updateSize() {
        // Works the other way from setSize: it rebuilds height and breadth from the tracks without
        // rescaling them.
        float height = strokeWidthOut;
        for (int i = 0; i < rowCount; i++) {
            height += rowSizes.get(i) + strokeWidth;
        }
        // Each track added itself plus one divider, so the extra trailing divider is swapped for
        // the closing border.
        height += strokeWidthOut - strokeWidth;
        this.height = height;

        float breadth = strokeWidthOut;
        for (int i = 0; i < colCount; i++) {
            breadth += colSizes.get(i) + strokeWidth;
        }
        // For columns of 4.7 with border 0.3 and divider 0.15: 0.3 + 3 × 4.85 = 14.85, then + 0.3
        // - 0.15 gives a breadth of 15.0.
        breadth += strokeWidthOut - strokeWidth;
        this.breadth = breadth;
    }

    /**
     * Removes a column only when the index is valid, at least two columns exist and the cells
     * model accepts the removal; otherwise it returns false and nothing changes.
     */
    public boolean removeColumn( int columnIndex) {
        if (columnIndex < 0 || columnIndex >= colSizes.size()){
            return false;
        }
        if (colSizes.size() <= 1){
            ToastUtil.showText("只有一列，不能再删除");
            return false;
        }
        if ( cells.removeColumn(columnIndex)){
            float w = colSizes.get(columnIndex);
            colSizes.remove(columnIndex);
            colCount--;

            // The element shrinks by the removed width on the same axis that insertColumnAfter
            // grows it.
            if (isVertical()){
                nudge(0,-toScreen(w));
            }else{
                nudge(-toScreen(w),0);
            }
            return true;
        }
        return false;
    }

    /**
     * Row counterpart of removeColumn, shrinking along the row axis.
     */
    public boolean removeRow(int rowIndex) {
        if (rowIndex < 0 || rowIndex >= rowSizes.size()){
            return false;
        }
        if (rowSizes.size() <= 1){
            ToastUtil.showText("只有一行，不能再删除");
            return false;
        }
        if (cells.removeRow(rowIndex)){
            float h = rowSizes.get(rowIndex);
            rowSizes.remove(rowIndex);
            rowCount--;

            if (isVertical()){
                nudge(-toScreen(h),0);
            }else{
                nudge(0,-toScreen(h));
            }
            return true;
        }
        return false;
    }

    @Override
    public void buildBitmap() {
        // The superclass build runs first; the table's own render then replaces sourceBitmap and
        // renderedBitmap.
        super.buildBitmap();
        TableRenderer ti = new TableRenderer(breadth,height,rotation,mirror,elementContext.pageDpi,strokeWidth,strokeWidthOut);
        ti.sheet = elementContext;
        // The renderer's column-named fields receive the row list and row count, and its row-named
        // fields receive the column list and column count.
        ti.columnWidths = rowSizes;
        ti.rowHeights = colSizes;
        ti.columnCount = rowCount;
        ti.rowCount = colCount;
        ti.model = cells;
        ti.render();
        this.sourceBitmap = ti.bitmap;
        this.renderedBitmap = ti.processedBitmap;
    }
    /**
     * 给选择的单元格画青色框
     * @param canvas
     */
    public void drawCellHighlights(Canvas canvas) {
        // Draws one cyan shape for each span flagged isPrimary, placed in screen pixels relative
        // to the element, offset by 2 at its origin and 2 smaller in each size.
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(0xff00ffff);

        RectF r;
        for (int y = 0; y < rowCount; y++) {
            for (int x = 0; x < colCount; x++) {
                CellSpan cell = cells.getSpanAt(x, y);
                // Positions without a span, or whose span is not flagged isPrimary, get no
                // highlight.
                if (cell == null || !cell.isPrimary) {
                    continue;
                }

                int r0 = ScreenUtil.rotationToIndex(rotation);
                float x1 = 0, y1 = 0, breadth1 = 0, height1 = 0;
                // Index 0 and any unlisted value use the plain layout. Cases 1 and 3 swap the
                // cell's x and y roles and sizes. Case 1 measures x from the far edge using
                // getScreenHeight, case 2 measures both axes that way, and case 3 measures y from
                // the far edge using getScreenWidth.
                switch (r0) {
                    default:
                        x1 = getLeft() + getCellX(cell) + 2;
                        y1 = getTop() + getCellY(cell) + 2;
                        breadth1 = getCellWidth(cell) - 2;
                        height1 = getCellHeight(cell) - 2;
                        break;
                    case 1:
                        x1 = getLeft() + getScreenHeight() - getCellY(cell) - getCellHeight(cell)+2;
                        y1 = getTop() + getCellX(cell) + 2;
                        breadth1 = getCellHeight(cell) - 2;
                        height1 = getCellWidth(cell) - 2;
                        break;
                    case 2:
                        x1 = getLeft() + getScreenHeight() - getCellX(cell) - getCellWidth(cell) + 2;
                        y1 = getTop() + getScreenWidth() - getCellY(cell) - getCellHeight(cell) + 2;
                        breadth1 = getCellWidth(cell) - 2;
                        height1 =  getCellHeight(cell) - 2;
                        break;
                    case 3:
                        x1 = getLeft() + getCellY(cell)+2;
                        y1 = getTop() + getScreenWidth() - getCellX(cell) - getCellWidth(cell) + 2;
                        breadth1 = getCellHeight(cell) - 2;
                        height1 =  getCellWidth(cell) - 2;
                        break;
                }

                // The pixel rectangle is converted with pxToRefMm and the element scale before it
                // is drawn on the canvas.
                x1 = ScreenUtil.pxToRefMm(x1,scale);
                y1 = ScreenUtil.pxToRefMm(y1,scale);
                breadth1 = ScreenUtil.pxToRefMm(breadth1,scale);
                height1 = ScreenUtil.pxToRefMm(height1,scale);


                r = new RectF(x1,y1, x1 + breadth1,y1 + height1);
                canvas.drawRect(r, p);

            }
        }
    }

    //返回第一个选中单元格中的对象
    public PrintElement getSelectedElement() {
        // Scans row by row and returns the element linked to the first origin cell whose span is
        // flagged isPrimary, even when that lookup yields null; returns null when no such cell
        // exists.
        for (int y = 0; y < rowCount; y++) {
            List<Cell2> row = cells.getRow(y);
            for (int x = 0; x < colCount; x++) {
                Cell2 cell = row.get(x);
                if (!cell.isOrigin()) {
                    continue;
                }
                if (!cell.span.isPrimary) {
                    continue;
                }
                CellSpan s = cell.getSpan();
                return elementContext.findBottomElement(s.elementId);
            }
        }

        return null;
    }

    /**
     * Names run row by row with 1-based indices, x first: a 2 by 2 table yields [1,1], [2,1],
     * [1,2] and [2,2] inside the label text.
     */
    public List<String> getCellNames() {
        List<String> names = new ArrayList<String>();
        for (int y = 0; y < rowCount; y++) {
            for (int x = 0; x < colCount; x++) {
                names.add("单元格["+(x+1)+","+(y+1)+"]");
            }
        }
        return names;
    }

    /**
     * Counts origin cells of isPrimary spans, not every position a span covers.
     */
    public int countSelectedCells() {
        int i = 0;
        for (int y = 0; y < rowCount; y++) {
            List<Cell2> row = cells.getRow(y);
            for (int x = 0; x < colCount; x++) {
                Cell2 cell = row.get(x);
                if (!cell.isOrigin()) {
                    continue;
                }
                CellSpan s = cell.span;
                if (!s.isPrimary) {
                    continue;
                }
                i++;
            }
        }
        return i;
    }

    /**
     * Passes this table and the rectangle to the model's mergeCells and returns whatever element
     * it gives back.
     */
    public PrintElement splitCell(int x, int y, int xSpan, int ySpan){
        return cells.mergeCells(this,x,y,xSpan,ySpan);
    }

    @Override
    public PrintElement clone(){
        // The size lists are copied into new lists, so resizing the clone does not touch this
        // table's tracks.
        TableElement table = (TableElement)super.clone();
        table.rowSizes = new ArrayList<>();
        table.colSizes = new ArrayList<>();
        table.rowSizes.addAll(rowSizes);
        table.colSizes.addAll(colSizes);

        // The clone gets its own Table, filled by copyFrom with the clone as owner; if
        // CloneNotSupportedException is thrown, the trace is printed and the clone keeps that
        // Table as copyFrom left it.
        table.cells = new Table();
        try {
            table.cells.copyFrom(table,cells);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return table;
    }

    public Rect getSelectedBounds() {
        // Minimums start at the grid size and maximums at 0, so with no flagged cell the result is
        // (colCount, rowCount, 0, 0), with left past right.
        int x1 = colCount;
        int y1 = rowCount;
        int x2 = 0;
        int y2 = 0;

        for (int y = 0; y < rowCount; y++) {
            List<Cell2> rows = cells.getRow(y);
            for (int x = 0; x < colCount; x++) {
                Cell2 cell = rows.get(x);
                if (!cell.isOrigin()) {
                    continue;
                }
                CellSpan s = cell.span;
                if (!s.isPrimary) {
                    continue;
                }
                if (x1 > x){
                    x1 = x;
                }
                if (y1 > y){
                    y1 = y;
                }

                // Right and bottom are the last column and row the span covers, so the bounds are
                // inclusive cell indices: a lone span at (1, 0) with colSpan 2 gives Rect(1, 0, 2,
                // 0).
                if (x2 < x + s.colSpan - 1){
                    x2 = x + s.colSpan - 1;
                }
                if (y2 < y + s.rowSpan - 1){
                    y2 = y + s.rowSpan - 1;
                }
            }
        }
        return new Rect(x1, y1, x2, y2);
    }

    /**
     * Like insertColumnAfter, but inserts before columnIndex, copying the width of the column
     * currently there.
     */
    public  boolean insertColumnAt( int columnIndex) {
        if (colSizes.size() > 9){
            ToastUtil.showText("已有10列，不能再添加");
            return false;
        }
        float w = colSizes.get(columnIndex);
        colSizes.add(columnIndex, w);
        colCount++;
        cells.insertColumn(columnIndex);

        if (isVertical()){
            nudge(0,toScreen(w));
        }else{
            nudge(toScreen(w),0);
        }


        return true;
    }

    @Override
    public void draw(Canvas canvas){
        // Rebuilds when no bitmap exists yet or redraws are pending; setSize first reapplies the
        // current breadth and height to the tracks, and buildBitmap then renders them.
        if (renderedBitmap == null || pendingRedraws > 0){
            setSize(breadth,height);
            buildBitmap();
        }
        int w = renderedBitmap.getWidth();
        int h = renderedBitmap.getHeight();

        // The bitmap is drawn at its own pixel size, with its top-left at left and top converted
        // by mmToPxRef; the superclass draw runs afterwards.
        int x = ScreenUtil.mmToPxRef(left);
        int y = ScreenUtil.mmToPxRef(top);

        canvas.drawBitmap(renderedBitmap,new Rect(0,0,w,h),
                new RectF(x,y,x + w,y + h),null);

        super.draw(canvas);
    }

    /**
     * Row counterpart of insertColumnAt, capped at 10 rows.
     */
    public boolean insertRowAt(int row) {
        if (rowSizes.size() >= 10){
            ToastUtil.showText("已有10行，不能再添加");
            return false;
        }
        float h = rowSizes.get(row);

        rowSizes.add(row,h);
        rowCount++;
        cells.insertRow(row);

        if (isVertical()){
            nudge(toScreen(h),0);
        }else{
            nudge(0,toScreen(h));
        }

        return true;
    }

    @Override
    public boolean evaluate(Record r,int serialNo){
        //逐个更新单元格中的对象
        for (int y = 0; y < rowCount; y++) {
            for (int x = 0; x < colCount; x++) {
                CellSpan s = cells.getSpanAt(x, y);
                // Every grid position is visited; positions without a span or a linked element id
                // are skipped, and so are ids the element context cannot resolve.
                if (s == null || TextUtils.isEmpty(s.elementId)){
                    continue;
                }
                PrintElement elem = elementContext.findBottomElement(s.elementId);
                if (elem == null){
                    continue;
                }


                elem.evaluate(r,serialNo);
            }
        }

        // Always reports true, whatever the cells' own evaluate calls return.
        return true;
    }
    /**
     * Same walk as evaluate, forwarding the record, registry and serial number to evaluateStrict
     * on each linked element.
     */
    @Override
    public boolean evaluateStrict(Record record,ElementRegistry er,int serialNo){
        //逐个更新单元格中的对象
        for (int y = 0; y < rowCount; y++) {
            for (int x = 0; x < colCount; x++) {
                CellSpan cell = cells.getSpanAt(x, y);
                if (cell == null || TextUtils.isEmpty(cell.elementId)){
                    continue;
                }
                PrintElement elem = elementContext.findBottomElement(cell.elementId);
                if (elem == null){
                    continue;
                }


                elem.evaluateStrict(record,er,serialNo);
            }
        }

        return true;
    }

    /**
     * Maps a screen point to the span under it, or to null when the point is on the border band or
     * inside no cell.
     */
    public CellSpan findCellAt(float x, float y) {

        //从屏幕坐标改算成相对原点的像素-->mm-->除以scale-->得到相对页面的真实mm
        float sx = x - getLeft();
        float sy = y - getTop();
        float cx = ScreenUtil.pxToMmByDpi(sx) / scale;
        float cy = ScreenUtil.pxToMmByDpi(sy) / scale;

        //是否点中了table的边框
        int border = 6;
        // Points within 6 px of any edge count as a border hit and return null; the horizontal
        // limit uses getScreenHeight and the vertical one uses getScreenWidth, as nudge does for
        // non-vertical tables.
        if (sx < border || sy < border || sx > getScreenHeight() - border|| sy > getScreenWidth() - border) {
            return null;
        }

        float x2=cx, y2=cy;

        // Undoes the rotation so that x2 and y2 are measured in the table's unrotated layout; for
        // example, case 1 takes x2 from the point's y and measures y2 from the far edge along the
        // point's x.
        int r0 = ScreenUtil.rotationToIndex(rotation);
        switch (r0) {
            case 0:
                break;
            case 1:
                y2 = ScreenUtil.pxToMmByDpi(getScreenHeight() / scale) - cx;
                x2 = cy;
                break;
            case 2:
                x2 = ScreenUtil.pxToMmByDpi(getScreenHeight() / scale) - cx;
                y2 = ScreenUtil.pxToMmByDpi(getScreenWidth() / scale) - cy;
                break;
            case 3:
                x2 = ScreenUtil.pxToMmByDpi(getScreenWidth() / scale) - cy;
                y2 = cx;
                break;
        }


        // Only origin cells are tested, each standing for its whole span.
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            List<Cell2> row = cells.getRow(rowIndex);
            int colCountNew = row.size();
            for (int x1 = 0; x1 < colCountNew; x1++) {
                Cell2 cell = row.get(x1);
                if (!cell.isOrigin()) {
                    continue;
                }
                CellSpan s = cell.span;
                if (s == null) {
                    continue;
                }
                // In the test below, getSize's result is used as the cell's origin and
                // getPosition's result as its extent.
                PointF pos = s.getSize(colSizes, rowSizes, strokeWidthOut, strokeWidth);

                PointF size = s.getPosition(x1, rowIndex, colSizes, rowSizes, strokeWidth);

                int b = 1;
                // A 1-unit margin inside each edge is excluded, so points right on a divider miss
                // every cell.
                if (x2 >= pos.x + b && x2 < pos.x + size.x - b) {
                    if (y2 >= pos.y + b && y2 < pos.y + size.y - b) {
                        return s;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sets the text of the cell owning (x, y), creating and registering a linked TextElement on
     * first use.
     */
    public void setCellText(int x, int y, String text) {
        CellSpan s = cells.getSpanOwner(x, y);
        if (s == null) {
            return;
        }
        PrintElement e = null;
        if (s.elementId != null) {
            e = elementContext.findBottomElement(s.elementId);
        }
        // A new text element starts with this table's content and a 10 by 5 size at 0,0, and takes
        // this table's parentId, not its elementId, along with the cell's row and column.
        if (e == null) {
            //此单元格的cell还没设置
            e = new TextElement(elementContext,content,0,0,10,5,0,0,1);
            e.assignId();
            e.parentId = this.parentId;
            e.parentRow = y;
            e.parentCol = x;
            //把此代为插入底部
            elementContext.replaceBottomElement(e.elementId,e);

            // Linking the span to the new id is what later lookups by elementId in evaluate and
            // this method rely on.
            s.elementId = e.elementId;
        }
        // Both content and displayText take the new text, replacing the content copied at
        // creation.
        e.content = text;
        e.displayText = text;
    }

    @Override
    public void nudge(float dx, float dy){

        // The deltas are screen pixels added to the current screen size and converted back with
        // toDesignUnits before setSize. The axes are swapped for vertical tables, so breadth
        // follows getScreenWidth there and getScreenHeight otherwise.
        float hi = getScreenHeight() + dx;
        float wi = getScreenWidth() + dy;

         if (isVertical()){
           setSize(toDesignUnits(wi),toDesignUnits(hi));
       }else{
           setSize(toDesignUnits(hi),toDesignUnits(wi));
       }
    }
}
