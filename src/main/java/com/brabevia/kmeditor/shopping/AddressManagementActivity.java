/*
 * Shows the current user's receiver addresses in a ListView, fetched from the getReceiverList
 * endpoint on a background thread. The reply is turned into one map per address holding six string
 * fields, and each entry whose isDefault is "1" is saved as it is parsed. Results reach the views
 * only through the handler, which refills the shared addresses list in place and refreshes the
 * adapter, or shows a toast when the request fails. The two click targets either close this screen
 * or open AddBNewAddressActivity and then close this screen.
 */
package com.brabevia.kmeditor.shopping;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.adapter.AddressListAdapter;

import app.net.http.HttpUtil2;
import app.util.KMApplication;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收货地址管理：列出用户的收货地址，点选一条回到确认购买，编辑或新增进入 AddBNewAddressActivity。
 * 默认地址存入 "adress"，确认购买界面从那里读取。
 */
public class AddressManagementActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * This is the same list instance the adapter was given, so it is only ever changed in place.
     */
    public List<Map<String, Object>> addresses = new ArrayList<>();
    public AddressListAdapter adapter;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Toast.makeText(AddressManagementActivity.this, "加载收货地址失败", Toast.LENGTH_SHORT).show();
                return;
            }
            // Clearing and refilling keeps the list object the adapter holds. An empty list, from
            // a status other than "1" or from bad JSON, empties the view.
            addresses.clear();
            addresses.addAll((List<Map<String, Object>>) msg.obj);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_management);
        findViewById(R.id.iv_address_manage_finish).setOnClickListener(this);
        findViewById(R.id.ll_add_address).setOnClickListener(this);
        ListView listView = (ListView) findViewById(R.id.lv_address);
        // The adapter must exist before loadAddresses runs, because the handler calls
        // notifyDataSetChanged on it.
        adapter = new AddressListAdapter(addresses, this);
        listView.setAdapter(adapter);
        loadAddresses(KMApplication.getInstance().getUserId_2());
    }

    //加载收货地址
    public void loadAddresses(final String userId) {
        // Both HTTP callbacks hand their results to the handler and never touch views themselves.
        new Thread(() -> {
            Map<String, String> params = new HashMap<>();
            params.put("userId", userId);
            HttpUtil2.httpGet(AppConfig.serverUrl + "/getReceiverList", params, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    handler.obtainMessage(1, e).sendToTarget();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A response body can be read only once, so it is kept as a string.
                    String body = response.body().string();
                    List<Map<String, Object>> list = new ArrayList<>();
                    try {
                        JSONObject json = new JSONObject(body);
                        if (json.getString("status").equals("1")) {
                            // "content" holds the array as a string, so it is read as text and
                            // parsed a second time.
                            JSONArray array = new JSONArray(json.getString("content"));
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                Map<String, Object> map = new HashMap<>();
                                for (String key : new String[]{"id", "receiverName", "phone", "address", "addressExpand", "isDefault"})
                                    map.put(key, obj.optString(key));
                                list.add(map);
                                // Each default entry is saved as soon as it is met, so when there
                                // are several, the last one in the array is the one left in the
                                // preferences.
                                if ("1".equals(obj.optString("isDefault"))) saveDefault(map);
                            }
                        }
                    } catch (JSONException e) {
                        // Entries parsed before the error are still sent to the handler below.
                        e.printStackTrace();
                    }
                    handler.obtainMessage(0, list).sendToTarget();
                }
            });
        }).start();
    }

    //默认地址
    private void saveDefault(Map<String, Object> map) {
        SharedPreferences.Editor ed = getSharedPreferences("adress", MODE_PRIVATE).edit();
        for (String key : new String[]{"receiverName", "phone", "address", "addressExpand"})
            ed.putString(key, map.get(key).toString());
        // commit writes synchronously, so this callback waits until the values are stored.
        ed.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_address_manage_finish:
                finish();
                break;
            case R.id.ll_add_address:
                Intent intent = new Intent(this, AddBNewAddressActivity.class);
                intent.putExtra("isNewAddress", "0");
                startActivity(intent);
                // Finishing removes this list from the back stack, so it isn't shown again when
                // the new screen closes.
                finish();
                break;
        }
    }
}
