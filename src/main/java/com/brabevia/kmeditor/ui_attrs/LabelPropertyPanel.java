/*
 * Builds the label-properties side panel of the label editor and keeps its widgets and the
 * editor's current Label in sync in both directions. The constructor inflates the layout into the
 * given container and binds the widgets and listeners, then calls refreshViews, which copies label
 * fields into the widgets. When the user changes a widget, propertyChangeListener copies every
 * widget back into the label and picks how much of the canvas to redraw. clickListener handles the
 * clear-background button, the data-clear button and rows tagged with a non-negative int; it opens
 * the name and data-field dialogs or the data-source picker, and a picked background image comes
 * back through handleActivityResult. Each handler reads activity.editorView.label at call time, so
 * it acts on whatever label the editor holds at that moment.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.datasrc.KMDatasourceLabelActvity;
import com.brabevia.kmeditor.db.LabelManager;
import com.brabevia.kmeditor.db.ModelDatabase;
import com.brabevia.kmeditor.dialog.DataDefineDialog;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.ImageCheckView;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;
import com.brabevia.kmlib.kmwidget.KMSelectView;
import com.brabevia.kmlib.kmwidget.OnMultiCheckChangedListener;

import app.crypto.PrinterManager;
import app.element.Label;
import app.element.PrintElement;
import app.element.RfidElement;
import app.print.progress.InputCallback;
import app.print.progress.InputDialog;
import app.screen.ScreenUtil;
import app.util.BitmapUtils;
import app.util.KMApplication;
import app.util.Logger;
import app.util.StringUtils;
import app.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Holds one inflated copy of view_label_property. Creating a panel removes whatever the container
 * showed before, so a second panel on the same container replaces the first one's views.
 */
public class LabelPropertyPanel {
    /**
     * Root of the inflated layout and the scope for every findViewById in the constructor.
     */
    protected ScrollView scrollView;
    private TextView nameText;//标签名称
    private TextView dataSourceText;
    private TextView colNamesText;
    private KMQuantityEdit homePosView;
    private ImageCheckView rfidUseCheck;

    private KMQuantityEdit labelWidthView;
    private KMQuantityEdit labelHeightView;//标签宽高
    private ImageCheckView autoHeightCheck;//自动高度
    private KMMultiCheckView styleView;//标签类型（0-普通标签；1-带尾标签；2-卷筒标签）
    private KMMultiCheckView tailPosView;//尾标上下
    private KMQuantityEdit tailLengthView;//尾标长度
    /**
     * Shown only when the label style is 1; refreshViews switches it together with ringLayout.
     */
    private LinearLayout tailLayout;
    /**
     * Shown only when the label style is 2.
     */
    private LinearLayout ringLayout;
    private KMQuantityEdit ringLengthView;


    private ImageView clearBkgImage;//清除背景图按钮
    private TextView bkgImageNameText;

    private KMMultiCheckView printDirectView;//打印方向
    private KMSelectView dpiView;//分辨率
    private KMMultiCheckView cpclView;
    private KMMultiCheckView paperTypeView;//纸张类型
    private KMQuantityEdit gapView;//纸张间隙
    private KMSelectView densityView;
    private KMSelectView speedView;//速度
    private KMSelectView qualityView;
    private KMMultiCheckView mirrorView;//打印方式，正向或镜像

    private KMQuantityEdit paperWidthView;  //出纸宽度
    private KMQuantityEdit paperHeightView;
    private KMQuantityEdit paperRowView;//连排的行数和列数
    private KMQuantityEdit paperColView;
    private KMQuantityEdit paperLeftOffView;  //边距偏移
    private KMQuantityEdit paperTopOffView;
    private KMQuantityEdit paperRightOffView;
    private KMQuantityEdit paperBottomOffView;
    private KMQuantityEdit paperVertDelimiterView;   //分隔符
    private KMQuantityEdit paperHorzDelimiterView;

    private TextView createTimeText;
    private TextView updateTimeText;
    private TextView editPosText;
    private TextView authorText;

    /**
     * Owning editor. Handlers do not cache the label; they read activity.editorView.label each
     * time they run.
     */
    private LabelEditActivity activity;
    private ImageView bkgImageView;
    private LinearLayout container;

    /**
     * Stores the home position in the model database as a label attribute instead of a Label
     * field, and refreshViews reads it back from there. Unlike propertyChangeListener, it does not
     * check isUserCheck.
     */
    OnMultiCheckChangedListener homePosListener = new OnMultiCheckChangedListener() {
        @Override
        public void onValueChanging(View view) {
        }

        @Override
        public void onValueChanged(View view, Object data, Object index, boolean isUserCheck) {
            Label label = activity.editorView.label;
            // The quantity is cast to int before saving, so 3.7 is stored as "3". refreshViews
            // parses it back with parseIntSafe.
            int pos = (int)homePosView.getQuantity();
            if (label.modelId != null) // a new label has no model id until it is saved
                ModelDatabase.saveLabelAttr(label.modelId, "123","HOMEPOS",String.valueOf(pos));
        }
    };
    /**
     * Shared by almost every widget. It does not update only the changed field: it copies the
     * current value of every widget into the label. For that reason the widgets must already show
     * the label's values, which the constructor ensures by calling refreshViews, or stale widget
     * values would overwrite label fields.
     */
    OnMultiCheckChangedListener propertyChangeListener = new OnMultiCheckChangedListener() {
        @Override
        public void onValueChanging(View view) {
        }

        @Override
        public void onValueChanged(View view, Object data, Object index, boolean isUserCheck) {
            // Skips changes that were not made by the user, so refreshViews filling the widgets
            // does not write back into the label or trigger redraws.
            if (!isUserCheck) {
                return;
            }
            Label label = activity.editorView.label;

            if (null != label.printer) {
                // Printer may be null, and then rotation is left alone. The selected index is
                // converted to a rotation by ScreenUtil, the reverse of the rotationToIndex call
                // in refreshViews.
                label.printer.rotation = ScreenUtil.indexToRotation(printDirectView.getSelection());
            }
            label.pageDpi = dpiView.getSelection();
            label.cpclMode = cpclView.getSelection();
            label.paperType = paperTypeView.getSelection();
            label.pageGap = gapView.getQuantity();
            // The widget index is zero-based and the label speed is one-based: index 0 is stored
            // as speed 1, and refreshViews subtracts 1 again.
            label.printSpeed = speedView.getSelection() + 1;
            label.printQuality = qualityView.getSelection();
            label.printDensity = densityView.getSelection();
            if (null != label.printer) {
                label.printer.rotation = ScreenUtil.indexToRotation(printDirectView.getSelection());
            }
            label.mirrorMode = mirrorView.getSelection();

            label.paperInfo.paperWidth = paperWidthView.getQuantity();
            label.paperInfo.paperHeight = paperHeightView.getQuantity();
            // Rows and columns are truncated to whole numbers, so 2.9 becomes 2.
            label.paperInfo.rows = (int) paperRowView.getQuantity();
            label.paperInfo.cols = (int) paperColView.getQuantity();
            label.paperInfo.marginLeft = paperLeftOffView.getQuantity();
            label.paperInfo.marginTop = paperTopOffView.getQuantity();
            label.paperInfo.marginRight = paperRightOffView.getQuantity();
            label.paperInfo.marginBottom = paperBottomOffView.getQuantity();
            label.paperInfo.rowMargin = paperVertDelimiterView.getQuantity();
            label.paperInfo.colMargin = paperHorzDelimiterView.getQuantity();


            label.style = styleView.getSelection();
            label.width = labelWidthView.getQuantity();
            label.height = labelHeightView.getQuantity();
            label.autoHeight = autoHeightCheck.isChecked();
            label.tailPos = tailPosView.getSelection();
            label.tailLength = tailLengthView.getQuantity();
            label.ringHeight = ringLengthView.getQuantity();
            // Pushes the density to the PrinterManager singleton on every property change, not
            // only when the density widget fires.
            PrinterManager.getInstance().setDensity(label.printDensity);
            // The widget that fired decides how much is redrawn. The RFID switch and any other
            // unlisted widget fall through to redrawLabel at the end. The size and DPI widgets
            // rebuild the whole canvas, and style changes re-zoom; both of these return early and
            // skip redrawLabel.
            switch (view.getId()) {
                case R.id.rfiduse_switch:
                    label.rfidUse = rfidUseCheck.isChecked();
                    // An RfidElement is inserted only when the label has none, so switching RFID
                    // on repeatedly adds no duplicates. Switching it off leaves any existing
                    // element in place.
                    if (label.rfidUse) {
                        RfidElement rfid = (RfidElement) label.findRfidElement();
                        if (null == rfid) {
                            PrintElement element = RfidElement.create(label, 0, "11111111111111", "PSWDPSWD");
                            activity.editorView.insertElement(element);
                        }
                    }
                    activity.updateRfidAndParamButtons();
                    label.renderBackground();
                    break;
                case R.id.ks_dpi:  //重新对齐元素
                case R.id.editLabelWidth:
                case R.id.editLabelHeight:
                case R.id.mc_tailpos:
                case R.id.qv_ringlength:
                case R.id.qv_taillength:
                    // These cases return right after the canvas rebuild, so the final redrawLabel
                    // is not reached for them.
                    activity.editorView.label.pageDpi = dpiView.getSelection();
                    activity.editorView.rebuildCanvas(true); //要通知所有元素重新做布局
                    return;
                case R.id.mc_style: //下方使用了label的style属性
                    // refreshViews shows the tail or ring row for the new style before needsRedraw
                    // is set and the zoom is reapplied.
                    refreshViews();
                    label.needsRedraw = true;
                    activity.applyZoom(0.0F);
                    return;
                default:
                    // Reached by the print direction, paper, gap, speed, density, quality, CPCL,
                    // mirror and auto-height widgets, which then share the normal redraw below.
                    activity.rotateElement(0);
                    break;
            }
            activity.editorView.redrawLabel();
        }
    };


    /**
     * The order matters. Inflate and swap the container's content, bind the widgets and listeners,
     * attach the click listener to tagged rows, switch the editor state, and call refreshViews
     * last so the widgets start with the label's values.
     */
    @SuppressLint("ClickableViewAccessibility")
    public LabelPropertyPanel(LabelEditActivity activity, LinearLayout layoutProperty) {
        this.activity = activity;
        //父容器
        this.container = layoutProperty;
        //替换子容器的本体
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent and then added, so the container ends up holding only this
        // panel.
        scrollView = (ScrollView) inflater.inflate(R.layout.view_label_property, null);
        container.removeAllViews();
        container.addView(scrollView);
        //初始化控件和listener
        nameText = scrollView.findViewById(R.id.editLabelName);

        dataSourceText = scrollView.findViewById(R.id.tv_datasource);
        colNamesText = scrollView.findViewById(R.id.tv_colnames);
        // Home position uses its own listener, which saves straight to the database instead of
        // into the label.
        homePosView= scrollView.findViewById(R.id.qv_homepos);
        homePosView.setOnValueChangedListener(homePosListener);

        rfidUseCheck = scrollView.findViewById(R.id.rfiduse_switch);
        rfidUseCheck.setOnValueChangedListener(propertyChangeListener);

        labelWidthView = scrollView.findViewById(R.id.editLabelWidth);
        labelHeightView = scrollView.findViewById(R.id.editLabelHeight);
        autoHeightCheck=scrollView.findViewById(R.id.autoHeight);
        autoHeightCheck.setOnValueChangedListener(propertyChangeListener);

        labelWidthView.setOnValueChangedListener(propertyChangeListener);
        labelHeightView.setOnValueChangedListener(propertyChangeListener);

        styleView = scrollView.findViewById(R.id.mc_style);
        tailLayout = scrollView.findViewById(R.id.ll_tail);
        tailPosView = scrollView.findViewById(R.id.mc_tailpos);
        tailLengthView = scrollView.findViewById(R.id.qv_taillength);
        tailLengthView.setOnValueChangedListener(propertyChangeListener);
        tailPosView.setOnValueChangedListener(propertyChangeListener);

        ringLayout = scrollView.findViewById(R.id.ll_ring);
        ringLengthView = scrollView.findViewById(R.id.qv_ringlength);
        ringLengthView.setOnValueChangedListener(propertyChangeListener);

        clearBkgImage = scrollView.findViewById(R.id.img_clearbkg);
        // clickListener is a field initialiser. Java runs field initialisers before the
        // constructor body, so it is already set here even though it is declared below.
        clearBkgImage.setOnClickListener(clickListener);
        bkgImageNameText = scrollView.findViewById(R.id.tvbkgimgname);


        printDirectView = scrollView.findViewById(R.id.mcprintdirect);
        dpiView = scrollView.findViewById(R.id.ks_dpi);
        cpclView = scrollView.findViewById(R.id.km_cpcl);
        paperTypeView = scrollView.findViewById(R.id.mcpapertype);
        gapView = scrollView.findViewById(R.id.qv_gap);
        densityView = scrollView.findViewById(R.id.sv_density);
        speedView = scrollView.findViewById(R.id.sv_speed);
        qualityView = scrollView.findViewById(R.id.sv_quality);
        mirrorView = scrollView.findViewById(R.id.mc_mirror);

        printDirectView.setOnValueChangedListener(propertyChangeListener);
        dpiView.setOnValueChangedListener(propertyChangeListener);
        cpclView.setOnValueChangedListener(propertyChangeListener);
        paperTypeView.setOnValueChangedListener(propertyChangeListener);
        gapView.setOnValueChangedListener(propertyChangeListener);
        densityView.setOnValueChangedListener(propertyChangeListener);
        speedView.setOnValueChangedListener(propertyChangeListener);
        qualityView.setOnValueChangedListener(propertyChangeListener);


        paperWidthView = scrollView.findViewById(R.id.paperwidth);
        paperHeightView = scrollView.findViewById(R.id.paperheight);
        paperRowView = scrollView.findViewById(R.id.paperrow);
        paperColView = scrollView.findViewById(R.id.papercol);
        paperLeftOffView = scrollView.findViewById(R.id.paperleftoff);
        paperTopOffView = scrollView.findViewById(R.id.papertopoff);
        paperRightOffView = scrollView.findViewById(R.id.paperrightoff);
        paperBottomOffView = scrollView.findViewById(R.id.paperbottomoff);
        paperVertDelimiterView = scrollView.findViewById(R.id.papervertdelimiter);
        paperHorzDelimiterView = scrollView.findViewById(R.id.paperhorzdelimiter);
        paperWidthView.setOnValueChangedListener(propertyChangeListener);
        paperHeightView.setOnValueChangedListener(propertyChangeListener);
        paperRowView.setOnValueChangedListener(propertyChangeListener);
        paperColView.setOnValueChangedListener(propertyChangeListener);
        paperLeftOffView.setOnValueChangedListener(propertyChangeListener);
        paperTopOffView.setOnValueChangedListener(propertyChangeListener);
        paperRightOffView.setOnValueChangedListener(propertyChangeListener);
        paperBottomOffView.setOnValueChangedListener(propertyChangeListener);
        paperVertDelimiterView.setOnValueChangedListener(propertyChangeListener);
        paperHorzDelimiterView.setOnValueChangedListener(propertyChangeListener);

        createTimeText = scrollView.findViewById(R.id.textCreateTime);
        updateTimeText = scrollView.findViewById(R.id.textUpdateTime);
        editPosText = scrollView.findViewById(R.id.textEditPos);
        authorText = scrollView.findViewById(R.id.editLabelAuthor);

        // Walks exactly two levels below ll_scrollbody. Each child of a LinearLayout child gets
        // clickListener when its int tag is at least 0, and that tag later chooses the action: 1
        // name, 3 data source, 4 data fields, 5 image. Views nested deeper are not reached.
        LinearLayout topLayout = scrollView.findViewById(R.id.ll_scrollbody);
        int n = topLayout.getChildCount();
        for (int i = 0; i < n; i++) {
            View child = topLayout.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout subLayout = (LinearLayout) child;
                for (int j = 0; j < subLayout.getChildCount(); j++) {
                    View grandChild = subLayout.getChildAt(j);
                    int type = ViewUtil.getTagInt(grandChild);
                    if (type >= 0) {
                        grandChild.setOnClickListener(clickListener);
                    }
                }
            }
        }

        tailPosView.setOnValueChangedListener(propertyChangeListener);
        tailLengthView.setOnValueChangedListener(propertyChangeListener);
        // The style and mirror widgets get the shared listener only here, so the style case in
        // propertyChangeListener depends on this line.
        styleView.setOnValueChangedListener(propertyChangeListener);
        mirrorView.setOnValueChangedListener(propertyChangeListener);

        // Called before refreshViews fills the widgets.
        activity.switchState(LabelEditActivity.EditState.BS_ELEMENTATTRS, true);

        refreshViews();
    }


    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clear-background button is matched by id before the tag lookup. Its actions run
            // only after the user confirms in a dialog.
            if (R.id.img_clearbkg == v.getId()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(R.string.system_prompt);
                alert.setMessage(R.string.Sure_to_delete_it);
                alert.setNeutralButton(R.string.cancel, null);
                // The confirm action sits on the negative button and cancel on the neutral one.
                // Only confirm clears the file, hides the clear button, refreshes the activity
                // buttons and redraws.
                alert.setNegativeButton(R.string.Confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                bkgImageNameText.setText("");
                                activity.editorView.label.setBackgroundFile(null);
                                clearBkgImage.setVisibility(View.GONE);
                                activity.updateRfidAndParamButtons();
                                activity.editorView.redrawLabel();
                            }
                        });
                alert.show();
                return;
            }
            // fileStore and dataUrl are reset together, and the source text is blanked rather than
            // set to the placeholder that refreshViews shows.
            if (R.id.imgbtn1 == v.getId()) { //清空数据对象并更新界面
                activity.editorView.label.fileStore.reset();
                activity.editorView.label.dataUrl = "";
                dataSourceText.setText("");
                if (null != bkgImageView) {
                    bkgImageView.setVisibility(View.GONE);
                }
                return;
            }
            // From here on, the row's int tag chooses the action. Views without a non-negative tag
            // do nothing.
            int type = ViewUtil.getTagInt(v);
            if (type < 0) {
                return;
            }
            Intent intent = new Intent();
            Dialog dlg = null;
            switch (type) {
                case 1: //name
                    // The callback's return value decides whether the dialog closes: false keeps
                    // it open so the user can try another name. If the name is unchanged, the
                    // dialog closes without saving. For example, renaming to a name whose model id
                    // is non-empty and differs from this label's id shows the "already exists"
                    // toast, and the dialog stays open.
                    dlg = new InputDialog(activity, "名称",
                            activity.editorView.label.name,
                            new InputCallback() {
                                @Override
                                public boolean onInput(String newname) {
                                    Label lb = activity.editorView.label;
                                    if (!lb.name.equals(newname)) {
                                        String modelid = lb.modelId;
                                        BeanModel model = ModelDatabase.findModelByLabelName(newname);
                                        int errRes;
                                        // An empty modelid means no model uses the name yet. An id
                                        // equal to the label's own id is the label itself, so
                                        // saving is allowed.
                                        if (model.modelid.length() > 0
                                                && !model.modelid.equals(modelid))
                                        {
                                            Logger.logPlain("保存：" + modelid + "-->" + model.modelid);
                                            errRes = R.string.label_name_already_exists;
                                        }else {
                                            String newid = LabelManager.exportLabel(lb, KMApplication.getInstance().getUid(), modelid, newname, R.id.rdXLSD);
                                            // exportLabel returns null when saving fails. On
                                            // success, the new name is shown in both the panel and
                                            // the activity title.
                                            if (null == newid) {
                                                errRes = R.string.Save_label_failed;
                                            }else{
                                                ToastUtil.showText("标签" + newname + "保存成功");
                                                nameText.setText(newname);
                                                activity.setLabelTitle(newname, false);
                                                return true; //返回真表示关闭对话框
                                            }
                                        }
                                        ToastUtil.showResource(errRes);
                                        return false;
                                    }
                                    return true;
                                }
                            });
                    break;
                // Opens the data-source picker with the current URL. handleActivityResult below
                // returns false for VV_DATASOURCE.
                case 3: { //文件选择
                    intent.putExtra("action", "SELECT_FILE");
                    intent.putExtra("url", activity.editorView.label.dataUrl);
                    intent.setClass(activity, KMDatasourceLabelActvity.class);
                    activity.startActivityForResult(intent, KMConfig.VV_DATASOURCE);
                    // Returns directly because no dialog was created for this case.
                    return;
                }
                case 4: //键
                    dlg = new DataDefineDialog(activity, activity.editorView.label,
                            new InputCallback() {
                                @Override
                                public boolean onInput(String text) {
                                    // The raw text is split into the field-name list. The text
                                    // view shows the typed text, while refreshViews shows the
                                    // list's toString.
                                    activity.editorView.label.dataFieldNames = StringUtils.splitToList(text);
                                    colNamesText.setText(text);
                                    activity.editorView.redrawLabel();
                                    return true; //没有任何错误信息
                                }
                            });
                    break;

                case 5: //选择图片
                    // Only starts the picker. handleActivityResult loads an image that comes back
                    // under VV_CHANGEIMG.
                    activity.pickImageForResult(0);
                    break;
                default:
                    break;
            }
            if (null != dlg) {
                dlg.show();
            }
        }
    };

    /**
     * Returns true only when it consumed the result: RESULT_OK together with request code 1 or
     * VV_CHANGEIMG. For code 1, a missing "type" extra stores -1 as the paper type, and the
     * widgets are not refreshed.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return false;
        }
        if (requestCode == 1) {
            int type = data.getIntExtra("type", -1);
            activity.editorView.label.paperType = type;
        } else if (requestCode == KMConfig.VV_CHANGEIMG) {
            Uri uri = data.getData();
            loadBackgroundImage(uri);
        } else {
            return false;
        }
        return true;
    }
    @SuppressLint("SdCardPath")
    void loadBackgroundImage(Uri uri){
        Bitmap bmp = BitmapUtils.loadFromUri(activity, uri);
        if (null == bmp) {
            Logger.logPlain("无法装入背景图:" + uri.toString());
            return;
        }
        String path = AppConfig.getSamplesDir();
        String imgName = StringUtils.buildTimestampedId("bg") + ".jpg";
        File file = new File(path, imgName);
        // Removes any file that already has the same generated name before writing.
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
            // The panel and label are updated only after compress and close have finished without
            // an exception.
            bkgImageNameText.setText(imgName);
            activity.editorView.label.setBackgroundFile(path + imgName);
            clearBkgImage.setVisibility(View.VISIBLE);
            labelWidthView.setEnabled(true);
            labelHeightView.setEnabled(true);
            activity.editorView.redrawLabel();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the current label into every widget. It runs at the end of the constructor and when
     * the style changes, and it also raises ringHeight in the label itself to at least 10.
     */
    public void refreshViews() {
        Label label = activity.editorView.label;
        nameText.setText(label.name);
        dataSourceText.setText(TextUtils.isEmpty(label.dataUrl) ? "未设置数据源" : label.dataUrl);

        colNamesText.setText(label.dataFieldNames.toString());

        // A label without a model id has no stored home position, so null is passed to
        // parseIntSafe.
        String pos = label.modelId == null ? null : ModelDatabase.getLabelAttr(label.modelId, "123", "HOMEPOS");
        homePosView.setQuantity(StringUtils.parseIntSafe(pos));

        labelWidthView.setQuantity(label.width);
        labelHeightView.setQuantity(label.height);
        autoHeightCheck.setChecked(label.autoHeight);
        styleView.setSelection(label.style);
        tailPosView.setSelection(label.tailPos);
        tailLengthView.setQuantity(label.tailLength);
        // The ring height is raised in the label, not just in the display, so a value of 4 becomes
        // 10.
        if (label.ringHeight<10) {
            label.ringHeight=10;
        }
        ringLengthView.setQuantity(label.ringHeight);
        // Style 0 hides both rows, 1 shows the tail row and 2 shows the ring row. Any other value
        // leaves the rows as they were.
        switch (label.style) {
            case 0:
                tailLayout.setVisibility(View.GONE);
                ringLayout.setVisibility(View.GONE);
                break;
            case 1:
                tailLayout.setVisibility(View.VISIBLE);
                ringLayout.setVisibility(View.GONE);
                break;
            case 2:
                tailLayout.setVisibility(View.GONE);
                ringLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }


        // Shows the full stored path, while loadBackgroundImage shows only the generated file
        // name.
        String bkgFilepath = activity.editorView.label.backgroundFilePath;
        String bkgFileName;
        if (TextUtils.isEmpty(bkgFilepath)) {
            bkgFileName = "未设置背景图";
            clearBkgImage.setVisibility(View.GONE);
        } else {
            bkgFileName = bkgFilepath;
            clearBkgImage.setVisibility(View.VISIBLE);
        }
        bkgImageNameText.setText(bkgFileName);


        dpiView.setvalue(label.pageDpi);
        cpclView.setSelection(label.cpclMode);
        paperTypeView.setSelection(label.paperType);
        // Without a printer, the direction widget keeps its previous selection.
        if (null != label.printer) {
            printDirectView.setSelection(ScreenUtil.rotationToIndex(label.printer.rotation));
        }
        gapView.setQuantity(label.pageGap);
        densityView.setSelection(label.printDensity);
        // Reverses the +1 applied in propertyChangeListener, so speed 1 selects index 0.
        speedView.setSelection(label.printSpeed - 1);
        qualityView.setSelection(label.printQuality);
        mirrorView.setSelection(label.mirrorMode);

        paperWidthView.setQuantity(label.paperInfo.paperWidth);
        paperHeightView.setQuantity(label.paperInfo.paperHeight);
        paperRowView.setQuantity(label.paperInfo.rows);
        paperColView.setQuantity(label.paperInfo.cols);
        paperLeftOffView.setQuantity(label.paperInfo.marginLeft);
        paperTopOffView.setQuantity(label.paperInfo.marginTop);
        paperRightOffView.setQuantity(label.paperInfo.marginRight);
        paperBottomOffView.setQuantity(label.paperInfo.marginBottom);
        paperVertDelimiterView.setQuantity(label.paperInfo.rowMargin);
        paperHorzDelimiterView.setQuantity(label.paperInfo.colMargin);

        createTimeText.setText(label.createTime);
        updateTimeText.setText(label.updateTime);
        editPosText.setText(label.updatePos);
        authorText.setText(label.author);

        rfidUseCheck.setChecked(label.rfidUse);

        // Called after the RFID switch is set, so the activity's RFID and parameter buttons match
        // the refreshed label.
        activity.updateRfidAndParamButtons();

    }
}
