/*
 * Builds the attribute panel for an RFID element. It turns on the content group, inflates the RFID
 * format layout into the formatcontent container, and binds a type selector and a password text
 * view. showProperty copies rfidtype and rfidpswd from the ElementRfid into those views.
 * saveProperty writes them back before handing over to the base class, unless chkLocked reports a
 * lock.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementRfid;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;

public class LabelEditAttrRfid extends LabelEditAttrBase {
    private KMMultiCheckView mcRfidtype;
    private TextView tvRfidPswd;

    LinearLayout grahicalLayout;

    public LabelEditAttrRfid(LabelEditActivity activity, LinearLayout attrsPanel, ElementBase m_ele) {
        super(activity, attrsPanel, R.layout.labeledit_attrrfidhead, m_ele);
        showPageAttr();
    }

    @Override
    protected void initView() {
        super.initView();
        setContentGroupVisibility(true);
        loadgraphicallist();
    }

    //加载图形数据
    private void loadgraphicallist() {
        grahicalLayout = attrview.findViewById(R.id.formatcontent);

        View attview = LayoutInflater.from(_labelActivity).inflate(R.layout.view_element_rfid_format, null);
        grahicalLayout.addView(attview);
        attview.setLayoutParams((new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)));

        mcRfidtype = grahicalLayout.findViewById(R.id.rfidtype);

        tvRfidPswd = grahicalLayout.findViewById(R.id.rfidpswd);


        // Only the type selector reports changes. The password text is read back only when
        // saveProperty runs.
        mcRfidtype.setOnValueChangedListener(myValueChangedListener);
    }

    @Override
    public void showProperty() {
        ElementRfid element = (ElementRfid) m_ele;
        mcRfidtype.setSelection(element.rfidtype);
        tvRfidPswd.setText(element.rfidpswd);
        super.showProperty();
    }

    @Override
    protected boolean saveProperty() {
        // When chkLocked reports a lock, false is returned and neither rfidtype nor rfidpswd is
        // changed.
        if (chkLocked())
            return false;
        mcRfidtype.getSelection();
        ElementRfid element = (ElementRfid) m_ele;
        element.rfidtype = mcRfidtype.getSelection();
        // The password is stored as the view's current text converted to a String.
        element.rfidpswd = tvRfidPswd.getText().toString();
        return super.saveProperty();
    }
}
