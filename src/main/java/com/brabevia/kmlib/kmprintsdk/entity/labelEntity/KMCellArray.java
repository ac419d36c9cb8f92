/*
 * Keeps a table's cells as a list of rows, each holding ncol KMCell objects, and represents a
 * merge by pointing covered cells at a header cell whose body carries the spans. Inserting or
 * removing rows and columns shifts coordinates in cells and bodies, and refuses changes that would
 * cut through a merge. Join folds a rectangle into one header body that keeps the old bodies in
 * subCells, and Split restores them. The linked label elements live in the owning label's
 * ElementsB list.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMToast;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class KMCellArray {


    /**
     * Indexed as arr.get(row).get(col). Every row must hold exactly ncol cells, and nrow and ncol
     * must match the list sizes, because the loops rely on them.
     */
    private List<List<KMCell>> arr;// 按行存放的宫格
    private int nrow;// 总行数
    private int ncol;// 总列数

    public KMCellArray() {
        this.nrow = 0;
        this.ncol = 0;
        arr = new ArrayList<>();
    }

    /**
     * Builds the grid row by row, giving each cell its column as x and its row as y, so a call
     * with 3 columns and 2 rows makes 2 rows of 3 standalone cells.
     */
    public KMCellArray(int col, int row) {
        this.nrow = row;
        this.ncol = col;
        arr = new ArrayList<>();
        for (int i = 0; i < row; i++) {
            List<KMCell> rows = new ArrayList<>();
            this.arr.add(rows);
            for (int j = 0; j < col; j++) {
                rows.add(new KMCell(j, i));
            }
        }
    }

    public void fromXml(Node node) {

    }

    public List<KMCell> getRow(int n) {
        return arr.get(n);
    }

    /**
     * 插入一行
     *
     * @param n：新的行号
     */
    public boolean incRow(int n) {
        // n may equal nrow, which appends a row. For each column, if the cell now at row n lies
        // inside a merge whose header is above it, the new cell points at that same header with no
        // body, and the pushed cell moves only its y. Otherwise the pushed cell shifts completely.
        // Example: with a merge headed at (0,0) spanning rows 0 and 1, inserting at row 1 gives a
        // new cell (0,1) pointing at (0,0), and the old (0,1) moves to y 2, still pointing at
        // (0,0).
        if (n >= 0 && n <= this.nrow) {
            // 被下推的宫格若位于合并单元格内部，新行对应位置只记录表头坐标，没有内容
            List<KMCell> rows = new ArrayList<>();
            for (int i = 0; i < this.ncol; i++) {
                KMCell kmCell_new = new KMCell(i, n);
                if (n < this.nrow) {
                    KMCell kmcell = this.arr.get(n).get(i);// 这个是被推下去的cell
                    if (kmcell.headerRow < kmcell.y) {
                        kmCell_new.headerCol = kmcell.headerCol;
                        kmCell_new.headerRow = kmcell.headerRow;
                        kmCell_new.body = null;
                        kmcell.y++;// 这个cell在下一行。
                    } else {
                        kmcell.incRowNo(1);
                    }
                }
                rows.add(kmCell_new);
            }
            this.arr.add(n, rows);
            // Rows from n + 2 onward lie below the pushed row, which was already handled above.
            // Among them, cells whose header lies above n keep that header and move only y; the
            // rest shift completely.
            this.nrow++;
            // 编号调整
            for (int i = n + 2; i < this.nrow; i++) {
                List<KMCell> crow = this.arr.get(i);
                for (int j = 0; j < this.ncol; j++) {
                    KMCell kmCell = crow.get(j);
                    if (kmCell.headerRow < n) {
                        // 表头在插入行之上，只移动自身行号
                        kmCell.y++;
                    } else {
                        kmCell.incRowNo(1);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 删除一行
     *
     * @param n：删除行号
     */
    public boolean decRow(int n) {
        // Refuses with a toast if any cell in row n belongs to a merge that starts above n, or
        // whose header at n spans further down. For example, a header at row 2 with rowSpan 3
        // blocks deleting row 2, since 2 + 3 - 1 = 4 > 2.
        if (n >= 0 && n < this.nrow) {

            List<KMCell> rows = this.arr.get(n);

            for (int i = 0; i < this.ncol; i++) {
                KMCell kmCell = rows.get(i);
                KMCell kmCell1 = this.arr.get(kmCell.headerRow).get(kmCell.headerCol);
                if (kmCell1.y < n || (kmCell1.body != null && (kmCell1.y + kmCell1.body.rowSpan - 1) > n)) {
                    KMToast.show("该行有多行单元格，请先拆分");
                    return false;
                }
            }
            this.arr.remove(n);
            this.nrow--;
            // Every row after the removed one moves up by one through incRowNo, so its headers and
            // bodies shift along with it.
            for (; n < this.nrow; n++) {
                rows = this.arr.get(n);
                for (int i = 0; i < this.ncol; i++) {
                    KMCell kmCell1 = rows.get(i);
                    kmCell1.incRowNo(-1);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 插入一列
     *
     * @param n：新的列号
     */
    public boolean incCol(int n) {
        // Unlike the row case, a column insertion is refused without a message when any cell in
        // column n lies inside a merge whose header is to its left. Appending at n equal to ncol
        // skips this check.
        if (n >= 0 && n <= this.ncol) {
            // 处理内部
            if (n < this.ncol) {
                for (int i = 0; i < this.nrow; i++) {
                    KMCell kmcell = this.arr.get(i).get(n);
                    if (kmcell.headerCol < kmcell.x) {
                        return false;
                    }
                }
            }

            for (int i = 0; i < this.nrow; i++) {
                List<KMCell> crow = this.arr.get(i);
                crow.add(n, new KMCell(n, i));// 添加n号元素
                // Each row already holds ncol + 1 cells here, because ncol is raised only after
                // the loop, so this bound reaches the last shifted cell.
                for (int j = n + 1; j < this.ncol + 1; j++) {// 修改第n号以后的元素
                    KMCell replace = crow.get(j);
                    replace.incColNo(1);
                }
            }
            this.ncol++;
            return true;
        }
        return false;
    }

    /**
     * 删除一列
     *
     * @param n：删除列号
     */

    public boolean decCol(int n) {
        // Refuses with a toast when column n cuts a merge: either a header lies left of n, or a
        // header at n has a colSpan reaching past n.
        if (n >= 0 && n < this.ncol) {
            // 处理内部
            for (int i = 0; i < this.nrow; i++) {
                KMCell kmCell = this.arr.get(i).get(n);
                KMCell kmCell1 = this.arr.get(kmCell.headerRow).get(kmCell.headerCol);
                if (kmCell1.x < n || (kmCell1.body != null && ((kmCell1.body.colSpan + kmCell1.x - 1) > n))) {
                    KMToast.show("该列有多列单元格，请先拆分");
                    return false;
                }
            }
            for (int i = 0; i < this.nrow; i++) {
                List<KMCell> rows = this.arr.get(i);
                rows.remove(n);
                // After the removal each row holds ncol - 1 cells, and every cell from n onward
                // moves one column left.
                for (int j = n; j < this.ncol - 1; j++) {
                    rows.get(j).incColNo(-1);
                }
            }
            this.ncol--;
            return true;
        }
        return false;
    }

    /**
     * @param c_min 最小列
     * @param r_min 最小行
     * @param c_max 最大列
     * @param r_max 最大行
     * @return 单元格元素
     */
    public ElementBase Join(ElementTable Owner, int c_min, int r_min, int c_max, int r_max) {
        // 第一遍检查
        for (int i = r_min; i <= r_max; i++) {
            // The first pass accepts the rectangle only if no merge crosses its border. Top-row
            // cells must not be covered from above, and bottom-row merges must not run below
            // r_max. In every row, the c_min cell must not be covered from the left, and the merge
            // at c_max must not run right of c_max. Any failure returns null with nothing changed.
            List<KMCell> kmCells = this.arr.get(i);

            if (i == r_min) { // 第一行的上面不能有表头
                for (int j = c_min; j <= c_max; j++) {
                    KMCell kmCell = kmCells.get(j);
                    if (kmCell.headerRow < i)
                        return null;
                }
            }
            if (i == r_max) { // 最后一行不能有向下跨越的
                for (int j = c_min; j <= c_max; j++) {
                    KMCell kmCell = kmCells.get(j);
                    if (!kmCell.isHeader()) { // 如果不是表头
                        kmCell = this.arr.get(kmCell.headerRow).get(kmCell.headerCol); // 获取它的表头
                    }
                    if ((kmCell.headerRow + kmCell.body.rowSpan - 1) > i) {
                        Clog.v("下跨行：" + (kmCell.headerRow + kmCell.body.rowSpan - 1) + "," + i);
                        return null;
                    }
                }
            }
            KMCell kmCell = kmCells.get(c_min);
            if (kmCell.headerCol < c_min) {
                return null;
            }
            kmCell = kmCells.get(c_max);
            if (!kmCell.isHeader()) { // 如果不是表头
                kmCell = this.arr.get(kmCell.headerRow).get(kmCell.headerCol); // 获取它的表头
            }
            if ((kmCell.headerCol + kmCell.body.colSpan - 1) > c_max) {
                Clog.v("右跨列：" + (kmCell.headerCol + kmCell.body.colSpan - 1) + "," + c_max);
                return null;
            }
        }

        // 第二次交换位置
        KMCellBody header = new KMCellBody(c_min, r_min);
        // Example: joining columns 0 to 1 and rows 0 to 1 of four plain cells gives colSpan 2 and
        // rowSpan 2. subCells then holds the four old bodies in row-major order, ready for Split.
        header.colSpan = c_max - c_min + 1;
        header.rowSpan = r_max - r_min + 1;
        header.subCells = new ArrayList<>();
        ElementBase same = null;
        for (int i = r_min; i <= r_max; i++) {
            List<KMCell> kmCells = this.arr.get(i);

            for (int j = c_min; j <= c_max; j++) {
                KMCell kmCell = kmCells.get(j);
                // Only header cells contribute a body, so an existing merge lying wholly inside
                // the rectangle is kept as one sub-body. The first body with a linked element id,
                // in row-major order, supplies the element to reuse.
                if (kmCell.isHeader()) {// 是表头

                    if (same == null && !TextUtils.isEmpty(kmCell.getCellBody().elementId)) {
                        same = Owner.m_owner.findBElement(kmCell.getCellBody().elementId);
                    }
                    header.subCells.add(kmCell.body);
                    kmCell.body = header;
                }
                // Once every cell points at (c_min, r_min), only the top-left cell is still a
                // header, so the others drop the body they may have just been given.
                kmCell.headerCol = c_min;// 头坐标
                kmCell.headerRow = r_min;
                if (!kmCell.isHeader()) {
                    kmCell.body = null;// 变成中间值
                }
            }
        }
        ElementBase ref = null;
        // A found element is cloned, parented to the table, linked from the new header, and stored
        // under its id with replaceElementsB. Without one, getorBuildElement fetches or creates
        // the header's text element. The new header is marked selected, and its element is
        // returned.
        if (same != null) {
            ref = same.clone();
            ref.parentID = Owner.id;
            header.elementId = ref.id;
            Owner.m_owner.replaceElementsB(ref.id, ref);
        } else {
            ref = header.getorBuildElement(Owner.m_owner.ElementsB, Owner);
        }
        header.selected = true;
        return ref;
    }

    public ElementBase Split(ElementTable Owner, int m_col, int m_row) {
        KMCell kmCell = arr.get(m_row).get(m_col);
        // A covered cell splits the merge it lies in, so the header's body is used.
        KMCell first = arr.get(kmCell.headerRow).get(kmCell.headerCol); // 获取它的表头
        // Only a header spanning more than one row or column is split. Each stored sub-body goes
        // back to the cell at its own x and y, which becomes its own header. The first sub-body is
        // selected, and its element is fetched or built and returned. A 1 by 1 header returns
        // null.
        if (first.body.rowSpan != 1 || first.body.colSpan != 1) {
            List<KMCellBody> subCells = first.body.subCells;
            int sz = subCells.size();
            ElementBase ref = null;
            for (int i = 0; i < sz; i++) {
                KMCellBody cellBody = subCells.get(i);
                int x1 = cellBody.x;
                int y1 = cellBody.y;
                cellBody.selected = (i == 0);
                // 替换到原来的单元格中
                KMCell kmCell1 = arr.get(y1).get(x1);
                kmCell1.body = cellBody;// 保存单元格内容
                kmCell1.headerCol = x1;
                kmCell1.headerRow = y1;

                if (i == 0) {
                    // 第一个填元素
                    ref = cellBody.getorBuildElement(Owner.m_owner.ElementsB, Owner);
                }
            }
            return ref;
        }
        return null;
    }

    /**
     * getCellOn resolves a covered cell to the body of its merge, while getCellAt returns a body
     * only when the given cell is itself a header. Both return null outside the grid.
     */
    public KMCellBody getCellOn(int col, int row) {
        if (row >= 0 && row < nrow && col >= 0 && col < ncol) {
            KMCell kmCell = arr.get(row).get(col); // 获取表格的元素
            if (!kmCell.isHeader()) { // 如果不是表头
                kmCell = arr.get(kmCell.headerRow).get(kmCell.headerCol); // 获取它的表头
            }
            return kmCell.body;
        }
        return null;
    }

    public KMCellBody getCellAt(int col, int row) {
        if (row >= 0 && row < nrow && col >= 0 && col < ncol) {
            KMCell kmCell = arr.get(row).get(col); // 获取表格的元素
            if (kmCell.isHeader()) { // 如果是表头
                return kmCell.body;
            }
        }
        return null;
    }


    /**
     * 取消所有单元格的选定
     */
    public void unSelecedAll() {
        // Also gives every header that lacks a body a fresh one at its coordinates, so every
        // header has a body after this call.
        Clog.v("取消所有单元格的选择");
        for (int row = 0; row < this.nrow; row++) {
            List<KMCell> krow = this.arr.get(row);
            for (int col = 0; col < this.ncol; col++) {
                KMCell kcell = krow.get(col);
                if (kcell.isHeader()) {
                    // 表头没有内容时新建一个
                    if (kcell.body == null) {
                        kcell.body = new KMCellBody(col, row);
                    }
                    kcell.body.selected = false;
                }
            }
        }
    }

    /**
     * Rows are appended to arr rather than replacing it, so this array must start empty, as the
     * no-argument constructor leaves it. Each cell is cloned through KMCell.Nclone, which also
     * clones linked elements into owner.
     */
    public void Nclone(ElementBase owner, KMCellArray others) throws CloneNotSupportedException {
        this.nrow = others.nrow;
        this.ncol = others.ncol;

        for (int row = 0; row < this.nrow; row++) {
            List<KMCell> crow = new ArrayList<>();
            this.arr.add(crow);
            List<KMCell> otherRows = others.getRow(row);
            for (int j = 0; j < this.ncol; j++) {
                crow.add(otherRows.get(j).Nclone(owner));
            }
        }
    }
}
