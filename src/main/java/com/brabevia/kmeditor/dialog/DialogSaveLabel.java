/*
 * Asks for a label name and a file style, then saves the current global label under that name.
 * Show stores the handler and model id in static fields and binds the OK and Cancel views, which
 * doSave reads later, so Show must come before any click, and only one dialog at a time is
 * assumed. doSave rejects an empty name or a name owned by another model. It then writes the label
 * through KMModelLabelDBExt, updates the label's name and id, redraws the editor, and sends
 * message 1 on success.
 */
package com.brabevia.kmeditor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.core.KMEditorGlobal;
import com.brabevia.kmeditor.database.KMModelLabelDBExt;
import com.brabevia.kmeditor.database.KMModelLabelDBHelper;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel;

public class DialogSaveLabel {
    /**
     * Receives message 1 after a successful save; it may be null.
     */
    static Handler mokHandler;
    private static Dialog dlg;
    static TextView tv_ok;
    static TextView tv_cancel;
    static TextView tv_retry;
    static EditText ed_name;
    static RadioGroup labelSaveStyle;
    /**
     * Id of the label being saved; null or empty means doSave creates a fresh id.
     */
    private static String mModelId;

    public static void Hide() {
    }

    static View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_cancel: {
                    dlg.dismiss();
                }
                break;
                case R.id.tv_ok: {
                    doSave();
                }
                break;
            }
        }
    };

    /**
     * Fills a button while it is pressed and restores the framed look on release. ACTION_CANCEL
     * also restores it, so an interrupted press does not leave the button filled.
     */
    static View.OnTouchListener onTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    switch (v.getId()) {
                        case R.id.tv_cancel: {
                            tv_cancel.setBackgroundResource(R.drawable.roundrect_rightbottom_fill_colorheader);
                            tv_cancel.setTextColor(Color.WHITE);
                        }
                        break;
                        case R.id.tv_ok: {
                            tv_ok.setBackgroundResource(R.drawable.roundrect_leftbottom_fill_colorheader);
                            tv_ok.setTextColor(Color.WHITE);
                        }
                        break;
                        case R.id.tv_retry: {
                            tv_retry.setBackgroundResource(R.drawable.rect_fill_colorheader);
                            tv_retry.setTextColor(Color.WHITE);
                        }
                        break;
                    }
                }
                break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    int ncolor = v.getContext().getResources().getColor(R.color.colorHeader, null);
                    switch (v.getId()) {
                        case R.id.tv_cancel: {
                            tv_cancel.setBackgroundResource(R.drawable.roundrect_rightbottom_frame_colorheader);
                            tv_cancel.setTextColor(ncolor);
                        }
                        break;
                        case R.id.tv_ok: {
                            tv_ok.setBackgroundResource(R.drawable.roundrect_leftbottom_frame_colorheader);
                            tv_ok.setTextColor(ncolor);
                        }
                        break;
                        case R.id.tv_retry: {
                            tv_retry.setBackgroundResource(R.drawable.rect_frame_colorheader);
                            tv_retry.setTextColor(ncolor);
                        }
                        break;
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the click listener still gets the
            // tap.
            return false;
        }
    };

    public static void Show(Context context, String label_name, String modelId, Handler handler) {
        Hide();
        mokHandler = handler;
        mModelId = modelId;
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.dialog_labelsave, null);
        ed_name = layout.findViewById(R.id.editLabelName);
        ed_name.setText(label_name);
        dlg = new Dialog(context, R.style.RoundCornerDialog);
        dlg.setContentView(layout);
        dlg.show();
        // 调整样式
        Window dialogWindow = dlg.getWindow();
        if (dialogWindow != null) {
            // 获取屏幕尺寸
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;

            // 设置窗口大小
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Width is 80% of the screen width, so a 1080 px screen gives 864 px; height wraps the
            // content.
            lp.width = (int) (screenWidth * 0.8f); // 设置宽度
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(lp);
        }

        tv_ok = layout.findViewById(R.id.tv_ok);
        tv_cancel = layout.findViewById(R.id.tv_cancel);
        labelSaveStyle = (RadioGroup) layout.findViewById(R.id.rgpFileStyle);

        dlg.setCancelable(true);
        tv_ok.setOnClickListener(onClick);
        tv_cancel.setOnClickListener(onClick);
        tv_ok.setOnTouchListener(onTouch);
        tv_cancel.setOnTouchListener(onTouch);

    }

    static void doSave() {
        // checkId stays 0 when the layout has no style group. Otherwise it is the checked radio
        // button id, or -1 if none is checked.
        int checkId = 0;
        if (labelSaveStyle != null) {
            checkId = labelSaveStyle.getCheckedRadioButtonId();
        }
        // Trimmed, so a name of only spaces counts as empty.
        String LabelName = ed_name.getText().toString().trim();
        if (LabelName.length() == 0) {
            KMToast.show(R.string.Please_enter_a_label_name);
            return;
        }
        // modelid starts as the id passed to Show. An empty id gets a fresh UUID.
        String modelid = mModelId;	// 输入的为空，则需要新建一个模板
        if (TextUtils.isEmpty(modelid)) {
            modelid = KMString.genUUID();
        }
        //检查文件名称是否重复
        final BeanModel modelinfo = KMModelLabelDBHelper.GetModelInfoByName(LabelName);
        // Any existing record with a non-empty id under this name that differs from modelid is
        // another label, so the name is refused.
        if (modelinfo.modelid != null && modelinfo.modelid.length() > 0 && !modelinfo.modelid.equals(modelid)) {
            KMToast.show(R.string.label_name_already_exists);
            return;
        }
        ModelLabel ml = KMEditorGlobal.getLabel();
        String ret = KMModelLabelDBExt.saveLableToFile(ml, modelid, LabelName, checkId);
        // A null result from saveLableToFile means the save failed; the dialog closes without
        // changing the label's name or id.
        if (ret == null) {
            KMToast.show(R.string.Save_label_failed).show();
            dlg.dismiss();
            return;
        }
        KMToast.show("保存成功" + ret);
        // The label in memory takes the new name and id only after the file save returned a
        // result, so it matches what was saved.
        ml.LabelName = LabelName;
        ml.ModelId = modelid;
        dlg.dismiss();
        KMEditorGlobal.g_editview.redrawLabel();
        if (mokHandler != null) {
            // Message 1 tells the caller the save succeeded; it is skipped when no handler was
            // given.
            mokHandler.sendEmptyMessage(1);
        }
    }
}
