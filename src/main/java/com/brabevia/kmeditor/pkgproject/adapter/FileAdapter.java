/*
 * Lists server-side documents, one map per row, and drives their deletion and download. Each row
 * shows "name" and "addTime". The delete button asks for confirmation in a CustomDialog, then runs
 * a DeleteTask on a new thread, which calls deleteDoc with the row's "userid" and "id". deleteDoc
 * posts to /pkgdoc/delete and reports back on the main looper. The download button builds a
 * /pkgdoc/down URL from the same two keys and passes it to downloadDoc, which saves the file under
 * the current user's document folder.
 */
package com.brabevia.kmeditor.pkgproject.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.pkgproject.ResultCallback;
import com.brabevia.kmeditor.setting.CustomDialog;

import app.util.KMApplication;
import app.net.http.HttpClient;
import app.net.http.ImageLoader;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;

import app.AppPaths;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FileAdapter extends BaseAdapter {
	/**
	 * Package-private so DeleteTask can read the row maps.
	 */
	List<Map<String, String>> items;
	private Context context;
	public ResultCallback listener;

	public FileAdapter(List<Map<String, String>> items, Context context,
			ResultCallback listener) {
		super();
		this.context = context;
		this.items = items;
		this.listener = listener;
	}

	/**
	 * Asks the server to delete one document. Only a status of "1" counts as success; it and an
	 * unreadable reply call listener.onCancel.
	 */
	public void deleteDoc(String userId, String id) {
		RequestParams params = new RequestParams();
		params.put("delUserId", userId);
		params.put("id", id);
		String url = AppConfig.serverUrl + "/pkgdoc/delete";

		HttpClient.requestWithCallback(context, url, params, new NetworkCallback() {

			@Override
			public void onData(String result) {
				try {
					JSONObject object = new JSONObject(result);
					// getString throws JSONException when "status" is absent, so such a reply
					// falls into the catch below. A status of "0" or any other text only shows the
					// failure toast and leaves the list as it is.
					if (object.getString("status").equals("1")) {
						// Toast needs a Looper, and this callback thread has none, so both outcomes
						// are posted to the main looper.
						new Handler(Looper.getMainLooper()).post(() -> {
							Toast.makeText(context, "删除成功！！", Toast.LENGTH_SHORT).show();
							listener.onCancel();
						});
					} else {
						new Handler(Looper.getMainLooper()).post(() -> {
							Toast.makeText(context, "删除失败 请重试！！", Toast.LENGTH_SHORT).show();
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// The outcome is unknown, so the list is reloaded to show what the server holds.
					new Handler(Looper.getMainLooper()).post(() -> {
						Toast.makeText(context, "删除失败 请重试！！", Toast.LENGTH_SHORT).show();
						listener.onCancel();
					});
				}
			}

		});
	}

	// 下载
	public void downloadDoc(final String url, final String name) {
		// downloadFile is called off the UI thread. Both outcomes post their toast to the main
		// looper, which works whichever thread the callback runs on.
		new Thread() {
			public void run() {
				// Files are saved in AppPaths.getDocDir for the current KMApplication uid, under
				// the name the caller gives.
				ImageLoader.getInstance().downloadFile(url, AppPaths.getDocDir(KMApplication.getInstance().getUid()), name, new ImageLoader.DownloadCallback() {
					@Override
					public void onProgress(int progress) {
					}

					@Override
					public void onSuccess(File file) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, "下载完成！！", Toast.LENGTH_SHORT).show();
							}
						});
					}

					@Override
					public void onError(Exception e) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, "下载失败 请稍后重试!!!",
										Toast.LENGTH_SHORT).show();
							}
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.pkgfile_item, null);
			holder = new FileViewHolder();
			holder.nameText = (TextView) convertView
					.findViewById(R.id.tv_projectfile_name);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.tv_projectfile_time);
			holder.deleteButton = (Button) convertView
					.findViewById(R.id.btn_projectfile_delete);
			holder.downButton = (Button) convertView
					.findViewById(R.id.btn_projectfile_down);
			convertView.setTag(holder);
		} else {
			holder = (FileViewHolder) convertView.getTag();
		}
		// Rows must hold "name", "addTime", "userid" and "id". Calling toString on a missing key
		// throws NullPointerException while binding or clicking.
		holder.nameText.setText(items.get(position).get("name").toString());
		holder.timeText
				.setText(items.get(position).get("addTime").toString());
		// 删除文档
		holder.deleteButton.setOnClickListener(v -> {
            CustomDialog.Builder dilaog = new CustomDialog.Builder(context);
            dilaog.setMessage("删除文档后 不可恢复 是否要进行删除文档的操作");
            dilaog.setTitle("您正在进行删除文档的操作");
            dilaog.setPositiveButton("确定", (dialog, which) -> {

                // 删除文档
                new Thread(new DeleteTask(FileAdapter.this, position)).start();

                dialog.dismiss();
            });
            dilaog.setNegativeButton("取消",
                    (dialog, which) -> {
                        dialog.dismiss();
                    });
            dilaog.create().show();
        });
		// 下载文档
		holder.downButton.setOnClickListener(v -> {
            String serveUrl = AppConfig.serverUrl;
            String download = "/pkgdoc/down";
            String url = serveUrl + download;
            // Example: userid "7" and id "42" give serverUrl + "/pkgdoc/down?userId=7&id=42", and
            // the file is saved under the row's "name".
            downloadDoc(url + "?" + "userId=" + items.get(position).get("userid").toString() + "&id=" + items.get(position).get("id").toString(), items.get(position).get("name").toString());
        });
		return convertView;
	}

	public class FileViewHolder {
		TextView nameText;
		TextView timeText;
		Button deleteButton;
		Button downButton;
	}

}
