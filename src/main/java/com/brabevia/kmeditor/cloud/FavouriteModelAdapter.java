/*
 * Shows a user's favourite label models in a grid and handles their delete, share, stop-share and
 * copy actions. Each action first asks for confirmation in a blocking dialog, then calls the
 * server. Delete removes the model from the list and refreshes the grid. Share and stop-share set
 * the model's shared flag and send empty message 0 to the Handler. Tapping an image downloads the
 * model to a temp file and opens the editor on a copy.
 */
package com.brabevia.kmeditor.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.ui.LabelEditActivity;

import app.net.http.HttpClient;
import app.net.http.HttpUtil;
import app.net.http.ImageLoader;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;
import app.util.KMApplication;
import app.util.Logger;
import app.util.ToastUtil;

import java.io.File;
import java.util.List;

public class FavouriteModelAdapter extends BaseAdapter {

	/**
	 * Held by reference; a confirmed delete removes entries from this list directly.
	 */
	private List<BeanModel> models;
	private Context context;
	/**
	 * Must be non-null when share or stop-share succeeds, because onData calls it without a check.
	 */
	private Handler handler;

	public FavouriteModelAdapter(List<BeanModel> list, Context context, Handler handler) {
		this.models = list;
		this.context = context;
		this.handler = handler;
	}
	
	/**
	 * pos is fixed when the row is bound, and the model found there is removed once the server answers.
	 */
	private void deleteModel(final int pos) {
		// The model is captured before the dialog, so the response removes this object rather than
		// whatever sits at pos later.
		BeanModel modelremove = models.get(pos);
		final String id = modelremove.getModelId();
		final String labelname = modelremove.getLabelName();
		// Blocks until the user answers; any result other than -1 returns without sending a
		// request.
		int result = app.print.progress.ConfirmDialog.confirm("要删除标签【"+labelname+"】的心仪吗？");
		if (result != -1) {
			return;
		}

		String userId = ((AppKMEditor) KMApplication.getApplication()).getUserId_2();
		String urlstr = AppConfig.favouriteDelUrl + "?userId="+ userId +"&fileId=" + id;
		HttpUtil httpUtil = new HttpUtil();
		httpUtil.get(urlstr, new HttpUtil.DownloadCallback() {
			@Override
			public void onError(int code, String ex)
			{
				// A failed request is only logged; the model stays in the list.
				Logger.logPlain("RESP_error:"+ code +"->"+ex);
			}

			@Override
			public void onProgress(long total, long process)
			{
			}

			@Override
			public void onSuccess(String filepath)
			{
				Logger.logPlain("RESP:"+filepath);
				ToastUtil.showText("心仪"+labelname+"已被删除");
				// Removing by object keeps the right entry even if the list changed between the
				// confirm and the response.
				models.remove(modelremove);
				notifyDataSetChanged();
			}
		});
	}

	private void shareModel(final int pos) {
		BeanModel model = models.get(pos);
		String userId = KMApplication.getInstance().getUserId_2();
		String fileId = model.getModelId();
		final String name = model.getLabelName();
		// Uses this package's ConfirmDialog, which also collects the category in its shareType
		// field; -1 means OK was pressed.
		int result = ConfirmDialog.showConfirm(context, "要开始分享标签【"+name+"】吗？", "确认", "取消");
		if (result != -1) {
			return;
		}
		String category = ConfirmDialog.shareType;
		// An empty share type falls back to a fixed default category.
		if (TextUtils.isEmpty(category)) {
			category = "未分类";
		}
		String url = AppConfig.favouriteShareUrl;
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("fileId", fileId);
		params.put("category", category);
		// "yes" starts sharing; cancelShare posts "no" to the same URL.
		params.put("op", "yes");
		HttpClient.requestWithCallback(context, url, params, new NetworkCallback() {
			@Override
			public void onData(String response) {
				// This flag decides which of the share and stop-share buttons getView shows.
				model.shared = 1;
				handler.sendEmptyMessage(0);
			}

		});
	}

	private void cancelShare(final int pos) {
		BeanModel model = models.get(pos);
		String userId = KMApplication.getInstance().getUserId_2();
		String fileId = model.getModelId();
		final String name = model.getLabelName();
		int result = app.print.progress.ConfirmDialog.confirm("要停止分享标签【"+name+"】吗？");
		if (result != -1) {
			return;
		}

		String url = AppConfig.favouriteShareUrl;
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("fileId", fileId);
		// Sends a fixed category together with op "no" to the same endpoint that shareModel uses.
		params.put("category", "XXXX");
		params.put("op", "no");
		HttpClient.requestWithCallback(context, url, params, new NetworkCallback() {
			@Override
			public void onData(String response) {
				model.shared = 0;
				handler.sendEmptyMessage(0);
			}

		});
	}

	/**
	 * Every download is saved as "__tmp.xlsd" in the temp directory, replacing the previous one.
	 * Callbacks may run off the main thread, so toasts and the editor start are posted to the main
	 * looper.
	 */
	public void downloadCopy(String id, final String name) {
        String userId = ((AppKMEditor) KMApplication.getApplication()).getUserInfo().getUserId();
		String url = AppConfig.favouriteDownUrl + "?userId="+ userId +"&fileId=" + id;
        ImageLoader.getInstance().downloadFile(url,
                AppConfig.getTempDir(),
                "__tmp.xlsd", new ImageLoader.DownloadCallback() {

					@Override
					public void onProgress(int progress) {

					}

					@Override
					public void onError(Exception e) {
						new Handler(Looper.getMainLooper()).post(
								() -> ToastUtil.showText("下载失败 请稍后重试!!!"));
					}

					@Override
                    public void onSuccess(final File file) {
						new Handler(Looper.getMainLooper()).post(
								() -> {
									ToastUtil.showText("下载完成!!!" + file.getAbsolutePath());
									Intent intent = new Intent(context, LabelEditActivity.class);
									intent.putExtra("from", context.getClass().getName());
									intent.putExtra("name", name+"的拷贝");
									intent.putExtra("xmlpath", file.getAbsolutePath());
									intent.putExtra("action", "newcopy");
									context.startActivity(intent);
								});
					}

                });
	}
	
	public int getCount() {
		return models.size();
	}

	public Object getItem(int arg0) {
		return models.get(arg0);
	}

	public long getItemId(int arg0) {
		// The position is the id, so it shifts when a delete removes an earlier entry.
		return arg0;
	}

	@SuppressLint("InflateParams")
	public View getView(final int pos, View mView, ViewGroup arg2) {
		FavouriteViewHolder holder;
		if (mView == null) {
			mView = LayoutInflater.from(context).inflate(R.layout.gridview_favourite_item, null);
			holder = new FavouriteViewHolder();

			holder.idText = mView.findViewById(R.id.tv_id);
			holder.image = mView.findViewById(R.id.iv_img);
			holder.nameText = mView.findViewById(R.id.tv_name);
			holder.sizeText = mView.findViewById(R.id.tv_size);
			holder.deleteButton = mView.findViewById(R.id.ib_delete);
			holder.shareButton = mView.findViewById(R.id.ib_share);
			holder.cancelShareButton = mView.findViewById(R.id.ib_sharecancel);

			mView.setTag(holder);
		} else {
			holder = (FavouriteViewHolder) mView.getTag();
		}

		// bound on every call so that recycled views act on their current position
		holder.deleteButton.setOnClickListener(v -> deleteModel(pos));
		holder.shareButton.setOnClickListener(v -> shareModel(pos));
		holder.cancelShareButton.setOnClickListener(v -> cancelShare(pos));

		BeanModel model = models.get(pos);
		holder.idText.setText(model.getModelId());
		holder.nameText.setText(model.getLabelName());
		holder.sizeText.setText(model.getLabelsize());
		// Only shared == 0 shows the share button; any other value shows stop-share. INVISIBLE
		// keeps the cell's layout fixed.
		if (model.shared == 0) {
			holder.shareButton.setVisibility(View.VISIBLE);
			holder.cancelShareButton.setVisibility(View.INVISIBLE);
		} else {
			holder.shareButton.setVisibility(View.INVISIBLE);
			holder.cancelShareButton.setVisibility(View.VISIBLE);
		}

		// The model is looked up at tap time through the captured pos.
		holder.image.setOnClickListener(v -> downloadCopy(models.get(pos).getModelId(), models.get(pos).getLabelName()));
		// No Glide load is started for an Activity that is finishing; the cast requires an
		// Activity as context.
		if(!((Activity) context).isFinishing()){
			Glide.with(context).asBitmap().load(model.getLabelimgUrl()).into(holder.image);
		}

		return mView;
	}

	private static class FavouriteViewHolder {
		ImageView image;
		TextView idText;
		TextView nameText;
		TextView sizeText;
		ImageButton deleteButton;
		ImageButton shareButton;
		ImageButton cancelShareButton;
	}
}
