/*
 * Keeps a grid of Cell2 slots indexed [row][col] and edits it for merges, splits and row or column
 * insertion and removal. A merged cell lives only on its top-left origin slot as a CellSpan whose
 * subSpans remember the spans it swallowed; every other slot it covers has a null span and col/row
 * pointing at that origin. mergeCells and splitCells also pick or create the content element the
 * resulting cell shows, through the parent's element context. getSpanOwner resolves any slot to
 * its origin's span, while getSpanAt answers only for origins.
 */
package app.element;

import android.text.TextUtils;

import app.util.Logger;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class Table {
    // 表格数据（主要是合并的单元格）
    private int rowCount, colCount;
    private List<List<Cell2>> cells;

    public Table() {
        rowCount = 0;
        colCount = 0;
        cells = new ArrayList<>();
    }

    /**
     * Columns come first in the arguments; each slot starts as its own origin with a 1x1 span.
     */
    public Table(int cols, int rows) {
        rowCount = rows;
        colCount = cols;
        cells = new ArrayList<>();
        for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
            List<Cell2> curRow = new ArrayList<>();
            cells.add(curRow);
            for (int colIndex = 0; colIndex < cols; colIndex++) {
                curRow.add(new Cell2(colIndex, rowIndex));
            }
        }
    }

    /**
     * Returns null without changing anything when the rectangle from (startCol,startRow) to
     * (endCol,endRow) would cut through an existing merged cell; otherwise the region becomes one
     * span on the start slot and its content element is returned.
     */
    public PrintElement mergeCells(TableElement parent, int startCol, int startRow, int endCol, int endRow) {
        for (int rowIndex = startRow; rowIndex <= endRow; rowIndex++) {
            List<Cell2> curRow = cells.get(rowIndex);
            if (rowIndex == startRow) {
                // 检查上跨行
                for (int colIndex = startCol; colIndex <= endCol; colIndex++) {
                    Cell2 rowsCell = curRow.get(colIndex);
                    // A top-row slot whose source lies above means a merged cell crosses the top
                    // edge.
                    if (rowsCell.row < rowIndex) {
                        return null;
                    }
                }
            }
            if (rowIndex == endRow) {
                // 检查下跨行
                for (int colIndex = startCol; colIndex <= endCol; colIndex++) {
                    Cell2 rowsCell = curRow.get(colIndex);
                    if (!rowsCell.isOrigin()) {
                        rowsCell = cells.get(rowsCell.row).get(rowsCell.col);
                    }
                    // The covering cell's last row, row + rowSpan - 1, must not pass endRow; e.g.
                    // a span at row 1 with rowSpan 3 ends on row 3 and blocks a merge ending on
                    // row 2.
                    if (rowsCell.row + rowsCell.span.rowSpan - 1 > rowIndex) {
                        Logger.logPlain("下跨行：" + (rowsCell.row + rowsCell.span.rowSpan - 1) + "," + rowIndex);
                        return null;
                    }
                }
            }
            // 检查左跨列
            Cell2 rowsCell = curRow.get(startCol);
            // Left and right edges are checked on every row, the right one through the covering
            // origin's last column.
            if (rowsCell.col < startCol) {
                return null;
            }
            rowsCell = curRow.get(endCol);
            if (!rowsCell.isOrigin()) {
                rowsCell = cells.get(rowsCell.row).get(rowsCell.col);
            }
            if (rowsCell.col + rowsCell.span.colSpan - 1 > endCol) {
                Logger.logPlain("右跨列：" + (rowsCell.col + rowsCell.span.colSpan - 1) + "," + endCol);
                return null;
            }
        }
        CellSpan mergeSpan = new CellSpan(startCol, startRow);
        mergeSpan.colSpan = endCol - startCol + 1;
        mergeSpan.rowSpan = endRow - startRow + 1;

        mergeSpan.subSpans = new ArrayList<>();

        // 拷贝里面的所有Span
        PrintElement mergeElement = null;
        for (int rowIndex = startRow; rowIndex <= endRow; rowIndex++) {
            List<Cell2> curRow = cells.get(rowIndex);
            for (int colIndex = startCol; colIndex <= endCol; colIndex++) {
                Cell2 rowsCell = curRow.get(colIndex);
                // Only origin slots carry a span, so each swallowed cell adds its span once, in
                // row-major order; e.g. merging a 2x2 block of plain cells fills subSpans with
                // four 1x1 spans.
                if (rowsCell.isOrigin()) {

                    // 合并单元格的元素选择（如果源头单元格没有元素，只能新建一个了）
                    if (null == mergeElement && !TextUtils.isEmpty(rowsCell.getSpan().elementId)) {
                        mergeElement = parent.elementContext.findBottomElement(rowsCell.getSpan().elementId);
                    }

                    // 源头保留自己span
                    mergeSpan.subSpans.add(rowsCell.span);
                    rowsCell.span = mergeSpan;
                }
                rowsCell.col = startCol;
                rowsCell.row = startRow;

                // 仅仅把原来几个源头设置为null
                if (!rowsCell.isOrigin()) {
                    rowsCell.span = null;
                }
            }
        }
        // The chosen element is cloned and reparented to parent, and the merged span points at the
        // clone; with no element at all, getOrCreateElement makes a blank text element.
        if (null != mergeElement) {
            mergeElement = mergeElement.clone();
            mergeElement.parentId = parent.elementId;
            mergeSpan.elementId = mergeElement.elementId;
            parent.elementContext.replaceBottomElement(mergeElement.elementId, mergeElement);
        } else {
            mergeElement = mergeSpan.getOrCreateElement(parent.elementContext.bottomElements, parent);
        }
        mergeSpan.isPrimary = true;
        return mergeElement;
    }
    /**
     * Rows are appended to cells, so the target should start empty, as the no-argument constructor
     * leaves it; each slot is cloned with its span and content element.
     */
    public void copyFrom(PrintElement parent, Table from) throws CloneNotSupportedException {
        this.rowCount = from.rowCount;
        this.colCount = from.colCount;
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            List<Cell2> curRow = new ArrayList<>();
            cells.add(curRow);
            List<Cell2> otherRow = from.getRow(rowIndex);
            for (int colIndex = 0; colIndex < colCount; colIndex++) {
                Cell2 otherCell = otherRow.get(colIndex);
                curRow.add(otherCell.cloneWithContent(parent));
            }
        }
    }
    /**
     * Returns null for a 1x1 cell; otherwise each sub-span returns to its origin slot, and the
     * element of the first sub-span, the former start slot, is returned, created if it had none.
     */
    public PrintElement splitCells(TableElement parent, int col, int row) {
        CellSpan span = getSpanOwner(col, row);
        if ((span.rowSpan == 1) && (span.colSpan == 1)) {
            return null;
        }
        // 恢复合并前的各个子单元格
        List<CellSpan> subSpans = span.subSpans;
        int len = subSpans.size();
        PrintElement result = null;
        for (int index = 0; index < len; index++) {
            CellSpan subSpan = subSpans.get(index);
            int subCol = subSpan.col;
            int subRow = subSpan.row;
            subSpan.isPrimary = index == 0;
            Cell2 subCell = cells.get(subRow).get(subCol);
            // A sub-span that was itself merged keeps its own subSpans, so nested merges can be
            // split again one level at a time.
            subCell.span = subSpan;
            // Every cell of the sub-span, its own origin included, points back at that origin.
            for (int rowIndex = subRow; rowIndex < subRow + subSpan.rowSpan; rowIndex++) {
                for (int colIndex = subCol; colIndex < subCol + subSpan.colSpan; colIndex++) {
                    cells.get(rowIndex).get(colIndex).col = subCol;
                    cells.get(rowIndex).get(colIndex).row = subRow;
                }
            }

            // 拆分后默认取第一个子单元格的元素
            if (index == 0) {
                result = subSpan.getOrCreateElement(parent.elementContext.bottomElements, parent);
            }
        }
        return result;
    }
    /**
     * Refuses, with a toast, when a slot in the column belongs to a cell starting left of it or
     * reaching right of it; a one-column cell spanning several rows there is removed whole.
     */
    public boolean removeColumn(int col) {
        if (col < 0 || col >= colCount) {
            return false;
        }
        // 该列属于多列单元格时不能删除
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            Cell2 cell = cells.get(rowIndex).get(col);
            Cell2 originCell = cells.get(cell.row).get(cell.col);
            if (originCell.origCol < col || (null != originCell.span && originCell.origCol + originCell.span.colSpan - 1 > col)) {
                ToastUtil.showText("该列有多列单元格，请先拆分");
                return false;
            }
        }
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            List<Cell2> curRow = cells.get(rowIndex);
            curRow.remove(col);
            // Later slots move one column left with their sources and spans; e.g. with three
            // columns and col 1 removed, the slot formerly at column 2 gets origCol 1.
            for (int colIndex = col; colIndex < colCount - 1; colIndex++) {
                curRow.get(colIndex).moveCol(-1);
            }
        }
        colCount--;
        return true;
    }
    /**
     * Same rule as removeColumn for rows: no multi-row cell may start above row or end below it.
     */
    public boolean removeRow(int row) {
        if (row < 0 || row >= rowCount) {
            return false;
        }
        // 该行属于多行单元格时不能删除
        List<Cell2> curRow = cells.get(row);
        for (int colIndex = 0; colIndex < colCount; colIndex++) {
            Cell2 cell = curRow.get(colIndex);
            Cell2 originCell = cells.get(cell.row).get(cell.col);
            if (originCell.origRow < row || (null != originCell.span && originCell.origRow + originCell.span.rowSpan - 1 > row)) {
                ToastUtil.showText("该行有多行单元格，请先拆分");
                return false;
            }
        }
        cells.remove(row);
        rowCount--;
        // The count drops first, so the loop visits exactly the rows that were below the removed
        // one, now at index row onward.
        for (int rowIndex = row; rowIndex < rowCount; rowIndex++) {
            curRow = cells.get(rowIndex);
            for (int colIndex = 0; colIndex < colCount; colIndex++) {
                curRow.get(colIndex).moveRow(-1);
            }
        }
        return true;
    }

    public CellSpan getSpanAt(int col, int row) {
        if (row < 0 || row >= rowCount || col < 0 || col >= colCount) {
            return null;
        }
        Cell2 cell = cells.get(row).get(col);
        if (!cell.isOrigin()) {
            return null;
        }
        return cell.span;
    }
    /**
     * Out-of-range positions give null; a covered slot resolves to its origin's span.
     */
    public CellSpan getSpanOwner(int col, int row) {
        if (row < 0 || row >= rowCount || col < 0 || col >= colCount) {
            return null;
        }
        Cell2 cell = cells.get(row).get(col);
        if (!cell.isOrigin()) {
            cell = cells.get(cell.row).get(cell.col);
        }
        return cell.span;
    }

    public List<Cell2> getRow(int row) {
        return cells.get(row);
    }
    /**
     * col may equal colCount to append; where a slot's source lies left of it, i.e. inside a
     * multi-column cell, insertion is refused, while inserting at such a cell's left edge pushes
     * the whole cell right.
     */
    public boolean insertColumn(int col) {
        if (col < 0 || col > colCount) {
            return false;
        }
        // 规则：col < colCount时，如果cell.origCol>cell.col，表示在合并单元格内部，不能插入
        if (col < colCount) {// 不是最后一列
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                Cell2 curCell = cells.get(rowIndex).get(col);
                if (curCell.col < curCell.origCol) {
                    return false;
                }
            }
        }
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            List<Cell2> curRow = cells.get(rowIndex);
            curRow.add(col, new Cell2(col, rowIndex));
            // Each row now holds colCount + 1 slots, hence the bound; later slots shift right with
            // their sources and spans.
            for (int colIndex = col + 1; colIndex < colCount + 1; colIndex++) {
                curRow.get(colIndex).moveCol(1);
            }
        }
        colCount++;
        return true;
    }

    /**
     * Unlike insertColumn, a position strictly inside a multi-row cell is accepted and the new row
     * joins that cell.
     */
    public boolean insertRow(int row) {
        if (row < 0 || row > rowCount) {
            return false;
        }
        // 插入位置在合并单元格内部时（cell.origRow>cell.row），新单元格并入该合并单元格
        List<Cell2> curRow = new ArrayList<>();
        for (int colIndex = 0; colIndex < colCount; colIndex++) {
            Cell2 newCell = new Cell2(colIndex, row);
            if (row < rowCount) {
                Cell2 curCell = cells.get(row).get(colIndex);
                // Inside a merged cell the new slot points at the same origin with no span, the
                // slot pushed down gets origRow + 1 but keeps its source, and rowSpan grows once
                // per cell because only the origin's column matches curCell.col.
                if (curCell.row < curCell.origRow) {
                    newCell.col = curCell.col;
                    newCell.row = curCell.row;
                    newCell.span = null;
                    curCell.origRow += 1;
                    if (curCell.col == colIndex) {
                        cells.get(curCell.row).get(colIndex).span.rowSpan += 1;
                    }
                } else {
                    curCell.moveRow(1);
                }
            }
            curRow.add(newCell);
        }
        cells.add(row, curRow);
        rowCount++;

        // Index row+1 holds the old row already shifted above, so this pass starts at row+2. E.g.
        // a cell at (0,0) with rowSpan 3 and insertRow(1): rowSpan becomes 4 and the old row 2
        // slot keeps source row 0 with origRow 3.
        for (int rowIndex = row + 2; rowIndex < rowCount; rowIndex++) {
            curRow = cells.get(rowIndex);
            for (int colIndex = 0; colIndex < colCount; colIndex++) {
                Cell2 curCell = curRow.get(colIndex);
                // A cell whose source is above the new row keeps its source.
                if (curCell.row < row) {
                    curCell.origRow += 1;
                } else {
                    curCell.moveRow(1);
                }
            }
        }
        return true;
    }

    // 设计器通用方法：所有选择都取消
    public void clearSelection() {
        Logger.logPlain("取消所有单元格的选择");
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            List<Cell2> curRow = cells.get(rowIndex);
            for (int colIndex = 0; colIndex < colCount; colIndex++) {
                Cell2 curCell = curRow.get(colIndex);
                // Origin slots with no span get a fresh 1x1 span at their position before being
                // unmarked.
                if (curCell.isOrigin()) {
                    if (null == curCell.span) {
                        curCell.span = new CellSpan(colIndex, rowIndex);
                    }
                    curCell.span.isPrimary = false;
                }
            }
        }
    }
}
