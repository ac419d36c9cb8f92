/*
 * Builds and runs the property panel for a two-dimensional barcode element: type, version, margin,
 * error level, encoding, transparency, auto expand and an optional logo bitmap. initView inflates
 * the format view and wires its rows. showProperty copies the element into the widgets, and
 * saveProperty checks the content for the chosen type and writes the widgets back. modifydisplay
 * hides or shows the type-specific rows after both of those steps. Image and data-column picks
 * come back through doActivityResult under request codes 5 and 4.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.property.PropertySelectActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.dialog.DialogSelect;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMFile;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.draws.DrawsBarcode2d;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmprintsdk.entity.DataRow;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBarcode2d;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmwidget.ImageCheckView;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;

public class LabelEditAttrBarcode2D extends LabelEditAttrBase {
    private KMMultiCheckView mcbarcodetype;
    private KMQuantityEdit qvversion;
    private TextView tvBarcode2dEncoding;
    private KMMultiCheckView mcerrorlevel;
    private ImageCheckView imgtransparent;
    private ImageCheckView imgexpand;
    private KMMultiCheckView mcmargin;
    /**
     * Holds the inflated format view; every widget lookup in loadgraphicallist and modifydisplay
     * searches inside it.
     */
    LinearLayout grahicalLayout;
    private LinearLayout ll_margin;
    private LinearLayout ll_errorlevel;
    private LinearLayout ll_version;
    private LinearLayout ll_imglogo;
    private ImageView imglogoclear;
    private ImageView imglogo;

    public LabelEditAttrBarcode2D(LabelEditActivity activity, LinearLayout layout_attr, ElementBase ele) {
        // Hands the 2D barcode header layout and the element to the shared base panel.
        super(activity, layout_attr, R.layout.labeledit_attrbarcode2dhead, ele);
    }

    protected void initView() {
        super.initView();
        setContentGroupVisibility(true);
        loadgraphicallist();
        // The page attributes are shown only after the format view is built and its listeners are
        // wired.
        showPageAttr();
    }

    private void loadgraphicallist() {
        KMView.setText(attrview, R.id.tvgraphicalname, "二维码属性");
        grahicalLayout = attrview.findViewById(R.id.formatcontent);
        LayoutInflater inflaterDl = LayoutInflater.from(_labelActivity);
        View view = inflaterDl.inflate(R.layout.view_element_2dbarcode_format, null);
        grahicalLayout.addView(view);
        // The view is inflated with a null root, so it gets explicit FILL_PARENT parameters to
        // fill formatcontent.
        final LinearLayout.LayoutParams layout= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        view.setLayoutParams(layout);

        // This cast is captured by the click handlers below, which toggle and read fields through
        // it.
        final ElementBarcode2d barcode2delement = (ElementBarcode2d) m_ele;

        mcbarcodetype = grahicalLayout.findViewById(R.id.mcbarcodetype);
        mcbarcodetype.setOnValueChangedListener(myValueChangedListener);

        qvversion = grahicalLayout.findViewById(R.id.qvversion);
        qvversion.setOnValueChangedListener(myValueChangedListener);
        // The encoding label has no listener; it only changes through the encoding dialog below.
        tvBarcode2dEncoding = grahicalLayout.findViewById(R.id.tv_encoding);

        mcmargin = grahicalLayout.findViewById(R.id.mcspacemargin);
        mcerrorlevel = grahicalLayout.findViewById(R.id.mcerrorlevel);
        ll_margin = grahicalLayout.findViewById(R.id.ll_margin);
        ll_errorlevel = grahicalLayout.findViewById(R.id.ll_errorlevel);
        ll_version = grahicalLayout.findViewById(R.id.ll_version);
        ll_imglogo = grahicalLayout.findViewById(R.id.ll_imglogo);
        // The margin and error level selectors report through the base panel's shared listener
        // like the other controls.
        mcmargin.setOnValueChangedListener(myValueChangedListener);
        mcerrorlevel.setOnValueChangedListener(myValueChangedListener);

        imgtransparent = grahicalLayout.findViewById(R.id.imgtransparent);
        imgtransparent.setOnValueChangedListener(myValueChangedListener);
        imgexpand = grahicalLayout.findViewById(R.id.imgexpand);
        imgexpand.setOnValueChangedListener(myValueChangedListener);
        imglogoclear=grahicalLayout.findViewById(R.id.imglogoclear);
        imglogo=grahicalLayout.findViewById(R.id.imglogo);

        // Click handlers go only on direct LinearLayout children of viewlist whose tag is not -1.
        LinearLayout viewlist = grahicalLayout.findViewById(R.id.viewlist);
        int childCount = viewlist.getChildCount();
        View view_ = null;
        for (int i = 0; i < childCount; i++) {
            view_ = viewlist.getChildAt(i);
            if (view_ instanceof LinearLayout) {// 子布局处理
                int tag = KMView.ViewTag(view_);
                if (tag == -1)
                    continue;

                view_.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view_) {
                        // The id checks run before the tag switch, so the logo row and the clear
                        // control are handled by id whatever their tag is.
                        int id=view_.getId();
                        if(id== R.id.ll_imglogo){
                            // Asks the system to pick any image, with request code 5; the result
                            // is handled by doLogoImage through doActivityResult.
                            Intent intent=new Intent(Intent.ACTION_PICK);
                            intent.setType(("image/*"));//选择图片
                            intent.putExtra("return-data",true);
                            _labelActivity.startActivityForResult(intent,5);
                            return;
                        }
                        if(id== R.id.imglogoclear){
                            AlertDialog.Builder builder = new AlertDialog.Builder(_labelActivity);
                            builder.setTitle(R.string.system_prompt);
                            builder.setMessage(R.string.Sure_to_delete_it);
                            builder.setNeutralButton(R.string.cancel, null);
                            // Confirm sits on the negative button and cancel on the neutral one;
                            // confirming clears the preview, drops the element's logo, hides the
                            // clear control and saves.
                            builder.setNegativeButton(R.string.Confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    imglogo.setImageBitmap(null);
                                    ((ElementBarcode2d) m_ele).logo = null;
                                    imglogoclear.setVisibility(View.GONE);
                                    saveProperty();
                                }
                            });
                            builder.show();
                            return;
                        }
                        int tag = KMView.ViewTag(view_);
                        Intent intent = new Intent();
                        switch (tag) {
                            case 1:
                                // The checkbox is updated before saveProperty because saveProperty
                                // reads transparency back from the checkbox; otherwise the toggle
                                // would be overwritten.
                                barcode2delement.backgroundTransparency = barcode2delement.backgroundTransparency == 0 ? 1 : 0;
                                imgtransparent.setChecked(barcode2delement.backgroundTransparency == 0 ? false : true);
                                saveProperty();
                                break;
                            case 5:
                                // Shows the encoding names paired with their values, with the
                                // element's current encoding preselected; the handler receives the
                                // chosen value in msg.arg1.
                                DialogSelect.Async(KMString.getStringById(_labelActivity, R.string.encoding), DrawsBarcode2d.encodenames(),
                                        DrawsBarcode2d.encodevals(), ((ElementBarcode2d) m_ele).encoding, new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                super.handleMessage(msg);
                                                ((ElementBarcode2d) m_ele).encoding = msg.arg1;
                                                refreshElement();
                                                // The new encoding is used as an index into the
                                                // names array, so a chosen value outside that array
                                                // would throw here.
                                                tvBarcode2dEncoding.setText(DrawsBarcode2d.encodenames()[barcode2delement.encoding]);
                                            }
                                        });
                                break;
                            case 6:
                                intent = new Intent(Intent.ACTION_PICK);
                                intent.setType("image/*");// 选择图片
                                intent.putExtra("return-data", true);
                                // The explicit class overrides the pick action, so
                                // PropertySelectActivity opens, and its result shares request code
                                // 5 with the logo picker.
                                intent.setClass(_labelActivity, PropertySelectActivity.class);
                                _labelActivity.startActivityForResult(intent, 5);
                                break;
                            case 7:
                                // Auto expand follows the same order as transparency: the field is
                                // flipped, the checkbox is updated, then the element is saved.
                                barcode2delement.autoexpand = barcode2delement.autoexpand == 0 ? 1 : 0;
                                imgexpand.setChecked(barcode2delement.autoexpand == 0 ? false : true);
                                saveProperty();
                                break;
                            default:
                                break;
                        }

                    }
                });
            }
        }


    }

    @Override
    public void showProperty() {
        final ElementBarcode2d barcode2delement = (ElementBarcode2d) m_ele;
        qvversion.setQuantity(barcode2delement.version);
        mcbarcodetype.setSelection(barcode2delement.barcodeType);
        int barcodeType = barcode2delement.barcodeType;

        // The margin is stored at twice the selector value, so a margin of 4 shows as selection 2;
        // an odd margin of 3 shows as 1 and is saved back as 2.
        mcmargin.setSelection(barcode2delement.margin / 2);
        // Encoding is used directly as an index into the names array, so it must lie within that
        // array.
        tvBarcode2dEncoding.setText(DrawsBarcode2d.encodenames()[barcode2delement.encoding]);
        mcerrorlevel.setSelection(barcode2delement.errorCorrectionLevel);
        imgtransparent.setChecked(barcode2delement.backgroundTransparency == 0 ? false : true);
        imgexpand.setChecked(barcode2delement.autoexpand == 0 ? false : true);
        if (barcode2delement.logo != null) {
            imglogo.setImageBitmap(barcode2delement.logo);
            imglogo.setVisibility(View.VISIBLE);
            imglogoclear.setVisibility(View.VISIBLE);
        } else {

            // INVISIBLE keeps the preview's space in the layout, whereas the delete handler uses
            // GONE for the clear control.
            imglogo.setVisibility(View.INVISIBLE);
            imglogoclear.setVisibility(View.INVISIBLE);
        }

        // Row visibility is settled before the base class finishes showing the shared properties.
        modifydisplay();

        super.showProperty();
    }

    private void modifydisplay() {
        final ElementBarcode2d barcode2delement = (ElementBarcode2d) m_ele;
        // type 0 shows the QR-only settings
        boolean b = barcode2delement.barcodeType == 0 ? true : false;
        ll_margin.setVisibility(b ? View.VISIBLE : View.GONE);
        ll_version.setVisibility(b ? View.VISIBLE : View.GONE);
        ll_errorlevel.setVisibility(b ? View.VISIBLE : View.GONE);
        ll_imglogo.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean doActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            final int type = data.getIntExtra("type", -1);
            switch (requestCode) {
                case 4:
                    // Code 4 stores the picked column name as the element's data source list and
                    // previews it against the label data source's first row, then shows that text
                    // as the content.
                    String datafieldName = data.getStringExtra("name");
                    m_ele.dataSourceColName = KMString.StrToStrList(datafieldName);
                    DataRow row = _labelActivity.m_labelview.m_lb.datasrc.getfirstRow();
                    String content = m_ele.eval_preview(row);
                    setContent(content);
                    break;
                case 5:
                    doLogoImage(data.getData());
                    break;
                default:
                    return super.doActivityResult(requestCode, resultCode, data);
            }

            return true;
        } else
            return false;
    }

    void doLogoImage(Uri uri){
        // The URI is resolved to a file path before decoding; a null bitmap from an unreadable
        // pick leaves the logo unchanged.
        Bitmap bitmap=  BitmapFactory.decodeFile(KMFile.getRealFilePath(_labelActivity, uri, null));
        if (bitmap == null) {
            return;
        }
        // The decoded image is passed through KMBitmap.toScaleMax with its own config, and the
        // scaled copy, not the decoded original, is what the preview and element keep.
        Bitmap bitmap_sizefixed=KMBitmap.toScaleMax(bitmap,100,-1,bitmap.getConfig());
        imglogo.setImageBitmap(bitmap_sizefixed);
        ((ElementBarcode2d) m_ele).logo = bitmap_sizefixed;
        imglogoclear.setVisibility(View.VISIBLE);
        // The element is saved right away so the new logo takes effect without a separate save
        // action.
        saveProperty();
    }

    @Override
    protected boolean saveProperty() {
        if (this.chkLocked()) {
            return false;
        }
        final ElementBarcode2d barcode2delement = (ElementBarcode2d) m_ele;
        String text = tv_content.getText().toString();

        // Selection 1 rejects content with any Chinese character under the Data Matrix message,
        // selection 2 does the same with the PDF417 message, and other selections skip the check.
        if ((int) mcbarcodetype.getSelection() == 1) {
            char[] barcodeEncodType=text.toCharArray();
            for (int i=0;i< barcodeEncodType.length;i++){
                if(KMString.isChinese(barcodeEncodType[i])){
                    KMToast.show(R.string.Data_Matrix_not_support_chinese);
                    return false;
                }
            }
        }
        else if ((int) mcbarcodetype.getSelection() == 2) {
            char[] barcodeEncodType=text.toCharArray();
            for (int i=0;i< barcodeEncodType.length;i++){
                if(KMString.isChinese(barcodeEncodType[i])){
                    KMToast.show("PDF417 不支持中文");
                    return false;
                }
            }
        }

        // Fields are written only after the character check passes.
        barcode2delement.barcodeType = (int) mcbarcodetype.getSelection();
        barcode2delement.version = (int) qvversion.getQuantity();

        // Reverses the halving in showProperty, so selection 3 is stored as margin 6.
        barcode2delement.margin = mcmargin.getSelection() * 2;

        barcode2delement.errorCorrectionLevel = (int) mcerrorlevel.getSelection();
        barcode2delement.backgroundTransparency = imgtransparent.isChecked() ? 1 : 0;
        barcode2delement.autoexpand = imgexpand.isChecked() ? 1 : 0;

        // Refreshes the type-specific rows to match the type just saved.
        modifydisplay();

        return super.saveProperty();
    }


}
