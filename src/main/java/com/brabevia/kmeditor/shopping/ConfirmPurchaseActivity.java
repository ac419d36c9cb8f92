/*
 * Shows a confirmation screen for buying one product. Product name, unit price, mark, id, express
 * fee and paper type come from the "Parm" preferences. The receiver address comes from intent
 * extras or from the "adress" preferences, and the product image is fetched from the server. Plus
 * and minus buttons change the quantity and keep a running total. Placing an order sends the
 * quantity, total and address text to "/createOrder" and, when an order id comes back, opens
 * OrderDetailsActivity with it. Network callbacks write into fields such as imageUrl and orderId,
 * and hand display work to the main thread through a Handler or runOnUiThread.
 */
package com.brabevia.kmeditor.shopping;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;

import app.util.KMApplication;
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

/**
 * 确认购买界面
 */
public class ConfirmPurchaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shows the current quantity; onCreate sets its input type to TYPE_NULL, so it changes only
     * through the plus and minus buttons.
     */
    public EditText numberEdit;  // 购买数量

    public LinearLayout addressLayout;  //地址显示
    public LinearLayout minusButton;   //减号按钮
    public LinearLayout plusButton;   //加号按钮

    public LinearLayout placeOrderButton;   //下单按钮
    public LinearLayout addAddressButton;  //新增收货按钮

    public TextView productNameView;   //商品名显示
    public TextView unitPriceView;     //商品单价显示
    public TextView totalPriceView;    //商品总价显示

    public ImageView productImage;      //商品图片显示
    public ImageView finishButton;

    public TextView newAddressHint;   //新收货提示
    public TextView addressNameView;  // 收货人姓名
    public TextView addressPhoneView;  // 收货人电话
    public TextView addressDetailView; // 收货人地址

    /**
     * Holds the "Parm" preferences after onCreate, then is reassigned to the "adress" preferences
     * inside loadAddress when no "isPretermit" extra is present.
     */
    public SharedPreferences prefs;

    /**
     * Written by the createOrder callback from the server's "orderId" field and read again on the
     * UI thread to build the next intent.
     */
    public String orderId;
    /**
     * Unit price text from preferences, parsed with Double.parseDouble for every total; empty or
     * non-numeric text makes that parse throw NumberFormatException.
     */
    public String discountPrice;
    public String mark;
    public String productName;
    public String productId;
    /**
     * Value of "PaperOrPrinters"; only "1" is forwarded as "1", and any other value becomes "2" in
     * the "paper" extra.
     */
    public String paperType;
    public String expressFee;
    public String imageUrl;

    public String userId;

    /**
     * Starts at 1; the minus button never takes it below 1, and the plus button has no upper
     * bound.
     */
    public int quantity = 1;  //购买数量

    /**
     * Multiplies through BigDecimal.valueOf, which uses each double's shortest decimal text, so 3
     * × 0.1 gives 0.3 instead of the 0.30000000000000004 of plain double multiplication; the
     * product is then turned back into a double.
     */
    public static double multiplyDecimal(double d1, double d2) {
        BigDecimal bd1 = BigDecimal.valueOf(d1);
        BigDecimal bd2 = BigDecimal.valueOf(d2);
        BigDecimal bigDecimal = bd1.multiply(bd2);
        return bigDecimal.doubleValue();
    }

    /**
     * Subtracts through BigDecimal in the same way, so 0.3 - 0.1 gives 0.2 instead of
     * 0.19999999999999998.
     */
    public static double subtractDecimal(double d1, double d2) {
        BigDecimal bd1 = BigDecimal.valueOf(d1);
        BigDecimal bd2 = BigDecimal.valueOf(d2);
        BigDecimal bigDecimal = bd1.subtract(bd2);
        return bigDecimal.doubleValue();
    }


    //加载默认地址
    public void loadAddress() {
        Intent intent = getIntent();
        // Without an "isPretermit" extra, the saved default address is used; with it, the address
        // passed in the extras is shown instead.
        if (intent.getStringExtra("isPretermit") == null) {
            prefs = getSharedPreferences("adress", MODE_PRIVATE);
            String receiverName = prefs.getString("receiverName", "");
            String phone = prefs.getString("phone", "");
            String address = prefs.getString("address", "");
            String addressExpand = prefs.getString("addressExpand", "");
            // The add-address hint replaces the address block when no user is logged in (empty
            // userId) or no receiver name is saved, which is also what makes the order button
            // refuse to proceed.
            if (userId.equals("") || receiverName.equals("")) {
                newAddressHint.setVisibility(View.VISIBLE);
                addressLayout.setVisibility(View.GONE);
            } else {
                newAddressHint.setVisibility(View.GONE);
                addressLayout.setVisibility(View.VISIBLE);
                addressNameView.setText(receiverName);
                addressPhoneView.setText(phone);
                // Street address and its extension are joined with no separator.
                addressDetailView.setText(address + addressExpand);
            }
        } else {
            newAddressHint.setVisibility(View.GONE);
            addressLayout.setVisibility(View.VISIBLE);
            addressNameView.setText(intent.getStringExtra("receiverName"));
            addressPhoneView.setText(intent.getStringExtra("phone"));
            // Extras are joined by string concatenation, so a missing "address" or "addressExpand"
            // extra shows up as the text "null".
            addressDetailView.setText(intent.getStringExtra("address") + intent.getStringExtra("addressExpand"));
        }
    }

    //loading Image
    @SuppressLint("HandlerLeak")
    private Handler imageHandler = new Handler() {
        // The no-argument Handler is bound to the Looper of the thread that creates the activity,
        // so this runs on the main thread and may touch views; "img" text in imageUrl is decoded
        // as Base64 image data.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                Bitmap bitmap = BitmapUtils.fromBase64(imageUrl);
                productImage.setImageBitmap(bitmap);
            }
        }
    };

    //加载商品图片
    public void loadProductImage(final String productId) {
        // The worker thread only issues the request; the response is read in the okhttp Callback,
        // which hands the image to imageHandler instead of touching the ImageView directly.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap();
                map.put("productId", productId);
                HttpUtil2.httpGet(AppConfig.serverUrl + "/product/buyPage", map, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String body = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            // If parsing fails, imageUrl keeps its previous value (null on first
                            // load), yet the message below is still sent.
                            imageUrl = jsonObject.getString("img");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Message 0 is the only code handleMessage acts on.
                        imageHandler.sendEmptyMessage(0);
                    }
                });
            }
        }).start();
    }

    //服务器创建订单
    public void createOrder(final String userId, final String mark, final String productId, final String number, final String money, final String receiverName, final String phone, final String address,final String expressFee) {
        // Every argument is sent as a request parameter; money is the total exactly as displayed,
        // not recomputed here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap();
                map.put("userId", userId);
                map.put("mark", mark);
                map.put("productId", productId);
                map.put("number", number);
                map.put("money", money);
                map.put("receiverName", receiverName);
                map.put("phone", phone);
                map.put("address", address);
                map.put("expressFee",expressFee);
                HttpUtil2.httpGet(AppConfig.serverUrl + "/createOrder", map, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String body = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            orderId = jsonObject.getString("orderId");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A server order id equal to the text "null" is treated as a failed order;
                        // the flag is computed here so the UI lambda reads a settled value.
                        boolean failed = orderId.equals("null");
                        runOnUiThread(() -> {
                            if (failed) {
                                Toast.makeText(ConfirmPurchaseActivity.this, "请重试", Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intent = new Intent(ConfirmPurchaseActivity.this, OrderDetailsActivity.class);
                                intent.putExtra("orderId", orderId);
                                intent.putExtra("userId", userId);
                                // OrderDetailsActivity uses this "paper" extra to choose between
                                // its full and its simple detail load.
                                intent.putExtra("paper", paperType.equals("1") ? "1" : "2");
                                startActivity(intent);
                            }
                        });
                    }
                });
            }
        }).start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_purchase);
        //返回按钮
        finishButton = (ImageView) this.findViewById(R.id.iv_confirm_purchase_finish);
        finishButton.setOnClickListener(this);

        productImage = (ImageView) this.findViewById(R.id.iv_show_confirm_img); //商品图片显示
        addressLayout = (LinearLayout) this.findViewById(R.id.ll_confirm_getAddress);  //地址显示
        productNameView = (TextView) this.findViewById(R.id.tv_show_label_name); //商品名显示

        newAddressHint = (TextView) this.findViewById(R.id.tv_new_get_address);  // 添加地址提示
        addressNameView = (TextView) this.findViewById(R.id.tv_confirm_address_name); // 收货人姓名显示
        addressPhoneView = (TextView) this.findViewById(R.id.tv_confirm_address_phone);  // 收货人电话显示
        addressDetailView = (TextView) this.findViewById(R.id.tv_confirm_address_detailed); // 收货人地址显示

        placeOrderButton = (LinearLayout) this.findViewById(R.id.ll_place_order);
        placeOrderButton.setOnClickListener(this);
        addAddressButton = (LinearLayout) this.findViewById(R.id.ll_add_new_address);
        addAddressButton.setOnClickListener(this);
        minusButton = (LinearLayout) this.findViewById(R.id.ll_minus_sign_confirm);
        minusButton.setOnClickListener(this);
        plusButton = (LinearLayout) this.findViewById(R.id.ll_plus_confirm);
        plusButton.setOnClickListener(this);

        unitPriceView = (TextView) this.findViewById(R.id.tv_unit_price_display); //商品单价显示
        totalPriceView = (TextView) this.findViewById(R.id.tv_total_price); //总价显示
        numberEdit = (EditText) this.findViewById(R.id.et_number_of_confirm);
        // Displays the initial quantity of 1; TYPE_NULL stops the soft keyboard, so the text
        // cannot be typed over.
        numberEdit.setText(String.valueOf(quantity));
        numberEdit.setCursorVisible(false);
        numberEdit.setInputType(InputType.TYPE_NULL);

        // An empty userId means no one is logged in; onClick and loadAddress both test for it.
        userId= KMApplication.getInstance().getUserId_2();
        prefs = getSharedPreferences("Parm", MODE_PRIVATE);

        prefs.getString("width", "");
        prefs.getString("height", "");
        prefs.getString("fitPrinters", "");
        prefs.getString("material", "");
        prefs.getString("tailDirection", "");
        prefs.getString("originalPrice", "");//原单价
        prefs.getString("tvquantitys", "");
        mark = prefs.getString("mark", "");
        discountPrice = prefs.getString("discountPrice", "");
        prefs.getString("tailLength", "");
        productName = prefs.getString("productName", "");//商品名
        productId=prefs.getString("productId","");
        expressFee=prefs.getString("expressFee","");
        paperType = prefs.getString("PaperOrPrinters", "");

        // With quantity 1 the starting total equals the unit price.
        unitPriceView.setText(discountPrice);
        productNameView.setText(productName);
        totalPriceView.setText(discountPrice);

        //输入框触摸时显示光标并重新计算总价
        numberEdit.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // On each touch-down the total is recomputed as quantity × unit price; returning
                // false lets the EditText still handle the event normally.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    numberEdit.setCursorVisible(true);
                    totalPriceView.setText(String.valueOf(multiplyDecimal(quantity, Double.parseDouble(discountPrice))));
                }
                return false;
            }
        });
        // Must run after the views are bound and userId is set, since it reads both.
        loadAddress();
        //加载商品图片
        loadProductImage(productId);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_confirm_purchase_finish:
                finish();
                break;
            case R.id.ll_place_order:
                // An order needs a logged-in user and a non-empty receiver name in the view,
                // whichever source loadAddress filled it from.
                if (userId.equals("")) {
                    Toast.makeText(this, "请登录", Toast.LENGTH_SHORT).show();
                } else {
                    if (addressNameView.getText().toString().equals("")) {
                        Toast.makeText(this, "请选择收货地址", Toast.LENGTH_SHORT).show();
                    } else {
                        //创建订单
                        //下单操作
                        createOrder(userId, mark, productId, numberEdit.getText().toString(),totalPriceView.getText().toString(),addressNameView.getText().toString(),addressPhoneView.getText().toString(),addressDetailView.getText().toString(),expressFee);
                    }
                }
                break;
            case R.id.ll_add_new_address: {
                if (userId.equals("")) {
                    Toast.makeText(this, "请登录", Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(ConfirmPurchaseActivity.this, AddressManagementActivity.class));
                }
            }
            break;

            case R.id.ll_minus_sign_confirm:
                // Minus subtracts one unit price from the displayed total instead of recomputing
                // it: total 30.0 with unit 10 becomes 20.0.
                if (quantity > 1) {
                    quantity--;
                    numberEdit.setText(String.valueOf(quantity));
                    double total = subtractDecimal(Double.parseDouble(totalPriceView.getText().toString()), Double.parseDouble(discountPrice));
                    totalPriceView.setText(String.valueOf(total));
                }
                break;

            case R.id.ll_plus_confirm:
                quantity++;
                numberEdit.setText(String.valueOf(quantity));
                // Plus recomputes quantity × unit price from scratch: quantity 3 at unit 9.9 gives
                // 29.7.
                double total = multiplyDecimal(quantity, Double.parseDouble(discountPrice));
                totalPriceView.setText(String.valueOf(total));
                break;
            default:
                break;
        }
    }
}
