/*
 * Edits an RfidElement's type selection and password text. The constructor passes the RFID head
 * layout to the superclass, and initExtraAttrs shows the editable-content section before inflating
 * the RFID format view and appending it to formatcontent. refreshAttrs pushes the element's values
 * into the two widgets, and applyViewValues reads them back; both then defer to the superclass.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;

import app.element.PrintElement;
import app.element.RfidElement;

public class RfidAttrPanel extends ElementAttrPage {
    @SuppressLint("ClickableViewAccessibility")
    public RfidAttrPanel(LabelEditActivity activity, LinearLayout container, PrintElement element) {
        super(activity, container, R.layout.labeledit_attrrfidhead, element);
    }

    LinearLayout formatContainer;
    private KMMultiCheckView rfidTypeCheck;
    private TextView rfidPasswordText;

    private void initRfidViews() {
        formatContainer = attrPageView.findViewById(R.id.formatcontent);
        // Inflated without a root and added explicitly, so the returned view is the RFID layout
        // itself and the params set below apply to it.
        View view = LayoutInflater.from(activity).inflate(R.layout.view_element_rfid_format, null);
        formatContainer.addView(view);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        rfidTypeCheck = formatContainer.findViewById(R.id.rfidtype);
        rfidPasswordText = formatContainer.findViewById(R.id.rfidpswd);

        // Only the type check gets the inherited valueListener; the password field has no listener
        // here, so its text reaches the element only when applyViewValues runs.
        rfidTypeCheck.setOnValueChangedListener(valueListener);
    }

    @Override
    protected void initExtraAttrs() {
        setEditContentVisible(true);        //可编辑内容
        initRfidViews();
    }

    @Override
    protected boolean applyViewValues() {
        // A true result from saveLockState() skips both writes and returns false.
        if (saveLockState()) return false;
        rfidTypeCheck.getSelection();
        ((RfidElement)element).rfidType = rfidTypeCheck.getSelection();
        ((RfidElement)element).rfidPassword = rfidPasswordText.getText().toString();
        return super.applyViewValues();
    }

    @Override
    public void refreshAttrs() {
        RfidElement elem = (RfidElement) element;
        rfidTypeCheck.setSelection(elem.rfidType);
        rfidPasswordText.setText(elem.rfidPassword);
        super.refreshAttrs();
    }
}
