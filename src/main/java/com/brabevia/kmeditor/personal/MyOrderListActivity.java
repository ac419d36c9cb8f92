package com.brabevia.kmeditor.personal;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.adapter.OrderListAdapter;
import com.brabevia.kmeditor.shopping.OrderDetailsActivity;
import com.brabevia.kmeditor.ui.BaseActivity;

import app.net.http.HttpUtil2;
import app.util.BitmapUtils;
import app.util.KMApplication;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的订单：列出用户的订单，点选一条打开订单详情。
 */
public class MyOrderListActivity extends BaseActivity {

    public List<Map<String, Object>> orders = new ArrayList<>();
    public OrderListAdapter adapter;
    public String userId;

    /**
     * Runs on the main thread, so the orders list and the adapter change only here, never on the
     * network thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            orders.clear();
            // msg.obj is the list built in onResponse. It replaces the current orders even when it
            // is empty, for example on a non-1 status.
            orders.addAll((List<Map<String, Object>>) msg.obj);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_order_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitle("我的订单");
        // Read once; both the request and the detail extras use this value.
        userId = KMApplication.getInstance().getUserId_2();
        ListView listView = (ListView) findViewById(R.id.lv_orders);
        adapter = new OrderListAdapter(orders, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, OrderDetailsActivity.class);
            intent.putExtra("orderId", orders.get(position).get("orderId").toString());
            intent.putExtra("userId", userId);
            // paper is "1" when the order's mark is "1", and "2" for any other mark, including an
            // empty one.
            intent.putExtra("paper", "1".equals(orders.get(position).get("mark")) ? "1" : "2");
            startActivity(intent);
        });
        loadOrders();
    }

    //下单时间（毫秒），待付款订单据此倒计时
    private static long createMillis(String createTime) {
        try {
            // Reads the pattern year-month-day hour:minute:second in the device time zone. Text
            // that does not match, including an empty string, gives 0.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(createTime).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    //加载订单
    public void loadOrders() {
        // The request starts on a new thread, and the parsed result reaches the screen only
        // through the handler.
        new Thread(() -> {
            Map<String, String> params = new HashMap<>();
            params.put("userId", userId);
            HttpUtil2.httpGet(AppConfig.serverUrl + "/getOrderList", params, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    List<Map<String, Object>> list = new ArrayList<>();
                    try {
                        JSONObject json = new JSONObject(body);
                        // Only status "1" is parsed. content holds the order array as a JSON
                        // string, which is parsed a second time.
                        if (json.getString("status").equals("1")) {
                            JSONArray array = new JSONArray(json.getString("content"));
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                Map<String, Object> map = new HashMap<>();
                                // optString returns empty text for a missing key, so every map has
                                // all the keys even when the server omits some.
                                map.put("orderId", obj.optString("orderId"));
                                map.put("state", obj.optString("state"));
                                // milliSecond is 0 when createTime is missing or malformed.
                                map.put("milliSecond", createMillis(obj.optString("createTime")));
                                map.put("money", obj.optString("payMoney"));
                                map.put("createTime", obj.optString("createTime"));
                                map.put("name", obj.optString("productName"));
                                map.put("number", obj.optString("number"));
                                map.put("mark", obj.optString("mark"));
                                map.put("img", BitmapUtils.fromBase64(obj.optString("img")));
                                list.add(map);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A JSON error stops parsing, and the orders read before it are still sent.
                    // onFailure sends nothing, so on a network error the old list stays.
                    handler.obtainMessage(0, list).sendToTarget();
                }
            });
        }).start();
    }
}
