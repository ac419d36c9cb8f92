/*
 * Builds the attribute panel for a line element. It inflates the line-format layout into the base
 * panel's formatcontent container, binds the thickness, style and format widgets, and hooks them
 * to the inherited myValueChangedListener. showProperty copies ElementLine fields into those
 * widgets, and saveProperty copies them back unless chkLocked reports a lock. Line type is edited
 * separately through a selection dialog that writes the element directly. Both directions show the
 * style row only while the line format is not 0.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.dialog.DialogSelect;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementLine;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;
import com.brabevia.kmlib.kmwidget.OnValueChangedListener;

public class LabelEditAttrLine extends LabelEditAttrBase {
    private TextView lineType;
    private KMQuantityEdit qvLineThick;
    private KMMultiCheckView mcLineFormat;
    private KMQuantityEdit qvLineStyle;
    LinearLayout grahicalLayout;
    private LinearLayout ll_linestyle;

    public LabelEditAttrLine(LabelEditActivity activity, LinearLayout attrsPanel, ElementBase m_ele) {
        super(activity, attrsPanel, R.layout.labeledit_attrlinehead, m_ele);
        showPageAttr();
    }

    @Override
    protected void initView() {
        super.initView();
        loadgraphicallist();
    }

    private void loadgraphicallist() {
        grahicalLayout = attrview.findViewById(R.id.formatcontent);
        View attview = LayoutInflater.from(_labelActivity).inflate(R.layout.view_element_line_format, null);
        grahicalLayout.addView(attview);
        // The params are set after addView so the inflated view fills the container's width and
        // height. It was inflated with a null parent, so its XML root's layout attributes are not
        // applied.
        attview.setLayoutParams((new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)));

        lineType = grahicalLayout.findViewById(R.id.tvLineType);

        mcLineFormat = grahicalLayout.findViewById(R.id.mcLineFormat);

        qvLineStyle = grahicalLayout.findViewById(R.id.qvLineStyle);
        qvLineThick = grahicalLayout.findViewById(R.id.qvLineThick);

        ll_linestyle = (LinearLayout) grahicalLayout.findViewById(R.id.ll_linestyle);

        // All three widgets report to the same inherited myValueChangedListener instance, so
        // thickness, style and format edits share one handler.
        qvLineStyle.setOnValueChangedListener(myValueChangedListener);
        qvLineThick.setOnValueChangedListener(myValueChangedListener);

        mcLineFormat.setOnValueChangedListener(myValueChangedListener);

        final LinearLayout ll_linetype = grahicalLayout.findViewById(R.id.ll_linetype);

        ll_linetype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog lists the line_type entries with values 0 to 2 and preselects the
                // current type. Only a result of 0 or more is applied, so a negative result leaves
                // the element and the label text untouched.
                int selected = DialogSelect.Sync(R.string.Line_type, _labelActivity.getResources().getStringArray(R.array.line_type),
                        new int[]{0,1,2}, ((ElementLine)m_ele).lineType);
                if(selected >= 0) {
                    ((ElementLine)m_ele).lineType = selected;
                    String[] moregraphicalList = _labelActivity.getResources().getStringArray(R.array.line_type);
                    lineType.setText(moregraphicalList[selected]);
                    saveProperty();
                }
            }
        });
    }

    @Override
    public void showProperty() {
        ElementLine element = (ElementLine)m_ele;
        qvLineThick.setQuantity(element.lineStrokeWidth);
        qvLineStyle.setQuantity(element.lineStyle);
        mcLineFormat.setSelection(element.lineFormat);
        // The style row is hidden for format 0 and shown for any other format; for example, format
        // 1 shows it.
        ll_linestyle.setVisibility(element.lineFormat == 0 ? View.GONE : View.VISIBLE);
        String[] moregraphicalList = _labelActivity.getResources().getStringArray(R.array.line_type);
        // lineType indexes the line_type array directly, so it must stay within that array's
        // bounds. The dialog only ever produces 0, 1 or 2.
        lineType.setText(moregraphicalList[element.lineType]);

        super.showProperty();
    }

    @Override
    protected boolean saveProperty()
    {
        // A locked element returns false before any widget value is copied into it.
        if (chkLocked())
            return false;

        float lineStrokeWidth = qvLineThick.getQuantity();
        // The int cast truncates the style quantity toward zero; for example, 2.7 becomes 2.
        int lineStyle = (int) qvLineStyle.getQuantity();
        int lineFormat = mcLineFormat.getSelection();
        ElementLine element = (ElementLine) m_ele;
        element.lineStrokeWidth = lineStrokeWidth;
        element.lineStyle = lineStyle;
        element.lineFormat = lineFormat;

        // Visibility is recomputed from the newly saved format so the style row follows a change
        // made in mcLineFormat.
        ll_linestyle.setVisibility(element.lineFormat == 0 ? View.GONE : View.VISIBLE);
        return super.saveProperty();
    }

    private OnValueChangedListener lineValueChangedListener = new OnValueChangedListener() {
        @Override
        public void onValueChanged(View v, Object selectedNum, Object oldNum, boolean isInt) {
            if (isInt) {
                ((ElementLine) m_ele).lineFormat = mcLineFormat.getSelection();
                ll_linestyle.setVisibility(((ElementLine) m_ele).lineFormat == 0 ? View.GONE : View.VISIBLE);
                m_ele.buildBitmap();
                _labelActivity.m_labelview.refresh();
            }
        }

        @Override
        public void onLimitReached(View v) {
        }
    };
}
