/*
 * Edits a ShapeElement: shape type, corner radius, stroke width, line format and style, fill style
 * and an optional fill image. initShapeViews inflates the format section and connects the widgets
 * to the inherited valueListener, to changeListener for the fill style, and to clickListener2 for
 * picking or clearing the fill image. refreshAttrs writes element values into the widgets and
 * decides which rows show, while applyViewValues reads the widgets back and defers to the
 * superclass. The fill image arrives through onActivityResult and setFillImage, and onFuncTouched
 * can cycle the shape type. The radius row shows only for type 1, the image row only for fill
 * style 2 or higher, and the outline rows only for fill style 0.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmwidget.KMEDTextView;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;
import com.brabevia.kmlib.kmwidget.OnMultiCheckChangedListener;

import app.print.progress.ConfirmDialog;
import app.print.progress.ChoiceDialog;
import app.util.StringUtils;
import app.util.MessageLog;
import app.util.BitmapUtils;
import app.element.PrintElement;
import app.element.ShapeElement;

//      图形元素参数
public class ShapeAttrPanel extends ElementAttrPage {
    @SuppressLint("ClickableViewAccessibility")
    public ShapeAttrPanel(LabelEditActivity activity, LinearLayout container, PrintElement element) {
        super(activity, container, R.layout.labeledit_attrshapehead, element);
    }

    private KMMultiCheckView shapeTypeCheck;
    private KMQuantityEdit thickView;
    private KMQuantityEdit roundView;
    private TextView shapeTypeLabel;
    private KMMultiCheckView fillStyleCheck;
    private LinearLayout fillImageLayout;
    private ImageView fillImageView;
    private ImageView clearImageView;
    private LinearLayout lineFormatLayout;
    private LinearLayout lineStyleLayout;
    private KMEDTextView lineStyleText;
    private KMMultiCheckView lineFormatCheck;
    private LinearLayout thickLayout;
    private LinearLayout roundLayout;

    private void initShapeViews() {
        LinearLayout container = attrPageView.findViewById(R.id.formatcontent);
        // Inflating with the container as root attaches the layout and returns the container, so
        // the params below are set on it.
        View view = LayoutInflater.from(activity).inflate(R.layout.view_element_shape_format, container);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        shapeTypeLabel = container.findViewById(R.id.editShapeType);
        shapeTypeCheck = container.findViewById(R.id.mc_shapetype);
        shapeTypeCheck.setOnValueChangedListener(valueListener);

        roundLayout = container.findViewById(R.id.ll_shaperound);
        roundView = container.findViewById(R.id.editRound);
        roundView.setOnValueChangedListener(valueListener);

        fillStyleCheck = container.findViewById(R.id.mcFillStype);
        // Fill style uses changeListener, which applies values only when the change is done,
        // rather than the shared valueListener.
        fillStyleCheck.setOnValueChangedListener(changeListener);
        fillImageLayout = container.findViewById(R.id.ll_fillImage);
        fillImageView = container.findViewById(R.id.fillImage);
        clearImageView = container.findViewById(R.id.img_clear);
        // The image row and the clear button share one handler that branches on the clicked view's
        // id.
        fillImageLayout.setOnClickListener(clickListener2);
        clearImageView.setOnClickListener(clickListener2);

        thickLayout = container.findViewById(R.id.ll_linethick);
        thickView = container.findViewById(R.id.editThick);
        thickView.setOnValueChangedListener(valueListener);

        lineFormatLayout = container.findViewById(R.id.ll_lineformat);
        lineFormatCheck = container.findViewById(R.id.mcLineFormat);
        lineStyleLayout = container.findViewById(R.id.ll_linestyle);
        lineStyleText = container.findViewById(R.id.tvLineStyle);
        lineStyleText.setOnValueChangedListener(valueListener);
        thickView.setOnValueChangedListener(valueListener);
        lineFormatCheck.setOnValueChangedListener(valueListener);

        LinearLayout ll_shapetype = container.findViewById(R.id.ll_shapetype);
        ll_shapetype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] shapes = activity.getResources().getStringArray(R.array.shape_type);
                // Values 0 to 6 match the shape_type entries and the cases in updateShapeLabel;
                // the current shapeType is preselected and a negative result changes nothing.
                int at = ChoiceDialog.showBlockingSingleChoiceRes(R.string.Graphic_type, shapes, new int[]{0, 1, 2, 3, 4, 5, 6}, ((ShapeElement)element).shapeType);
                if (at >= 0) {
                    ((ShapeElement)element).shapeType = at;
                    // The check is set before applyViewValues because that method reads shapeType
                    // back from shapeTypeCheck and would otherwise restore the old selection.
                    shapeTypeCheck.setSelection(at);
                    updateShapeLabel();
                    applyViewValues();

                }
            }
        });
    }

    /**
     * Sets the label text from shapeType; a value outside 0 to 6 matches no case and leaves the
     * label as it was.
     */
    private void updateShapeLabel() {
        ShapeElement shapeElem = (ShapeElement)element;
        switch(shapeElem.shapeType) {
            case 0: shapeTypeLabel.setText(R.string.shape_Rectangle); break;            //矩形
            case 1: shapeTypeLabel.setText(R.string.shape_Rounded_rectangle); break;    //圆角矩形
            case 2: shapeTypeLabel.setText(R.string.shape_Ellipse); break;              //椭圆形
            case 3: shapeTypeLabel.setText(R.string.shape_Circular); break;             //圆形
            case 4: shapeTypeLabel.setText(R.string.shape_TriAngle); break;             //三角形
            case 5: shapeTypeLabel.setText(R.string.shape_FiveAngle); break;            //五角形
            case 6: shapeTypeLabel.setText(R.string.shape_Hexagon); break;              //六边形
        }

        roundLayout.setVisibility(shapeElem.shapeType == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initExtraAttrs() {
        initShapeViews();
    }

    @Override
    protected boolean applyViewValues() {
        // When saveLockState() returns true nothing is written and false is returned.
        if (saveLockState()) return false;
        ShapeElement shapeElem = (ShapeElement)element;
        shapeElem.roundRadius = roundView.getQuantity();
        shapeElem.lineStrokeWidth = thickView.getQuantity();
        shapeElem.fillStyle = fillStyleCheck.getSelection();
        shapeElem.shapeType = shapeTypeCheck.getSelection();

        // If the style widget is null, the element's line style and format stay as they were.
        if (lineStyleText != null) {
            String lineStyle = lineStyleText.getText().toString();
            int lineFormat = lineFormatCheck.getSelection();
            shapeElem.lineStyle = lineStyle;
            shapeElem.lineFormat = lineFormat;

                lineStyleLayout.setVisibility(shapeElem.lineFormat==0 ? View.GONE : View.VISIBLE);
        }

        // Fill styles 0 and 1 hide the image row; fillStyle 2 or higher shows it so a fill image
        // can be picked.
        if (shapeElem.fillStyle < 2) {
            fillImageLayout.setVisibility(View.GONE);
        } else {
            fillImageLayout.setVisibility(View.VISIBLE);
        }
        return super.applyViewValues();
    }

    @Override
    public void refreshAttrs() {
        ShapeElement shapeElem = (ShapeElement)element;
        shapeTypeCheck.setSelection(shapeElem.shapeType);
        roundView.setQuantity(shapeElem.roundRadius);
        thickView.setQuantity(shapeElem.lineStrokeWidth);
        lineFormatCheck.setSelection(shapeElem.lineFormat);
        lineStyleText.setText(shapeElem.lineStyle);
        updateShapeLabel();

        fillStyleCheck.setSelection(shapeElem.fillStyle);
        if (shapeElem.fillStyle < 2) {
            fillImageLayout.setVisibility(View.GONE);
        } else {
            fillImageLayout.setVisibility(View.VISIBLE);
        }
        // With no fill bitmap the preview shows a placeholder drawable instead.
        if (shapeElem.imageFill == null) fillImageView.setImageResource(R.drawable.no_contents);
        else fillImageView.setImageBitmap(shapeElem.imageFill);

        // Outline controls apply only for fill style 0; any other style hides thickness, format
        // and style together, and under style 0 the style row still hides when lineFormat is 0.
        if (shapeElem.fillStyle == 0) {
            thickLayout.setVisibility(View.VISIBLE);
            lineFormatLayout.setVisibility(View.VISIBLE);
            lineStyleLayout.setVisibility(shapeElem.lineFormat==0 ? View.GONE : View.VISIBLE);
        }
        else {
            thickLayout.setVisibility(View.GONE);
            lineFormatLayout.setVisibility(View.GONE);
            lineStyleLayout.setVisibility(View.GONE);
        }
        super.refreshAttrs();
    }

    /**
     * Applies values only when done is true, so intermediate positions during a change are not
     * written to the element.
     */
    protected OnMultiCheckChangedListener changeListener = new OnMultiCheckChangedListener() {
        @Override
        public void onChangeStart(View view) {
        }
        @Override
        public void onValueChanged(View view, Object preValue, Object nextValue, boolean done) {
            if (done) {
                applyViewValues();
            }
        }
    };

    View.OnClickListener clickListener2 = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_clear:
                    // 清除填充图片
                    String msg = StringUtils.getResourceString(activity, R.string.Sure_to_delete_it);
                    // Only a return of -1 counts as confirmation; any other value keeps the
                    // current fill image.
                    int rc = ConfirmDialog.showConfirm(activity, msg, "确定", "取消", null);
                    if (rc == -1) {
                        ((ShapeElement) element).imageFill = null;
                        // After clearing, the element bitmap is rebuilt, the clear button hidden,
                        // and both the element panel and the label refreshed.
                        element.buildBitmap();
                        fillImageView.setImageResource(R.drawable.n_more);
                        clearImageView.setVisibility(View.GONE);
                        activity.refreshElementPanel();
                        activity.editorView.redrawLabel();
                    }
                    break;
                case R.id.ll_fillImage:  {
                    // Starts the image picker; the chosen image comes back through
                    // onActivityResult and setFillImage.
                    activity.pickImageForResult(0);
                    break;
                }
            }
        }
    };

    @SuppressLint("SdCardPath")
    void setFillImage(Uri uri) {
        Bitmap bmp = BitmapUtils.loadFromUri(activity, uri);
        // If the URI cannot be decoded, the failure is logged and the current fill image and
        // preview stay unchanged.
        if (bmp == null) {
            MessageLog.logPlain("无法装入填充图:" + uri.toString());
            return;
        }
        ((ShapeElement)element).imageFill = bmp;
        fillImageView.setImageBitmap(bmp);
        clearImageView.setVisibility(View.VISIBLE);
        element.buildBitmap();
        activity.editorView.redrawLabel();
    }

    @Override
    protected void onFuncTouched(int rc) {
        // Does nothing when the label has no elements.
        if (activity.editorView.label.elements.size() == 0) return;
        // rc 1 advances shapeType modulo 7, so 6 wraps to 0; any other rc only rebuilds and
        // redraws.
        if (rc == 1) {
            ((ShapeElement)element).shapeType = (((ShapeElement)element).shapeType + 1) % 7;
        }
        element.buildBitmap();
        activity.editorView.redrawLabel();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result other than RESULT_OK, or a request code other than VV_CHANGEIMG, returns false
        // as unhandled; true is returned once setFillImage has run, even if decoding failed inside
        // it.
        if (resultCode != Activity.RESULT_OK)
            return false;

        if (requestCode == KMConfig.VV_CHANGEIMG) {
            Uri uri = data.getData();
            setFillImage(uri);
        } else return false;
        return true;
    }

}
