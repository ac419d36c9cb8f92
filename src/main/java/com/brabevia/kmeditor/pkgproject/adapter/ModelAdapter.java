/*
 * Lists ModelInfo templates and handles deleting, downloading and opening each one. getView fills
 * four labels from a ModelInfo and wires three actions. Delete asks for confirmation and then
 * calls deleteModel on a new thread; download builds a /pkgmodel/down URL and calls downloadModel;
 * tapping the row container opens KMPkgModelEdit_Activity. deleteModel posts to /pkgmodel/delete
 * and, when the status is "1", calls listener.onCancel on the main looper. downloadModel saves the
 * file into the user's model folder, records it with ModelDatabase and sets the public downloaded
 * flag, which the owner can read after the callbacks run.
 */
package com.brabevia.kmeditor.pkgproject.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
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

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.db.ModelDatabase;
import com.brabevia.kmeditor.pkgproject.KMPkgModelEdit_Activity;
import com.brabevia.kmeditor.pkgproject.ResultCallback;
import com.brabevia.kmeditor.pkgproject.model.ModelInfo;
import com.brabevia.kmeditor.setting.CustomDialog;

import app.util.KMApplication;
import app.net.http.HttpClient;
import app.net.http.ImageLoader;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;

import app.AppPaths;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelAdapter extends BaseAdapter {
	private List<ModelInfo> items;
	private Context context;
	public ResultCallback listener;
	/**
	 * Set to true after a successful download and to false after a failed one, both on the main
	 * thread. It starts false and keeps the result of the latest download.
	 */
	public boolean downloaded;

	public ModelAdapter(List<ModelInfo> items, Context context,
			ResultCallback listener) {
		super();
		this.context = context;
		this.items = items;
		this.listener = listener;
	}

	//删除模板
	public void deleteModel(String userId, String templateId) {
		// The request carries "userId" and "templateId" as given; getView passes modelInfo.id and
		// modelInfo.author for them.
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("templateId", templateId);
		String url = AppConfig.serverUrl + "/pkgmodel/delete";

		HttpClient.requestWithCallback(context, url, params, new NetworkCallback() {

			@Override
			public void onData(String result) {
				try {
					JSONObject object = new JSONObject(result);
					// A reply without "status" makes getString throw and lands in the catch; any
					// other status value only shows a toast.
					if (object.getString("status").equals("1")) {
						// Toast needs a Looper, and this callback thread has none, so both outcomes
						// are posted to the main looper.
						new Handler(Looper.getMainLooper()).post(() -> {
							Toast.makeText(context, "删除模板成功！！",
									Toast.LENGTH_SHORT).show();
							listener.onCancel();
						});
					} else {
						new Handler(Looper.getMainLooper()).post(() -> {
							Toast.makeText(context, "删除失败 请重试！！",
									Toast.LENGTH_SHORT).show();
						});
					}
				} catch (JSONException e) {
					// Unlike a success, an unreadable reply only shows the failure toast and does
					// not call listener.onCancel, so the list stays as it was.
					e.printStackTrace();
					new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,
							"删除失败 请重试！！", Toast.LENGTH_SHORT).show());
				}
			}
		});
	}

	//下载模板
	public void downloadModel(String url, String fileName) {
		// downloadFile is called on a new thread. Each outcome is posted to the main looper, so
		// the toast, the database write and the flag update all run there in order.
		new Thread() {
			public void run() {
				ImageLoader.getInstance().downloadFile(url, AppPaths.getModelDir(KMApplication.getInstance().getUid()), fileName, new ImageLoader.DownloadCallback() {
					@Override
					public void onProgress(int progress) {
					}

					@Override
					public void onSuccess(File file) {
						new Handler(Looper.getMainLooper()).post(() -> {
                            Toast.makeText(context, "下载完成！！", Toast.LENGTH_SHORT).show();
                            //下载成功后更新数据库

                            ModelDatabase.saveModelFile(KMApplication.getInstance()
                                    .getUid(), fileName, 0);

                            downloaded = true;
                        });
					}

					@Override
					public void onError(Exception e) {
						new Handler(Looper.getMainLooper()).post(() -> {
                            downloaded = false;
                            Toast.makeText(context, "下载失败 请稍后重试!!!",
                                    Toast.LENGTH_SHORT).show();
                        });

					}
				});
			}
		}.start();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ModelViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.pkgentity_model_item, null);
			holder = new ModelViewHolder();
			holder.nameText = (TextView) convertView
					.findViewById(R.id.tv_projectmould_name);
			holder.sizeText = (TextView) convertView
					.findViewById(R.id.tv_projectmould_size);
			holder.seqText = (TextView) convertView
					.findViewById(R.id.tv_model_seq);
			holder.timesText = (TextView) convertView
					.findViewById(R.id.tv_model_times);
			holder.deleteButton = (Button) convertView
					.findViewById(R.id.btn_delete);
			holder.downloadButton = (Button) convertView
					.findViewById(R.id.btn_dnld);
			holder.container = (LinearLayout) convertView
					.findViewById(R.id.ll_project_mould);
			convertView.setTag(holder);
		} else {
			holder = (ModelViewHolder) convertView.getTag();
		}
		final ModelInfo modelInfo = items.get(position);

		// The labels are filled from description, remark, modelName and modelType in that order.
		// modelType goes through String.valueOf so it is shown as text.
		holder.nameText.setText(modelInfo.description);

		holder.sizeText.setText(modelInfo.remark);
		holder.seqText.setText(modelInfo.modelName);
		holder.timesText.setText(String.valueOf(modelInfo.modelType));
		holder.deleteButton.setOnClickListener(v -> {
            CustomDialog.Builder dilaog = new CustomDialog.Builder(
                    context);
            dilaog.setMessage("删除模板后 不可恢复 是否要进行删除模板的操作");
            dilaog.setTitle("您正在进行删除模板的操作");
            dilaog.setPositiveButton("确定", (dialog, which) -> {
                // 删除模板
                new Thread(()->deleteModel(modelInfo.id,
                        modelInfo.author)).start();
                dialog.dismiss();
            });
            dilaog.setNegativeButton("取消",
                    (dialog, which) -> {
                        dialog.dismiss();
                    });
            dilaog.create().show();
        });
		holder.downloadButton.setOnClickListener(v -> {
            // 下载模板
            String severUrl = AppConfig.serverUrl;
            String download = "/pkgmodel/down";
            String url = severUrl + download;

            // Example: id "7", author "m3" and description "Box" give serverUrl +
            // "/pkgmodel/down?userId=7&modelId=m3", and the file is saved as "Box.xlsd".
            downloadModel(url + "?" + "userId=" + modelInfo.id + "&modelId="
                    + modelInfo.author, modelInfo.description + ".xlsd");

        });
		holder.container.setOnClickListener(v -> {
            Intent intent = new Intent(context,
                    KMPkgModelEdit_Activity.class);
            // The edit screen receives version as "pkgid", code as "entityid" and author as
            // "modelid".
            intent.putExtra("pkgid", modelInfo.version);
            intent.putExtra("entityid", modelInfo.code);

            intent.putExtra("modelid", modelInfo.author);
            context.startActivity(intent);
        });
		return convertView;
	}

	public static class ModelViewHolder {
		TextView nameText;
		TextView sizeText;
		TextView seqText;
		TextView timesText;
		Button deleteButton;
		Button downloadButton;
		LinearLayout container;
	}

}
