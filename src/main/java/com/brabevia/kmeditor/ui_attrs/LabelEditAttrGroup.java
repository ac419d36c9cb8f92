/*
 * Shows and edits the properties of a table element in the label editor. initView inflates the
 * table format panel and binds the border-width, row-count and column-count editors, plus five
 * row-size and five column-size slots. showProperty copies the element's values into these
 * controls and hides unused slots. saveProperty writes them back, clamping the counts to the five
 * slots and deriving the element's height and width from the summed sizes. doContent edits the
 * cell texts in a list dialog, and doAction applies font steps and style toggles; both end by
 * rebuilding the element bitmap and redrawing the label view.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.dialog.DialogEditList;
import com.brabevia.kmeditor.font.FontActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.draws.DrawsFont;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementFont;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementTable;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;

import java.util.List;

public class LabelEditAttrGroup extends LabelEditAttrBase {
	private EditText tvContent = null;
	
	/**
	 * Editors for the number of rows and columns; saveProperty reads them as ints and rejects
	 * values below one.
	 */
	private KMQuantityEdit qv_rownum,qv_colnum;
	KMQuantityEdit innerWidthEditText,outerWidthEditText;
	/**
	 * Per-row and per-column size editors, one per index; initView sizes both arrays to five,
	 * which caps this panel at five rows and five columns.
	 */
	KMQuantityEdit[]  rowsizearr,colsizearr;
	/**
	 * Container of each row-size editor, hidden by showProperty when its index is at or beyond the
	 * element's row count; ll_cols does the same for columns.
	 */
	LinearLayout[] ll_rows;
	LinearLayout[] ll_cols;

	private LinearLayout formatLayout;

	public LabelEditAttrGroup(LabelEditActivity labelActivity,LinearLayout linlay_attr,ElementBase ele){
		super(labelActivity,linlay_attr,R.layout.labeledit_attrtablehead,ele);
		showPageAttr();
	}
	
	@Override
	protected void doAction(int actionid) {
		// Ids above 8 are ignored, and nothing happens while the label has no elements; any other
		// id that matches no case below still rebuilds and redraws.
		if (actionid > 8) return;
		if (_labelActivity.m_labelview.m_lb.Elements.size() == 0) return;
		// 6 = open the font selection page
		if (actionid == 6) {
			Intent intent = new Intent();
			intent.putExtra("from", "labelinput");
			intent.setClass(_labelActivity, FontActivity.class);
			// Opens the font picker under request code 95 and returns before the element cast, so
			// no bitmap rebuild happens for this action.
			_labelActivity.startActivityForResult(intent, 95);
			return;
		}
		ElementFont ef = (ElementFont) m_ele;
		switch (actionid){
			case 1:
				// Steps the font index down, stopping at 0, and flashes the tip for the resulting
				// index; at 0 the same tip is shown again without a change.
				if (ef.fontIndex > 0)
					ef.fontIndex --;
				fontTipAnimation(DrawsFont.fontTip[ef.fontIndex]);break;
			case 2:
				// Steps up to at most 18, so fontTip is only read at indexes 0 to 18.
				if (ef.fontIndex < 18)
					ef.fontIndex ++;
				fontTipAnimation(DrawsFont.fontTip[ef.fontIndex]);break;
			case 3:
				// Each style flag flips between 1 and 0; any value other than 1 becomes 1.
				ef.fontUnderline = (ef.fontUnderline == 1?0:1);break;
			case 4:
				ef.fontItalic = (ef.fontItalic == 1?0:1);break;
			case 5:
				ef.fontBold = (ef.fontBold == 1?0:1);break;
		}
		// The bitmap is rebuilt before refresh so the label view draws the updated style.
		m_ele.buildBitmap();
		_labelActivity.m_labelview.refresh(true);
	}
	
	@Override
	protected void doContent(){
		// The stored content is split into the per-cell strings the dialog edits, paired with the
		// table's name list.
		List<String> list = KMString.StringToList9(m_ele.content);
		List<String> childs = ((ElementTable)m_ele).getNameList();
		
		new DialogEditList(_labelActivity, childs,list, new DialogEditList.OnCallback() {
			@Override
			public void onConfirm(List<String> list_result) {
				// Joins the edited list back into one string; content is set before eval_preview
				// so that the preview data, and the bitmap built from it, use the new text.
				String s = KMString.ListToString9(list_result);
				setContent(s);
				
				m_ele.content = s;
				m_ele.data = m_ele.eval_preview(null);
				m_ele.buildBitmap();
				
				_labelActivity.m_labelview.refresh(true);
			}
		}).show();
	}

	@Override
	protected void initView() {
		super.initView();
		// Table-specific controls live in a layout inflated into the base view's formatcontent
		// container, so the lookups below go through formatLayout.
		formatLayout = (LinearLayout) attrview.findViewById(R.id.formatcontent);
		View v = LayoutInflater.from(_labelActivity).inflate(R.layout.view_element_table_format, null);
		formatLayout.addView(v);
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		tvContent = (EditText) attrview.findViewById(R.id.editText21);			
		outerWidthEditText = (KMQuantityEdit) formatLayout.findViewById(R.id.ed_outerthick);
		innerWidthEditText = (KMQuantityEdit) formatLayout.findViewById(R.id.ed_innerthick);
		qv_rownum = (KMQuantityEdit) formatLayout.findViewById(R.id.ed_numrows);
		qv_colnum = (KMQuantityEdit) formatLayout.findViewById(R.id.ed_numcols);		
		outerWidthEditText.setOnValueChangedListener(myValueChangedListener);
		innerWidthEditText.setOnValueChangedListener(myValueChangedListener);
		qv_rownum.setOnValueChangedListener(myValueChangedListener);
		qv_colnum.setOnValueChangedListener(myValueChangedListener);
		
		// Number of row and column slots; saveProperty clamps counts to this length and
		// showProperty loops over the same five indexes.
		int maxcount = 5;
		
		ll_rows = new LinearLayout[maxcount];
		rowsizearr = new KMQuantityEdit[maxcount];		
		rowsizearr[0] = (KMQuantityEdit) formatLayout.findViewById(R.id.ed_row0);
		ll_rows[0] = (LinearLayout) formatLayout.findViewById(R.id.ll_row0);
		rowsizearr[1] = (KMQuantityEdit) formatLayout.findViewById(R.id.ed_row1);
		ll_rows[1] = (LinearLayout) formatLayout.findViewById(R.id.ll_row1);
		rowsizearr[2] = (KMQuantityEdit) formatLayout.findViewById(R.id.ed_row2);
		ll_rows[2] = (LinearLayout) formatLayout.findViewById(R.id.ll_row2);
		rowsizearr[3] = (KMQuantityEdit) formatLayout.findViewById(R.id.ed_row3);
		ll_rows[3] = (LinearLayout) formatLayout.findViewById(R.id.ll_row3);
		rowsizearr[4] = (KMQuantityEdit) formatLayout.findViewById(R.id.ed_row4);
		ll_rows[4] = (LinearLayout) formatLayout.findViewById(R.id.ll_row4);
		
		colsizearr = new KMQuantityEdit[maxcount];
		ll_cols = new LinearLayout[maxcount];
		
		colsizearr[0] = (KMQuantityEdit) formatLayout.findViewById(R.id.ed_col0);	
		ll_cols[0] = (LinearLayout) formatLayout.findViewById(R.id.ll_col0);
		colsizearr[1] = (KMQuantityEdit) formatLayout.findViewById(R.id.ed_col1);	
		ll_cols[1] = (LinearLayout) formatLayout.findViewById(R.id.ll_col1);
		colsizearr[2] = (KMQuantityEdit) formatLayout.findViewById(R.id.ed_col2);	
		ll_cols[2] = (LinearLayout) formatLayout.findViewById(R.id.ll_col2);
		colsizearr[3] = (KMQuantityEdit) formatLayout.findViewById(R.id.ed_col3);	
		ll_cols[3] = (LinearLayout) formatLayout.findViewById(R.id.ll_col3);
		colsizearr[4] = (KMQuantityEdit) formatLayout.findViewById(R.id.ed_col4);	
		ll_cols[4] = (LinearLayout) formatLayout.findViewById(R.id.ll_col4);	
	}
	
	@Override
	public void showProperty(){
		ElementTable ele = (ElementTable) m_ele;
        outerWidthEditText.setQuantity(ele.strokeWidthOut);
        innerWidthEditText.setQuantity(ele.strokeWidth);
        qv_rownum.setQuantity(ele.rowcount);
		// Slots below rowcount show the stored size and get the change listener, and the rest are
		// hidden; for rowcount 3, slots 0 to 2 show and 3 and 4 are GONE. rowsizes must hold at
		// least min(rowcount, 5) entries or get throws.
		for (int i = 0; i < 5;i++){
			if (i < ele.rowcount){
				ll_rows[i].setVisibility(View.VISIBLE);
				rowsizearr[i].setQuantity(ele.rowsizes.get(i).floatValue());
				rowsizearr[i].setOnValueChangedListener(myValueChangedListener);
			}else {
				ll_rows[i].setVisibility(View.GONE);
			}
		}
		qv_colnum.setQuantity(ele.colcount);       
		for (int i = 0;i < 5;i++){
			if (i< ele.colcount){
				ll_cols[i].setVisibility(View.VISIBLE);
				colsizearr[i].setQuantity(ele.colsizes.get(i).floatValue());
				colsizearr[i].setOnValueChangedListener(myValueChangedListener);
			}else {
				ll_cols[i].setVisibility(View.GONE);
			}
		}
		// The base class shows the shared fields after the table-specific ones.
		super.showProperty();
	}

	@Override
	public boolean doActivityResult(int requestCode, int resultCode, Intent data) {
		switch(resultCode){
		case Activity.RESULT_OK:
			data.getIntExtra("type",-1);
			break;
		default:break;
		}
		return false;
	}

	@Override
	protected boolean saveProperty() {
		// A locked element is left unchanged and the save reports false.
		if (chkLocked()) return false;
		
		// Counts are capped at the five slots, so a row editor showing 7 yields 5 rows; the int
		// cast drops any fraction.
		int rownum = Math.min((int)qv_rownum.getQuantity(), rowsizearr.length);
		int colnum = Math.min((int)qv_colnum.getQuantity(), colsizearr.length);
		float innerWidth = innerWidthEditText.getQuantity();
		float outerWidth = outerWidthEditText.getQuantity();

		// Zero or negative counts show a toast and stop the save before the element is touched.
		if (rownum <= 0){
			KMToast.show(R.string.rownumber_morethan1);
			return false;
		}
		if (colnum <= 0){
			KMToast.show(R.string.columnnumber_morethan1,1).show();
			return false;
		}
		
		ElementTable ele = (ElementTable) m_ele;
		ele.rowcount = rownum;
		ele.colcount = colnum;
		ele.strokeWidth = innerWidth;
		ele.strokeWidthOut = outerWidth;
		float h = 0;
		// Row sizes are rebuilt from the first rownum editors and summed into the height editor;
		// for example, sizes 5, 5 and 8 give a height of 18.
		ele.rowsizes.clear();
		for (int i = 0;i <  rownum;i++){
			float v = rowsizearr[i].getQuantity();
			ele.rowsizes.add(v);
			h += v;
		}
        qvheight.setQuantity(h);
		
		float w = 0;
		ele.colsizes.clear();
		// Column sizes work the same way: two columns of 10 and 15 set the width editor to 25
		// before the base class saves.
		for (int i = 0;i <  colnum;i++){
			float v = colsizearr[i].getQuantity();
			ele.colsizes.add(v);
			w += v;
		}
        qvwidth.setQuantity(w);
		
		return super.saveProperty();
	}	
	
}
