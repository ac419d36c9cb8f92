/*
 * Shows one order's details from "/getOrderDetails" and lets the user cancel it through
 * "/closeOrder" after a confirmation dialog. onCreate reads userId, orderId and "paper" from the
 * intent. "1" shows the device section and loads the full details including width, height and
 * material; any other value hides that section and loads the rest. Both loaders parse the JSON in
 * the okhttp callback into fields, derive a unit price as payMoney divided by the order count, and
 * post message 0 to updateHandler, which copies the fields into views on the main thread. The
 * fields are shared between the callback and the handler, so the views show whatever the last
 * successful parse wrote.
 */
package com.brabevia.kmeditor.shopping;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.setting.CustomDialog;

import app.util.ToastUtil;
import app.util.BitmapUtils;
import app.net.http.HttpUtil2;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;

public class OrderDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    public LinearLayout deviceLayout;
    public LinearLayout addressLayout;

    public TextView createTimeView;  //订单创建时间
    public TextView receiverNameView; //收货人姓名
    public TextView phoneView;       //收货人电话
    public TextView addressView;   // 收货人地址

    public TextView productNameView;   //商品名显示
    public TextView heightView;   //高度显示
    public TextView widthView;    //宽度显示
    public TextView materialView;  //材质显示

    public TextView payMoneyView; //支付费用
    public TextView expressFeeView;  //物流费用
    public TextView truePayMoneyView; //实际支付费用

    public ImageView orderImage;  //图片显示
    public TextView moneyView;   // 单价显示
    public TextView numberView;  //订单数量显示

    public Button cancelButton;
    public ImageView finishButton;

    /**
     * The "paper" extra; "1" selects the full detail load in onCreate.
     */
    public String paperType;
    public String userId;
    public String orderId;

    /**
     * These fields are filled by the detail loaders from the JSON response and read by
     * updateHandler.
     */
    public String orderIdFromServer;
    public String orderState;
    public String orderCount;
    public String payMoney;
    public String createTime;
    public String productName;
    public String mark;
    public String receiverName;
    public String phone;
    public String address;
    public String width;
    public String height;
    public String material;
    public String paperQuantity;
    public String expressFee;
    public String imageUrl;
    /**
     * Derived, not sent by the server: payMoney / number, rounded to two decimals.
     */
    public String unitPrice;
    /**
     * "1" means the order was closed and "0" means it was not; any other value shows no message.
     */
    public String cancelResult;

    /**
     * Divides with HALF_UP rounding at the given scale: ("29.70", "3", 2) gives "9.90" and ("20",
     * "3", 2) gives "6.67". A negative scale throws IllegalArgumentException, a divisor of "0"
     * throws ArithmeticException, and non-numeric text throws NumberFormatException.
     */
    public static String divideDecimal(String dividend, String divisor, int scale) {
        // 如果精度小于0，抛异常
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "保留的小数位数必须大于零");
        }
        return new BigDecimal(dividend).divide(new BigDecimal(divisor), scale, BigDecimal.ROUND_HALF_UP).toString();
    }

    //取消订单
    public void cancelOrder(final String userId, final String orderId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap();
                map.put("userId", userId);
                map.put("orderId", orderId);
                // The result arrives in the okhttp Callback, where the toast and the finish() call
                // are issued.
                HttpUtil2.httpGet(AppConfig.serverUrl + "/closeOrder", map, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        ToastUtil.showText("取消订单失败 请重试！！！");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String body = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            cancelResult = jsonObject.getString("result");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that is not valid JSON, or has no "result", is treated the
                            // same as an explicit failure.
                            cancelResult = "0";
                        }
                        if (cancelResult.equals("1")) {
                            ToastUtil.showText("取消订单成功！！！");
                            // On success the screen closes, returning the user to the previous
                            // activity.
                            finish();
                        } else if (cancelResult.equals("0")) {
                            ToastUtil.showText("取消订单失败 请重试！！！");
                        }
                    }
                });
            }
        }).start();
    }

    //加载新订单提交信息
    @SuppressLint("HandlerLeak")
    private Handler updateHandler = new Handler() {
        // Like the image handler on the purchase screen, this is bound to the main thread's
        // Looper, so it is the one place where the loaded fields reach the views.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                createTimeView.setText(createTime);
                receiverNameView.setText(receiverName);
                phoneView.setText(phone);
                addressView.setText(address);
                productNameView.setText(productName);
                heightView.setText(height);
                widthView.setText(width);
                materialView.setText(material);
                payMoneyView.setText(payMoney + "元");
                expressFeeView.setText(expressFee + "元");
                // The paid amount and the actually paid amount both show payMoney; the express fee
                // is displayed separately and not added in.
                truePayMoneyView.setText(payMoney+"元");
                moneyView.setText(unitPrice);
                // Shown as "x" plus the count, for example "x3".
                numberView.setText("x" + orderCount);
                Bitmap bitmap = BitmapUtils.fromBase64(imageUrl);
                orderImage.setImageBitmap(bitmap);
            }
        }
    };

    //根据订单I D获取订单详情
    public void loadOrderDetails(final String userId, final String orderId) {
        // Full variant: besides the common fields it also reads width, height, material and
        // paperQuantity for the device section.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap();
                map.put("userId", userId);
                map.put("orderId", orderId);
                HttpUtil2.httpGet(AppConfig.serverUrl + "/getOrderDetails", map, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        ToastUtil.showText("加载订单详情失败 请重试！！！");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String body = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            orderIdFromServer = jsonObject.getString("orderId");
                            orderState = jsonObject.getString("state");
                            orderCount = jsonObject.getString("number");
                            payMoney = jsonObject.getString("payMoney");
                            createTime = jsonObject.getString("createTime");
                            productName = jsonObject.getString("productName");
                            mark = jsonObject.getString("mark");
                            receiverName = jsonObject.getString("receiverName");
                            phone = jsonObject.getString("phone");
                            address = jsonObject.getString("address");
                            width = jsonObject.getString("width");
                            height = jsonObject.getString("height");
                            material = jsonObject.getString("material");
                            paperQuantity = jsonObject.getString("paperQuantity");
                            expressFee = jsonObject.getString("expressFee");
                            imageUrl = jsonObject.getString("img");
                            // Example: payMoney "29.7" and number "3" give a unit price of "9.90".
                            unitPrice=divideDecimal(payMoney,orderCount,2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtil.showText("加载订单详情失败 请重试！！！");
                            // Returning here skips the handler message, so the views keep whatever
                            // they showed before.
                            return;
                        }
                        updateHandler.sendEmptyMessage(0);
                    }
                });
            }
        }).start();
    }

    //根据订单I D获取简单订单详情
    public void loadSimpleOrderDetails(final String userId, final String orderId) {
        // Simple variant of the same endpoint: width, height, material and paperQuantity are not
        // read, so they keep earlier values (null on first load), and a network failure shows no
        // message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap();
                map.put("userId", userId);
                map.put("orderId", orderId);
                HttpUtil2.httpGet(AppConfig.serverUrl + "/getOrderDetails", map, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String body = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            orderIdFromServer = jsonObject.getString("orderId");
                            orderState = jsonObject.getString("state");
                            orderCount = jsonObject.getString("number");
                            payMoney = jsonObject.getString("payMoney");
                            createTime = jsonObject.getString("createTime");
                            productName = jsonObject.getString("productName");
                            mark = jsonObject.getString("mark");
                            receiverName = jsonObject.getString("receiverName");
                            phone = jsonObject.getString("phone");
                            address = jsonObject.getString("address");
                            expressFee = jsonObject.getString("expressFee");
                            imageUrl = jsonObject.getString("img");
                            unitPrice=divideDecimal(payMoney,orderCount,2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtil.showText("加载订单详情失败 请重试！！！");
                            return;
                        }
                        updateHandler.sendEmptyMessage(0);
                    }
                });
            }
        }).start();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);

        //返回按钮
        finishButton = (ImageView) this.findViewById(R.id.iv_order_details_finish);
        finishButton.setOnClickListener(this);

        deviceLayout = (LinearLayout) this.findViewById(R.id.ll_show_device);   //商品信息显示
        addressLayout = (LinearLayout) this.findViewById(R.id.ll_show_order_address);  // 地址显示
        addressLayout.setOnClickListener(this);
        cancelButton = (Button) this.findViewById(R.id.btn_cancellation_of_order); //订单取消按钮
        cancelButton.setOnClickListener(this);

        createTimeView = (TextView) this.findViewById(R.id.tv_get_order_time);  //订单创建时间
        receiverNameView = (TextView) this.findViewById(R.id.tv_get_order_receiverName); //收货人姓名显示
        phoneView = (TextView) this.findViewById(R.id.tv_get_order_phone); //收货人电话显示
        addressView = (TextView) this.findViewById(R.id.tv_get_order_address);  // 收货人地址显示

        productNameView = (TextView) this.findViewById(R.id.tv_get_order_productName);   //商品名显示
        heightView = (TextView) this.findViewById(R.id.tv_get_order_height);  //高度显示
        widthView = (TextView) this.findViewById(R.id.tv_get_order_width);    //宽度显示
        materialView = (TextView) this.findViewById(R.id.tv_get_order_material);  //材质显示

        payMoneyView = (TextView) this.findViewById(R.id.tv_get_order_payMoney); //支付费用显示
        expressFeeView = (TextView) this.findViewById(R.id.tv_get_order_expressFee); //物流费用显示
        truePayMoneyView = (TextView) this.findViewById(R.id.tv_get_order_true_payMoney); //实际支付显示

        orderImage = (ImageView) this.findViewById(R.id.iv_show_order_image);  //图片显示
        moneyView = (TextView) this.findViewById(R.id.tv_get_order_money);   // 单价显示
        numberView = (TextView) this.findViewById(R.id.tv_get_order_number);  //订单数量显示

        // userId, orderId and paper all come from the intent built by ConfirmPurchaseActivity
        // after a successful order.
        String ids = getIntent().getStringExtra("userId");
        userId = ids;


        String orderIds = getIntent().getStringExtra("orderId");
        orderId = orderIds;
        paperType = getIntent().getStringExtra("paper");
        // "1" shows the device section and loads the full details; every other value hides it and
        // loads the simple details.
        if (paperType.equals("1")) {
            deviceLayout.setVisibility(View.VISIBLE);
            loadOrderDetails(userId, orderId);
        } else {
            deviceLayout.setVisibility(View.GONE);
            loadSimpleOrderDetails(userId, orderId);
        }


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_order_details_finish: {
                finish();
            }
            break;

            case R.id.btn_cancellation_of_order:
                //取消订单操作
                final CustomDialog.Builder builder = new CustomDialog.Builder(this);
                builder.setMessage("订单取消后 再次购买需要重新下单 确认要取消订单么？");

                builder.setTitle("您正在进行取消订单的操作");

                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Confirm calls cancelOrder with this activity's userId and
                                // orderId and dismisses the dialog at once, without waiting for
                                // the server's answer.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cancelOrder(userId, orderId);
                                    }
                                }).start();
                                dialog.dismiss();
                            }
                        });

                // Declining just closes the dialog and leaves the order untouched.
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();

                            }
                        });
                builder.create().show();
                break;
        }
    }
}
