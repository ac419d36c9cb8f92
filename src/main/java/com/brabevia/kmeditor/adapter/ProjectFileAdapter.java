/*
 * Lists project documents, each with a name, a time and two buttons. Delete first asks for
 * confirmation in a CustomDialog. It then posts the document's user id and id to the delete
 * endpoint, and on status "1" it shows a toast and asks UpMouldData to reload the list. Download
 * builds a URL from the same ids and saves the file under KMConfig.getDataPath() with the row's
 * name, refusing any name that resolves outside that folder. Network and download callbacks run
 * off the main thread, so every user message goes through showToast, which posts to the main
 * looper.
 */
package com.brabevia.kmeditor.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.setting.CustomDialog;
import com.brabevia.kmeditor.setting.UpMouldData;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.okhttp.DownloadUtil;
import com.brabevia.okhttp.OkHttpUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectFileAdapter extends BaseAdapter {
    private Context context;// 运行上下文
    private List<Map<String, String>> list; // 信息集合
    /**
     * Reload hook called after a successful delete. Its getMouldlList runs on the OkHttp callback
     * thread.
     */
    public UpMouldData upMouldData;


    public ProjectFileAdapter(List<Map<String, String>> list, Context context, UpMouldData upMouldData) {
        this.context = context;
        this.list = list;
        this.upMouldData = upMouldData;
    }

    public class ViewHolder {
        TextView tv_projectfile_name, tv_projectfile_time;
        Button btn_projectfile_delete, btn_projectfile_down;
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int arg0) {
        return list.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup arg2) {
        ViewHolder holder = new ProjectFileAdapter.ViewHolder();
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.projectfile_item,
                    null);
            holder = new ViewHolder();
            holder.tv_projectfile_name = (TextView) view.findViewById(R.id.tv_projectfile_name);
            holder.tv_projectfile_time = (TextView) view.findViewById(R.id.tv_projectfile_time);
            holder.btn_projectfile_delete = (Button) view.findViewById(R.id.btn_projectfile_delete);
            holder.btn_projectfile_down = (Button) view.findViewById(R.id.btn_projectfile_down);
            view.setTag(holder);
        } else {
            holder = (ProjectFileAdapter.ViewHolder) view.getTag();
        }
        holder.tv_projectfile_name.setText(list.get(position).get("name").toString());
        holder.tv_projectfile_time.setText(list.get(position).get("addTime").toString());


        // Both click listeners are rebound on every bind, so position always names the item now
        // shown in the row.
        holder.btn_projectfile_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialog.Builder builder = new CustomDialog.Builder(context);
                builder.setMessage("删除文档后 不可恢复 是否要进行删除文档的操作");
                builder.setTitle("您正在进行删除文档的操作");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Keeps the network call off the UI thread. deleteMould itself starts a
                        // further thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // "userid" from the row's map is sent as delUserId and "id" as id.
                                deleteMould(list.get(position).get("userid").toString(),
                                        list.get(position).get("id").toString());
                            }
                        }).start();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });

        holder.btn_projectfile_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String userId = list.get(position).get("userid").toString();
                final String id = list.get(position).get("id").toString();
                // The base from KMConfig.serverUrl ends in a userId= parameter. Userid 7 and id 42
                // complete it as ...userId=7&id=42.
                String downurl = KMConfig.serverUrl("http://203.0.113.10:8085/project/doc/down?userId=") + userId + "&" + "id=" + id;
                downFile(downurl, list.get(position).get("name").toString());
            }
        });

        return view;
    }

    /**
     * Sends delUserId and id as a form map through OkHttpUtil.post. onFailure does nothing, so a
     * network error shows no toast. A reply whose status is not "1" shows a retry toast, and a
     * body that is not JSON with a "status" field only prints the stack trace.
     */
    public void deleteMould(String delUserId, String id){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("delUserId",delUserId);
                map.put("id",id);
                OkHttpUtil.post(KMConfig.serverUrl("http://203.0.113.10:8085/project/doc/delete"),map, new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // body().string() reads the whole body once; it cannot be read again from
                        // this response.
                        String responseBody=response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            String status = jsonObject.getString("status");
                            if (status.equals("1")) {
                                showToast("删除成功！！");
                                // Runs on this callback thread.
                                upMouldData.getMouldlList();
                            } else {
                                showToast("删除失败 请重试！！");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }


    /**
     * Runs on its own thread. The name check comes first, so nothing is requested for a path
     * outside the data folder, and that case shows the same failure toast as a failed download.
     * Download progress is ignored.
     */
    public void downFile(String url, String filename) {
        Thread t = new Thread() {
            @Override
            public void run() {
                if (!isInDataPath(filename)) {
                    showToast("下载失败 请稍后重试!!!");
                    return;
                }
                DownloadUtil.get().download(url, KMConfig.getDataPath(), filename, new DownloadUtil.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess(File file) {
                        showToast("下载完成！！");
                    }

                    @Override
                    public void onDownloading(int progress) {
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        showToast("下载失败 请稍后重试!!!");
                    }
                });
            }
        };
        t.start();
    }

    /**
     * Toast needs a looper, and OkHttp and download callback threads have none, so the toast is
     * posted to the main looper.
     */
    private void showToast(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                android.widget.Toast.makeText(context, msg,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Resolves both paths canonically, which follows ".." and symbolic links, then compares them
     * by prefix. A separator is appended so that a sibling such as "/data/kmx" does not match a
     * base of "/data/km". Example: "../a.txt" resolves to the base's parent and gives false, while
     * "doc.pdf" gives true. A null or empty name and any IOException also give false.
     */
    private static boolean isInDataPath(String filename) {
        if (filename == null || filename.isEmpty()) {
            return false;
        }
        try {
            File base = new File(KMConfig.getDataPath()).getCanonicalFile();
            File target = new File(base, filename).getCanonicalFile();
            String prefix = base.getPath().endsWith(File.separator)
                    ? base.getPath() : base.getPath() + File.separator;
            return target.getPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }


}
