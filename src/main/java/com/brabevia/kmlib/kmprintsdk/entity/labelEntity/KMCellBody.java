/*
 * Holds a table cell's content: its position, its row and column spans, the id of its linked label
 * element, a selection flag and, for a merged cell, the bodies it absorbed. The position helpers
 * add up column widths and row heights together with the spacing between cells. getorBuildElement
 * links the body to an element, and the shift and clone methods carry sub-bodies along.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.PointF;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.KMString;

import java.util.ArrayList;
import java.util.List;

public class KMCellBody implements Cloneable {
    public int x, y; // 单元格的坐标,

    public  int rowSpan;        // 单元格的行跨度
    public  int colSpan;        // 单元格的列跨度
    /**
     * null for a body that was never merged; after KMCellArray.Join it lists the bodies of the
     * joined cells, which Split puts back.
     */
    public List<KMCellBody> subCells;// 如果不为空，要遍历这个，调整x,y就行

    public  String elementId;       // 关联的标签的ID

    public boolean selected;

    public KMCellBody(int x, int y) {
        this.x = x;
        this.y = y;
        this.rowSpan = 1;
        this.colSpan = 1;
        this.subCells = null;

    }

    public boolean isAtom() {
        return subCells == null;
    }

    /**
     * @param x         列号
     * @param y         行号
     * @param cols      列宽
     * @param rows      行高
     * @param cellSpace 间距
     * @return 单元格的大小
     */
    public PointF calcCellSize(int x, int y, List<Float> cols, List<Float> rows, float cellSpace) {

        // 计算宽度和高度
        float w = cols.get(x);
        // Adds the width of each further spanned column plus one gap, skipping any span past the
        // last column. Example: widths 10, 20 and 30, x 0, colSpan 2 and space 1 give 10 + 1 + 20
        // = 31.
        for (int i = 1; i < this.colSpan; i++) {
            int n = x + i;
            if(n < cols.size()) {
                float w1 = cols.get(x + i);
                w += (cellSpace + w1);
            }
        }

        float h = rows.get(y);
        for (int i = 1; i < this.rowSpan; i++) {
            int n = y + i;
            if(n < rows.size()) {
                float h1 = rows.get(y + i);
                h += (cellSpace + h1);
            }
        }

        return new PointF(w, h);
    }

    /**
     * @param cols: 列宽
     * @param rows: 行高
     * @param originx: 原点x
     * @param cellSpace: 间距
     * @return 单元格的x坐标
     */
    public float CellPosX(List<Float> cols, List<Float> rows, float originx, float cellSpace) {
        float x_result = originx;
        // Adds the width of each earlier column plus one gap. With widths 10 and 20 and space 1, x
        // 2 starts at originx + 32.
        for (int j = 0; j < this.x; j++) {
            float w = cols.get(j);
            x_result += (w + cellSpace);
        }
        return x_result;
    }

    /**
     * The same sum as CellPosX, taken over the rows above y and starting from originy.
     */
    public float CellPosY(List<Float> cols, List<Float> rows, float originy, float cellSpace) {
        float y_result = originy;
        for (int j = 0; j < this.y; j++) {
            float h = rows.get(j);
            y_result += (h + cellSpace);
        }
        return y_result;
    }

    /**
     * 如果没有关联的元素，就创建一个元素
     */
    public ElementBase getorBuildElement(List<ElementBase> elements, ElementBase parent) {

        // A matching existing element gets this body's current column and row as parentCol and
        // parentRow, which keeps it in step after shifts. An empty id or no match falls through to
        // creating a new element.
        if (!TextUtils.isEmpty(elementId)) {
            // 先在元素列表中查找
            for (ElementBase elementBase : elements) {
                if (elementBase.id.equals(elementId)) {
                    elementBase.parentCol = x;
                    elementBase.parentRow = y;
                    return elementBase;
                }
            }
        }
        // 创建单元格的Text标签
        ElementText textBase = new ElementText(parent.m_owner, "", 0f, 0f, 1f, 1f,
                0f, 0f, 1f);
        // The new text is empty, with a fixed 1 by 1 box, no auto sizing and chkAdjust on. Its
        // fresh short id becomes this body's elementId, and it is appended to elements so later
        // lookups find it.
        textBase.id = KMString.generateShortUuid();

        textBase.parentID = parent.id;// 父类的ID
        textBase.parentCol = x;
        textBase.parentRow = y;
        textBase.autoWidth=false;
        textBase.autoHeight=false;
        textBase.chkAdjust = true;
        textBase.m_owner = parent.m_owner;
        elementId = textBase.id;

        elements.add(textBase);// 关联的标签和表头

        return textBase;
    }

    /**
     * 计算单元格坐标
     * @param cols 列
     * @param rows 行
     * @param originx 原点x
     * @param cellSpace 间隔
     * @return 返回单元格坐标
     */
    public PointF calcCellPos(List<Float> cols, List<Float> rows, float originx, float cellSpace) {
        float x_result = originx;
        for (int j = 0; j < this.x; j++) {
            float w = cols.get(j);
            x_result += (w + cellSpace);
        }

        float y_result = originx;
        for (int j = 0; j < this.y; j++) {
            float h = rows.get(j);
            y_result += (h + cellSpace);
        }

        return new PointF(x_result, y_result);
    }

    public void incColNo(int no) {
        // Sub-bodies shift as well, so Split restores them at the right positions after rows or
        // columns have moved.
        if (this.subCells != null) {
            for (KMCellBody body : this.subCells) {
                body.incColNo(no);
            }
        }
        this.x += no;
    }

    public void incRowNo(int no) {
        if (this.subCells != null) {
            for (KMCellBody body : this.subCells) {
                body.incRowNo(no);
            }
        }
        this.y += no;
    }

    @Override
    public String toString() {
        return "" + x +"," + y +"," + selected;
    }

    public KMCellBody Nclone(ElementBase owner) throws CloneNotSupportedException {

        // clone copies fields shallowly, so the copy shares the source subCells list until it is
        // replaced below. A linked element is looked up in owner's label, cloned, reparented to
        // owner and added to ElementsB, and the copy points at the clone's id. Sub-bodies are
        // cloned recursively, each cloning its own element.
        KMCellBody cellBody = (KMCellBody) this.clone();

        if(!TextUtils.isEmpty(cellBody.elementId)) {
            ElementBase ref = owner.m_owner.findBElement(cellBody.elementId);
            ref = ref.clone();
            ref.parentID = owner.id;
            cellBody.elementId = ref.id;

            // 加入到父类的元素中
            owner.m_owner.ElementsB.add(ref);
        }
        if(this.subCells != null ) {
            cellBody.subCells = new ArrayList<>();
            for(int i = 0 ;i< this.subCells.size();i++) {
                KMCellBody kmCellBody = this.subCells.get(i);
                KMCellBody clone = kmCellBody.Nclone(owner);
                cellBody.subCells.add(clone);
            }
        }
        return cellBody;
    }
}
