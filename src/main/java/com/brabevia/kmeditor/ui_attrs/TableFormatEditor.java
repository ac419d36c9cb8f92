/*
 * Shows and edits a table element's properties: the outer and inner line widths, the row and
 * column counts, and one size editor for each of up to ten rows and ten columns. initExtraAttrs
 * inflates the table layout and binds the views. refreshAttrs fills them through updateCells, and
 * applyViewValues writes them back. Each applyViewValues call handles one kind of change, checked
 * in this order: counts, then line widths, then single sizes. Every path that changes the grid
 * calls updateSize and copies the new breadth and height into the inherited width and height
 * editors.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.dialog.RecordEditDialog;
import com.brabevia.kmeditor.font.FontActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;

import app.element.FontElement;
import app.element.PrintElement;
import app.element.TableElement;
import app.text.render.TextImageBase;
import app.util.MessageLog;
import app.util.StringUtils;
import app.util.ToastUtil;

import java.util.List;

// 表格对象属性
public class TableFormatEditor extends ElementAttrPage {
    private KMQuantityEdit outerThickView, innerThickView; // 线宽
    private KMQuantityEdit numRowsView;
    private KMQuantityEdit numColsView;
    /**
     * Index i edits rowSizes[i]. With ten slots, rows past the tenth have no editor, and
     * applyViewValues leaves their stored size alone.
     */
    private KMQuantityEdit[] rowCellViews; // 行划分
    private KMQuantityEdit[] colCellViews; // 列划分
    // 与行列头对应的分层
    private LinearLayout[] rowLayouts;
    private LinearLayout[] colLayouts;

    /**
     * Only hands the table head layout to the base page; the views used here are looked up in
     * initExtraAttrs.
     */
    @SuppressLint("ClickableViewAccessibility")
    public TableFormatEditor(LabelEditActivity activity, LinearLayout pageParent, PrintElement e) {
        super(activity, pageParent, R.layout.labeledit_attrtablehead, e);
    }

    @Override
    protected void initExtraAttrs() {
        LinearLayout plPage = attrPageView.findViewById(R.id.formatcontent);
        // Inflating without a parent drops the layout root's own params, so MATCH_PARENT params
        // are set once the view has been added.
        View view = LayoutInflater.from(activity).inflate(R.layout.view_element_table_format, null);
        plPage.addView(view);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        outerThickView = plPage.findViewById(R.id.ed_outerthick);
        innerThickView = plPage.findViewById(R.id.ed_innerthick);
        numRowsView = plPage.findViewById(R.id.ed_numrows);
        numColsView = plPage.findViewById(R.id.ed_numcols);
        outerThickView.setOnValueChangedListener(valueListener);
        innerThickView.setOnValueChangedListener(valueListener);
        numRowsView.setOnValueChangedListener(valueListener);
        numColsView.setOnValueChangedListener(valueListener);

        // The four arrays have ten slots to match the ed_row0..9, ll_row0..9 and column ids below.
        // updateCells loops to a literal 10 and applyViewValues loops to the array length, so
        // adding a slot needs new ids here and in the layout.
        rowCellViews = new KMQuantityEdit[10];
        colCellViews = new KMQuantityEdit[10];
        rowLayouts = new LinearLayout[10];
        colLayouts = new LinearLayout[10];
        rowCellViews[0] = plPage.findViewById(R.id.ed_row0);
        rowLayouts[0] = plPage.findViewById(R.id.ll_row0);
        rowCellViews[1] = plPage.findViewById(R.id.ed_row1);
        rowLayouts[1] = plPage.findViewById(R.id.ll_row1);
        rowCellViews[2] = plPage.findViewById(R.id.ed_row2);
        rowLayouts[2] = plPage.findViewById(R.id.ll_row2);
        rowCellViews[3] = plPage.findViewById(R.id.ed_row3);
        rowLayouts[3] = plPage.findViewById(R.id.ll_row3);
        rowCellViews[4] = plPage.findViewById(R.id.ed_row4);
        rowLayouts[4] = plPage.findViewById(R.id.ll_row4);
        rowCellViews[5] = plPage.findViewById(R.id.ed_row5);
        rowLayouts[5] = plPage.findViewById(R.id.ll_row5);
        rowCellViews[6] = plPage.findViewById(R.id.ed_row6);
        rowLayouts[6] = plPage.findViewById(R.id.ll_row6);
        rowCellViews[7] = plPage.findViewById(R.id.ed_row7);
        rowLayouts[7] = plPage.findViewById(R.id.ll_row7);
        rowCellViews[8] = plPage.findViewById(R.id.ed_row8);
        rowLayouts[8] = plPage.findViewById(R.id.ll_row8);
        rowCellViews[9] = plPage.findViewById(R.id.ed_row9);
        rowLayouts[9] = plPage.findViewById(R.id.ll_row9);

        colCellViews[0] = plPage.findViewById(R.id.ed_col0);
        colLayouts[0] = plPage.findViewById(R.id.ll_col0);
        colCellViews[1] = plPage.findViewById(R.id.ed_col1);
        colLayouts[1] = plPage.findViewById(R.id.ll_col1);
        colCellViews[2] = plPage.findViewById(R.id.ed_col2);
        colLayouts[2] = plPage.findViewById(R.id.ll_col2);
        colCellViews[3] = plPage.findViewById(R.id.ed_col3);
        colLayouts[3] = plPage.findViewById(R.id.ll_col3);
        colCellViews[4] = plPage.findViewById(R.id.ed_col4);
        colLayouts[4] = plPage.findViewById(R.id.ll_col4);
        colCellViews[5] = plPage.findViewById(R.id.ed_col5);
        colLayouts[5] = plPage.findViewById(R.id.ll_col5);
        colCellViews[6] = plPage.findViewById(R.id.ed_col6);
        colLayouts[6] = plPage.findViewById(R.id.ll_col6);
        colCellViews[7] = plPage.findViewById(R.id.ed_col7);
        colLayouts[7] = plPage.findViewById(R.id.ll_col7);
        colCellViews[8] = plPage.findViewById(R.id.ed_col8);
        colLayouts[8] = plPage.findViewById(R.id.ll_col8);
        colCellViews[9] = plPage.findViewById(R.id.ed_col9);
        colLayouts[9] = plPage.findViewById(R.id.ll_col9);
    }

    /**
     * Shows the first rowCount row editors, fills them from rowSizes and hides the rest, then does
     * the same for columns. For example, rowCount 3 leaves ll_row0..ll_row2 visible and
     * ll_row3..ll_row9 gone. rowSizes and colSizes must hold at least min(count, 10) entries, or
     * get(i) throws.
     */
    private void updateCells(TableElement e) {
        numRowsView.setQuantity(e.rowCount);
        for (int i = 0; i < 10; i++) {
            if (i < e.rowCount) {
                rowLayouts[i].setVisibility(View.VISIBLE);
                rowCellViews[i].setQuantity(e.rowSizes.get(i));
                // The listener is attached only to shown editors, and only after their value is
                // set. Hidden editors keep any listener from an earlier call.
                rowCellViews[i].setOnValueChangedListener(valueListener);
            } else {
                rowLayouts[i].setVisibility(View.GONE);
            }
        }

        numColsView.setQuantity(e.colCount);
        for (int i = 0; i < 10; i++) {
            if (i < e.colCount) {
                colLayouts[i].setVisibility(View.VISIBLE);
                colCellViews[i].setQuantity(e.colSizes.get(i));
                colCellViews[i].setOnValueChangedListener(valueListener);
            } else {
                colLayouts[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean applyViewValues() {
        // When saveLockState() returns true, nothing is read or changed and false is returned.
        if (saveLockState()) {
            return false;
        }
        // The int cast truncates, so an entry of 2.9 rows becomes 2.
        int newRows = (int) numRowsView.getQuantity();
        int newCols = (int) numColsView.getQuantity();
        float hzSize = innerThickView.getQuantity();
        float vtSize = outerThickView.getQuantity();
        // Counts of zero or less stop here with a message, before the element is touched.
        if (newRows <= 0) {
            ToastUtil.showResource(R.string.rownumber_morethan1);
            return false;
        }
        if (newCols <= 0) {
            ToastUtil.showResourceDuration(R.string.columnnumber_morethan1, Toast.LENGTH_LONG);
            return false;
        }
        TableElement e = (TableElement) element;
        // A count change takes priority. Line widths and single sizes entered in the same pass are
        // not applied, and updateCells then reloads the size editors from the element.
        if (newRows != e.rowCount || newCols != e.colCount) {
            if (newRows != e.rowCount) {
                // Rows are added or dropped at the end, one at a time; going from 3 to 5 calls
                // insertRowAfter(2) and then insertRowAfter(3). The loop ends only when rowCount
                // reaches newRows or a call returns false.
                while (newRows > e.rowCount) {
                    if (!e.insertRowAfter(e.rowCount - 1)) {
                        MessageLog.logPlain("添加行失败！");
                        break;
                    }
                }

                while (newRows < e.rowCount) {
                    if (!e.removeRow(e.rowCount - 1)) {
                        MessageLog.logPlain("删除行失败！");
                        break;
                    }
                }
            }

            if (newCols != e.colCount) {
                while (newCols > e.colCount) {
                    if (!e.insertColumnAfter(e.colCount - 1)) {
                        break;
                    }
                }

                while (newCols < e.colCount) {
                    if (!e.removeColumn(e.colCount - 1)) {
                        MessageLog.logPlain("删除列失败！");
                        break;
                    }
                }
            }

            // updateSize recomputes breadth and height from the new grid; updateCells then shows
            // or hides editors to match the new counts.
            e.updateSize();
            widthQuantity.setQuantity(e.breadth);
            heightQuantity.setQuantity(e.height);
            updateCells(e);
        } else {
            // The comparison is exact, so any difference in either line width counts as a change
            // and skips the size check below.
            if (hzSize != e.strokeWidth || vtSize != e.strokeWidthOut) {
                e.strokeWidth = hzSize;
                e.strokeWidthOut = vtSize;
                e.updateSize();
                widthQuantity.setQuantity(e.breadth);
                heightQuantity.setQuantity(e.height);
            } else {
                boolean update = false;
                // The loop is bounded by both the count and the ten editors. Only differences
                // above 0.01 are written, so an editor showing 5.005 against a stored 5.0 leaves
                // the element unchanged.
                for (int i = 0; i < newRows && i < rowCellViews.length; i++) {
                    float size = rowCellViews[i].getQuantity();
                    if (Math.abs(size - e.rowSizes.get(i)) > 0.01) {
                        e.rowSizes.set(i ,size);
                        update = true;
                    }
                }

                for (int i = 0; i < newCols && i < colCellViews.length; i++) {
                    float size = colCellViews[i].getQuantity();
                    if (Math.abs(size - e.colSizes.get(i)) > 0.01) {
                        e.colSizes.set(i, size);
                        update = true;
                    }
                }

                // updateSize runs only if at least one size was written.
                if (update) {
                    e.updateSize();
                    widthQuantity.setQuantity(e.breadth);
                    heightQuantity.setQuantity(e.height);
                }

            }
        }

        MessageLog.logPlain("表格屬性更新");
        return super.applyViewValues();
    }

    @Override
    public void refreshAttrs() {
        super.refreshAttrs();
        TableElement e = (TableElement) element;
        outerThickView.setQuantity(e.strokeWidthOut);
        innerThickView.setQuantity(e.strokeWidth);
        updateCells(e);
    }

    /***** 自定义功能区菜单******/
    @Override
    protected void onFuncTouched(int FuncId) {
        // Ids above 8, and labels with no elements, are ignored. Id 6 opens the font picker with
        // from=labelinput under VV_SELECTFONT and returns at once. Ids 1 and 2 step fontIndex,
        // held between 0 and 18, and report the size name; ids 3 to 5 flip a 0/1 flag. Every path
        // past id 6 rebuilds the bitmap and redraws.
        if (FuncId > 8) {
            return;
        }
        List<PrintElement> l = activity.editorView.label.elements;
        if (l.size() == 0) {
            return;
        }
        if (FuncId == 6) {
            //进入字体选择界面
            Intent intent = new Intent();
            intent.putExtra("from", "labelinput");
            intent.setClass(activity, FontActivity.class);
            activity.startActivityForResult(intent, KMConfig.VV_SELECTFONT);
            return;
        }
        FontElement e = (FontElement)element;
        switch (FuncId) {
            case 1: //字号小1级
                if (e.fontIndex > 0) {
                    e.fontIndex--;
                }
                onFontSizeChanged(TextImageBase.nameForIndex(e.fontIndex));
                break;
            case 2: //字号大1级
                if (e.fontIndex < 18) {
                    e.fontIndex++;
                }
                onFontSizeChanged(TextImageBase.nameForIndex(e.fontIndex));
                break;
            case 3: //下划线
                // Any value other than 1, not only 0, flips to 1.
                e.fontUnderline = (e.fontUnderline == 1) ? 0 : 1;
                break;
            case 4: //斜撑
                e.fontItalic = (e.fontItalic == 1) ? 0 : 1;
                break;
            case 5: //黑体
                e.fontBold = (e.fontBold == 1) ? 0 : 1;
                break;
        }
        element.buildBitmap();
        activity.editorView.redrawLabel();
    }


    /*** 自定义编辑内容click时处理函数 ***/
    @Override
    protected void onContentClick() {
        // The semicolon-split content and getCellNames supply the dialog's values and field names.
        // The callback joins the edited items with semicolons, writes the text to both the content
        // view and element.content, and evaluates the element before rebuilding its bitmap and
        // redrawing.
        List<String> lines = StringUtils.splitSemicolonToList(element.content);
        List<String> fieldNames = ((TableElement) element).getCellNames();
        RecordEditDialog dialog = new RecordEditDialog(activity, fieldNames, lines, items -> {
            String s = StringUtils.joinWithSemicolon(items);
            contentTextView.setText(s);
            element.content = s;
            element.evaluate(null, 0);
            element.buildBitmap();
            activity.editorView.redrawLabel();
        });
        dialog.show();
    }
}
