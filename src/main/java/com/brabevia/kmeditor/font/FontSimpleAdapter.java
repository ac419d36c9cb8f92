/*
 * Binds font entries to rows of listview_fonts, handling two kinds of entry depending on whether
 * the map has an id. Entries without an id are local. Their name is shown in the font file of that
 * name from the font directory, or in a system typeface for the four built-in names, and inside
 * FontActivity a delete button removes the file and asks the activity to reload. Entries with an
 * id offer a download button that fetches the file into the font directory under the entry's name,
 * shows byte progress, and on success reports the name to FontActivity.onFontDownloaded.
 */
package com.brabevia.kmeditor.font;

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
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.tool.utility;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.net.KMHttpUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 字体列表适配器
 *
 */

class FontSimpleAdapter extends SimpleAdapter {

    /**
     * Used to inflate rows, build the delete confirmation, and check whether the adapter is hosted
     * in FontActivity.
     */
    private Context m_context;

    public FontSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        m_context = context;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // A recycled row keeps its previous texts and visibilities, so each branch below sets the
        // visibility of both the delete and the download buttons.
        View view = convertView;
        if (null == view) {
            view = View.inflate(m_context, R.layout.listview_fonts, null);
        }
        // get Data setting..
        final FontInfo item = (FontInfo) getItem(position);

        final TextView tvName = view.findViewById(R.id.tvName);
        final TextView tvId = view.findViewById(R.id.tvId);
        // tvId and tvUrl are filled only for server entries, so the download listener can read
        // those values back from the row.
        final TextView tvUrl = view.findViewById(R.id.tvUrl);
        final ImageView btnDelete  = view.findViewById(R.id.ivDelete);
        final ImageView btnDownload = view.findViewById(R.id.ivDownload);
        final TextView tvProgress = view.findViewById(R.id.tvProgress);

        // Read on every bind; local file paths below are formed by plain string concatenation of
        // this path and the entry name.
        final String fontpath = KMConfig.getFontPath();

        File path = new File(fontpath);
        // The directory is created if missing; a failure is only logged and binding continues.
        if (!path.exists()) {
            boolean isSuc = path.mkdirs();
            if (!isSuc) {
                Clog.v("无法创建目录");
            }
        }

        // A missing id marks a local entry, such as those built by DialogSelectFont; any entry
        // with an id is treated as a server entry.
        if(item.get("id") == null){
            btnDownload.setVisibility(View.GONE);
            tvProgress.setVisibility(View.GONE);
            // 本机的字体
            String name = item.get("name");
            tvName.setText(name);
            final String fontfile = fontpath + name;
            // When a file with the row's name exists, the text is drawn in that font; built-in
            // names like SANS fall to the switch below when no such file exists.
            if(new File(fontfile).exists()){
                tvName.setTypeface(Typeface.createFromFile(fontfile));

                if(!name.contains(".DOT")
                    && m_context instanceof FontActivity) {
                    // 非DOT字库且在字体管理页面时才允许删除
                    btnDelete.setVisibility(View.VISIBLE);
                    // 删除按钮
                    btnDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deletion asks for confirmation first; on confirm, the file is
                            // removed if still present and FontActivity.showLocalFonts(true) is
                            // called so its list reflects the removal.
                            AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                            builder.setTitle(R.string.system_prompt);// 提示
                            builder.setMessage(R.string.Sure_to_delete_it);
                            builder.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    File file = new File(fontfile);
                                    if( file.exists()){
                                        file.delete();
                                    }
                                    ((FontActivity)m_context).showLocalFonts(true);
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, null);
                            builder.show();
                        }
                    });
                }else{
                    btnDelete.setVisibility(View.GONE);
                }
            }else{
                btnDelete.setVisibility(View.GONE);
                // Only the four built-in names have a case here; any other name without a file
                // leaves tvName's typeface unchanged.
                switch (name){
                    case "SANS":{
                        tvName.setTypeface(Typeface.SANS_SERIF);
                        break;
                    }
                    case "SERIF":{
                        tvName.setTypeface(Typeface.SERIF);
                        break;
                    }
                    case "MONOSPACE":{
                        tvName.setTypeface(Typeface.MONOSPACE);
                        break;
                    }
                    case "NORMAL":{
                        tvName.setTypeface(Typeface.DEFAULT);
                        break;
                    }
                }

            }
        }else{
            // 当有ID时，则表示是直接从服务器下载的元素。
            btnDelete.setVisibility(View.GONE);
            tvName.setText(item.get("name"));
            tvId.setText(item.get("id"));
            tvUrl.setText(item.get("url"));
            btnDownload.setVisibility(View.VISIBLE);
            btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // These values are read from the row's views, which this branch filled from
                    // the entry when the row was bound.
                    final String fontname =  tvName.getText().toString();
                    String url = tvUrl.getText().toString();
                    // When the entry has no url, the download address is built from
                    // utility.serverAddr and the entry id.
                    if (TextUtils.isEmpty(url)) {
                        url = utility.serverAddr
                                + "/fonts/down?id="
                                + tvId.getText().toString();
                    }
                    // The name becomes the target file name, so it must resolve directly inside
                    // the font directory. Empty names and names that reach outside it or into a
                    // subfolder get the failure toast and send no request.
                    if (!isInFontDir(KMConfig.getFontPath(), fontname)) {
                        KMToast.show(fontname+ m_context.getString(R.string.FileDownloadFailed), Toast.LENGTH_LONG);
                        return;
                    }
                    try {
                        // The button is hidden and the progress text shown before the request
                        // starts, so the button cannot be pressed twice on this row.
                        btnDownload.setVisibility(View.GONE);
                        tvProgress.setVisibility(View.VISIBLE);
                        KMHttpUtil httpUtil = new KMHttpUtil();
                        httpUtil.asyncDownload(url, KMConfig.getFontPath(), fontname, new KMHttpUtil.RequestListener() {
                            @Override
                            public void onProgress(long current, long total) {
                                // The percentage is current divided by total, times 100,
                                // truncated; a total of 0 or less leaves it at 0. For example,
                                // 512000 of 2048000 bytes shows 512000/2048000 ( 25% ).
                                int progress = 0;
                                if(total > 0){
                                    progress = (int)((current * 1.0/total * 100.0));
                                }
                                String strProgress = String.valueOf(current) +"/"+String.valueOf(total)+ " ( " + String.valueOf(progress) +"% )";
                                tvProgress.setText(strProgress);
                            }

                            @Override
                            public void onSuccess(String path) {
                                // Success reports only the font name; outside FontActivity nothing
                                // happens and the row keeps showing its progress text.
                                FontEntry oj = new FontEntry();
                                oj.put("name", fontname);
                                if(m_context instanceof FontActivity) {
                                    ((FontActivity) m_context).onFontDownloaded(oj);
                                }
                            }

                            @Override
                            public void onFailed(int code, String msg) {
                                // Failure shows a toast, while the download button stays hidden
                                // and the progress text stays visible.
                                KMToast.show(fontname+ m_context.getString(R.string.FileDownloadFailed), Toast.LENGTH_LONG);
                            }
                        });

                    }catch (Exception ex){
                        // Exceptions raised while starting the download are only printed; the row
                        // keeps the progress view it just switched to.
                        ex.printStackTrace();
                    }
                }
            });

        }
        return view;
    }

    /**
     * Canonicalizes both the directory and the joined path, which resolves . and .. parts, then
     * accepts the name only if its parent is the directory itself. For example, a.ttf passes,
     * while ../a.ttf and sub/a.ttf fail because their parent differs. An IOException while
     * resolving counts as outside.
     */
    private static boolean isInFontDir(String dir, String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return base.equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }




}
