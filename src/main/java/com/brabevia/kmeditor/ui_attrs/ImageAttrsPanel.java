/*
 * Attribute panel for an image element in the label editor. It builds the format controls and
 * copies threshold, dither width, proportion and color mode between those views and the
 * ImageElement. It also starts the crop, edit, import and camera flows. Replacement images arrive
 * through onActivityResult: a camera shot is first sent to an external crop activity, and the
 * cropped file is then loaded, scaled and rebuilt onto the canvas. Every cast assumes the panel's
 * element is an ImageElement, and the view fields can only be used after setupViews has run.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.app.AppState;
import com.brabevia.kmeditor.property.ImageCropActivity;
import com.brabevia.kmeditor.property.ImageEditActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.ImageCheckView;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;
import com.brabevia.kmlib.kmwidget.OnMultiCheckChangedListener;

import app.element.ImageElement;
import app.element.PrintElement;
import app.permission.CameraPermission;
import app.permission.StoragePermission;
import app.util.BitmapUtils;
import app.util.MessageLog;

import java.io.File;

public class ImageAttrsPanel extends ElementAttrPage {
    /**
     * Assigned in setupViews and null before it, so refreshAttrs and applyViewValues rely on
     * initExtraAttrs having run first.
     */
    private KMQuantityEdit threshHoldView, ditherWidthView;
    private KMMultiCheckView colorModeView;
    private ImageCheckView keepProportionCheck;

    @SuppressLint("ClickableViewAccessibility")
    public ImageAttrsPanel(LabelEditActivity activity, LinearLayout panelBody, PrintElement element) {
        super(activity, panelBody, R.layout.labeledit_attrimagehead, element);
    }

    private void startCrop() {
        // Stores the element and its bitmap in the static AppState fields before launching, so
        // both hold this image when ImageCropActivity is started through the activity's
        // editLauncher.
        AppState.imageData = ((ImageElement) (AppState.currentElement = element)).image;
        Intent intent = new Intent();
        intent.setClass(activity, ImageCropActivity.class);
        activity.editLauncher.launch(intent);
    }

    private void startEdit() {
        // Same hand-off as startCrop, but it launches ImageEditActivity through the same launcher.
        AppState.imageData = ((ImageElement) (AppState.currentElement = element)).image;
        Intent intent = new Intent();
        intent.setClass(activity, ImageEditActivity.class);
        activity.editLauncher.launch(intent);
    }

    private void setupViews() {
        // The format layout is inflated without a parent and then added to the formatcontent
        // container, so its layout params are set after it is added.
        LinearLayout lv = (LinearLayout) attrPageView.findViewById(R.id.formatcontent);
        View formatView = LayoutInflater.from(activity).inflate(R.layout.view_element_image_format, null);
        lv.addView(formatView);
        // The format view fills the container both ways.
        formatView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The threshold, dither and proportion controls share the inherited valueListener, while
        // the color mode gets its own listener below.
        threshHoldView = (KMQuantityEdit) attrPageView.findViewById(R.id.qvthreshHold);
        threshHoldView.setOnValueChangedListener(valueListener);
        ditherWidthView = (KMQuantityEdit) attrPageView.findViewById(R.id.qvditherWidth);
        ditherWidthView.setOnValueChangedListener(valueListener);
        keepProportionCheck = (ImageCheckView) attrPageView.findViewById(R.id.keepproportion);
        keepProportionCheck.setOnValueChangedListener(valueListener);
        colorModeView = (KMMultiCheckView) lv.findViewById(R.id.mcColorMode);
        colorModeView.setOnValueChangedListener(new OnMultiCheckChangedListener() {
            @Override
            public void onValueChanging(View view) {
            }

            @Override
            public void onValueChanged(View view, Object oldValue, Object newValue, boolean isChange) {
                // newValue is cast straight to int, so the multi-check view must deliver an
                // Integer here.
                int imageFilter = (int) newValue;
                // only the five known color modes are accepted
                if (imageFilter == 0 || imageFilter == 1 || imageFilter == 2 || imageFilter == 3 || imageFilter == 4) {
                    ((ImageElement) element).imageFilter = (int) newValue;
                    // The filter is stored on every accepted value, but the other view values are
                    // pushed to the element only when isChange is true.
                    if (isChange) {
                        applyViewValues();
                    }
                }
            }
        });
        // One listener serves every button and dispatches on view id; import and camera first go
        // through permission prompts whose callbacks continue the flow.
        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.ib_crop:
                    startCrop();
                    break;
                case R.id.ib_edit:
                    startEdit();
                    break;
                case R.id.ib_import:
                    StoragePermission.request(activity, new ImageImportCallback(ImageAttrsPanel.this));
                    break;
                case R.id.ib_camera:
                    CameraPermission.request(activity, new CameraCaptureCallback(ImageAttrsPanel.this));
                    break;
                default:
                    break;
            }
        };
        ViewUtil.setOnClickListener(attrPageView, R.id.ll_colorRange, listener);
        ViewUtil.setOnClickListener(attrPageView, R.id.ib_import, listener);
        ViewUtil.setOnClickListener(attrPageView, R.id.ib_camera, listener);
        ViewUtil.setOnClickListener(attrPageView, R.id.ib_edit, listener);
        ViewUtil.setOnClickListener(attrPageView, R.id.ib_crop, listener);
    }

    private void replaceImage(Uri data) {
        // A result without a data Uri ends here and leaves the element unchanged.
        if (data == null) {
            return;
        }
        try {
            // If loading or scaling throws, the element keeps its old image and the exception
            // message is only logged.
            Bitmap bitmap = BitmapUtils.loadFromUri(activity, data);
            Bitmap scaled = ImageElement.scaleBitmap(element.elementContext, bitmap);
            ((ImageElement) element).image = scaled;
            // The element bitmap is rebuilt from the new image before the canvas is rebuilt and
            // the label redrawn, so the redraw shows the replaced picture.
            element.buildBitmap();
            activity.editorView.rebuildCanvas(false);
            activity.editorView.redrawLabel();
        } catch (Exception e) {
            MessageLog.show("替换图片：" + e.getMessage());
        }
    }

    private void startCropIntent(Uri uri) {
        // Asks an external activity handling the CROP action for a 600 by 300 output, written to
        // the crop file path rather than returned in the Intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", false);
        File fout = new File(AppConfig.getCropFilePath());
        // A failed mkdirs is only logged, and the crop request is still sent with the same output
        // Uri.
        if (!fout.getParentFile().exists()) {
            if (!fout.getParentFile().mkdirs()) {
                MessageLog.show("无法创建临时文件" + fout.getName());
            }
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fout));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("scale", false);
        intent.putExtra("scaleUpIfNeed", true);
        MessageLog.show("开始裁剪:" + fout.getPath());
        // Uses startActivityForResult with VV_PHOTOZOOM, so the cropped file is picked up in
        // onActivityResult rather than through editLauncher.
        activity.startActivityForResult(intent, KMConfig.VV_PHOTOZOOM);
    }

    @Override
    protected void initExtraAttrs() {
        // Builds the format controls before the content label is set up, so the view fields exist
        // for later refreshes.
        setupViews();
        if (contentTextView != null) {
            contentText.setText("更换图片");
            contentText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean applyViewValues() {
        // When saveLockState() returns true, nothing is copied to the element and false is
        // returned without calling the base class.
        if (saveLockState()) {
            return false;
        }
        ImageElement imageElement = (ImageElement) element;
        // Both quantities are cast to int before being stored on the element.
        imageElement.threshHold = (int) threshHoldView.getQuantity();
        imageElement.ditherWidth = (int) ditherWidthView.getQuantity();
        imageElement.keepProportion = keepProportionCheck.getChecked();
        return super.applyViewValues();
    }

    @Override
    public void refreshAttrs() {
        // Pushes the element's values into the views, the reverse of applyViewValues, then calls
        // the base refresh.
        ImageElement imageElement = (ImageElement) element;
        threshHoldView.setQuantity(imageElement.threshHold);
        ditherWidthView.setQuantity(imageElement.ditherWidth);
        threshHoldView.setQuantity(imageElement.threshHold);
        colorModeView.setSelection(imageElement.imageFilter);
        keepProportionCheck.setChecked(imageElement.keepProportion);
        super.refreshAttrs();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK returns false without being passed to the base class.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // A picked image's Uri replaces the element image directly, and this is the only
                // branch here that returns true itself.
                case KMConfig.VV_CHANGEIMG: {
                    Uri uri = data.getData();
                    replaceImage(uri);
                    return true;
                }
                // Second step of the camera flow: the crop activity wrote to the crop file path,
                // which is loaded like a picked image, and the method still returns false.
                case KMConfig.VV_PHOTOZOOM: {
                    MessageLog.show("裁剪返回");
                    File file = new File(AppConfig.getCropFilePath());
                    replaceImage(Uri.fromFile(file));
                    break;
                }
                // First step of the camera flow: the photo at the camera file path is sent to
                // startCropIntent, and its result comes back as VV_PHOTOZOOM.
                case KMConfig.VV_CAMERA: {
                    File file = new File(AppConfig.getCameraFilePath());
                    MessageLog.show("拍照返回:" + file.getPath());
                    startCropIntent(Uri.fromFile(file));
                    break;
                }
                default:
                    // Unknown request codes are delegated only when the result is successful.
                    return super.onActivityResult(requestCode, resultCode, data);
            }
        }
        return false;
    }

    @Override
    protected void onContentClick() {
        // Tapping the content label opens the image picker with the element's image type, the same
        // call the import button makes after its storage prompt.
        activity.pickImageForResult(((ImageElement) element).imageType);
    }
}
