/*
 * Shows a dialog that asks for a label name and file style, then saves the editor's current label
 * under that name. All state lives in static fields. show inflates the layout, stores the views
 * and the result handler, and wires the buttons; save reads those same fields. So only one such
 * dialog can be active at a time, and show must run before any button fires. On success, save
 * exports the label through LabelManager, renames the in-memory label, triggers a sync, redraws
 * the editor and sends message 1 to the handler.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.app.AppState;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.db.LabelManager;
import com.brabevia.kmeditor.db.ModelDatabase;
import com.brabevia.kmeditor.report.SyncService;

import app.util.KMApplication;
import app.util.StringUtils;
import app.util.ToastUtil;
import app.element.Label;

public class LabelSaveDialog {
    private static Dialog dialog;
    static EditText nameInput;
    static TextView okButton;
    static TextView retryButton;
    static TextView cancelButton;
    static RadioGroup styleGroup;

    static Handler resultHandler;

    /**
     * Runs only from the OK button. On an empty or clashing name it returns with the dialog still
     * open, so the user can correct the input.
     */
    static void save() {
        // The checked RadioButton's view id is passed on as the file type. RadioGroup reports -1
        // when nothing is checked; the value stays 0 only when the group was not found.
        int filetype = 0;
        if (styleGroup != null)
            filetype = styleGroup.getCheckedRadioButtonId();

        String labelName = nameInput.getText().toString().trim();
        if (labelName.length() == 0) {
            ToastUtil.showResource(R.string.Please_enter_a_label_name);
            return;
        }

        // modelid starts empty, so a new random UUID is always generated here.
        String modelid = "";
        if (TextUtils.isEmpty(modelid)) {
            modelid = StringUtils.randomUuid();
        }
        // save relies on this lookup returning a model object even when no label uses the name,
        // since the object's modelid is read directly.
        BeanModel model = ModelDatabase.findModelByLabelName(labelName);

        String oldModelid = model.modelid;

        // Because modelid was just generated, any stored model that already uses this name has a
        // different id and blocks the save.
        if (oldModelid != null && oldModelid.length() > 0 && !oldModelid.equals(modelid)) {
            ToastUtil.showResource(R.string.label_name_already_exists);
            return;
        }

        Label label = AppState.getCurrentLabel();

        // A null path means the export failed; the dialog is then closed without touching the
        // label.
        String filePath = LabelManager.exportLabel(
                label, KMApplication.getInstance().getUid(), modelid, labelName, filetype);

        if (filePath == null) {
            ToastUtil.showResource(R.string.Save_label_failed);
            dialog.dismiss();
            return;
        }

        ToastUtil.showText("保存成功" + filePath);

        // The label gets its new name and id only after the export succeeded, so a failed save
        // leaves the editor's label unchanged.
        label.name = labelName;
        label.modelId = modelid;

        dialog.dismiss();

        SyncService.triggerSync("标签");

        AppState.editorView.redrawLabel();

        // Message 1 tells the handler passed to show that the save completed. With a null handler
        // the notification is simply skipped.
        if (resultHandler != null)
            resultHandler.sendEmptyMessage(1);
    }

    public static void reset() {

    }

    /**
     * Replaces every static field with this dialog's views, so a later call takes over from any
     * earlier dialog. labelName prefills the input, and the handler receives message 1 after a
     * successful save.
     */
    public static void show(Context context, String labelName, String modelId, Handler handler) {
        reset();
        LabelSaveDialog.resultHandler = handler;
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_labelsave, null);
        nameInput = (EditText) rootView.findViewById(R.id.editLabelName);
        nameInput.setText(labelName);

        dialog = new Dialog(context, R.style.RoundCornerDialog);
        dialog.setContentView(rootView);
        dialog.show();

        // The window exists once the dialog has been shown, so it is resized right after show. Its
        // width is 80% of the screen: a 1080 px wide screen gives 864 px.
        Window window = dialog.getWindow();
        if (window != null) {
            Activity activity = (Activity) context;

            Display display = activity.getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (screenSize.x * 0.8f);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            window.setAttributes(params);
        }

        okButton = rootView.findViewById(R.id.tv_ok);
        cancelButton = (TextView) rootView.findViewById(R.id.tv_cancel);
        styleGroup = (RadioGroup) rootView.findViewById(R.id.rgpFileStyle);

        dialog.setCancelable(true);

        okButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        okButton.setOnTouchListener(touchListener);
        cancelButton.setOnTouchListener(touchListener);
    }

    static View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tv_cancel) {
                dialog.dismiss();
            } else if (id == R.id.tv_ok) {
                save();
            }
        }
    };

    /**
     * Gives the two buttons a pressed look: a filled background with white text on press, and the
     * framed background with the header color on release or cancel.
     */
    static View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    int id = v.getId();
                    if (id == R.id.tv_cancel) {
                        cancelButton.setBackgroundResource(R.drawable.roundrect_rightbottom_fill_colorheader);
                        cancelButton.setTextColor(Color.WHITE);
                    } else if (id == R.id.tv_ok) {
                        okButton.setBackgroundResource(R.drawable.roundrect_leftbottom_fill_colorheader);
                        okButton.setTextColor(Color.WHITE);
                    } else if (id == R.id.tv_retry) {
                        retryButton.setBackgroundResource(R.drawable.rect_fill_colorheader);
                        retryButton.setTextColor(Color.WHITE);
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    int textColor = v.getContext().getResources().getColor(R.color.colorHeader, null);
                    int id = v.getId();
                    if (id == R.id.tv_cancel) {
                        cancelButton.setBackgroundResource(R.drawable.roundrect_rightbottom_frame_colorheader);
                        cancelButton.setTextColor(textColor);
                    } else if (id == R.id.tv_ok) {
                        okButton.setBackgroundResource(R.drawable.roundrect_leftbottom_frame_colorheader);
                        okButton.setTextColor(textColor);
                    } else if (id == R.id.tv_retry) {
                        retryButton.setBackgroundResource(R.drawable.rect_frame_colorheader);
                        retryButton.setTextColor(textColor);
                    }
                    break;
                }
            }
            // Returning false leaves the event unconsumed, so the click listener still fires on
            // release.
            return false;
        }
    };
}
