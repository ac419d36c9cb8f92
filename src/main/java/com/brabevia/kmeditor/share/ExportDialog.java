/*
 * Shows a bottom-anchored dialog that offers several ways to send out the files given to show:
 * share the first file through the system chooser, copy it into a picked folder or onto a picked
 * file, open the code scanner, or download a URL and open it in the import preview. show stores
 * the context and the file list, and the click listener later reads both, so show must run before
 * any button is pressed. The dialog sits in a static field, which lets the static downloadExcel
 * close the most recently shown dialog once a download succeeds. Buttons that start asynchronous
 * work return early, so the dialog stays up until that work finishes.
 */
package com.brabevia.kmeditor.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.solvaria.widget.picker.file.FilePickerDialog;
import com.solvaria.widget.picker.file.FilePickerConfig;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.scan.view.MipcaActivityCapture;

import app.permission.CameraPermission;
import app.permission.CameraPermissionTip;
import app.net.http.HttpUtil;
import app.util.FileUtils2;
import app.util.PrefsHelper;
import app.util.StringUtils;
import app.util.ToastUtil;

import java.io.File;
import java.util.List;

public class ExportDialog {

    /**
     * Set by show. Only the first entry is copied by the local branch, and ShareUtil.shareFiles
     * refuses a list with more than one entry.
     */
    List<String> filePaths;
    /**
     * Static so that downloadExcel, which has no instance, can dismiss it. Each call to show
     * replaces it with a new Dialog.
     */
    private static Dialog exportDialog;
    private Context context;
    private EditText urlInput;
    /**
     * Shared by all four buttons. Branches that end with break fall through to the dismiss at the
     * bottom, while branches that return leave the dialog open.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.ib_qq:
                    // With more than one path, shareFiles only shows a toast and nothing is sent.
                    ShareUtil.shareFiles(context, filePaths);
                    break;
                case R.id.ib_local:
                    // Casts context to Activity, so show must be given an Activity for this button
                    // and the scan button.
                    FilePickerDialog fpd = FilePickerDialog.create((Activity) context, 1);
                    fpd.setStartDir(new File("sdcard/123/"));
                    // Both files and folders can be picked, and onPick decides whether to copy
                    // into a folder or onto a file.
                    fpd.setPickMode(FilePickerConfig.PickMode.FILE_OR_FOLDER );
                    fpd.setCallback(new FilePickerDialog.Callback() {
                        @Override
                        public void onCancel() {
                            ToastUtil.showText("取消选择了");
                        }

                        @Override
                        public void onPick(File file) {
                            // For a picked folder, the copy keeps the source name: "/x/a.km"
                            // exported into "/y" becomes "/y/a.km", with the overwrite flag false.
                            // For a picked file, the source is copied onto that exact path with
                            // overwrite true.
                            if (file.isDirectory()) {
                                String infile = filePaths.get(0);
                                String outfile = file.getAbsolutePath() + "/" + FileUtils2.getFileName(infile);
                                ToastUtil.showText("导出 : " + outfile);
                                FileUtils2.copyFileWithOverwrite(filePaths.get(0), outfile, false);
                            } else if (file.isFile()) {
                                ToastUtil.showText("导出 : " + file.getAbsolutePath());
                                FileUtils2.copyFileWithOverwrite(filePaths.get(0), file.getAbsolutePath(), true);
                            }
                        }
                    });
                    fpd.open();

                    break;
                case R.id.ib_scan:
                    // The scanner is started from inside the permission callback, and its result
                    // comes back to the hosting activity's onActivityResult under
                    // KMConfig.VV_IMPORTFILE_SCANCODE.
                    CameraPermission.request((Activity) context, new CameraPermissionTip() {
                        @Override
                        public void onResult(boolean hasPermission) {
                            Intent intent = new Intent();
                            intent.putExtra("from", "MainActivity");
                            intent.putExtra("action", "edit");
                            intent.setClass(context, MipcaActivityCapture.class);
                            // 使用startActivityForResult替代startActivity，获取子类返回的参数
                            ((Activity) context).startActivityForResult(intent, KMConfig.VV_IMPORTFILE_SCANCODE);
                            // Needed here because the return below skips the shared dismiss at the
                            // end of onClick.
                            dismiss();
                        }
                    });
                    return; // 跳过后续的 dismiss() 调用
                case R.id.ib_url:
                    // The dialog stays open. downloadExcel closes it through the static field only
                    // when the download succeeds.
                    importFromUrl();
                    return;
                default:
                    return;
            }

            // Reached only by the share and local-copy branches.
            dismiss();
        }
    };

    /**
     * Downloads urlstr into the app temp directory under a random name, then opens
     * KMFileImportPreviewActivity with the saved path as "data", "istmp" set to true and the
     * source as "url". It is static and callback-driven, so it needs no ExportDialog instance, but
     * on success it reads the static dialog field.
     */
    public static void downloadExcel(Context context, String urlstr) {
        // 获取文件后缀名，默认.xls

        String lastSegment = Uri.parse(urlstr).getLastPathSegment();
        int pos = lastSegment == null ? -1 : lastSegment.lastIndexOf(".");
        // The extension is taken from the last dot in the URL's last path segment, with ".xls" when there is none. For
        // example ".../list.xlsx" is saved as "<uuid>.xlsx" in the temp dir, so every download
        // gets a new name.
        String ext = pos >= 0 ? lastSegment.substring(pos) : ".xls";
        String fname = StringUtils.randomUuid() + ext;
        // Built from the same directory and name passed to downloadFile. This is the path
        // onSuccess hands to the preview, rather than the callback's filePath argument.
        String targetpath = AppConfig.getTempDir() + fname;

        HttpUtil httpUtil = new HttpUtil();
        httpUtil.downloadFile(urlstr, AppConfig.getTempDir(), fname, new HttpUtil.DownloadCallback() {
            @Override
            public void onProgress(long totalSize, long downloadSize) {

            }

            @Override
            public void onSuccess(String filePath) {
                ToastUtil.showTextDuration("下载完成", 1);
                Intent intent = new Intent(Intent.ACTION_CALL); // 启动界面
                intent.setClass(context, KMFileImportPreviewActivity.class);
                intent.putExtra("data", targetpath);
                intent.putExtra("istmp", true);
                intent.putExtra("url", urlstr);
                context.startActivity(intent);
                // Dismisses whichever ExportDialog was shown last, since the field is static. The
                // field is null when none has been shown yet.
                if (exportDialog != null) {
                    exportDialog.dismiss();
                }
            }

            @Override
            public void onError(int statusCode, String errorMessage) {

                // On failure nothing is dismissed, so the user can edit the URL and try again.
                ToastUtil.showText(StringUtils.getResourceString(context, R.string.data_down_fail) + ":" + errorMessage);
            }
        });
    }

    /**
     * Reads the URL field. An empty field only shows a toast, and no request is made.
     */
    private void importFromUrl() {

        String url = urlInput.getText().toString();
        if (TextUtils.isEmpty(url)) {
            ToastUtil.showTextDuration("请填写URL地址", 1);
            return;
        }
        ToastUtil.showTextDuration("上传文件到" + url, 1);
        downloadExcel(context, url);
    }
    /**
     * Builds a fresh Dialog on every call, stores it in the static field and wires the four
     * buttons to the shared listener.
     */
    private void showExportDialog(Context context) {
        exportDialog = new Dialog(context, R.style.RoundCornerDialog);
        // 加载资源文件layout: dialog_export
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_export, null);

        // 获取和设置view控件的引用
        ViewUtil.setOnClickListener(view, R.id.ib_local, clickListener);
        ViewUtil.setOnClickListener(view, R.id.ib_qq, clickListener);
        ViewUtil.setOnClickListener(view, R.id.ib_scan, clickListener);
        ViewUtil.setOnClickListener(view, R.id.ib_url, clickListener);
        urlInput = view.findViewById(R.id.editUrl);
        // Prefills the field from the preference key "LASTEXCELLURL", or an empty string when the
        // key is absent.
        urlInput.setText(PrefsHelper.getInstance().getString("LASTEXCELLURL", "")); // 恢复上次设置的URL，便于二次使用


        exportDialog.setContentView(view);
        exportDialog.setCancelable(true);
        exportDialog.setCanceledOnTouchOutside(true);
        // Cancelling by back press or an outside touch dismisses the dialog explicitly.
        exportDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                exportDialog.dismiss();
            }
        });
        // Shown once here, before show applies the window attributes, and show then calls show()
        // again after setting them.
        exportDialog.show();
    }

    public void dismiss() {
        // Throws NullPointerException if called before any show, because the static field starts
        // out null.
        exportDialog.dismiss();
    }

    /**
     * Stores context and filePaths first, because the click listener reads both fields.
     */
    public void show(Context context, List<String> filePaths) {
        this.context = context;
        this.filePaths = filePaths;
        showExportDialog(context);
        Window dialogWindow = exportDialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Anchors the dialog to the bottom centre, sizes it to wrap its content, and uses
            // alpha 0.89 to make the window slightly translucent.
            dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); // 底部居中
            lp.x = 0;
            lp.y = 0;
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.alpha = 0.89f;
            dialogWindow.setAttributes(lp);
        }

        exportDialog.show();
    }
}
