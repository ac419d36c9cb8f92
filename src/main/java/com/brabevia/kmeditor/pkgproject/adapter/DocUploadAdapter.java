/*
 * Shows a list of FileItem rows and uploads the chosen file when a row's add button is tapped.
 * Each row shows a name, a fixed file icon, a "云端"/"本地" label and the button. Type 1 items go to
 * uploadDocument, which reads the file from the current user's directory. Every other type goes to
 * uploadModel, which reads entry.localPath. Both send a pipe-joined metadata string through
 * HttpUtil2.uploadFile and read a JSON reply. On success they show a toast and call
 * listener.onCancel so the owner can react; failures and error codes only show a toast.
 */
package com.brabevia.kmeditor.pkgproject.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.pkgproject.ResultCallback;
import com.brabevia.kmeditor.pkgproject.model.FileItem;

import app.AppPaths;
import app.util.ToastUtil;
import app.util.KMApplication;
import app.util.MessageLog;
import app.net.http.HttpClient;
import app.net.http.HttpUtil2;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文档上传列表适配器
 */
public class DocUploadAdapter extends BaseAdapter {
    private List<FileItem> entries;
    private Context context;
    /**
     * Each /pkgdoc/up reply writes this field. Because it lives on the adapter, a reply whose JSON
     * fails to parse keeps whatever value an earlier reply set.
     */
    public String status;
    /**
     * Its onCancel is called after a successful upload of either kind.
     */
    public ResultCallback listener;
    public DocUploadAdapter(List<FileItem> entries, Context contxt, ResultCallback lis) {
        this.context = contxt;
        this.entries = entries;
        this.listener = lis;
    }
    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams") @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A row is inflated only when there is no recycled view. Its child views are looked up
        // once and cached in a ViewHolder stored as the row's tag, so recycled rows skip the
        // lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.pkgentity_docfile_item, null);
            holder = new ViewHolder();
            holder.fileNameView = convertView.findViewById(R.id.tv_filename);//name
            holder.fileImageView = convertView.findViewById(R.id.iv_fileimage);//图片
            holder.statusView = convertView.findViewById(R.id.tv_status);//状态
            holder.addButton = convertView.findViewById(R.id.btn_addmodel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final FileItem entry = entries.get(position);
        holder.fileNameView.setText(entry.fileName);
        // The label is "云端" only when fileName equals localPath. For example, fileName "a.doc"
        // with localPath "/sdcard/a.doc" shows "本地".
        if(entry.fileName.equals(entry.localPath))
            holder.statusView.setText("云端");
        else
            holder.statusView.setText("本地");
        holder.fileImageView.setImageResource(R.drawable.fileimage);
        // The click listener is set again on every bind, so a recycled row's button uploads the
        // entry now at this position, not the one it showed before.
        holder.addButton.setOnClickListener(v -> {
            if (entry.type == 1) {
                uploadDocument(entry.fileName, entry.saveName, entry.projectId, entry.userId);
            } else {
                uploadModel(entry);
            }
        });
        return convertView;
    }

    /**
     * * 添加文档数据
     * @param filepath 文件路径
     * @param name 名字
     * @param category 分类
     * @param uid 用户ID
     */
    public void uploadDocument(String filepath, String name, String category, String uid) {
        Map<String, String> headerMap = new HashMap<>();
        // From getView the four values are fileName, saveName, projectId and userId, joined as-is,
        // e.g. "a.doc|b|p1|u1". A '|' inside any value cannot be told apart from a separator.
        String up = filepath + "|" + name + "|" + category + "|" + uid;
        // The path is relative. It is resolved under the directory for the user id from
        // KMApplication, not under entry.userId.
        HttpUtil2.uploadFile(AppConfig.serverUrl + "/pkgdoc/up",
                new File(AppPaths.getUserDir(KMApplication.getInstance().getUid()) + "/" + filepath), up,
                headerMap, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        ToastUtil.showText("上传失败：" + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response res) throws IOException {
                        // Runs on an OkHttp background thread. The body is read once as a string.
                        String strRes = res.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(strRes);
                            status = jsonObject.getString("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // If no reply has ever set a status, the method returns with no toast.
                        if (status == null) {
                            return;
                        }
                        // Statuses -2, -3, -1 and 0 each show an error toast. Any other value,
                        // including unknown ones, counts as success and notifies the listener.
                        if (status.equals("-2")) {
                            ToastUtil.showText("表示用户未注册 请稍后重试");
                        } else if (status.equals("-3")) {
                            ToastUtil.showTextDuration("文件名参数异常，禁止添加", 0);
                        } else if (status.equals("-1")) {
                            ToastUtil.showText("文档保存失败，请重试");
                        } else if (status.equals("0")) {
                            ToastUtil.showText("数据保存到数据库失败，请重试");
                        } else {
                            ToastUtil.showText("添加成功");
                            listener.onCancel();
                        }
                    }
                });
    }

    /**
     * 添加模板
     * @param entry
     */
    public void uploadModel(final FileItem entry) {
        Map<String, String> headerMap = new HashMap<>();
        // Five fields here: saveName|fileName|modelId|itemId|userId. The file itself comes from
        // entry.localPath.
        String up = entry.saveName + "|" + entry.fileName + "|" + entry.modelId + "|" + entry.itemId + "|" + entry.userId;
        MessageLog.logPlain("up:" + up);
        // Unlike uploadDocument, the file comes from the absolute entry.localPath.
        HttpUtil2.uploadFile(AppConfig.serverUrl + "/pkgmodel/up",
                new File(entry.localPath), up,
                headerMap, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        ToastUtil.showText("上传失败：" + e.getMessage());

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String strRes = response.body().string();
                        try {
                            JSONObject object = new JSONObject(strRes);
                            String msgCode = object.getString("code");
                            // Success means the reply's "code" equals HttpClient.SUCCESS_CODE.
                            // Otherwise "msg" is shown; optString gives an empty string when "msg"
                            // is absent.
                            if (!HttpClient.SUCCESS_CODE.equals(msgCode)) {
                                String msg = object.optString("msg");
                                ToastUtil.showText(msg);
                                return;
                            }
                            ToastUtil.showText("添加成功");
                            if (null != listener)
                                listener.onCancel();
                        } catch (JSONException e) {
                            // A reply that is not JSON or has no "code" key ends here, with only a
                            // stack trace and no toast.
                            e.printStackTrace();
                        }

                    }
                });
    }

    /**
     * Holds one row's child views; each instance is stored as that row view's tag.
     */
    public class ViewHolder {
        TextView fileNameView;
        ImageView fileImageView;
        TextView statusView;
        Button addButton;
    }
}
