/*
 * Builds and runs the property panel for a one-dimensional barcode element in the label editor.
 * initView shows the content and font groups, inflates the barcode format view into formatcontent
 * and wires its controls and the barcode type dialog. showProperty copies the element's fields
 * into the widgets, and saveProperty validates the content before writing the widgets back.
 * doAction handles the font toolbar, and m_ele is cast to both ElementBarcode1d and ElementFont,
 * so the element must satisfy both casts.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.font.FontActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.dialog.DialogSelect;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.draws.DrawsBarcode1d;
import com.brabevia.kmlib.kmcommon.draws.DrawsFont;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBarcode1d;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementFont;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;

public class LabelEditAttrBarcode1D extends LabelEditAttrBase {
    /**
     * These widgets live in the inflated format view and are only assigned in loadgraphicallayout,
     * so showTextPlace and saveProperty depend on initView having run first.
     */
    private KMMultiCheckView mcbarcodepos;
    private LinearLayout grahicalLayout;
    private KMQuantityEdit qvtextHeight;
    private KMQuantityEdit qvtextOffset;

    public LabelEditAttrBarcode1D(LabelEditActivity activity, LinearLayout layout_attr, ElementBase ele) {
        // Hands the 1D barcode header layout and the element to the shared base panel, which owns
        // attrview, m_ele and the common widgets used below.
        super(activity, layout_attr, R.layout.labeledit_attrbarcode1dhead, ele);
    }

    protected void initView() {
        // The base setup comes first; the rest of this method shows the content and font groups
        // around the barcode section and loads the font controls.
        super.initView();
        setContentGroupVisibility(true);
        loadgraphicallayout();
        setFontGroupVisibility(true);
        setFontProperty();
        showPageContent(false);
    }

    private void loadgraphicallayout() {
        TextView tvgraphicalname = attrview.findViewById(R.id.tvgraphicalname);
        tvgraphicalname.setText("一维码属性");
        grahicalLayout = attrview.findViewById(R.id.formatcontent);
        LayoutInflater inflaterDl = LayoutInflater.from(_labelActivity);
        // Inflating with a null root means the layout's own root layout attributes are not
        // applied, which is why explicit parameters are set just after adding it.
        View view = inflaterDl.inflate(R.layout.view_element_1dbarcode_format, null);
        grahicalLayout.addView(view);
        final LinearLayout.LayoutParams layout= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        // FILL_PARENT in both directions makes the inflated format view fill the formatcontent
        // container.
        view.setLayoutParams(layout);

        mcbarcodepos = view.findViewById(R.id.mcbarcodepos);
        qvtextOffset = view.findViewById(R.id.qvtextOffset);
        qvtextHeight = view.findViewById(R.id.qvtextHeight);

        // All three controls report through the one shared listener inherited from the base panel.
        mcbarcodepos.setOnValueChangedListener(myValueChangedListener);
        qvtextOffset.setOnValueChangedListener(myValueChangedListener);
        qvtextHeight.setOnValueChangedListener(myValueChangedListener);

        // Click handlers can only be attached once the format view has been added, because the
        // rows are looked up inside grahicalLayout.
        setGraphicallayout();
    }

    private void setGraphicallayout() {
        LinearLayout viewlist = grahicalLayout.findViewById(R.id.viewlist);
        int childCount = viewlist.getChildCount();
        View view;
        // Only direct LinearLayout children of viewlist are considered, and nested rows are not
        // visited.
        for (int i = 0; i < childCount; i++) {
            view = viewlist.getChildAt(i);
            if (view instanceof LinearLayout) {// 子布局处理
                int tag = KMView.ViewTag(view);
                // Rows tagged -1 get no click handler at all, so they stay inert.
                if (tag == -1)
                    continue;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        int tag = KMView.ViewTag(view);
                        switch (tag) {
                            case 1:
                                // Opens an asynchronous choice list of type names paired with type
                                // values, with the element's current type preselected; the chosen
                                // value arrives later in msg.arg1.
                                DialogSelect.Async("选择条码类型", DrawsBarcode1d.barcodetypenames(),
                                        DrawsBarcode1d.barcodetypes(), ((ElementBarcode1d) m_ele).barcodeType, new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                super.handleMessage(msg);
                                                ((ElementBarcode1d) m_ele).barcodeType = msg.arg1;
                                                showBarcodeType();
                                                refreshElement();
                                            }
                                        });
                                break;
                            default:
                                break;
                        }

                    }
                });
            }
        }

    }

    /**
     * Pushes the element's text placement, offset and height into the three format widgets;
     * saveProperty reads them back in the same pairing.
     */
    private void showTextPlace() {
        final ElementBarcode1d barcodeelement = (ElementBarcode1d) m_ele;
        mcbarcodepos.setSelection(barcodeelement.textPlace);
        qvtextOffset.setQuantity(barcodeelement.textOffset);
        qvtextHeight.setQuantity(barcodeelement.textHeight);
    }

    private void showBarcodeType() {
        final ElementBarcode1d barcodeelement = (ElementBarcode1d) m_ele;
        TextView tvbarcodetype = grahicalLayout.findViewById(R.id.tvbarcodetype);
        tvbarcodetype.setText(DrawsBarcode1d.barcodeTypeName(barcodeelement.barcodeType));
    }

    // 执行动作
    protected void doAction(int which) {
        // A label with no elements is treated as blank, and no font action is applied.
        if (_labelActivity.m_labelview.m_lb.Elements.size() == 0)
            return;

        Intent intent;

        // Action 6 starts the font picker with request code 95 and returns before any refresh,
        // because the new font only arrives with the activity result.
        if (which == 6) {
            intent = new Intent();
            intent.putExtra("from", "labelinput");
            intent.setClass(_labelActivity, FontActivity.class);
            _labelActivity.startActivityForResult(intent, 95);
            return;
        }
        ElementFont textelement = (ElementFont) m_ele;
        switch (which) {
            case 1://缩小
                // The index is kept at 0 or above, so shrinking at index 0 leaves it at 0 but
                // still plays the animation.
                if (textelement.fontIndex > 0)
                    textelement.fontIndex--;

                _labelActivity.fontAnimation(textelement);
                break;

            case 2://增大
                // The index is capped at 18, so pressing enlarge at 18 leaves it at 18.
                if (textelement.fontIndex < 18)
                    textelement.fontIndex++;

                _labelActivity.fontAnimation(textelement);
                break;
            case 3://下划线
                // Any value other than 1 turns into 1, and 1 turns into 0, so a stray value such
                // as 2 becomes underlined.
                textelement.fontUnderline = textelement.fontUnderline == 1 ? 0 : 1;
                break;
            case 4://斜体
                textelement.fontItalic = textelement.fontItalic == 1 ? 0 : 1;
                break;
            case 5://粗体
                textelement.fontBold = textelement.fontBold == 1 ? 0 : 1;
                break;
        }

        // Every action other than 6 reaches this refresh, including unknown codes that changed
        // nothing.
        refreshElement();

    }

    @Override
    public void showProperty() {
        showTextPlace();
        showBarcodeType();

        //字体
        ElementFont textelement = (ElementFont) m_ele;
        tvfontname.setText(textelement.familyName);

        tvFontSize.setSelection(textelement.fontIndex);

        imgchkBold.setChecked(textelement.fontBold == 1);
        imgchkItalic.setChecked(textelement.fontItalic == 1);
        imgchkUnderline.setChecked(textelement.fontUnderline == 1);

        super.showProperty();
    }


    @Override
    protected boolean saveProperty() {
        // A locked element is left untouched and the save reports failure.
        if (this.chkLocked()) {
            return false;
        }

        final ElementBarcode1d barcodeelement = (ElementBarcode1d) m_ele;
        String text = tv_content.getText().toString();
        // Content that fails the 1D barcode character check is rejected with a toast before any
        // field is written.
        if (!KMString.isBarcode1DValid(text)) {
            KMToast.show(R.string.content_not_support_chinese);
            return false;
        }

        // Only barcode type 1 has a length limit, so a 21 character text is rejected for it but
        // accepted for other types.
        if (barcodeelement.barcodeType == 1) {
            if (text.length()>20) {
                KMToast.show(R.string.Content_format_error_barcode1d);
                return false;
            }
        }

        // The widgets are copied into the element only after both content checks have passed.
        barcodeelement.textOffset = qvtextOffset.getQuantity();
        barcodeelement.textHeight = qvtextHeight.getQuantity();
        barcodeelement.textPlace = (int) mcbarcodepos.getSelection();


        //字体
        ElementFont textelement = (ElementFont) m_ele;
        int selection = tvFontSize.getSelection();
        // The selection is clamped into the fontSizept range, so -1 becomes 0 and any value past
        // the end becomes the last index; fontSize is then taken from that clamped slot.
        if (selection < 0)
            selection = 0;
        if (selection >= DrawsFont.fontSizept.length)
            selection = DrawsFont.fontSizept.length - 1;
        textelement.fontIndex = selection;
        textelement.fontSize= DrawsFont.fontSizept[selection] ;

        return super.saveProperty();
    }

    /**
     * Only the barcode type and text placement widgets are refreshed when the panel resumes.
     */
    protected void onResume() {
        showBarcodeType();
        showTextPlace();
    }
}
