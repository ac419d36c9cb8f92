/*
 * Shows and edits one package project: its name, version, printers and remark, plus the list of
 * entities under it. Each onResume asks the server for the project detail, and that callback then
 * asks for the entity list. Both callbacks write fields and then post a message to handler, which
 * updates the views on the main thread. The entities list is created once in onCreate and handed
 * to the adapter, so each load refills that same list. Saving posts the edited fields back, and
 * the two image buttons open child screens that carry the user, the project id and the version.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.listutil.WaveSwipeRefreshLayout;
import com.brabevia.kmeditor.pkgproject.adapter.EntityAdapter;
import com.brabevia.kmeditor.pkgproject.model.ItemInfo;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmwidget.KMEDTextView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;

import app.util.JsonWrapper;
import app.util.KMApplication;
import app.util.StringUtils;
import app.util.ToastUtil;
import app.net.http.CloudCallback;
import app.net.http.HttpClient;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KMPkgMainDetailActivity extends BaseActivity implements View.OnClickListener, WaveSwipeRefreshLayout.OnRefreshListener {

	/**
	 * Identity of the project, read from the launching intent in onCreate and sent with every
	 * detail, entity and save request.
	 */
	public String pkgId;
	public String pkgName;
	public String pkgVersion;
	
	public ImageView newEntityButton;
	public ImageView noProjectView;
	public ImageView enterDocButton;
	public ListView listView;
	public WaveSwipeRefreshLayout refreshLayout;
	/**
	 * Shared with adapter: loadEntities clears and refills this exact instance, so assigning a new
	 * list here would leave the adapter showing the old one.
	 */
	public List<ItemInfo> entities;
	public EntityAdapter adapter;
	public Button saveButton;
	public Button deleteButton;
	public String userId;

	private String printers;
	private String userGroups;
	private String mark;
	public KMEDTextView nameView;
	KMQuantityEdit versionView;
	private KMEDTextView printersView;
	private KMEDTextView markView;
	/**
	 * Read from the intent with a default of true and sent unchanged with each save; nothing in
	 * this class changes it after a save.
	 */
	private boolean isNew;

	private void reloadList() {
		// Waits three seconds, then sends the list request and hides the spinner straight away, so
		// the spinner stops even if the reply has not come back yet.
		new Handler().postDelayed(() -> {
            loadEntities(userId, pkgId, pkgVersion);
            refreshLayout.setRefreshing(false);
        }, 3000);
	}

	// 0: entity list loaded, 1: project detail loaded
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 0 switches between the empty-state image and the list, and the adapter is
			// notified only when there are rows. Message 1 copies printers and mark, which
			// loadDetail set, into their text fields.
			switch (msg.what) {
			case 0:
				if (entities.size() == 0) {
					noProjectView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.VISIBLE);
					noProjectView.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				}
				break;
			case 1:
				printersView.setText(printers);
				markView.setText(mark);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including a return from a child screen, so the detail is fetched
		// again each time and, through it, the entity list.
		loadDetail(userId, pkgId, pkgVersion);
	}

	public void loadEntities(final String userId, final String pkgId, final String verison) {
		RequestParams params = new RequestParams();
		params.put("pkgId", pkgId);
		params.put("version", verison);
		params.put("userId", userId);
		String url = AppConfig.serverUrl + "/pkgentity/list";
		HttpClient.requestWithCallback(this, url, params, new NetworkCallback() {
			@Override
			public void onData(String result) {
				try {
					JSONObject retObj = new JSONObject(result);
					JSONArray array = retObj.getJSONArray("data");
					// The list is cleared only after "data" parses. A missing "data" keeps the old
					// rows. A bad item part-way through leaves a partly filled list, which message 0
					// still shows.
					entities.clear();
					for (int i = 0; i < array.length(); i++) {
						JSONObject entityObj = array.getJSONObject(i);
						ItemInfo entity = new ItemInfo();
						String entityId = entityObj.getString("id");
						String entityType = entityObj.getString("type");
						String entityName = entityObj.getString("name");
						String addTime = entityObj.getString("addTime");
						// Fields are filled crosswise: id gets the package id, type the server's
						// id, path the server's type, and size the add time.
						entity.id = pkgId;
						entity.type = entityId;
						entity.path = entityType;
						entity.name = entityName;
						entity.size = addTime;
						entities.add(entity);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Sent even after a JSONException, so the views always show whatever the list
				// holds at that point.
				KMPkgMainDetailActivity.this.handler.sendEmptyMessage(0);
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.pkgmain_detail_activity;
	}

	public void loadDetail(final String userId, final String pkgId, final String verison) {
		RequestParams params = new RequestParams();
		params.put("pkgId", pkgId);
		params.put("version", verison);
		params.put("userId", userId);
		HttpClient.requestWithCallback(this, AppConfig.serverUrl + "/pkgproject/get", params, new CloudCallback() {
			@Override
			public void handleResult(JsonWrapper response) {
				try {
					// A failure while reading data or any of its three strings skips message 1 and
					// shows the load-failed toast. Fields read before the failing one keep their
					// new values.
					JsonWrapper data = response.getObject("data");
					printers = data.getString("printers");
					userGroups = data.getString("usergroups");
					mark = data.getString("mark");
					KMPkgMainDetailActivity.this.handler.sendEmptyMessage(1);
				} catch (Exception ex) {
					ex.printStackTrace();
					ToastUtil.showText("加载失败 请重试！！");
				}
				// Entities are requested whether or not the detail parsed. The
				// chained call reads the activity's fields, not this method's parameters.
				loadEntities(KMPkgMainDetailActivity.this.userId, KMPkgMainDetailActivity.this.pkgId,
						KMPkgMainDetailActivity.this.pkgVersion);
			}
		});
	}

	@Override
	public void onRefresh() {
		reloadList();
	}

	public void savePackage(String id, String name, String printers, String usergroups, String mark, int version) {
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		// Besides the method's arguments, the request carries the activity's userId and isNew
		// fields.
		params.put("isNew", isNew);
		params.put("versionNum", version);
		params.put("id", id);
		params.put("projectName", name);
		params.put("printers", printers);
		params.put("usergroups", usergroups);
		params.put("mark", mark);
		String url = AppConfig.serverUrl + "/pkgproject/save";
		HttpClient.requestWithCallback(this, url, params, new NetworkCallback() {
			@Override
			public void onData(String result) {
				try {
					JSONObject retObj = new JSONObject(result);
					String code = retObj.getString("code");
					// The toast is chosen by comparing code with HttpClient.SUCCESS_CODE. A reply
					// that is not JSON or has no code shows no toast at all.
					ToastUtil.showText(HttpClient.SUCCESS_CODE.equals(code) ? "保存成功！！" : "保存失败 请重试！！");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btnsave:
			// A name made only of spaces counts as empty and stops the save, but a valid name is
			// sent untrimmed: " box " goes out exactly as typed.
			if (nameView.getText().toString().trim().length() <= 0) {
				Toast.makeText(this, "请完善信息", Toast.LENGTH_SHORT).show();
				return;
			}
			// usergroups is always sent as an empty string, and the version is the quantity
			// editor's value cast to int.
			savePackage(pkgId, nameView.getText().toString(), printersView.getText().toString(), "",
					markView.getText().toString(), (int) versionView.getQuantity());
			break;
		case R.id.iv_new_entity:
			intent = new Intent(this, KMPkgEntity_NewActivity.class);
			break;
		case R.id.iv_enter_doc:
			intent = new Intent(this, KMPkgDocument_ListActivity.class);
			break;
		}
		// Only the two image buttons set intent. Each child screen gets the user id under userid,
		// the project id under projectId and the version string under version.
		if (intent != null) {
			intent.putExtra("userid", userId);
			intent.putExtra("projectId", pkgId);
			intent.putExtra("version", pkgVersion);
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHeaderTitle("对接项目");
		userId = KMApplication.getInstance().getUserId_2();
		Intent intent = getIntent();
		// A missing isNew extra is taken as true.
		isNew = intent.getBooleanExtra("isNew", true);
		pkgId = intent.getStringExtra("pkgId");
		pkgName = intent.getStringExtra("pkgName");
		pkgVersion = intent.getStringExtra("pkgVersion");
		nameView = (KMEDTextView) findViewById(R.id.ed_pkgname);
		printersView = (KMEDTextView) findViewById(R.id.ed_pkgprinters);
		markView = (KMEDTextView) findViewById(R.id.ed_pkgmark);
		versionView = (KMQuantityEdit) findViewById(R.id.ed_pkgversion);
		nameView.setText(pkgName);
		// The version arrives as a string in the intent and is parsed to an int for the quantity
		// editor.
		versionView.setQuantity(StringUtils.parseIntSafe(pkgVersion));

		saveButton = (Button) findViewById(R.id.btnsave);
		saveButton.setOnClickListener(this);

		deleteButton = (Button) findViewById(R.id.btndelete);
		deleteButton.setOnClickListener(this);

		newEntityButton = (ImageView) findViewById(R.id.iv_new_entity);
		newEntityButton.setOnClickListener(this);

		enterDocButton = (ImageView) findViewById(R.id.iv_enter_doc);
		enterDocButton.setOnClickListener(this);

		noProjectView = (ImageView) findViewById(R.id.iv_show_no_projectlabel);
		listView = (ListView) findViewById(R.id.lv_show_project_label);
		refreshLayout = (WaveSwipeRefreshLayout) findViewById(R.id.main_swipe);
		refreshLayout.setColorSchemeColors(Color.WHITE, Color.WHITE);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setWaveColor(Color.argb(100, 255, 0, 0));
		// Tapping an item recolours the refresh wave at random
		listView.setOnItemClickListener((parent, v, position, id) -> refreshLayout.setWaveColor(new Random().nextInt(16777215) + 2131099744));
		entities = new ArrayList<ItemInfo>();
		// The adapter gets the same entities list that loadEntities fills.
		adapter = new EntityAdapter(entities, this.getApplication());
		listView.setAdapter(adapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			// Shows the spinner by hand before the delayed reload, because this path does not
			// start from a swipe.
			refreshLayout.setRefreshing(true);
			reloadList();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
