/*
 * Shows a bottom-anchored dialog for choosing where import data comes from: launching QQ or
 * WeChat, picking a local file, scanning a code, or downloading a URL. show records the context
 * and the single-select flag, and writes the import type into the static ImportQueue.importType,
 * before building the dialog. The click listener branches on the single-select flag. In
 * single-select mode, a picked or downloaded file replaces ImportQueue's pending list for later
 * code to read; otherwise the import preview activity is opened. Each instance owns its dialog and
 * passes it to ImportQueue.downloadFile, so a successful download can close it.
 */
package com.brabevia.kmeditor.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.solvaria.widget.picker.file.FilePickerDialog;
import com.solvaria.widget.picker.file.FilePickerConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.scan.view.MipcaActivityCapture;

import app.permission.CameraPermission;
import app.permission.CameraPermissionTip;
import app.util.PrefsHelper;
import app.util.ToastUtil;

import java.io.File;

public class ImportDialog {

    private Context context;
    /**
     * Null until show runs, and replaced with a new Dialog on each show.
     */
    private Dialog dialog;

    private EditText urlInput;
    /**
     * When true, local picks and URL downloads put exactly one path into ImportQueue instead of
     * opening the preview activity.
     */
    private boolean  singleSelect;
    /**
     * Branches ending in break reach the dismiss at the bottom. Branches that return leave the
     * dialog open.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.ib_qq:
                    // QQ is started through its launcher intent when the package is installed;
                    // otherwise a toast is shown. The dialog closes in both cases.
                    if (ShareUtil.isAppInstalled(context, "com.tencent.mobileqq")) {
                        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mobileqq");
                        context.startActivity(intent);
                    } else {
                        ToastUtil.showTextDuration("检查到您手机没有安装QQ，请安装后使用该功能", 0);
                    }
                    break;
                case R.id.ib_mm:

                    // WeChat is started by explicit component with no prior package check, so a
                    // missing app shows up as ActivityNotFoundException, which is caught below.
                    Intent it = new Intent(Intent.ACTION_MAIN);
                    ComponentName cn = new ComponentName("com.tencent.mm","com.tencent.mm.ui.LauncherUI");
                    try{
                        it.addCategory("android.intent.category.LAUNCHER");
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        it.setComponent(cn);
                        context.startActivity(it);
                    }catch(ActivityNotFoundException e)
                    {
                        ToastUtil.showTextDuration("检查到您手机没有安装微信，请安装后使用该功能", 1);
                    }
                    break;
                case R.id.ib_url:
                    downloadUrl();
                    // The dialog stays open; ImportQueue.downloadFile dismisses it only on success.
                    return;
                case R.id.ib_local:
                    // Single select uses the file picker limited to files. Multi select opens the
                    // preview activity with no extras.
                    if (singleSelect){
// 使用自定义库
                        FilePickerDialog fpd = FilePickerDialog.create((Activity) context, 1);

                        fpd.setStartDir(new File("sdcard/123/"));  // 设置初始化目录

                        fpd.setPickMode(FilePickerConfig.PickMode.FILE );//仅文件

                        fpd.setCallback(new FilePickerDialog.Callback() {
                            @Override
                            public void onCancel() {
                                ToastUtil.showText("取消选择了");
                            }

                            @Override
                            public void onPick(File file) {
                                ToastUtil.showText( "单选 : "+file.getAbsolutePath());
                                // Clearing first keeps the pending list at one entry, the picked
                                // file.
                                ImportQueue.clearPending();
                                ImportQueue.addPendingFile(file.getAbsolutePath());
                            }


                        });

                        // The picker opens and this dialog is dismissed below straight away. The
                        // chosen file arrives later through the callback.
                        fpd.open();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_CALL); // 启动界面
                        intent.setClass(context, KMFileImportPreviewActivity.class);
                        context.startActivity(intent);
                    }
                    break;

                case R.id.ib_scan:
                    // This is the same scan flow as the export dialog: the result returns to the
                    // activity under KMConfig.VV_IMPORTFILE_SCANCODE. dismiss is called inside the
                    // callback because the return skips the shared one.
                    CameraPermission.request((Activity) context, new CameraPermissionTip() {
                        @Override
                        public void onResult(boolean hasPermission) {
                            Intent intent = new Intent();
                            intent.putExtra("from","MainActivity");
                            intent.putExtra("action","edit");
                            intent.setClass(context, MipcaActivityCapture.class);
                            // 使用startActivityForResult替代startActivity，获取子类返回的参数
                            ((Activity) context).startActivityForResult(intent, KMConfig.VV_IMPORTFILE_SCANCODE);
                            dismiss();
                        }
                    });

                    return;// 跳过后续的 dismiss() 调用

                default:
                    return;
            }
            dismiss();
        }
    };

    /**
     * An empty URL only shows a toast. Otherwise the download is handed to ImportQueue along with
     * this dialog and the single-select flag.
     */
    private void downloadUrl() {
        String url = urlInput.getText().toString();
        if (TextUtils.isEmpty(url)) {
            ToastUtil.showTextDuration("请填写URL地址", 1);
            return;
        }
        ToastUtil.showTextDuration("下载" + url + "到本地，并作为数据源", 1);

        ImportQueue.downloadFile(context, dialog, singleSelect, url);
    }

    /**
     * Creates a new Dialog on each call, wires the five buttons to the shared listener and
     * prefills the URL from the preference key "LASTEXCELLURL".
     */
    private void showImportDialog(Context context) {
        dialog = new Dialog(context, R.style.RoundCornerDialog);
        // 加载资源文件layout: dialog_import
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_import, null);

        // 获取和设置view控件的引用
        ViewUtil.setOnClickListener(view, R.id.ib_local, clickListener);
        ViewUtil.setOnClickListener(view, R.id.ib_mm, clickListener);
        ViewUtil.setOnClickListener(view, R.id.ib_qq, clickListener);
        ViewUtil.setOnClickListener(view, R.id.ib_scan, clickListener);
        ViewUtil.setOnClickListener(view, R.id.ib_url, clickListener);
        urlInput = view.findViewById(R.id.editUrl);
        urlInput.setText(PrefsHelper.getInstance().getString("LASTEXCELLURL", "")); // 恢复上次设置的URL，便于二次使用


        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Cancelling by back press or an outside touch dismisses the dialog explicitly.
        dialog.setOnCancelListener(s -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Requires show to have run first, because dialog is null until then.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    public void show(Context context, ImportQueue.ImportType importTypeIn, boolean singleSelectIn) {
        this.context = context;
        singleSelect = singleSelectIn;
        // The import type is written to a static field, so every reader of ImportQueue sees this
        // value until the next show.
        ImportQueue.importType = importTypeIn;
        showImportDialog(context);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Anchored to the bottom centre, sized to wrap its content and made slightly
            // translucent with alpha 0.89.
            dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            lp.x = 0;
            lp.y = 0;
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.alpha = 0.89f;
            dialogWindow.setAttributes(lp);
        }

        dialog.show();
    }
}
