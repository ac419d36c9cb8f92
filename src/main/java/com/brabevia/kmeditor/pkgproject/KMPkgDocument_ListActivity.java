/*
 * Shows the documents of one project version for a user, with user, project and version taken from
 * the launching intent. loadDocuments posts them to the server's /pkgdoc/list. Its callback parses
 * the JSON reply into row maps and sends them to a main-looper handler, which replaces documents
 * and refreshes the adapter. A pull or the settings menu item calls scheduleRefresh, which reloads
 * after three seconds. onResume and onCancel also reload, so the list is fetched in both onCreate
 * and onResume when the screen first opens. The add button opens KMPkgFile_AddActivity for a new
 * document.
 */
package com.brabevia.kmeditor.pkgproject;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.listutil.WaveSwipeRefreshLayout;
import com.brabevia.kmeditor.pkgproject.adapter.FileAdapter;
import com.brabevia.kmeditor.ui.BaseActivity;

import app.net.http.HttpClient;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KMPkgDocument_ListActivity extends BaseActivity implements
		View.OnClickListener, ResultCallback,
		WaveSwipeRefreshLayout.OnRefreshListener {
    // 底部的添加按钮
    public ImageView addButton;
    // 文件列表
    public ListView listView;
    public FileAdapter adapter;
    public WaveSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Backing list of the adapter; only the handler changes it, in place, so the adapter keeps the
     * same reference.
     */
    public List<Map<String, String>> documents;
	public ImageView emptyView;
	/**
	 * Filled from intent extras in onCreate and passed unchanged to every load; a missing extra
	 * stays null.
	 */
	String userId,
			version,
			projectId;

	/**
	 * After 3000 ms it starts a new request and hides the spinner at once, without waiting for the
	 * response.
	 */
	private void scheduleRefresh() {
		new Handler().postDelayed(() -> {
			loadDocuments(userId, projectId, version);
			swipeRefreshLayout.setRefreshing(false);
		}, 3000);
	}
    @Override
    protected int getLayoutId() {
        return R.layout.activity_project_file;
    }

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only what 0, sent by loadDocuments, is handled; any other message is ignored.
			switch (msg.what) {
				case 0:
					// obj holds the parsed rows, which replace the list on the main thread.
					documents.clear();
					documents.addAll((List<Map<String, String>>) msg.obj);
					adapter.notifyDataSetChanged();
					break;

				default:
					break;
			}
		}
	};

	/**
	 * Each row map gets the keys userid, id, addTime and name, where id is the server's docId and
	 * userid is the userId argument.
	 */
	public void loadDocuments(final String userId, String pid, String version) {
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("pid", pid);
		params.put("version", version);
		HttpClient.requestWithCallback(this,(AppConfig.serverUrl + "/pkgdoc/list"), params, new NetworkCallback() {
			@Override
			public void onData(String data) {
				try {
					// The list is replaced with the parsed rows, so status "0" or any unknown
					// status leaves it empty.
					final List<Map<String, String>> loaded = new ArrayList<Map<String, String>>();
					JSONObject dataJson = new JSONObject(data);
					// A reply without status or content throws here, so no message is sent and the
					// current list stays as it is.
					final String status = dataJson.getString("status");
					final String content = dataJson.getString("content");
					if (status.equals("0")) {
						new Handler(getMainLooper()).post(() -> emptyView.setVisibility(View.VISIBLE));
					} else if (status.equals("1")) {
						new Handler(getMainLooper()).post(() -> emptyView.setVisibility(View.GONE));
											// 解析文档列表
							JSONArray array = new JSONArray(content);
							for (int i = 0; i < array.length(); i++) {
								Map<String, String> map = new HashMap<>();
								JSONObject object = array.getJSONObject(i);
								String docId = object.getString("docId");
								String name = object.getString("name");
								String addTime = object.getString("addTime");
								map.put("userid", userId);
								map.put("id", docId);
								map.put("addTime", addTime);
								map.put("name", name);
								loaded.add(map);
							}
					}
					// Sent even when loaded is empty, which clears what was shown.
					handler.obtainMessage(0, loaded).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

    @Override
    public void onRefresh() {
        this.scheduleRefresh();
    }

    @Override
    public void onResult(Object result) {
    }

    @Override
    public void onCancel() {
        // A cancel from the result callback reloads the list with the same ids.
        loadDocuments(userId, projectId, version);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_add_new_prooject_file:
                Intent addIntent = new Intent(this, KMPkgFile_AddActivity.class);
                // The add screen gets type "doc" plus the user, project and version under the keys
                // userid, pkgid and version.
                addIntent.putExtra("type", "doc");
                addIntent.putExtra("userid", userId);
                addIntent.putExtra("pkgid", projectId);
                addIntent.putExtra("version", version);
                startActivity(addIntent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitle("项目文档列表");
        //////初始化控件
		Intent intent = getIntent();
		userId = intent.getStringExtra("userid");
		projectId = intent.getStringExtra("projectId");
        version = intent.getStringExtra("version");
		addButton = findViewById(R.id.iv_add_new_prooject_file);
		addButton.setOnClickListener(this);
		emptyView = findViewById(R.id.iv_show_no_projectfilelist);
        listView = findViewById(R.id.lv_show_project_file);
        swipeRefreshLayout = findViewById(R.id.main_swipe);
        swipeRefreshLayout.setColorSchemeColors(Color.WHITE, Color.WHITE);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setWaveColor(Color.argb(100, 255, 0, 0));
        ///////////初始化数据
        documents = new ArrayList<Map<String, String>>();
		// The handler runs on the main looper, so a reply cannot be applied before onCreate
		// returns, and by then adapter is set.
		loadDocuments(userId, projectId, version);
		adapter = new FileAdapter(documents, this, this);
		listView.setAdapter(adapter);
        // Tapping a row only recolors the refresh wave with a random value; it opens nothing.
        listView.setOnItemClickListener((parent, view, position, id) ->
			swipeRefreshLayout.setWaveColor(new Random().nextInt(16777215) + 2131099744));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == R.id.action_settings) {
			// The spinner is turned on by hand, since this refresh is not started by a pull.
			swipeRefreshLayout.setRefreshing(true);
			this.scheduleRefresh();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		// Reloads each time the screen comes back, for example after the add screen closes.
		loadDocuments(userId, projectId, version);
		super.onResume();
	}

}
