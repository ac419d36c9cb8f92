/*
 * Shows the user's favourite labels in a list, one row per ModelFileInfo, and turns the row
 * buttons into server calls. getView fills in the id, name and size, and loads a thumbnail with
 * Glide. The delete and share buttons call deleteFile and shareFile, the purchase badge flips a
 * flag, and tapping the thumbnail runs downFile. Delete and share ask for confirmation first and
 * send the user id and model id as query parameters; a successful delete also removes the entry
 * from the shared list and refreshes it. Downloads run on a worker thread and post their results
 * back to the main looper, where a success opens the label editor on the downloaded copy.
 */
package com.brabevia.kmeditor.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.ModelFileInfo;
import com.brabevia.kmeditor.ui.LabelEdit2Activity;
import com.brabevia.kmlib.dialog.DialogPrompt;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.net.KMHttpUtil;
import com.brabevia.kmlib.kmwidget.ImageNumView;
import com.brabevia.okhttp.DownloadUtil;

import java.io.File;
import java.util.List;

public class ListView_LoveFile_Adapter extends BaseAdapter {

    /**
     * Held by reference, so the removals in deleteFile change the caller's list as well.
     */
    private List<ModelFileInfo> list;
    /**
     * Must be an Activity: getView casts it to check isFinishing, and downFile starts activities
     * from it.
     */
    private Context context;
    /**
     * May be null; the purchase toggle then changes only the model and the badge, and no message
     * is sent.
     */
    private Handler handler;

    public ListView_LoveFile_Adapter(List<ModelFileInfo> list, Context context, Handler handler) {
        this.list = list;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they shift whenever an earlier entry is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // Row views are recycled, with the ViewHolder kept in the tag; the three button listeners
        // below are attached only when a row view is first inflated, not on each bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.gridview_love_item, null);
            holder = new ViewHolder();
            holder.tv_id = (TextView) convertView.findViewById(R.id.tv_id);
            holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_size = (TextView) convertView.findViewById(R.id.tv_size);

            holder.ib_delete = (ImageButton) convertView.findViewById(R.id.ib_delete);
            holder.ib_share = (ImageButton) convertView.findViewById(R.id.ib_share);
            holder.ib_purchase = (ImageNumView) convertView.findViewById(R.id.ib_purchase);

            holder.ib_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteFile(position);
                }
            });
            holder.ib_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareFile(position);
                }
            });
            holder.ib_purchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the purchase flag between 0 and 1. The handler gets MSG_ADD_PURCHASE when
                    // the flag is set and MSG_DEL_PURCHASE when it is cleared, with the model id as obj.
                    ModelFileInfo info = list.get(position);
                    if (info.getPurchased() > 0) { //减少
                        info.setPurchased(0);
                        if (handler != null) {
                            Message msg = new Message();
                            msg.what = KMTemplateActivity.MSG_DEL_PURCHASE;
                            msg.obj = info.getModelId();
                            handler.sendMessage(msg);
                        }
                    } else {
                        info.setPurchased(1);
                        if (handler != null) {
                            Message msg = new Message();
                            msg.what = KMTemplateActivity.MSG_ADD_PURCHASE;
                            msg.obj = info.getModelId();
                            handler.sendMessage(msg);
                        }
                    }
                    ((ImageNumView) v).setNum(info.getPurchased());
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ModelFileInfo info = list.get(position);
        holder.tv_id.setText(info.getModelId());
        holder.tv_name.setText(info.getLabelName());
        holder.tv_size.setText(info.getLabelsize());
        // Set again on every bind, so a thumbnail tap reads the entry at the position being bound
        // now.
        holder.iv_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = list.get(position).getModelId();
                String name = list.get(position).getLabelName();
                downFile(id, name);
            }
        });

        // Skips the image load once the activity is finishing; the cast throws ClassCastException
        // if the adapter was built with a context that is not an Activity.
        if (!((Activity) context).isFinishing())
            Glide.with(context)
                    .asBitmap()
                    .load(info.getLabelimgUrl())
                    .into(holder.iv_img);

        return convertView;
    }

    private void deleteFile(final int position) { //删除喜爱标签对应文件
        final ModelFileInfo mi = list.get(position);
        final String modelId = mi.getModelId();
        final String modelname = mi.getLabelName();
        // Goes on only when YesNo returns -1; any other value ends the delete with no request
        // sent.
        if (DialogPrompt.YesNo("要删除标签" + modelname + "的心仪吗？") != -1)
            return;

        String userId = ((AppKMEditor) KMApplication.getApplication()).getUserInfo().getUid();
        final String url = KMConfig.urlfavouritedel + "?userId=" + userId + "&fileId=" + modelId;
        KMHttpUtil util = new KMHttpUtil();
        // The request is asynchronous; on failure the error is only logged and the list stays as
        // it was.
        util.asyncRequest(url, new KMHttpUtil.RequestListener() {
            @Override
            public void onSuccess(String info) {

                Clog.v("RESP:" + info);
                KMToast.show("心仪" +modelname+ "已被删除");
                // Runs in the success callback, so the entry is removed by object: the list may
                // have changed since the delete started.
                list.remove(mi);  //刷新列表
                notifyDataSetChanged();
            }

            @Override
            public void onFailed(int errorCode, String errorInfo) {
                Clog.v("RESP_error:" + errorCode + "->" + errorInfo);

            }

            @Override
            public void onProgress(long progress, long total) {
            }
        });
    }

    private void shareFile(int position) {  //分享
        String userId = ((AppKMEditor) KMApplication.getApplication()).getUserInfo().getUid();
        ModelFileInfo modelInfo = list.get(position);
        final String modelId = modelInfo.getModelId();
        final String modelname = modelInfo.getLabelName();
        // The URL is built before the prompt; declining returns without any request.
        String urlnew = KMConfig.urlfavouriteshare + "?userId=" + userId + "&fileId=" + modelId;
        if (DialogPrompt.YesNo("要分享标签" + modelname + "吗？") != -1)
            return;

        KMHttpUtil kmHttpUtil = new KMHttpUtil();
        // The response is only logged; the list and the UI stay the same either way.
        kmHttpUtil.asyncRequest(urlnew, new KMHttpUtil.RequestListener() {
            @Override
            public void onSuccess(String info) {

                Clog.v("RESP:" + info);
            }

            @Override
            public void onFailed(int errorCode, String errorInfo) {
                Clog.v("RESP_error:" + errorCode + "->" + errorInfo);

            }

            @Override
            public void onProgress(long progress, long total) {
            }
        });
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    public class ViewHolder {
        TextView tv_id;
        ImageView iv_img;
        TextView tv_name;
        TextView tv_size;

        ImageButton ib_delete;
        ImageButton ib_share;
        /**
         * Badge showing the entry's purchase flag, set from the click handler.
         */
        ImageNumView ib_purchase;
    }

    /**
     * Returns at once; the download and its outcome happen later on other threads.
     */
    public void downFile(final String modelId, final String labelName) {
        String userId = ((AppKMEditor) KMApplication.getApplication()).getUserInfo().getUid();
        final String downurl = KMConfig.urlfavouritedown + "?userId=" + userId + "&fileId=" + modelId;

        // The download call runs on a new thread, so the click that triggered it returns without
        // waiting.
        new Thread() {
            @Override
            public void run() {
                // Every download uses the same file name in the temp folder, so each one
                // overwrites the previous file.
                DownloadUtil.get().download(downurl, KMConfig.getTempPath(), "__tmp.xlsd",
                        new DownloadUtil.OnDownloadListener() {
                            @Override
                            public void onDownloadSuccess(final File file) {
                                // Toasts and startActivity must run on the UI thread, so the
                                // result is posted to the main looper.
                                Handler mainThread = new Handler(Looper.getMainLooper());
                                mainThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        KMToast.show("下载完成!!!" + file.getAbsolutePath());
                                        // Opens the editor on the downloaded file as a new copy.
                                        // The name extra is the label name with a backup suffix,
                                        // and from carries the calling class name.
                                        Intent it = new Intent(context, LabelEdit2Activity.class);
                                        it.putExtra("from", context.getClass().getName());
                                        it.putExtra("name", labelName + "的备份");
                                        it.putExtra("xmlpath", file.getAbsolutePath());
                                        it.putExtra("action", "newcopy");
                                        context.startActivity(it);
                                    }
                                });
                            }

                            @Override
                            public void onDownloadFailed(Exception e) {
                                Handler mainThread = new Handler(Looper.getMainLooper());
                                mainThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        KMToast.show("下载失败 请稍后重试!!!");
                                    }
                                });
                            }

                            // Progress is ignored, so nothing shows how far the download has got.
                            @Override
                            public void onDownloading(final int progress) {
                            }
                        });
            }
        }.start();
    }
}
