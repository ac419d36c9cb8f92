/*
 * Runs a remote search for products (type "2") or templates (type "1") named by the launching
 * intent, and shows the hits in a list. onCreate starts one background thread for the chosen kind,
 * then binds the shared results list to an ItemGridAdapter. Each thread sends an HTTP GET, parses
 * the JSON reply into row maps with the keys mark, id, img, text and size, and posts them to the
 * handler. The handler swaps them into results on the UI thread. A reply status of "0" instead
 * makes the handler show the no-results image.
 */
package com.brabevia.kmeditor.tagdetails;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.adapter.ItemGridAdapter;

import app.net.http.HttpUtil2;
import app.util.KMApplication;
import app.util.BitmapUtils;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchForActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * The adapter is given this same list object, so the list is cleared and refilled in place
	 * rather than replaced. Swapping in a new list would leave the adapter showing the old one.
	 */
	public List<Map<String, Object>> results;
	public BaseAdapter adapter;
	public String type;
	public String userId;
	public ListView listView;
	public ImageView finshButton;
	public ImageView noFileImage;

	// 0: refresh the list, 1: show the "nothing found" image
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The search threads send messages here instead of touching views. This Handler was
			// created on the UI thread, so the list, the adapter and the image are changed only on
			// that thread: message 0 carries the new rows, which replace the old ones.
			switch (msg.what) {
			case 0:
				results.clear();
				results.addAll((List<Map<String, Object>>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			case 1:
				noFileImage.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_searchfor_finsh) {
			AppKMEditor.startMainActivity(SearchForActivity.this,type.equals("2") ? 33:3);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_for);
		listView = (ListView) findViewById(R.id.lv_searchfor_content_show);
		finshButton = (ImageView) findViewById(R.id.iv_searchfor_finsh);
		finshButton.setOnClickListener(this);
		noFileImage = (ImageView) findViewById(R.id.iv_show_no_file);
		Intent intent = getIntent();
		// The extra keys "sarchefor" and "type" must match, spelling included, what the caller put
		// into the intent.
		String searchFor = intent.getStringExtra("sarchefor");
		type = intent.getStringExtra("type");
		userId = KMApplication.getInstance().getUserId_2();
		results = new ArrayList<Map<String, Object>>();

		// type must be present in the intent, or equals throws. A value other than "1" or "2"
		// starts no search, and the list stays empty.
		if (type.equals("2")) {
			searchProducts(searchFor);
		} else if (type.equals("1")) {
			searchTemplates(searchFor, type, userId);
		}
		// The adapter can be attached after the thread starts because replies reach the list only
		// through the handler. Its messages run on this thread after onCreate returns.
		adapter = new ItemGridAdapter(results, this);
		listView.setAdapter(adapter);
	}

	public void searchTemplates(final String name, final String type, final String userId) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Every request asks for page "1". No later page is ever fetched here.
				Map<String, String> params = new HashMap<String, String>();
				params.put("type", type);
				params.put("name", name);
				params.put("userId", userId);
				params.put("page", "1");
				String url = AppConfig.serverUrl + "/templete/searchOnApp";
				// The callback touches no views itself. Every UI change goes through handler
				// messages.
				HttpUtil2.httpGet(url, params, new Callback() {
					@Override
					public void onFailure(Call arg0, IOException arg1) {

					}

					@Override
					public void onResponse(Call arg0, Response arg1) throws IOException {
						// string() reads the whole body into memory, and OkHttp allows it only
						// once per response.
						String result = arg1.body().string();
						// The rows are handed to the handler, which puts them in place of the
						// earlier rows on the UI thread.
						List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
						try {
							JSONObject JsonObject = new JSONObject(result);
							// getString throws JSONException when status or content is missing,
							// which lands in the catch below. A status other than "0" or "1" sends
							// no message at all.
							String status = JsonObject.getString("status");
							String temp = JsonObject.getString("content");
							if (status.equals("0")) {
								handler.sendEmptyMessage(1);
							} else if (status.equals("1")) {
								// content is read as a string and then parsed again as an array,
								// one row per element.
								JSONArray jsonArray = new JSONArray(temp);
								for (int i = 0; i < jsonArray.length(); i++) {
									Map<String, Object> map = new HashMap<String, Object>();
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									String id = jsonObject.getString("id");
									String text = jsonObject.getString("name");
									String img = jsonObject.getString("previewImg");
									// Template rows are marked "1" and product rows "2". Templates
									// carry no size, so "0" fills that key.
									map.put("mark", "1");
									map.put("id", id);
									// previewImg holds Base64 image data, and it is decoded into
									// the row's img value.
									map.put("img", BitmapUtils.fromBase64(img));
									map.put("text", text);
									map.put("size", "0");
									rows.add(map);
								}
								// obtainMessage(0, rows) carries the list as msg.obj, and the
								// handler copies its items into results.
								handler.obtainMessage(0, rows).sendToTarget();
							}
						} catch (JSONException e) {
							// A malformed response or missing key is only logged. Rows parsed
							// before the failure are dropped, and no refresh message is sent.
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

	public void searchProducts(final String productName) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("productName", productName);
				String url = AppConfig.serverUrl + "/product/list";
				HttpUtil2.httpGet(url, params, new Callback() {
					@Override
					public void onFailure(Call call, IOException arg1) {

					}

					@Override
					public void onResponse(Call call, Response arg1) throws IOException {
						String result = arg1.body().string();
						// Parsing follows searchTemplates, with product field names and mark "2".
						// The row's size comes from productSize.
						List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
						try {
							JSONObject JsonObject = new JSONObject(result);
							String status = JsonObject.getString("status");
							String temp = JsonObject.getString("content");
							if (status.equals("0")) {
								handler.sendEmptyMessage(1);
							} else if (status.equals("1")) {
								JSONArray jsonArray = new JSONArray(temp);
								for (int i = 0; i < jsonArray.length(); i++) {
									Map<String, Object> map = new HashMap<String, Object>();
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									String id = jsonObject.getString("productId");
									String text = jsonObject.getString("productName");
									String img = jsonObject.getString("imgSmall");
									String size = jsonObject.getString("price");
									size = jsonObject.getString("productSize");
									map.put("mark", "2");
									map.put("id", id);
									map.put("img", BitmapUtils.fromBase64(img));
									map.put("text", text);
									map.put("size", size);
									rows.add(map);
								}
								handler.obtainMessage(0, rows).sendToTarget();
							}
						} catch (JSONException e) {
							// As in searchTemplates, rows parsed before a JSON error are dropped,
							// and the list keeps its earlier content.
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

}
