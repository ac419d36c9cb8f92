/*
 * Product detail screen that loads one product by the "id" extra and lets the user start a
 * purchase. The "PaperOrPrinters" extra picks the request: "1" calls loadFullProductInfo, which
 * reads the roll-paper fields and shows the extra layout, and any other value calls
 * loadProductInfo, which reads only price, name, ID and fee. Both requests and loadBannerItems run
 * off the main thread and report through the shared handler: message 0 fills the views and enables
 * the buy button, 1 shows the banner images, and 2 shows a load-failure toast. Buying copies the
 * loaded fields into the "Parm" SharedPreferences and opens ConfirmPurchaseActivity.
 */
package com.brabevia.kmeditor.shopping;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.setting.TextHolder;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import app.net.http.HttpUtil2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommodityShoppingActivity extends AppCompatActivity implements View.OnClickListener, OnBannerListener {

	/**
	 * Taken from the "id" extra and used for both the product info request and the image request.
	 */
	public String commodityId;
	public TextView widthText, heightText, materialText, tailDirectionText, discountPriceText, marketValueText,
			expressFeeText, productNameText, quantityText, tailLengthText, fitPrintersText,
			marketValueMoneyText;
	public Button mallButton;
	public LinearLayout paperOrPrintersLayout;

	public Banner banner;
	public CommodityShoppingActivity.BannerImageLoader bannerImageLoader;
	public ArrayList<String> bannerImageUrls;

	public String width; // 宽度
	public String height; // 高度
	public String fitPrinters; // 卷纸型号
	public String material; // -分类
	public String tailDirection; // 型腔方向
	public String originalPrice; // 原价
	public String quantity; // 数量
	public String mark; // 备注描述
	public String discountPrice; // 优惠价格
	public String tailLength; // 尾长
	public String productName; // 产品名称
	public String productId;
	public String expressFee;
	/**
	 * "1" selects the roll-paper branch; any other value selects the printer branch.
	 */
	public String paperOrPrinters; // 区别 进入的是 卷纸界面还是 印字机商城产品

	public String productInfoUrl = AppConfig.serverUrl + "/product/info";
	/**
	 * The URL ends in "productId=", so onCreate appends commodityId directly to form the query.
	 */
	public String productInfoImgUrl = AppConfig.serverUrl + "/product/infoImg?productId=";

	public ArrayList<TextHolder> bannerItems;
	public ImageView finishImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commodity_shopping);
		// 绑定控件 为卷纸的时候 尅看见或者看不见的布局
		paperOrPrintersLayout = (LinearLayout) findViewById(R.id.ll_show_paper_or_printers);
		// equals is called on this value below, so the launching Intent must carry
		// "PaperOrPrinters".
		commodityId = getIntent().getStringExtra("id");
		paperOrPrinters = getIntent().getStringExtra("PaperOrPrinters");
		findId();
		if (paperOrPrinters.equals("1")) {
			loadFullProductInfo(commodityId);// 联网加载数据信息卷纸
			paperOrPrintersLayout.setVisibility(View.VISIBLE);

		} else {
			loadProductInfo(commodityId); // 联网加载数据信息 印字机
			paperOrPrintersLayout.setVisibility(View.GONE);
		}

		// 联网加载图片数据信息
		loadBannerItems(productInfoImgUrl + commodityId);
		// The handler belongs to the main thread, which is busy in onCreate, so no message is
		// handled before this setup finishes and banner.update never runs before initBanner.
		initBanner();

	}

	/**
	 * 绑定控件
	 */
	private void findId() {
		banner = (Banner) findViewById(R.id.shopping_banner);
		// 商品原价
		marketValueText = (TextView) findViewById(R.id.tv_market_value);
		finishImage = (ImageView) findViewById(R.id.iv_commodity_shopping_finish);// 完成的imagwview
		finishImage.setOnClickListener(this);
		marketValueMoneyText = (TextView) findViewById(R.id.tv_market_value_money);
		// 给⾦额字体设置中划线
		marketValueText.getPaint().setFlags(marketValueText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		marketValueMoneyText.getPaint().setFlags(marketValueMoneyText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		// 分类
		materialText = (TextView) findViewById(R.id.tv_show_material);
		// 型腔⽅向
		tailDirectionText = (TextView) findViewById(R.id.tv_show_tailDirection);
		// 商品现售价
		discountPriceText = (TextView) findViewById(R.id.tv_show_discountPrice);
		// 快递费
		expressFeeText = (TextView) findViewById(R.id.tv_show_expressFee);
		// 产品名称
		productNameText = (TextView) findViewById(R.id.tv_show_productName);
		// 数量
		quantityText = (TextView) findViewById(R.id.tv_show_quantity);
		// 尺长
		tailLengthText = (TextView) findViewById(R.id.tv_show_tailLength);
		// 适印机型
		fitPrintersText = (TextView) findViewById(R.id.tv_show_fitPrinters);
		// 宽度
		widthText = (TextView) findViewById(R.id.tv_show_width);
		// ⾼度
		heightText = (TextView) findViewById(R.id.tv_show_height);
		// ⽴即购买的按钮
		mallButton = (Button) findViewById(R.id.btn__shopping_mall);
		mallButton.setOnClickListener(this);
		// Stays disabled until message 0, so the buy click can't save product fields before they
		// load.
		mallButton.setEnabled(false);

	}

	/**
	 * 实例化 banner 和 设置banner属性
	 */
	private void initBanner() {
		bannerImageLoader = new CommodityShoppingActivity.BannerImageLoader();
		banner.setBannerStyle(0);
		banner.setImageLoader(bannerImageLoader);
		banner.setBannerAnimation(Transformer.Default);
		banner.setImages(bannerImageUrls);
		// The banner advances every 3000 ms, that is every 3 seconds.
		banner.setDelayTime(3000);
		banner.isAutoPlay(true);
		banner.setIndicatorGravity(6);
		banner.setOnBannerListener(this);
	}

	/**
	 * 加载产品信息,普通产品
	 */
	public void loadProductInfo(final String productId) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("productId", productId);
				HttpUtil2.httpGet(productInfoUrl, params, new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						// A network failure posts message 2, which shows the failure toast on the
						// main thread.
						handler.sendEmptyMessage(2);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						String res = response.body().string();
						try {
							JSONObject jsonObject = new JSONObject(res);
							originalPrice = jsonObject.getString("originalPrice");
							mark = jsonObject.getString("mark");
							discountPrice = jsonObject.getString("discountPrice");
							productName = jsonObject.getString("productName");
							// Qualified because the parameter productId hides the field of the
							// same name.
							CommodityShoppingActivity.this.productId = jsonObject.getString("productId");
							expressFee = jsonObject.getString("expressFee");
							// If any key is missing, JSONException is thrown first, so message 2
							// reports the failure and the views stay unchanged.
							handler.sendEmptyMessage(0);
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(2);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 加载产品信息,卷纸产品
	 */
	public void loadFullProductInfo(final String productId) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("productId", productId);
				HttpUtil2.httpGet(productInfoUrl, params, new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						handler.sendEmptyMessage(2);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						String res = response.body().string();

						try {
							JSONObject jsonObject = new JSONObject(res);
							// All thirteen keys are required; if any key is missing, getString
							// throws before message 0 is sent, and message 2 is sent instead.
							width = jsonObject.getString("width"); // 宽度
							height = jsonObject.getString("height"); // ⾼度
							fitPrinters = jsonObject.getString("fitPrinters"); // 卷纸型号
							material = jsonObject.getString("material"); // -分类
							tailDirection = jsonObject.getString("tailDirection"); // 型腔⽅向
							originalPrice = jsonObject.getString("originalPrice"); // 原价
							quantity = jsonObject.getString("quantity"); // 数量
							mark = jsonObject.getString("mark"); // 备注描述
							discountPrice = jsonObject.getString("discountPrice"); // 优惠价格
							tailLength = jsonObject.getString("tailLength");// ⻓ 尾长
							productName = jsonObject.getString("productName"); // 产品名 称
							CommodityShoppingActivity.this.productId = jsonObject.getString("productId");
							expressFee = jsonObject.getString("expressFee");
							handler.sendEmptyMessage(0);
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(2);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 加载图片信息
	 */
	public void loadBannerItems(String url) {
		OkHttpClient okHttpClient = new OkHttpClient();
		Request.Builder builder = new Request.Builder();
		builder.url(url);
		okHttpClient.newCall(builder.build()).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Gson returns null for an empty body and throws JsonSyntaxException for malformed
				// JSON; both cases return early and leave the banner unchanged.
				String temp = response.body().string();
				Gson gson = new Gson();
				ArrayList<TextHolder> items;
				try {
					items = gson.fromJson(temp, new TypeToken<ArrayList<TextHolder>>() {
					}.getType());
				} catch (JsonSyntaxException e) {
					return;
				}
				if (items == null) {
					return;
				}
				// Stored before message 1 is sent, because the handler reads this field when it
				// updates the banner.
				bannerItems = items;
				handler.sendEmptyMessage(1);

			}

		});
	}

	/**
	 * 
	 * handler处理加载的数据信息
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:// 处理卷纸 产品的数据信息⾼度,宽度等信息
				// In the printer branch the roll-paper fields are never assigned and stay null,
				// and setText(null) shows empty text.
				widthText.setText(width);
				heightText.setText(height);
				materialText.setText(material);
				tailDirectionText.setText(tailDirection);
				tailLengthText.setText(tailLength);
				fitPrintersText.setText(fitPrinters);
				quantityText.setText(quantity);
				productNameText.setText(productName);
				expressFeeText.setText(expressFee);
				marketValueMoneyText.setText(originalPrice);
				discountPriceText.setText(discountPrice);
				mallButton.setEnabled(true);
				break;
			case 2:
				Toast.makeText(CommodityShoppingActivity.this, "加载商品信息失败", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// Passes TextHolder objects, which BannerImageLoader casts back to read each image
				// address.
				banner.update(bannerItems);
				banner.start();
				break;
			}
		}
	};

	public static class BannerImageLoader extends ImageLoader {

		@Override
		public void displayImage(Context context, Object path, ImageView imageView) {
			// path is an element of the list given to banner.update, so it is always a TextHolder
			// here.
			TextHolder textHolder = (TextHolder) path;
			// Glide receives the application context, so the load is not tied to this activity's
			// lifecycle.
			Glide.with(context.getApplicationContext()).load(textHolder.getText()).into(imageView);
		}
	}

	@Override
	public void OnBannerClick(int position) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn__shopping_mall: // 立即购买的点击事件
			// Mode 0 is Context.MODE_PRIVATE; the file "Parm" carries the product fields to the
			// confirm screen.
			SharedPreferences spf = getSharedPreferences("Parm", 0);
			SharedPreferences.Editor ed = spf.edit();
			ed.putString("width", width);
			ed.putString("height", height);
			ed.putString("fitPrinters", fitPrinters);
			ed.putString("material", material);
			ed.putString("tailDirection", tailDirection);
			ed.putString("originalPrice", originalPrice);
			// Stored under the key "tvquantitys", not "quantity", so readers must use that key.
			ed.putString("tvquantitys", quantity);
			ed.putString("mark", mark);
			ed.putString("discountPrice", discountPrice);
			ed.putString("tailLength", tailLength);
			ed.putString("productName", productName);
			ed.putString("productId", productId);
			ed.putString("expressFee", expressFee);
			// In SharedPreferences, putString with a null value works like remove, so fields that
			// a printer product leaves null clear any older entry.
			ed.putString("PaperOrPrinters", paperOrPrinters);
			// commit writes synchronously, so the values are stored before the confirm screen
			// starts.
			ed.commit();
			// 跳转到 确认页面
			Intent intent = new Intent(this, ConfirmPurchaseActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_commodity_shopping_finish:
			// Leaves through AppKMEditor.startMainActivity rather than calling finish on this
			// screen.
			AppKMEditor.startMainActivity(this, 33);
			break;
		}
	}

}
