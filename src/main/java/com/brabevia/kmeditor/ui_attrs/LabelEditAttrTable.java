/*
 * Edits a table element's format on the label editor's attribute tab: outer and inner stroke
 * widths, row and column counts, and the height of each row and width of each column. initView
 * inflates the table format layout and binds the count and stroke editors and two fixed pools of
 * ten row and ten column editors. redrawCol_Rows then shows only the first rowcount and colcount
 * of those editors, filled from the element. saveProperty writes edits back in a fixed priority
 * (counts, then strokes, then single sizes), recomputes the element size and updates the width and
 * height fields. doAction and doContent change font flags or cell content, rebuild the bitmap and
 * refresh the label view.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.dialog.DialogEditList;
import com.brabevia.kmeditor.font.FontActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.draws.DrawsFont;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementFont;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementTable;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;

import java.util.List;

public class LabelEditAttrTable extends LabelEditAttrBase {
    private LinearLayout formatLayout;

    private KMQuantityEdit qv_rownum, qv_colnum;
    private KMQuantityEdit innerWidthEditText, outerWidthEditText;
    /**
     * Pool sizes matching the ten ed_rowN/ll_rowN and ten ed_colN/ll_colN views bound in initView;
     * redrawCol_Rows loops over exactly these counts.
     */
    private final static int MAXROWNUM = 10, MAXCOLNUM = 10;

    /**
     * Index k of rowsizearr and ll_rows refers to the same row: the editor holds that row's height
     * and the container is hidden when k is not below rowcount. The column arrays pair up the same
     * way.
     */
    private KMQuantityEdit[] rowsizearr;
    private LinearLayout[] ll_rows;
    private KMQuantityEdit[] colsizearr;
    private LinearLayout[] ll_cols;

    public LabelEditAttrTable(LabelEditActivity aty, LinearLayout attrtab, ElementBase ele) {
        super(aty, attrtab, R.layout.labeledit_attrtablehead, ele);
        showPageAttr();
    }

    //======================属性页操作响应函数=======================
    @Override
    protected void doAction(int act) {
        // Actions above 8 are ignored, and so is every action when the label holds no elements.
        if (act > 8) return;
        if (_labelActivity.m_labelview.m_lb.Elements.size() == 0) return;
        // Action 6 opens the font picker with request code 95 and returns at once, so the element
        // is neither changed nor redrawn here.
        if (act == 6) {
            Intent intent = new Intent();
            intent.putExtra("from", "labelinput");
            intent.setClass(_labelActivity, FontActivity.class);
            _labelActivity.startActivityForResult(intent, 95);
            return;
        }

        ElementFont fe = (ElementFont) m_ele;
        switch (act) {
            // Actions 1 and 2 step fontIndex down or up but keep it within 0..18 before showing
            // the tip for the new index. For example, action 2 at index 18 leaves it at 18 and
            // shows the tip for 18 again.
            case 1:
                if (fe.fontIndex > 0) fe.fontIndex--;
                fontTipAnimation(DrawsFont.fontTip[fe.fontIndex]);
                break;
            case 2:
                if (fe.fontIndex < 18) fe.fontIndex++;
                fontTipAnimation(DrawsFont.fontTip[fe.fontIndex]);
                break;
            // Actions 3 to 5 flip a flag between 0 and 1; any stored value other than 1 becomes 1.
            case 3:
                fe.fontUnderline = (fe.fontUnderline == 1) ? 0 : 1;
                break;
            case 4:
                fe.fontItalic = (fe.fontItalic == 1) ? 0 : 1;
                break;
            case 5:
                fe.fontBold = fe.fontBold == 1 ? 0 : 1;
        }
        // Values 7, 8 and anything below 1 match no case, yet they still rebuild the bitmap and
        // refresh the view.
        m_ele.buildBitmap();
        _labelActivity.m_labelview.refresh(true);
    }

    /**
     * 内容编辑回调函数
     */
    @Override
    protected void doContent() {
        // The stored content is one string; StringToList9 splits it into one entry per name from
        // getNameList for the dialog, and ListToString9 joins the edited list back on confirm.
        List<String> strSource = KMString.StringToList9(m_ele.content);
        ElementTable tbele = (ElementTable) m_ele;
        List<String> namelist = tbele.getNameList();

        new DialogEditList(_labelActivity, namelist, strSource, new DialogEditList.OnCallback() {
            @Override
            public void onConfirm(List<String> list) {
                String newcontent = KMString.ListToString9(list);
                tv_content.setText(newcontent);
                // The new content is stored first so that eval_preview(null) recomputes data from
                // it before the bitmap is rebuilt and the view refreshed.
                m_ele.content = newcontent;
                m_ele.data = m_ele.eval_preview(null);
                m_ele.buildBitmap();
                _labelActivity.m_labelview.refresh(true);
            }
        }).show();
    }


    @Override
    protected void initView() {
        super.initView();

        //格式布局
        formatLayout = attrview.findViewById(R.id.formatcontent);
        // Inflated without a parent, so the full-size layout params are set explicitly after the
        // view is added.
        View itemView = LayoutInflater.from(_labelActivity).inflate(R.layout.view_element_table_format, null);
        formatLayout.addView(itemView);
        itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        outerWidthEditText = formatLayout.findViewById(R.id.ed_outerthick);
        innerWidthEditText = formatLayout.findViewById(R.id.ed_innerthick);
        qv_rownum = formatLayout.findViewById(R.id.ed_numrows);
        qv_colnum = formatLayout.findViewById(R.id.ed_numcols);
        outerWidthEditText.setOnValueChangedListener(myValueChangedListener);
        innerWidthEditText.setOnValueChangedListener(myValueChangedListener);
        qv_rownum.setOnValueChangedListener(myValueChangedListener);
        qv_colnum.setOnValueChangedListener(myValueChangedListener);

        // Each row editor and its container are looked up by matching ids (ed_rowN, ll_rowN), so
        // index N in both arrays refers to the same row.
        rowsizearr = new KMQuantityEdit[MAXROWNUM];
        ll_rows = new LinearLayout[MAXROWNUM];
        rowsizearr[0] = formatLayout.findViewById(R.id.ed_row0);
        ll_rows[0] = formatLayout.findViewById(R.id.ll_row0);
        rowsizearr[1] = formatLayout.findViewById(R.id.ed_row1);
        ll_rows[1] = formatLayout.findViewById(R.id.ll_row1);
        rowsizearr[2] = formatLayout.findViewById(R.id.ed_row2);
        ll_rows[2] = formatLayout.findViewById(R.id.ll_row2);
        rowsizearr[3] = formatLayout.findViewById(R.id.ed_row3);
        ll_rows[3] = formatLayout.findViewById(R.id.ll_row3);
        rowsizearr[4] = formatLayout.findViewById(R.id.ed_row4);
        ll_rows[4] = formatLayout.findViewById(R.id.ll_row4);
        rowsizearr[5] = formatLayout.findViewById(R.id.ed_row5);
        ll_rows[5] = formatLayout.findViewById(R.id.ll_row5);
        rowsizearr[6] = formatLayout.findViewById(R.id.ed_row6);
        ll_rows[6] = formatLayout.findViewById(R.id.ll_row6);
        rowsizearr[7] = formatLayout.findViewById(R.id.ed_row7);
        ll_rows[7] = formatLayout.findViewById(R.id.ll_row7);
        rowsizearr[8] = formatLayout.findViewById(R.id.ed_row8);
        ll_rows[8] = formatLayout.findViewById(R.id.ll_row8);
        rowsizearr[9] = formatLayout.findViewById(R.id.ed_row9);
        ll_rows[9] = formatLayout.findViewById(R.id.ll_row9);

        colsizearr = new KMQuantityEdit[MAXCOLNUM];
        ll_cols = new LinearLayout[MAXCOLNUM];
        colsizearr[0] = formatLayout.findViewById(R.id.ed_col0);
        ll_cols[0] = formatLayout.findViewById(R.id.ll_col0);
        colsizearr[1] = formatLayout.findViewById(R.id.ed_col1);
        ll_cols[1] = formatLayout.findViewById(R.id.ll_col1);
        colsizearr[2] = formatLayout.findViewById(R.id.ed_col2);
        ll_cols[2] = formatLayout.findViewById(R.id.ll_col2);
        colsizearr[3] = formatLayout.findViewById(R.id.ed_col3);
        ll_cols[3] = formatLayout.findViewById(R.id.ll_col3);
        colsizearr[4] = formatLayout.findViewById(R.id.ed_col4);
        ll_cols[4] = formatLayout.findViewById(R.id.ll_col4);
        colsizearr[5] = formatLayout.findViewById(R.id.ed_col5);
        ll_cols[5] = formatLayout.findViewById(R.id.ll_col5);
        colsizearr[6] = formatLayout.findViewById(R.id.ed_col6);
        ll_cols[6] = formatLayout.findViewById(R.id.ll_col6);
        colsizearr[7] = formatLayout.findViewById(R.id.ed_col7);
        ll_cols[7] = formatLayout.findViewById(R.id.ll_col7);
        colsizearr[8] = formatLayout.findViewById(R.id.ed_col8);
        ll_cols[8] = formatLayout.findViewById(R.id.ll_col8);
        colsizearr[9] = formatLayout.findViewById(R.id.ed_col9);
        ll_cols[9] = formatLayout.findViewById(R.id.ll_col9);
    }

    @Override
    public boolean doActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // Always returns false, whatever the result code.
        if (resultCode == Activity.RESULT_OK) {
            int type = returnIntent.getIntExtra("type", -1);
        }
        return false;
    }

    @Override
    public void showProperty() {
        super.showProperty();
        ElementTable tbele = (ElementTable) m_ele;
        outerWidthEditText.setQuantity(tbele.strokeWidthOut);
        innerWidthEditText.setQuantity(tbele.strokeWidth);

        redrawCol_Rows(tbele);
    }

    /**
     * 刷新行数、列数及各行高、列宽的显示
     */
    private void redrawCol_Rows(ElementTable tbele) {

        // Rows below rowcount are shown with their heights from rowsizes and get the shared
        // listener; the rest are set to GONE so they take no space. For example, rowcount 3 shows
        // rows 0 to 2 and hides rows 3 to 9. Columns are handled the same way.
        qv_rownum.setQuantity(tbele.rowcount);
        float sumh = outerWidthEditText.getQuantity() + innerWidthEditText.getQuantity();
        for (int k = 0; k < MAXROWNUM; k++) {
            if (k < tbele.rowcount) {
                ll_rows[k].setVisibility(View.VISIBLE);
                rowsizearr[k].setQuantity(tbele.rowsizes.get(k).floatValue());
                rowsizearr[k].setOnValueChangedListener(myValueChangedListener);
                float qv_float = rowsizearr[k].getQuantity();
            } else {
                ll_rows[k].setVisibility(View.GONE);
            }
        }
        qv_colnum.setQuantity(tbele.colcount);
        for (int k = 0; k < MAXCOLNUM; k++) {
            if (k < tbele.colcount) {
                ll_cols[k].setVisibility(View.VISIBLE);
                colsizearr[k].setQuantity(tbele.colsizes.get(k).floatValue());
                colsizearr[k].setOnValueChangedListener(myValueChangedListener);
            } else {
                ll_cols[k].setVisibility(View.GONE);
            }
        }
    }

    /**
     * 保存属性到元素实体中
     */
    @Override
    protected boolean saveProperty() {
        // A locked element saves nothing and reports false.
        if (chkLocked()) return false;
        // The count editors hold floats, so their values are truncated. For example, 2.7 becomes 2
        // rows.
        int rownumber = (int) qv_rownum.getQuantity();
        int colnumber = (int) qv_colnum.getQuantity();
        float strokeWidth = innerWidthEditText.getQuantity();
        float strokeOutWidth = outerWidthEditText.getQuantity();

        // Zero or negative counts are rejected with a toast before the element is touched.
        if (rownumber <= 0) {
            KMToast.show(R.string.rownumber_morethan1);
            return false;
        }
        if (colnumber <= 0) {
            KMToast.show(R.string.columnnumber_morethan1, 1).show();
            return false;
        }

        ElementTable tbele = (ElementTable) m_ele;
        boolean sizeChanged = false;
        // The three branches exclude each other. When a count changed, stroke widths and single
        // row or column sizes edited at the same time are not copied in this pass; stroke widths
        // are copied only when both counts are unchanged.
        if (rownumber != tbele.rowcount || colnumber != tbele.colcount) {
            //规格不满足。需要调整数组长度
            if (rownumber != tbele.rowcount) {
                // Only one of the two loops does work. For example, going from 2 to 4 rows calls
                // appendRow(1) and then appendRow(2), each time after the current last row.
                // Shrinking deletes the last row until the count matches, and either loop stops
                // early if its call returns false.
                while (true) {
                    if (rownumber <= tbele.rowcount) break;
                    if (!tbele.appendRow(tbele.rowcount - 1)) break;
                }
                while (true) {
                    if (rownumber >= tbele.rowcount) break;
                    if (!tbele.deleteRow(tbele.rowcount - 1)) {
                        Clog.v("删除行失败！");
                        break;
                    }
                }
            }
            if (colnumber != tbele.colcount) {
                while (true) {
                    if (colnumber <= tbele.colcount) break;
                    if (!tbele.appendCol(tbele.colcount - 1)) break;
                }
                while (true) {
                    if (colnumber >= tbele.colcount) break;
                    if (!tbele.deleteCol(tbele.colcount - 1)) {
                        Clog.v("删除列失败！");
                        break;
                    }
                }
            }
            // After the counts change, calcSize recomputes ElementWidth and ElementHeight for the
            // width and height fields, and the editors are re-shown to match the new counts.
            tbele.calcSize();//表格大小变化，	重新计算大小;
            qvwidth.setQuantity(tbele.ElementWidth);
            qvheight.setQuantity(tbele.ElementHeight);
            //重画格式界面
            redrawCol_Rows(tbele);

        } else if (strokeWidth != tbele.strokeWidth || strokeOutWidth != tbele.strokeWidthOut) {
            tbele.strokeWidth = strokeWidth;
            tbele.strokeWidthOut = strokeOutWidth;
            tbele.calcSize();//表格大小变化，	重新计算大小;
            qvwidth.setQuantity(tbele.ElementWidth);
            qvheight.setQuantity(tbele.ElementHeight);

        } else { //行列都没变化，判断行高、列宽是否变化
            float rowOrColChange;//行、列可能都变化
            // Only the editors for the current counts are compared. A difference of 0.01 or less
            // is ignored, so 5.004 against 5.0 stays as it is, while 5.02 is stored.
            for (int k = 0; k < rownumber; k++) {
                rowOrColChange = rowsizearr[k].getQuantity();
                if (Math.abs(rowOrColChange - tbele.rowsizes.get(k)) > 0.01) {
                    tbele.rowsizes.set(k, rowOrColChange);
                    sizeChanged = true;
                }
            }
            for (int k = 0; k < colnumber; k++) {
                rowOrColChange = colsizearr[k].getQuantity();
                if (Math.abs(rowOrColChange - tbele.colsizes.get(k)) > 0.01) {
                    tbele.colsizes.set(k, rowOrColChange);
                    sizeChanged = true;
                }
            }
            //表格大小变化，//重新计算大小并更新界面大小
            if (sizeChanged) {
                tbele.calcSize();
                qvwidth.setQuantity(tbele.ElementWidth);
                qvheight.setQuantity(tbele.ElementHeight);
            }
        }
        Clog.v("表格属性更新");
        // The base saveProperty gives the final result of a save that passed the checks.
        return super.saveProperty();
    }

}
