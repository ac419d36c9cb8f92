/*
 * One grid slot of a table: origCol and origRow say where it sits, col and row name the origin
 * slot of the merged cell covering it, and the two pairs match only at an origin.
 */
package app.element;

/**
 * 表格里的某个具体单元格
 */
public class Cell2 implements Cloneable {

    /**
     * 虚拟单元格位置
     */
    public int origCol, origRow;

    /**
     * 源头单元格位置
     */
    public int col, row;
    public CellSpan span;

    public Cell2(int x, int y) {
        this.origCol = x;
        this.origRow = y;
        this.col = x;
        this.row = y;
        this.span = new CellSpan(x, y);
    }
    /**
     * Shallow clone first, then the span is deep-copied through cloneForDocument, so the copy gets
     * its own content element in owner's context.
     */
    public Cell2 cloneWithContent(PrintElement owner) throws CloneNotSupportedException {
        Cell2 cell = (Cell2) this.clone();
        if (span != null) {
            cell.span = span.cloneForDocument(owner);
        }
        return cell;
    }
    public CellSpan getSpan() {
        return span;
    }

    /**
     * 向右移动col格子
     * @param n 正数表示向右移动，负数表示向左移动
     */
    public void moveCol(int n) {
        // Position, source and span shift together, so a merged cell stays consistent when Table
        // moves every later slot.
        origCol += n;
        col += n;
        if (null != span) {
            span.shiftCol(n);
        }
    }

    public void moveRow(int n) {
        origRow += n;
        row += n;
        if (null != span) {
            span.shiftRow(n);
        }
    }

    public boolean isOrigin() {
        return origCol == col && origRow == row;
    }
}
