/*
 * Builds the attribute panel for a shape element. It inflates the shape format layout into the
 * formatcontent container, binds shape type, corner radius, line thickness and fill widgets, and
 * seeds the radius, thickness and type widgets from the element once during setup. Shape type can
 * change through the mcshapetype selector, through a selection dialog, or through doAction code 1,
 * which cycles the seven types. showProperty refreshes the type label, the radius row and the fill
 * switch. saveProperty reads every widget back into ElementShape unless chkLocked reports a lock.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.dialog.DialogSelect;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementShape;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;

public class LabelEditAttrShape extends LabelEditAttrBase {

    private EditText fillStyle;
    private Switch fillImageView;
    private TextView textShapeType;
    private LinearLayout ll_shaperound;
    private KMQuantityEdit qvRoundSize;
    private LinearLayout ll_linethick;
    private KMQuantityEdit qvLineThick;
    private KMMultiCheckView mcshapetype;

    public LabelEditAttrShape(LabelEditActivity activity, LinearLayout attrsPanel, ElementBase m_ele) {
        super(activity, attrsPanel, R.layout.labeledit_attrshapehead, m_ele);

        showPageAttr();
    }

    @Override
    protected void doAction(int resid) {
        // No action runs when the label holds no elements at all.
        if (_labelActivity.m_labelview.m_lb.Elements.size() == 0)
            return;

        switch (resid) {
            case 1:
                ElementShape ele = (ElementShape) m_ele;
                // Code 1 advances to the next of the seven shape types and wraps around; for
                // example, type 6 becomes (6 + 1) % 7 = 0.
                ele.shapeType = (ele.shapeType + 1) % 7;
                break;
        }

        // The bitmap is rebuilt and the label refreshed after every action code that gets past the
        // empty check, including codes the switch does not handle.
        m_ele.buildBitmap();
        _labelActivity.m_labelview.refresh(true);
    }

    @Override
    protected void initView() {
        super.initView();

        loadgraphicallist();
    }

    private void loadgraphicallist() {
        LinearLayout grahicalLayout = attrview.findViewById(R.id.formatcontent);
        View attview = LayoutInflater.from(_labelActivity).inflate(R.layout.view_element_shape_format, null);
        grahicalLayout.addView(attview);
        attview.setLayoutParams((new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)));

        textShapeType = grahicalLayout.findViewById(R.id.editShapeType);
        qvRoundSize = grahicalLayout.findViewById(R.id.editRound);
        qvLineThick = grahicalLayout.findViewById(R.id.editThick);
        fillImageView = grahicalLayout.findViewById(R.id.imageFillStyle);
        mcshapetype = grahicalLayout.findViewById(R.id.mc_shapetype);

        mcshapetype.setOnValueChangedListener(myValueChangedListener);
        qvRoundSize.setOnValueChangedListener(myValueChangedListener);
        qvLineThick.setOnValueChangedListener(myValueChangedListener);

        ll_linethick = (LinearLayout) grahicalLayout.findViewById(R.id.ll_linethick);
        ll_shaperound = (LinearLayout) grahicalLayout.findViewById(R.id.ll_shaperound);

        // element is a final local so the fill click handler can use it; it refers to the same
        // object as m_ele.
        final ElementShape element = (ElementShape) m_ele;

        fillImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click flips fillStyle to 0 when it is 1 and to 1 otherwise, then forces the
                // switch to match. This way the isChecked read in saveProperty keeps the new
                // value.
                element.fillStyle = element.fillStyle == 1 ? 0 : 1;
                fillImageView.setChecked(element.fillStyle == 1);
                saveProperty();
            }
        });

        final LinearLayout ll_shapetype = grahicalLayout.findViewById(R.id.ll_shapetype);

        ll_shapetype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog lists the shape_type entries with values 0 to 6 and preselects the
                // current type. A negative result changes nothing.
                int selected = DialogSelect.Sync(R.string.Graphic_type, _labelActivity.getResources().getStringArray(R.array.shape_type),
                        new int[]{0, 1, 2, 3, 4, 5, 6}, ((ElementShape)m_ele).shapeType);

                if(selected >= 0) {
                    ((ElementShape)m_ele).shapeType = selected;
                    // The selector must be updated before saveProperty runs. saveProperty reads
                    // shapeType back from mcshapetype and would otherwise overwrite the dialog's
                    // choice with the old selection.
                    mcshapetype.setSelection(selected);
                    setShape();
                    saveProperty();
                }
            }
        });

        // The radius, thickness and type widgets are filled only here, once per panel.
        // showProperty does not refill them.
        qvRoundSize.setQuantity(element.rectRound);

        qvLineThick.setQuantity(element.lineStrokeWidth);
        mcshapetype.setSelection(element.shapeType);
    }

    @Override
    public void showProperty() {
        ElementShape ele = (ElementShape) m_ele;
        setShape();
        // Any non-zero fillStyle shows as checked. Since saveProperty writes 1 for checked, a
        // stored 2 becomes 1 on the next save.
        fillImageView.setChecked(ele.fillStyle != 0);

        super.showProperty();
    }

    private void setShape() {
        ElementShape element = (ElementShape) m_ele;
        // A shapeType outside 0 to 6 matches no case and leaves the label text unchanged.
        switch (element.shapeType) {
            case 0:
                textShapeType.setText(R.string.shape_Rectangle);
                break;
            case 1:
                textShapeType.setText(R.string.shape_Rounded_rectangle);
                break;
            case 2:
                textShapeType.setText(R.string.shape_Ellipse);
                break;
            case 3:
                textShapeType.setText(R.string.shape_Circular);
                break;
            case 4:
                textShapeType.setText(R.string.shape_TriAngle);
                break;
            case 5:
                textShapeType.setText(R.string.shape_FiveAngle);
                break;
            case 6:
                textShapeType.setText(R.string.shape_Hexagon);
                break;
        }

        // Corner radius only applies to the rounded rectangle
        if (element.shapeType == 1) {
            ll_shaperound.setVisibility(View.VISIBLE);
        } else {
            ll_shaperound.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean saveProperty() {
        if (chkLocked())
            return false;

        ElementShape ele = (ElementShape) m_ele;
        ele.rectRound = qvRoundSize.getQuantity();
        ele.lineStrokeWidth = qvLineThick.getQuantity();
        // fillStyle is only ever written back as 1 or 0.
        ele.fillStyle = fillImageView.isChecked() ? 1 : 0;
        ele.shapeType = mcshapetype.getSelection();

        return super.saveProperty();
    }
}
