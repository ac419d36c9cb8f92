/*
 * Draws local and online font rows from one layout by overriding SimpleAdapter's view binding. A
 * row without an "id" is local: its name is drawn in its own typeface, and only a font file gets a
 * delete button. A row with an id is online: its download button builds the URL, shows a progress
 * text tagged with the file name, and calls downloadFont. downloadFont saves the file into the
 * font directory and reports success to FontActivity.onFontDownloaded. The delete button and the
 * success callback act only when the context is a FontActivity.
 */
package com.brabevia.kmeditor.font;

import com.brabevia.kmlib.kmapi.KMConfig;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

import app.AppPaths;
import app.util.Logger;
import app.util.ToastUtil;
import app.net.http.HttpUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

class FontListAdapter extends SimpleAdapter {

    private Context context;

    public FontListAdapter(Context context, List<? extends Map<String, ?>> data,
                           int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
    }


    /**
     * Canonicalizes both paths, which resolves ".." and links, then checks the target's path
     * starts with the base plus a separator. For example, with base /a/fonts, "../x.ttf" resolves
     * to /a/x.ttf and returns false.
     */
    private static boolean isInsideDir(String dir, String fileName) throws java.io.IOException {
        File base = new File(dir).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        // Without the separator, a sibling directory such as /a/fontsX would pass the prefix test.
        String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
        return target.getPath().startsWith(prefix);
    }

    private void downloadFont(String url, final String fileName, final TextView tvProgress) {
        try {
            // An empty name, or one that resolves outside the font directory, gets the same
            // failure toast as a network error and starts no download.
            if (TextUtils.isEmpty(fileName) || !isInsideDir(AppPaths.getFontDir(), fileName)) {
                ToastUtil.showTextDuration(fileName + context.getString(R.string.FileDownloadFailed), 1);
                return;
            }
            HttpUtil manager = new HttpUtil();
            // The file is saved under fileName in the font directory.
            manager.downloadFile(url, AppPaths.getFontDir(), fileName, new HttpUtil.DownloadCallback() {
                @Override
                public void onProgress(long downloadedBytes, long totalBytes) {
                    int progress = 0;
                    if (totalBytes > 0) {
                        // For example, 512 of 2048 bytes gives 25. A total of zero or less leaves
                        // progress at 0 and avoids dividing by zero.
                        progress = (int) ((downloadedBytes * 1.0 / totalBytes) * 100);
                    }

                    String displayText = downloadedBytes + "/" + totalBytes + " ( " + progress + "%" + " )";
                    // Rows are recycled, so progress is written only while the view's tag still
                    // names this file. getView clears the tag when it rebinds an online row.
                    if (fileName.equals(tvProgress.getTag())) {
                        tvProgress.setText(displayText);
                    }
                }

                @Override
                public void onSuccess(String content) {
                    // Only the name is set, which is all that onFontDownloaded matches on.
                    FontEntry entry = new FontEntry();
                    entry.put("name", fileName);
                    if (context instanceof FontActivity) {
                        FontActivity activity = (FontActivity) context;
                        activity.onFontDownloaded(entry);
                    }
                }

                @Override
                public void onError(int statusCode, String message) {
                    ToastUtil.showTextDuration(fileName + context.getString(R.string.FileDownloadFailed), 1);
                }
            });
        } catch (Exception e) {
            // Exceptions from path resolution or from starting the download are printed, and no
            // toast is shown.
            e.printStackTrace();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Binding is done here by hand rather than by SimpleAdapter. Every view shown therefore
        // has to be set below, including any state left in a recycled row.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.listview_fonts, null);
        }

        FontEntry entry = (FontEntry) getItem(position);

        final TextView nameView = (TextView) convertView.findViewById(R.id.tvName);
        final TextView idView = (TextView) convertView.findViewById(R.id.tvId);
        final TextView urlView = (TextView) convertView.findViewById(R.id.tvUrl);
        final ImageView ivDelete = (ImageView) convertView.findViewById(R.id.ivDelete);
        final ImageView ivDownload = (ImageView) convertView.findViewById(R.id.ivDownload);
        final TextView tvProgress = (TextView) convertView.findViewById(R.id.tvProgress);


        // Creates the font directory on the first row drawn if it is missing. A failure is only
        // logged.
        String fontDir = AppPaths.getFontDir();
        File dir = new File(fontDir);

        if (!dir.exists()) {
            boolean ret = dir.mkdirs();
            if (!ret) {
                Logger.logPlain("无法创建目录");
            }
        }

        final String id = entry.get("id");

        // A missing id marks a local row.
        if (id == null) {
            ivDownload.setVisibility(View.GONE);
            tvProgress.setVisibility(View.GONE);

            String name = entry.get("name");
            nameView.setText(name);

            // The path is the font directory string joined directly to the name.
            final String fontPath = fontDir + name;
            if (new File(fontPath).exists()) {
                Typeface tf = Typeface.createFromFile(fontPath);
                nameView.setTypeface(tf);

                // 只允许用户删除自定义的字体
                if (!name.contains(".DOT") && context instanceof FontActivity) {
                    ivDelete.setVisibility(View.VISIBLE);
                    ivDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.system_prompt);
                            builder.setMessage(R.string.Sure_to_delete_it);
                            builder.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    File file = new File(fontPath);
                                    if (file.exists()) {
                                        // The delete button is shown only when the context is a
                                        // FontActivity, so this cast holds. After deleting, the
                                        // local list is rebuilt and the local panel is shown.
                                        file.delete();
                                    }
                                    ((FontActivity) context).showLocalFonts(true);
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, null);
                            builder.show();
                        }
                    });
                } else {
                    ivDelete.setVisibility(View.GONE);
                }
            } else {
                ivDelete.setVisibility(View.GONE);
                Typeface tf;

                // Handles a name with no file of that name. A name that also matches no built-in
                // returns with its text set but no typeface applied here.
                switch (name) {
                    case "NORMAL":
                        tf = Typeface.DEFAULT;
                        break;
                    case "MONOSPACE":
                        tf = Typeface.MONOSPACE;
                        break;
                    case "SERIF":
                        tf = Typeface.SERIF;
                        break;
                    case "SANS":
                        tf = Typeface.SANS_SERIF;
                        break;
                    default:
                        return convertView;
                }

                nameView.setTypeface(tf);
            }
        } else {
            ivDelete.setVisibility(View.GONE);

            nameView.setText(entry.get("name"));
            idView.setText(entry.get("id"));
            urlView.setText(entry.get("url"));

            ivDownload.setVisibility(View.VISIBLE);
            // Resets progress state that a recycled row may still hold from an earlier download.
            tvProgress.setVisibility(View.GONE);
            tvProgress.setText("");
            tvProgress.setTag(null);
            ivDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The downloaded file is named after the displayed font name.
                    String fontName = nameView.getText().toString();

                    String fontUrl = urlView.getText().toString();
                    // Falls back to the server's download address built from the row's id when the
                    // entry has no URL.
                    if (TextUtils.isEmpty(fontUrl)) {
                        fontUrl = KMConfig.serverUrl("http://203.0.113.10:8085/fonts/down?id=") + idView.getText().toString();
                    }

                    ivDownload.setVisibility(View.GONE);
                    tvProgress.setVisibility(View.VISIBLE);
                    // This tag is what the progress callback compares against fileName.
                    tvProgress.setTag(fontName);
                    downloadFont(fontUrl, fontName, tvProgress);
                }
            });
        }

        return convertView;
    }

}
