/*
 * Binds each cloud template record (a map with name, size, seq, userid and id keys) to a list row
 * that offers delete, download and open actions. Delete first asks for confirmation in a
 * CustomDialog, then posts the ids to the server off the UI thread; a status of "1" makes
 * upMouldData reload the list. Download and open both pass the file name through isInLabelFolder
 * before DownloadUtil writes into the label folder. A successful download records the file through
 * KMModelLabelDBHelper, and the open action then starts TemplateDetailsActivity. Toasts and
 * follow-up steps are posted to the main looper, because the work that triggers them runs on
 * background threads started here.
 */
package com.brabevia.kmeditor.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.database.KMModelLabelDBHelper;
import com.brabevia.kmeditor.myproject.TemplateDetailsActivity;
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

public class ProjectMouldAdapter extends BaseAdapter {
    /**
     * Rows supplied by the caller and read by position on each bind and click. Every map must
     * carry the name, size, seq, userid and id keys with non-null values, or the toString calls
     * throw.
     */
    private List<Map<String, String>> list;
    private Context context;
    /**
     * Set to true on the main thread after downFile succeeds, and to false after any refused or
     * failed download in either download method.
     */
    public boolean isDownTrue = false;
    /**
     * Its getMouldlList is called on the main thread after a successful delete, so the caller can
     * reload the rows.
     */
    public UpMouldData upMouldData;

    public ProjectMouldAdapter(List<Map<String, String>> list, Context context, UpMouldData upMouldData) {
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
        // The id is just the position, so it changes whenever rows are inserted or removed ahead
        // of it.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up only when a row is first inflated; a recycled convertView
        // already carries its holder in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the inflater does not apply layout params from the
            // root of projectmould_item.
            convertView = LayoutInflater.from(context).inflate(R.layout.projectmould_item, null);
            holder.tv_projectmould_name = convertView.findViewById(R.id.tv_projectmould_name);
            holder.tv_projectmould_size = convertView.findViewById(R.id.tv_projectmould_size);
            holder.tv_projectmould_seq = convertView.findViewById(R.id.tv_projectmould_seq);
            holder.btn_projectmould_delete = convertView.findViewById(R.id.btn_projectmould_delete);
            holder.btn_projectmould_down = convertView.findViewById(R.id.btn_projectmould_down);
            holder.ll_project_mould = convertView.findViewById(R.id.ll_project_mould);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tv_projectmould_name.setText(list.get(position).get("name").toString());
        holder.tv_projectmould_size.setText(list.get(position).get("size").toString());
        holder.tv_projectmould_seq.setText(list.get(position).get("seq").toString());

        //删除云端模板
        holder.btn_projectmould_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomDialog.Builder builder = new CustomDialog.Builder(context);
                builder.setMessage("删除模板后 不可恢复 是否要进行删除模板的操作");
                builder.setTitle("您正在进行删除模板的操作");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The ids are read on a worker thread and passed to deleteMould, which
                        // starts its own thread for the request. The dialog closes at once and
                        // does not wait for the result.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String UserID = list.get(position).get("userid").toString();
                                String TemplateId = list.get(position).get("id").toString();

                                deleteMould(UserID, TemplateId);
                            }
                        }).start();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });


        //下载云端模板
        holder.btn_projectmould_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String UserID = list.get(position).get("userid").toString();
                String TemplateId = list.get(position).get("id").toString();
                // The user id and template id travel as query parameters, and the file is saved
                // under the template name plus .xlsd. For example, name "Box", userid "7" and id
                // "12" give the file "Box.xlsd" and a URL ending "?userId=7&templateId=12".
                String downURL = KMConfig.serverUrl("http://203.0.113.10:8085/proTemplate/down?userId=") + UserID + "&templateId=" + TemplateId;
                String filename = list.get(position).get("name").toString() + ".xlsd";

                downFile(downURL, filename);

            }
        });
        holder.ll_project_mould.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The path is the label path joined directly to the name, as in isInLabelFolder.
                // If that file already exists, the details screen opens at once; otherwise
                // downFiles fetches it first and opens the screen on success.
                String path = KMConfig.getLabelPath() + list.get(position).get("name").toString() + ".xlsd";
                if (TemplateDetailsActivity.fileIsExists(path)) {
                    Intent intent = new Intent(context, TemplateDetailsActivity.class);
                    intent.putExtra("id", list.get(position).get("id").toString());
                    intent.putExtra("name", list.get(position).get("name").toString());
                    intent.putExtra("size", list.get(position).get("size").toString());
                    // NEW_TASK lets startActivity work even when the adapter's context is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);


                } else {

                    String UserID = list.get(position).get("userid").toString();
                    String TemplateId = list.get(position).get("id").toString();
                    String downURL = KMConfig.serverUrl("http://203.0.113.10:8085/proTemplate/down?userId=") + UserID + "&templateId=" + TemplateId;
                    String filename = list.get(position).get("name").toString() + ".xlsd";
                    downFiles(downURL, filename, position);

                }

            }
        });
        return convertView;
    }


    public class ViewHolder {
        TextView tv_projectmould_name;
        TextView tv_projectmould_size;
        TextView tv_projectmould_seq;
        Button btn_projectmould_delete;
        Button btn_projectmould_down;
        LinearLayout ll_project_mould;
    }


    //数据处理
    public void deleteMould(String userId, String templateId) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("userId", userId);
                map.put("templateId", templateId);


                OkHttpUtil.post(KMConfig.serverUrl("http://203.0.113.10:8085/proTemplate/delete"), map, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The response body can be read only once, so it is turned into a string
                        // here before parsing.
                        String str = response.body().string();

                        try {
                            JSONObject jsonObject = new JSONObject(str);
                            String status = jsonObject.getString("status");
                            if (status.equals("1")) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "删除模板成功！！", Toast.LENGTH_SHORT).show();
                                        upMouldData.getMouldlList();
                                    }
                                });
                            } else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "删除失败 请重试！！", Toast.LENGTH_SHORT).show();
                                    }
                                });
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
     * Refuses the name if it would resolve outside the label folder, then downloads into that
     * folder. On success it sets isDownTrue, shows a toast and registers the saved path in the
     * label database. Progress callbacks are ignored.
     */
    public void downFile(String downurl, final String fineanme) {

        new Thread() {
            @Override
            public void run() {
                // A name such as "../x" fails the check and ends the thread before any network
                // request is made.
                if (!isInLabelFolder(fineanme)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            isDownTrue = false;
                            Toast.makeText(context, "下载失败 请稍后重试!!!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                DownloadUtil.get()
                        .download(downurl, KMConfig.getLabelPath(), fineanme, new DownloadUtil.OnDownloadListener() {
                            @Override
                            public void onDownloadSuccess(File file) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        isDownTrue = true;
                                        Toast.makeText(context, "下载完成！！", Toast.LENGTH_SHORT).show();
                                        // The registered path is built exactly as isInLabelFolder
                                        // built it, so it matches the file DownloadUtil was told
                                        // to write.
                                        KMModelLabelDBHelper.saveLabelFileInfo(KMConfig.getLabelPath() + fineanme);
                                    }
                                });


                            }

                            @Override
                            public void onDownloading(int progress) {

                            }

                            @Override
                            public void onDownloadFailed(Exception e) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        isDownTrue = false;
                                        Toast.makeText(context, "下载失败 请稍后重试!!!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });

            }
        }.start();


    }

    /**
     * Follows the same steps as downFile, except that success opens TemplateDetailsActivity for
     * the row at position instead of showing a toast and setting isDownTrue.
     */
    public void downFiles(String downurl, final String fineanme, int position) {

        new Thread() {
            @Override
            public void run() {
                if (!isInLabelFolder(fineanme)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            isDownTrue = false;
                            Toast.makeText(context, "文件获取失败 请稍后重试!!!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                DownloadUtil.get()
                        .download(downurl, KMConfig.getLabelPath(), fineanme, new DownloadUtil.OnDownloadListener() {
                            @Override
                            public void onDownloadSuccess(File file) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        KMModelLabelDBHelper.saveLabelFileInfo(KMConfig.getLabelPath() + fineanme);
                                        Intent intent = new Intent(context, TemplateDetailsActivity.class);
                                        // The row values are read from list at the moment the
                                        // download finishes, not when the row was tapped.
                                        intent.putExtra("id", list.get(position).get("id").toString());
                                        intent.putExtra("name", list.get(position).get("name").toString());
                                        intent.putExtra("size", list.get(position).get("size").toString());
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    }
                                });


                            }

                            @Override
                            public void onDownloading(int progress) {

                            }

                            @Override
                            public void onDownloadFailed(Exception e) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        isDownTrue = false;
                                        Toast.makeText(context, "文件获取失败 请稍后重试!!!", Toast.LENGTH_SHORT).show();
                                    }
                                });


                            }
                        });

            }
        }.start();


    }

    /**
     * Resolves the folder and the folder-plus-name path to canonical form, so ".." segments and
     * symbolic links are followed. It returns true only when the target lies strictly below the
     * folder. Because the name is appended with no separator, the label path must end with one.
     * For example, folder "/d/labels/" with "a.xlsd" gives "/d/labels/a.xlsd", which passes, while
     * "../a.xlsd" gives "/d/a.xlsd", which fails.
     */
    private static boolean isInLabelFolder(String fileName) {
        String folder = KMConfig.getLabelPath();
        // A null label path is treated as empty, and an empty path means the process working
        // directory ".".
        if (folder == null) {
            folder = "";
        }
        try {
            File base = new File(folder.isEmpty() ? "." : folder).getCanonicalFile();
            File target = new File(folder.isEmpty() ? "." + File.separator + fileName : folder + fileName).getCanonicalFile();
            // The added separator means an empty name, which resolves to the folder itself, is
            // rejected. It also rejects sibling folders whose names share the prefix, such as
            // "/d/labels2".
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


}
