/*
 * Binds file records to rows, each showing showFileName and a per-row upload button. The row is
 * labelled cloud when showFileName equals fileName and local otherwise. The button calls
 * postProjectFile when the record's file value is "1" and postFile otherwise. Both upload methods
 * send the file through OkHttpUtil.postFiles on a worker thread with a pipe-joined descriptor,
 * then turn the returned status into a toast. Only a successful project upload asks upMouldData to
 * reload.
 */
package com.brabevia.kmeditor.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.setting.UpMouldData;
import com.brabevia.kmlib.kmapi.KMConfig;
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

public class ProjectUpMouldAdapter extends BaseAdapter {
    private List<Map<String, String>> list;
    private Context context;
    /**
     * Holds the status from the most recent upload response and is shared by both upload methods.
     * Each callback parses the status and then branches on it within the same call.
     */
    public String status;
    public UpMouldData upMouldData;

    public ProjectUpMouldAdapter(List<Map<String, String>> list, Context context, UpMouldData upMouldData) {
        this.context = context;
        this.list = list;
        this.upMouldData = upMouldData;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int i) {
        return list.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.projectupmould_item, null);
            holder.tv_show_upfile_name = convertView.findViewById(R.id.tv_show_upfile_name);
            holder.get_iv_show_fileimage = convertView.findViewById(R.id.iv_show_fileimage);
            holder.btn_projectmould_down = convertView.findViewById(R.id.btn_projectmould_down);
            holder.tv_show_upmode_state = convertView.findViewById(R.id.tv_show_upmode_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //获取数据
        holder.tv_show_upfile_name.setText(list.get(position).get("showFileName").toString());
        // The two names match for a cloud entry; any difference shows the row as local.
        if (list.get(position).get("showFileName").toString().equals(list.get(position).get("fileName").toString())) {
            holder.tv_show_upmode_state.setText("云端");
        } else {
            holder.tv_show_upmode_state.setText("本地");
        }

        holder.get_iv_show_fileimage.setImageResource(R.drawable.fileimage);
        holder.btn_projectmould_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The record's file value must be non-null. "1" sends a project document from the
                // data path, and any other value sends a template from the label path.
                if (list.get(position).get("file").equals("1")) {
                    postProjectFile(list.get(position).get("fileName").toString(), list.get(position).get("projectid").toString(),
                            list.get(position).get("lableid").toString(), list.get(position).get("userid").toString());
                } else {
                    postFile(list.get(position).get("fileName").toString(), list.get(position).get("projectid").toString(),
                            list.get(position).get("lableid").toString(), list.get(position).get("userid").toString());
                }

            }
        });
        return convertView;
    }


    public class ViewHolder {
        TextView tv_show_upfile_name, tv_show_upmode_state;
        Button btn_projectmould_down;
        ImageView get_iv_show_fileimage;
    }


    //数据处理
    public void postFile(String fileName, String projectid, String lableid, String userId) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> maps = new HashMap();
                File file = new File(KMConfig.getLabelPath() + "/" + fileName);
                // The descriptor joins the four values with "|". For example, "a.xlsd", "3", "9"
                // and "7" become "a.xlsd|3|9|7". The form map stays empty, so the descriptor
                // carries all the metadata.
                String typeDif = fileName + "|" + projectid + "|" + lableid + "|" + userId;
                OkHttpUtil.postFiles(KMConfig.serverUrl("http://203.0.113.10:8085/proTemplate/up"), file, typeDif, maps, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        showToast("添加失败 请稍后重试");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A body that is not JSON, or that lacks a "status" field, throws
                        // JSONException and ends with the failure toast.
                        String str = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(str);
                            status = jsonObject.getString("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast("添加失败 请稍后重试");
                            return;
                        }
                        // The status is compared only against these four strings; any other value,
                        // including unexpected ones, falls through to the success toast.
                        if (status.equals("-2")) {
                            showToast("添加失败 请稍后重试");
                        } else if (status.equals("-3")) {
                            showToast("添加文件类型错误，禁止添加");
                        } else if (status.equals("-1")) {
                            showToast("文件内容读取失败，请重试");
                        } else if (status.equals("0")) {
                            showToast("数据保存到数据库失败，请重试");
                        } else {
                            showToast("添加成功");
                        }


                    }


                });


            }
        }).start();


    }

    //数据处理
    public void postProjectFile(String fileName, String projectid, String version, String userId) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> maps = new HashMap();
                File file = new File(KMConfig.getDataPath() + "/" + fileName);
                String typeDif = fileName + "|" + projectid + "|" + version + "|" + userId;

                OkHttpUtil.postFiles(KMConfig.serverUrl("http://203.0.113.10:8085/project/doc/up"), file, typeDif, maps, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        showToast("添加失败 请稍后重试");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String str = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(str);
                            status = jsonObject.getString("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast("添加失败 请稍后重试");
                            return;
                        }
                        if (status.equals("-2")) {
                            showToast("表示用户未注册 请稍后重试");
                        } else if (status.equals("-3")) {
                            showToast("文件名参数异常，禁止添加");
                        } else if (status.equals("-1")) {
                            showToast("文档保存失败，请重试");
                        } else if (status.equals("0")) {
                            showToast("数据保存到数据库失败，请重试");
                        } else {
                            // Success shows a toast and reloads the list on the main thread, since
                            // this callback runs off the UI thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT).show();
                                    upMouldData.getMouldlList();
                                }
                            });
                        }


                    }


                });


            }
        }).start();


    }

    /**
     * Posts the toast to the main looper, so it can be called from the worker and network callback
     * threads used above.
     */
    private void showToast(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }


}
