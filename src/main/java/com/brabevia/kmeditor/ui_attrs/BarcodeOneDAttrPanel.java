/*
 * Edits the attributes of a one-dimensional barcode element through a page built on
 * ElementAttrPage. initExtraAttrs shows the content editor and font panel, then inflates the
 * format views and wires each one to the inherited valueListener. refreshAttrs copies element
 * fields into those views. applyViewValues first validates the content text, then copies the view
 * values back before the base class finishes the save. onFuncTouched maps numeric function ids to
 * font size steps, style toggles, transparency and the font picker.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.font.FontActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.ImageCheckView;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;

import app.element.BarcodeElement1D;
import app.element.FontElement;
import app.element.PrintElement;
import app.print.progress.ChoiceDialog;
import app.text.render.BarcodeImage;
import app.util.StringUtils;
import app.util.ToastUtil;

public class BarcodeOneDAttrPanel extends ElementAttrPage {

    private KMQuantityEdit offsetView;
    private KMQuantityEdit heightView;
    private KMMultiCheckView posCheck;
    private ImageCheckView transparentCheck;
    private LinearLayout formatLayout;


    @SuppressLint("ClickableViewAccessibility")
    public BarcodeOneDAttrPanel(LabelEditActivity activity, LinearLayout contentView, PrintElement element) {
        super(activity, contentView, R.layout.labeledit_attrbarcode1dhead, element);
    }

    @SuppressLint("HandlerLeak")
    private void initFormatView() {
        ((TextView) attrPageView.findViewById(R.id.tvgraphicalname)).setText("一维码属性");
        formatLayout = (LinearLayout) attrPageView.findViewById(R.id.formatcontent);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.view_element_1dbarcode_format, null);
        formatLayout.addView(v);
        // The params are set after addView, so they
        // replace the ones addView assigned.
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        posCheck = v.findViewById(R.id.mcbarcodepos);
        offsetView = v.findViewById(R.id.qvtextOffset);
        heightView = v.findViewById(R.id.qvtextHeight);
        // Searching formatLayout also finds views inside v, because v was just added as its child.
        transparentCheck = formatLayout.findViewById(R.id.imgtransparent);

        // All four views report user edits through the same inherited valueListener.
        transparentCheck.setOnValueChangedListener(valueListener);
        posCheck.setOnValueChangedListener(valueListener);
        offsetView.setOnValueChangedListener(valueListener);
        heightView.setOnValueChangedListener(valueListener);

        // Tapping the type row opens a single-choice dialog of barcode type names and codes, with
        // the element's current type preselected. The result is handed to a SliderHandler bound to
        // this panel.
        ViewUtil.setOnClickListener(v, R.id.ll_barcode_type, v2 -> {
            ChoiceDialog.showSingleChoiceOnTop("选择条码类型", BarcodeImage.getTypeNames(), BarcodeImage.getTypeCodes(),
                    ((BarcodeElement1D) element).barcodeType, new SliderHandler(BarcodeOneDAttrPanel.this));
        });
    }

    /**
     * Shows the name for the element's current type code and syncs the transparency check, where
     * any nonzero backgroundTransparency counts as checked.
     */
    void updateTypeDisplay() {
        TextView tv = (TextView) formatLayout.findViewById(R.id.tvbarcodetype);
        BarcodeElement1D ele = (BarcodeElement1D) element;
        tv.setText(BarcodeImage.nameForCode(ele.barcodeType));
        transparentCheck.setChecked(ele.backgroundTransparency != 0);
    }

    private void updateValueViews() {
        BarcodeElement1D ele = (BarcodeElement1D) element;
        posCheck.setSelection(ele.textPlace);
        offsetView.setQuantity(ele.textOffset);
        heightView.setQuantity(ele.textHeight);
    }

    @Override
    protected void initExtraAttrs() {
        setEditContentVisible(true);
        setFontPanelVisible(true);
        // initFormatView assigns the view fields that updateValueViews and updateTypeDisplay
        // dereference, so it must run before any refresh.
        initFormatView();
        showContentPage(false);
    }

    @Override
    protected boolean applyViewValues() {
        // A true result from saveLockState ends the save with false before any view is read.
        if (saveLockState()) return false;
        BarcodeElement1D ele = (BarcodeElement1D) element;


        String newContent = contentTextView.getText().toString();
        // Non-ASCII content is rejected with a toast before any field is written, so a failed
        // check leaves the element unchanged.
        if (!StringUtils.isAsciiOnly(newContent)) {
            ToastUtil.showResource(R.string.content_not_support_chinese);
            return false;
        } else {
            // For type code 1, content longer than 20 characters is rejected. For example, 21
            // characters returns false, while exactly 20 passes.
            if (ele.barcodeType == 1 && newContent.length() > 20) {
                ToastUtil.showResource(R.string.Content_format_error_barcode1d);
                return false;
            }
        }
        // View values reach the element only after validation passes; transparency is stored as 1
        // or 0.
        ele.textOffset = offsetView.getQuantity();
        ele.textHeight = heightView.getQuantity();
        ele.textPlace = posCheck.getSelection();
        ele.backgroundTransparency = transparentCheck.isChecked() ? 1 : 0;
        return super.applyViewValues();
    }

    @Override
    public void refreshAttrs() {
        updateValueViews();
        updateTypeDisplay();
        // The subclass views are filled before the base class refreshes its shared views.
        super.refreshAttrs();
    }


    @SuppressLint("HandlerLeak")
    @Override
    protected void onFuncTouched(int id) {

        // With nothing selected on the label, every function id is ignored, including the font
        // picker.
        if (activity.editorView.label.getSelected() == null) return;
        // open the font picker
        if (id == 6) {
            Intent intent = new Intent();
            intent.putExtra("from", "labelinput");
            intent.setClass(activity, FontActivity.class);
            // The picked font comes back through the activity's result callback under
            // VV_SELECTFONT.
            activity.startActivityForResult(intent, KMConfig.VV_SELECTFONT);
            return;
        }
        PrintElement ele = element;
        // Every remaining id relies on the element being a FontElement; id 9 also casts it to
        // BarcodeElement1D.
        FontElement font = (FontElement) ele;
        switch (id) {
            case 1:
                // Ids 1 and 2 step fontIndex down or up within 0..18. For example, at 18, id 2
                // leaves the index at 18 but still shows the hint and commits.
                if (font.fontIndex > 0) font.fontIndex--;
                activity.showFieldHint(font);
                commitChange();
                break;
            case 2:
                if (font.fontIndex < 18) font.fontIndex++;
                activity.showFieldHint(font);
                commitChange();
                break;
            case 3:
                // Ids 3 to 5 toggle a flag: 1 becomes 0, and any other value becomes 1.
                font.fontBold = font.fontBold != 1 ? 1 : 0;
                commitChange();
                break;
            case 4:
                font.fontItalic = font.fontItalic != 1 ? 1 : 0;
                commitChange();
                break;
            case 5:
                font.fontUnderline = font.fontUnderline != 1 ? 1 : 0;
                commitChange();
                break;
            case 9:
                BarcodeElement1D barcode = (BarcodeElement1D) ele;
                // The check is updated before applyViewValues because that method reads
                // transparency back from the check; with a stale check it would undo this flip.
                barcode.backgroundTransparency = barcode.backgroundTransparency == 0 ? 1 : 0;
                transparentCheck.setChecked(barcode.backgroundTransparency != 0);
                applyViewValues();
                break;
            default:
                // Unlisted ids only commit the current element state.
                commitChange();
                break;
        }
    }

}
