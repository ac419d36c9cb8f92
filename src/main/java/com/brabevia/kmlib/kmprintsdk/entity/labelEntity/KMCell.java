/*
 * Holds one grid position of a table: its own coordinates, the coordinates of the header cell of
 * the merge that covers it, and a body that is used while the cell is its own header. KMCellArray
 * moves cells with incRowNo and incColNo when rows or columns are inserted or removed.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Point;

public class KMCell implements Cloneable {
    public int x, y;            // 当前宫格的坐标

    /**
     * These equal x and y for a standalone cell; inside a merge they point at the merge's top-left
     * cell.
     */
    public  int headerCol;  // 表头的列坐标
    public  int headerRow;  // 表头的行坐标

    /**
     * KMCellArray sets this to null for cells covered by another cell's merge.
     */
    public  KMCellBody body;  // 宫格内容

    public  int lockState;// 宫格锁定，非0表示已锁定

    public KMCell(int x, int y) {
        this.x = x;
        this.y = y;

        this.headerCol = x;
        this.headerRow = y;
        this.lockState = 0;
        body = new KMCellBody(x, y);
    }

    public boolean isHeader() {
        return headerCol == x && headerRow == y;
    }

    public boolean isLocked() {
        return lockState != 0;
    }

    public Point getPos() {
        return new Point(headerCol, headerRow);
    }

    public KMCellBody getCellBody() {
        return body;
    }

    /**
     * 调整行号
     * 当你在里面插入一行或者删除一行的时候需要调用
     *
     * @param no 行号增量
     */
    public void incRowNo(int no) {
        // Moves the cell's own row, its header row and its body together. A covered cell whose
        // header stays put must change only y instead, as KMCellArray does.
        this.y += no;
        headerRow += no;

        if (body != null)
            body.incRowNo(no);
    }

    /**
     * 调整列号
     * 当你在里面插入一列或者删除一列的时候需要调用
     *
     * @param no 列号增量
     */
    public void incColNo(int no) {
        this.x += no;
        headerCol += no;

        if (body != null)
            body.incColNo(no);

    }

    /**
     * clone copies fields shallowly, so the body is replaced by a deep copy from
     * KMCellBody.Nclone, which also clones the linked element into owner.
     */
    public KMCell Nclone(ElementBase owner) throws CloneNotSupportedException {
        KMCell kmCell = (KMCell) this.clone();
        if (body != null) {
            kmCell.body = body.Nclone(owner);
        }
        return kmCell;
    }
}
