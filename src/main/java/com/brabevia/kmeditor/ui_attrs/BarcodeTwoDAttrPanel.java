/*
 * Edits a two-dimensional barcode element: its type, version, margin, error level, encoding,
 * transparency, auto-expand flag and an optional logo bitmap. initView inflates the format views
 * and attaches valueListener to the check and quantity widgets. It also gives tagged rows in the
 * viewlist container click handlers for transparency, encoding and auto-expand. applyViewValues
 * validates the content for types 1 and 2, copies view values into the element, and shows the
 * margin, version, error-level and logo rows only for type 0; refreshAttrs copies the element back
 * into the views. A logo picked through the activity returns in onActivityResult, where it is
 * decoded, resized and stored on the element.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.ImageCheckView;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;

import app.element.BarcodeElement2D;
import app.element.PrintElement;
import app.print.progress.ChoiceDialog;
import app.print.progress.ConfirmDialog;
import app.text.render.QrCodeImage;
import app.util.BitmapUtils;
import app.util.FileUtils2;
import app.util.StringUtils;
import app.util.ToastUtil;

public class BarcodeTwoDAttrPanel extends ElementAttrPage {

    private KMMultiCheckView typeCheck;
    private KMMultiCheckView marginCheck;
    private KMMultiCheckView errorLevelCheck;
    private ImageCheckView transparentCheck;
    private KMQuantityEdit versionView;
    private ImageCheckView expandCheck;
    private TextView encodingText;
    private ImageView clearLogoImage;
    private ImageView logoImage;
    private LinearLayout errorLevelLayout;
    private LinearLayout versionLayout;
    private LinearLayout marginLayout;
    private LinearLayout logoLayout;
    LinearLayout formatLayout;

    /**
     * Tapping the logo asks the activity for an image with request 0; tapping the clear button
     * asks for confirmation first.
     */
    View.OnClickListener logoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.imglogo) {
                activity.pickImageForResult(0);
            } else if (id == R.id.imglogo_clear) {

                String msg = StringUtils.getResourceString(activity, R.string.Sure_to_delete_it);
                // The dialog result is used synchronously. Only -1 clears the logo: the
                // placeholder is shown, the clear button is hidden, the logo is set to null, then
                // the change is saved and the label redrawn.
                int choice = ConfirmDialog.showConfirm(activity, msg, "确定", "取消", null);
                if (choice == -1) {
                    logoImage.setImageResource(R.drawable.n_more);
                    clearLogoImage.setVisibility(View.GONE);
                    ((BarcodeElement2D) element).logo = null;
                    applyViewValues();
                    activity.editorView.redrawLabel();
                }
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    public BarcodeTwoDAttrPanel(LabelEditActivity activity, LinearLayout contentView, PrintElement element) {
        super(activity, contentView, R.layout.labeledit_attrbarcode2dhead, element);
    }

    private void initView() {
        ViewUtil.setTextOfView2(attrPageView, R.id.tvgraphicalname, "二维码属性");
        formatLayout = (LinearLayout) attrPageView.findViewById(R.id.formatcontent);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.view_element_2dbarcode_format, null);
        formatLayout.addView(v);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // ele is the same object as element and is captured by the row click handlers below.
        BarcodeElement2D ele = (BarcodeElement2D) element;
        typeCheck = formatLayout.findViewById(R.id.mcbarcodetype);
        typeCheck.setOnValueChangedListener(valueListener);
        versionView = formatLayout.findViewById(R.id.qvversion);
        versionView.setOnValueChangedListener(valueListener);
        encodingText = formatLayout.findViewById(R.id.tv_encoding);
        marginCheck = formatLayout.findViewById(R.id.mcspacemargin);
        errorLevelCheck = formatLayout.findViewById(R.id.mcerrorlevel);
        marginLayout = formatLayout.findViewById(R.id.ll_margin);
        errorLevelLayout = formatLayout.findViewById(R.id.ll_errorlevel);
        versionLayout = formatLayout.findViewById(R.id.ll_version);
        logoLayout = formatLayout.findViewById(R.id.ll_imglogo);
        marginCheck.setOnValueChangedListener(valueListener);
        errorLevelCheck.setOnValueChangedListener(valueListener);
        transparentCheck = formatLayout.findViewById(R.id.imgtransparent);
        transparentCheck.setOnValueChangedListener(valueListener);
        expandCheck = formatLayout.findViewById(R.id.imgexpand);
        expandCheck.setOnValueChangedListener(valueListener);
        clearLogoImage = formatLayout.findViewById(R.id.imglogo_clear);
        logoImage = formatLayout.findViewById(R.id.imglogo);

        ViewUtil.setOnClickListener(formatLayout, R.id.imglogo, logoClickListener);
        ViewUtil.setOnClickListener(formatLayout, R.id.imglogo_clear, logoClickListener);

        // Only LinearLayout children whose tag is not -1 get a listener. The tag selects the
        // action: 1 toggles transparency, 5 picks the encoding, 7 toggles auto-expand, and any
        // other tag does nothing.
        LinearLayout ll = formatLayout.findViewById(R.id.viewlist);
        int n = ll.getChildCount();
        for (int i = 0; i < n; ++i) {
            View child = ll.getChildAt(i);

            if (child instanceof LinearLayout && ViewUtil.getTagInt(child) != -1) {
                child.setOnClickListener(new View.OnClickListener() {

                    @Override
                    @SuppressLint("HandlerLeak")
                    public void onClick(View v) {
                        int id = ViewUtil.getTagInt(v);
                        switch (id) {
                            case 1: {
                                // The check is set before applyViewValues, which reads
                                // transparency back from it; reversing the order would undo the
                                // flip.
                                ele.backgroundTransparency = ele.backgroundTransparency == 0 ? 1 : 0;
                                transparentCheck.setChecked(ele.backgroundTransparency != 0);
                                applyViewValues();
                                break;
                            }
                            case 5: {
                                String title = StringUtils.getResourceString(activity, R.string.encoding);
                                // The dialog preselects the current encoding. Its main-looper
                                // handler receives the chosen code in msg.arg1, stores it,
                                // commits, and shows its name by indexing the charset name array.
                                // This requires each code to be a valid index into that array.
                                ChoiceDialog.showSingleChoiceOnTop(title, QrCodeImage.getCharsetNames(), QrCodeImage.getCharsetCodes(), ((BarcodeElement2D) element).encoding, new Handler(Looper.getMainLooper()) {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        ((BarcodeElement2D) element).encoding = msg.arg1;
                                        commitChange();
                                        encodingText.setText(QrCodeImage.getCharsetNames()[ele.encoding]);
                                    }
                                });
                                break;
                            }
                            case 7: {
                                // Same order as transparency: flip the value, set the check, then
                                // save, since the save reads the check.
                                ele.autoexpand = ele.autoexpand == 0 ? 1 : 0;
                                expandCheck.setChecked(ele.autoexpand != 0);
                                applyViewValues();
                                break;
                            }

                        }
                    }
                });
            }
        }

    }


    /**
     * The margin, version, error-level and logo rows are shown only for type 0 and removed from
     * layout (GONE) for any other type.
     */
    private void updateVisibility() {
        BarcodeElement2D ele = (BarcodeElement2D) element;
        boolean general = ele.barcodeType == 0;
        marginLayout.setVisibility(general ? View.VISIBLE : View.GONE);
        versionLayout.setVisibility(general ? View.VISIBLE : View.GONE);
        errorLevelLayout.setVisibility(general ? View.VISIBLE : View.GONE);
        logoLayout.setVisibility(general ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initExtraAttrs() {
        setEditContentVisible(true);
        initView();
    }

    @Override
    protected boolean applyViewValues() {
        // A true result from saveLockState ends the save with false before any view is read.
        if (saveLockState()) return false;
        BarcodeElement2D ele = (BarcodeElement2D) element;

        String newContent = contentTextView.getText().toString();
        // Selections 1 and 2 reject content with any non-ASCII character, each with its own
        // message; other selections skip the check. The element is not modified when a check
        // fails.
        if (typeCheck.getSelection() == 1) {
            for (char c : newContent.toCharArray()) {
                if (StringUtils.isNonAscii(c)) {
                    ToastUtil.showResource(R.string.Data_Matrix_not_support_chinese);
                    return false;
                }
            }
        } else if (typeCheck.getSelection() == 2) {
            for (char c : newContent.toCharArray()) {
                if (StringUtils.isNonAscii(c)) {
                    ToastUtil.showText("PDF417 不支持中文");
                    return false;
                }
            }
        }


        ele.barcodeType = typeCheck.getSelection();
        // The cast narrows the quantity to int.
        ele.version = (int) versionView.getQuantity();
        // The margin is stored as twice the selection index, and refreshAttrs divides by 2. For
        // example, selection 3 stores 6 and reads back as 3; an odd margin of 5 reads back as
        // selection 2.
        ele.margin = marginCheck.getSelection() * 2;
        ele.errorCorrectionLevel = errorLevelCheck.getSelection();
        ele.backgroundTransparency = transparentCheck.isChecked() ? 1 : 0;
        ele.autoexpand = expandCheck.isChecked() ? 1 : 0;

        // Visibility is recomputed from the newly stored type, so switching type shows or hides
        // the type-0 rows at once.
        updateVisibility();
        return super.applyViewValues();
    }

    @Override
    public void refreshAttrs() {
        BarcodeElement2D ele = (BarcodeElement2D) element;
        typeCheck.setSelection(ele.barcodeType);
        int type = ele.barcodeType;
        marginCheck.setSelection(ele.margin / 2);
        // The stored encoding is used directly as an index into the charset name array.
        encodingText.setText(QrCodeImage.getCharsetNames()[ele.encoding]);
        errorLevelCheck.setSelection(ele.errorCorrectionLevel);
        versionView.setQuantity(ele.version);
        transparentCheck.setChecked(ele.backgroundTransparency != 0);
        expandCheck.setChecked(ele.autoexpand != 0);
        // When there is no logo, the clear button becomes INVISIBLE and keeps its layout space,
        // whereas the clear handler uses GONE.
        if (ele.logo != null) {
            logoImage.setImageBitmap(ele.logo);
            clearLogoImage.setVisibility(View.VISIBLE);
        } else {
            logoImage.setImageResource(R.drawable.n_more);
            clearLogoImage.setVisibility(View.INVISIBLE);
        }
        updateVisibility();
        super.refreshAttrs();
    }


    @SuppressLint("SdCardPath")
    void setLogoFromUri(Uri uri) {
        // If the chosen file cannot be decoded, the method returns and the existing logo stays
        // unchanged.
        String path = FileUtils2.resolveUriPath(activity, uri, null);
        Bitmap bmp = BitmapFactory.decodeFile(path);
        // the chosen file could not be decoded as an image
        if (bmp == null) return;
        // The decoded bitmap is passed through resizeNoShrink with 100 and -1 before being shown
        // and stored.
        bmp = BitmapUtils.resizeNoShrink(bmp, 100, -1, bmp.getConfig());
        logoImage.setImageBitmap(bmp);
        ((BarcodeElement2D) element).logo = bmp;
        clearLogoImage.setVisibility(View.VISIBLE);
        applyViewValues();
        activity.editorView.redrawLabel();
    }


    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; any other result returns false. VV_CHANGEIMG sets the logo,
        // VV_CAMERA is consumed with no action, and other requests go to the base class.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case KMConfig.VV_CHANGEIMG: {
                    setLogoFromUri(data.getData());
                    return true;
                }
                case KMConfig.VV_CAMERA: {
                    return true;
                }
                default:
                    return super.onActivityResult(requestCode, resultCode, data);
            }
        }
        return false;
    }
}
