/*
 * Describes one table cell as Table stores it on origin slots: its top-left position, its column
 * and row extent, the id of the element it shows, and, after a merge, the spans it swallowed so a
 * split can restore them. Geometry helpers turn lists of column widths and row heights into a
 * cell's offset and extent. Cloning copies the content elements along with the spans.
 */
package app.element;

import android.graphics.PointF;
import android.text.TextUtils;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格里的某个单元格属性
 */
public class CellSpan implements Cloneable {

    public int col, row;// 单元格位置
    public int colSpan = 1, rowSpan = 1;// 单元格大小
    public boolean isPrimary;// 单元格是否被选中
    public String elementId;// 单元格内元素的id
    /**
     * Null for a cell never merged; a merge stores the former origin spans here in row-major
     * order, so index 0 is the top-left one.
     */
    public List<CellSpan> subSpans;// 合并前的子单元格，拆分时恢复

    public CellSpan(int col, int row) {
        this.col = col;
        this.row = row;
        this.rowSpan = 1;
        this.colSpan = 1;
        this.subSpans = null;
    }
    /**
     * Left offset of this cell: outerMargin plus each preceding column's width and innerSpace,
     * e.g. col 2, widths 10 and 12, margin 1, space 0.5 give 1 + 10.5 + 12.5 = 24.
     */
    public float sumColumnWidths(List<Float> colWidths, List<Float> rowHeights, float outerMargin, float innerSpace) {
        for (int w = 0; w < col; w++) {
            outerMargin += colWidths.get(w) + innerSpace;
        }
        return outerMargin;
    }
    public float sumRowHeights(List<Float> colWidths, List<Float> rowHeights, float outerMargin, float innerSpace) {
        for (int h = 0; h < row; h++) {
            outerMargin += rowHeights.get(h) + innerSpace;
        }
        return outerMargin;
    }
    /**
     * After the shallow clone, any content element is cloned, reparented to owner and added to
     * owner's bottom elements, and subSpans is rebuilt as a new list of recursive copies instead
     * of the shared list.
     */
    public CellSpan cloneForDocument(PrintElement owner) throws CloneNotSupportedException {
        CellSpan copy = (CellSpan) this.clone();
        if (!TextUtils.isEmpty(copy.elementId)) {
            PrintElement sub = owner.elementContext.findBottomElement(copy.elementId).clone();
            sub.parentId = owner.elementId;
            copy.elementId = sub.elementId;
            owner.elementContext.bottomElements.add(sub);
        }
        if (subSpans != null) {
            copy.subSpans = new ArrayList<>();
            for (int index = 0; index < subSpans.size(); index++) {
                CellSpan cp = subSpans.get(index).cloneForDocument(owner);
                copy.subSpans.add(cp);
            }
        }
        return copy;
    }
    /**
     * Returns the same offsets as sumColumnWidths and sumRowHeights as x and y, i.e. the cell's
     * top-left corner, not its extent.
     */
    public PointF getSize(List<Float> colWidths, List<Float> rowHeights, float outerMargin, float innerSpace) {
        float width = outerMargin;
        for (int w = 0; w < col; w++) {
            width += colWidths.get(w) + innerSpace;
        }

        float height = outerMargin;
        for (int h = 0; h < row; h++) {
            height += rowHeights.get(h) + innerSpace;
        }
        return new PointF(width, height);
    }

    /**
     * Extent of a span starting at the given col and row: the first column's width plus, for each
     * further spanned column present in colWidths, outerMargin and its width, e.g. colSpan 2,
     * widths 10 and 12, margin 1 give 23; height is built the same way.
     */
    public PointF getPosition(int col, int row, List<Float> colWidths, List<Float> rowHeights, float outerMargin) {
        float width = colWidths.get(col);
        for (int w = 1; w < colSpan; w++) {
            if (col + w < colWidths.size())
                width = width + outerMargin + colWidths.get(col + w);
        }
        float height = rowHeights.get(row);
        for (int h = 1; h < rowSpan; h++) {
            if (row + h < rowHeights.size())
                height = height + outerMargin + rowHeights.get(row + h);
        }
        return new PointF(width, height);
    }

    /**
     * Finds the element by id and stamps it with this cell's position; if the id is empty or
     * matches nothing, a blank fixed-size TextElement with a random id is created, parented to
     * owner, added to elements, and its id kept here so later calls find it.
     */
    public PrintElement getOrCreateElement(List<PrintElement> elements, PrintElement owner) {
        // 获取单元格的元素
        PrintElement result = null;
        if (!TextUtils.isEmpty(elementId)) {
            for (PrintElement el : elements) {
                if (el.elementId.equals(elementId)) {
                    result = el;
                    result.parentCol = col;
                    result.parentRow = row;
                    break;
                }
            }
        }

        // 如果Span不存在，新建一个文本框
        if (result == null) {
            TextElement el = new TextElement(owner.elementContext, "", 0, 0, 1, 1, 0, 0, 1);
            result = el;
            el.elementId = StringUtils.randomId();
            el.parentId = owner.elementId;
            el.parentCol = col;
            el.parentRow = row;
            el.autoWidth = false;
            el.autoHeight = false;
            el.adjustEnabled = true;// false则会挤文本
            el.elementContext = owner.elementContext;
            elementId = el.elementId;
            elements.add(el);
        }
        return result;
    }

    /**
     * Children shift first, so the sub-spans a merged cell remembers stay aligned with the grid
     * for a later split.
     */
    public void shiftCol(int n) {
        if (null != subSpans) {
            for (CellSpan childSpan : subSpans) {
                childSpan.shiftCol(n);
            }
        }
        col += n;
    }

    public void shiftRow(int n) {
        if (null != subSpans) {
            for (CellSpan childSpan : subSpans) {
                childSpan.shiftRow(n);
            }
        }
        row += n;
    }

    // 没有合并进来的子单元格
    public boolean isSingle() {
        return this.subSpans == null;
    }

    @Override
    public String toString() {
        return col + "," + row + "," + isPrimary;
    }
}
