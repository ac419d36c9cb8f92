/*
 * Lists local label templates from the ModelInfo table with preview images and returns the chosen
 * template id to the activity that started it. setupList opens the database and fills models
 * through loadModels before the adapter is built, so the list is populated when it first appears.
 * A tap on a row and a message posted to resultHandler both end in returnResult, which puts the id
 * under "result" with RESULT_OK and finishes.
 */
package com.brabevia.kmeditor.rfid;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.personal.file.SelectModelAdapter;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.AppPaths;
import app.database.DatabaseManager;
import app.util.KMApplication;
import app.util.Logger;
import app.util.StringUtils;
import app.table.XlsdCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 模板选择

public class RfidModelSelActivity extends AppCompatActivity {

	public ListView modelListView;
	public List<BeanModel> models;
	public SelectModelAdapter adapter;
	private SQLiteDatabase database;
	/**
	 * Any other value leaves the selection empty, so every template row is listed.
	 */
	int filterType = 1;    // 1: 只列出 modelId 以 aaaa 开头的模板


	/**
	 * The "result" key is the one RfidPrint reads back in its onActivityResult.
	 */
	private void returnResult(String result) {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putString("result", result);
		intent.putExtras(b);
		this.setResult(RESULT_OK, intent);
		finish();
	}


	/**
	 * Bound to the main looper, so a chosen id posted as msg.obj from any thread still finishes
	 * the activity on the UI thread.
	 */
	Handler resultHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(@NonNull Message msg) {
			String modelId = (String) msg.obj;
			returnResult(modelId);
		}
	};


	private void loadModels() {
		models.clear();

		Map<String, Integer> map = new HashMap<>();

		String where = "";
		if (filterType == 1) {
			where = "modelId like 'aaaa%'";
		}

		// The column indexes read below follow this projection: 0 modelId, 1 labelname, 2
		// localMD5, 3 localPath, 4 createdate, read as milliseconds and formatted for display.
		Cursor cursor = database.query("ModelInfo", new String[]{"modelId", "labelname", "localMD5", "localPath",
						"createdate"},
				where, null, null, null, null);
		int index = 0;
		int i = 0;
		while (cursor.moveToNext()) {
			String localPath = cursor.getString(3);

			BeanModel bm = new BeanModel();
			bm.setmodelId(cursor.getString(0));
			bm.setLabelName(cursor.getString(1));
			bm.setLocalMd5(cursor.getString(2));
			bm.setFilePath(cursor.getString(3));
			bm.setFileTime(StringUtils.formatDateTimeMillis(cursor.getLong(4)));
			// Every listed template gets a blank cloud time and flag 0.
			bm.setCloudTime("");
			bm.setFlag(0);
			models.add(bm);

			// A preview image is decoded from each template file while the cursor is still open,
			// so loading time grows with the number of templates.
			Bitmap bitmap = XlsdCodec.loadPreviewBitmap(localPath);
			bm.setLabelimg(bitmap);
			map.put(bm.getModelId(), index++);
			i++;
		}
		cursor.close();
		// i counts the rows read and is only logged.
		Logger.logPlain("本地文件数：" + i);
	}


	public void setupList() {
		KMApplication app = (AppKMEditor) getApplication();
		// The user id is fetched and pushed into AppPaths before the database is opened and the
		// templates are read.
		app.getUserId_2();
		AppPaths.setUid(app.getUid());

		ImageView emptyView = findViewById(R.id.iv_show_no_file);
		modelListView = findViewById(R.id.lv_myfiles);

		database = DatabaseManager.getDatabase();
		models = new ArrayList<>();
		loadModels();

		adapter = new SelectModelAdapter(this, models, resultHandler);
		modelListView.setAdapter(adapter);
		// Rows are separated by 30-pixel red dividers.
		modelListView.setDividerHeight(30);
		Drawable drawable = new ColorDrawable(Color.RED);
		modelListView.setDivider(drawable);

		modelListView.setOnItemClickListener((parent, view, position, id) -> {
			String modelId = models.get(position).getModelId();
			returnResult(modelId);
		});
	}


	// 返回键
	private View.OnClickListener backClickListener = v -> {
		if (v.getId() == R.id.goback) {
			finish();
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rfid_modelsel_activity);
		setContentView(R.layout.dialog_select_model);

		setupList();

		ViewUtil.setOnClickListener(this, R.id.goback, backClickListener);
	}

	/**
	 * Message what 0 redraws the list from the current contents of models.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(@NonNull Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					adapter.notifyDataSetChanged();
					break;
			}
		}
	};
}
