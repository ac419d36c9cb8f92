/*
 * Form screen that creates a new delivery address for the current user or edits and deletes an
 * existing one. initAddressForm reads the launching Intent and sets addressMode to "0" for a new
 * address or "1" for an edit, in which case it prefills the fields and shows the delete button.
 * The save button checks the fields, and submitAddress checks the phone before calling addAddress
 * or editAddress. Each network method fills a parameter map on a new thread and sends it with
 * HttpUtil2.httpGet; on status "1" it returns to the address list through backToAddressList. The
 * region text comes from a three-column picker built by loadProvinces from the bundled
 * province.json asset.
 */
package com.brabevia.kmeditor.shopping;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanProvince;

import app.net.http.HttpUtil2;
import app.util.AssetUtils;
import app.util.KMApplication;
import app.util.StringUtils;
import app.util.ToastUtil;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增收货地址
 *
 */
public class AddBNewAddressActivity extends AppCompatActivity implements View.OnClickListener {
	public TextView titleText;
	public EditText nameEditText, phoneEditText, detailedAddressEditText;
	public TextView provinceText;
	public Button saveButton, deleteButton;
	public ImageView finishImage;
	public Switch defaultSwitch;
	public String userId; // 用户id
	public String receiverId; // 收件人id
	public String receiverName; // 收件人姓名
	public String phone; // 手机号码
	public String address; // 省市区地址
	public String addressExpand; // 详细地址
	/**
	 * Only addAddress uses this field; editAddress and deleteAddress build their URLs inline from
	 * AppConfig.serverUrl.
	 */
	public String addressUrl = AppConfig.serverUrl + "/addReceiver";
	/**
	 * Holds 0 or 1 and follows the switch; submitAddress sends it as the string "0" or "1".
	 */
	public int isDefault = 0;
	/**
	 * "0" means add and "1" means edit; initAddressForm sets it before any click can happen, and
	 * the save branch reads it.
	 */
	public String addressMode;
	public String isNewAddressFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_bnew_address);
		// findId must run first, because initAddressForm writes into the views it binds.
		findId();
		initAddressForm();
	}

	/**
	 * 绑定 控件
	 */
	private void findId() {
		titleText = (TextView) findViewById(R.id.tv_show_title);
		nameEditText = (EditText) findViewById(R.id.et_consignee_name);
		phoneEditText = (EditText) findViewById(R.id.et_consignee_phone);
		detailedAddressEditText = (EditText) findViewById(R.id.et_detailed_address);
		// 返回图标
		finishImage = (ImageView) findViewById(R.id.iv_addnew_address_manage_finish);
		finishImage.setOnClickListener(this);
		// 所属省份
		provinceText = (TextView) findViewById(R.id.tv_selection_of_provinces);
		provinceText.setOnClickListener(this);
		// 保存 收获地址
		saveButton = (Button) findViewById(R.id.btn_save_address);
		saveButton.setOnClickListener(this);
		// 删除 收获地址
		deleteButton = (Button) findViewById(R.id.btn_delete_address);
		deleteButton.setOnClickListener(this);
		// Read once when the screen is created; every add, edit and delete request sends this
		// value.
		userId = KMApplication.getInstance().getUserId_2();

		defaultSwitch = (Switch) this.findViewById(R.id.switch_address_istrue);

		// 设置switch的checked变化事件
		defaultSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Toast.makeText(AddBNewAddressActivity.this, "" + 1, Toast.LENGTH_SHORT).show();
					isDefault = 1;
				} else {
					Toast.makeText(AddBNewAddressActivity.this, "" + 0, Toast.LENGTH_SHORT).show();
					isDefault = 0;
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_addnew_address_manage_finish:// 返回 管理 收获地址
			// Starts a new address list screen and finishes this one, the same way
			// backToAddressList does after a save or delete.
			Intent intent = new Intent(AddBNewAddressActivity.this, AddressManagementActivity.class);
			startActivity(intent);
			finish();
			break;

		case R.id.tv_selection_of_provinces:// 所属区域
			// The asset is read and parsed again on every tap, on the main thread, before the
			// picker opens.
			loadProvinces();
			showCityPicker();
			break;
		// 保存 收获地址

		case R.id.btn_save_address:
			// The two branches read the same four fields and differ only in the mode they pass to
			// submitAddress.
			if (addressMode.equals("0")) {
				receiverName = nameEditText.getText().toString();
				phone = phoneEditText.getText().toString();
				address = provinceText.getText().toString();
				addressExpand = detailedAddressEditText.getText().toString();
				// Name and detailed address must contain a non-whitespace character, but phone and
				// region are only compared with "", so a lone space passes here; submitAddress
				// checks the phone format afterwards.
				if (receiverName.trim().length() > 0 && !phone.equals("") && !address.equals("")
						&& addressExpand.trim().length() > 0) {
					submitAddress(phone, "0");
				} else {
					Toast.makeText(AddBNewAddressActivity.this, "请完善信息", Toast.LENGTH_SHORT).show();
				}
			} else if (addressMode.equals("1")) {
				receiverName = nameEditText.getText().toString();
				phone = phoneEditText.getText().toString();
				address = provinceText.getText().toString();
				addressExpand = detailedAddressEditText.getText().toString();
				if (receiverName.trim().length() > 0 && !phone.equals("") && !address.equals("")
						&& addressExpand.trim().length() > 0) {
					submitAddress(phone, "1");
				} else {
					Toast.makeText(AddBNewAddressActivity.this, "请完善信息", Toast.LENGTH_SHORT).show();
				}
			}

			break;

		case R.id.btn_delete_address:
			// receiverId is set only in edit mode; in add mode the button is GONE and cannot be
			// tapped.
			deleteAddress(userId, receiverId);
			break;

		}

	}

	// 联网提交收获地址
	public void addAddress(final String userId, final String receiverName, final String phone, final String address,
			final String addressExpand, final String isDefault) {
		// The request runs off the main thread, and its Callback runs on another thread, so screen
		// changes go through backToAddressList.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", userId);
				params.put("receiverName", receiverName);
				params.put("phone", phone);
				params.put("address", address);
				params.put("addressExpand", addressExpand);
				params.put("isDefault", isDefault);
				// 发送请求,第一个参数是服务器地址，第二个是参数集合，第三个是请求结果回调
				HttpUtil2.httpGet(addressUrl, params, new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						// The body can be read only once, so it is copied into a String before it
						// is parsed.
						String res = response.body().string();
						try {
							JSONObject jsonObject = new JSONObject(res);
							// Only status "1" counts as success; any other value shows a retry
							// message and keeps the form open, and a missing status or malformed
							// body throws JSONException, which is only printed.
							if (jsonObject.getString("status").equals("1")) {
								backToAddressList("保存成功！！");
							} else {
								ToastUtil.showText("请稍后重试！！");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

	// ToastUtil.showText and startActivity run on the main thread, since the callback threads
	// that call this have no Looper.
	private void backToAddressList(final String message) {
		runOnUiThread(() -> {
			ToastUtil.showText(message);
			Intent intent = new Intent(AddBNewAddressActivity.this,
					AddressManagementActivity.class);
			startActivity(intent);
			AddBNewAddressActivity.this.finish();
		});
	}

	// 联网删除收获地址
	public void deleteAddress(final String userId, final String receiverId) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", userId);
				params.put("receiverId", receiverId);
				HttpUtil2.httpGet(AppConfig.serverUrl + "/deleteReceiver", params, new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						String res = response.body().string();
						try {
							JSONObject jsonObject = new JSONObject(res);
							if (jsonObject.getString("status").equals("1")) {
								backToAddressList("删除成功");
							} else {
								ToastUtil.showText("请稍后重试");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

	// 联网修改收获地址
	public void editAddress(final String userId, final String receiverId, final String receiverName,
			final String phone, final String address, final String addressExpand, final String isDefault) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", userId);
				// receiverId identifies the stored address that this request overwrites.
				params.put("receiverId", receiverId);
				params.put("receiverName", receiverName);
				params.put("phone", phone);
				params.put("address", address);
				params.put("addressExpand", addressExpand);
				params.put("isDefault", isDefault);
				HttpUtil2.httpGet(AppConfig.serverUrl + "/editReceiver", params, new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						String res = response.body().string();
						try {
							JSONObject jsonObject = new JSONObject(res);
							if (jsonObject.getString("status").equals("1")) {
								backToAddressList("修改成功！！");
							} else {
								ToastUtil.showText("请稍后重试！！");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

	// 初始化 页面的数据
	public void initAddressForm() {
		Intent intent = getIntent();
		// getStringExtra returns null when the extra is absent, so callers must always supply
		// "isNewAddress"; "1" opens edit mode and any other value opens add mode.
		isNewAddressFlag = intent.getStringExtra("isNewAddress");
		if (isNewAddressFlag.equals("1")) {
			addressMode = "1";
			titleText.setText("修改收货地址");
			deleteButton.setVisibility(View.VISIBLE);
			nameEditText.setText(intent.getStringExtra("receiverName"));
			phoneEditText.setText(intent.getStringExtra("phone"));
			provinceText.setText(intent.getStringExtra("address"));
			detailedAddressEditText.setText(intent.getStringExtra("addressExpand"));
			// The "id" extra becomes receiverId, which editAddress and deleteAddress later send.
			receiverId = intent.getStringExtra("id");

			// In edit mode the caller must also supply "isDefault"; "1" checks the switch.
			if (intent.getStringExtra("isDefault").equals("1")) {
				defaultSwitch.setChecked(true);
			} else {
				defaultSwitch.setChecked(false);
			}

		} else {
			addressMode = "0";
			deleteButton.setVisibility(View.GONE);
			titleText.setText("新增收货地址");
		}

	}

	private void loadProvinces() {
		// The asset text is parsed by Gson into BeanProvince objects, each carrying a name and its
		// city list.
		String provinceJson = AssetUtils.readAssetText(AddBNewAddressActivity.this, "province.json");
		Gson gson = new Gson();
		provinces = gson.fromJson(provinceJson, new TypeToken<List<BeanProvince>>() {
		}.getType());
		// Builds lists that run parallel to provinces: cities.get(i) holds the city names of
		// province i, and areas.get(i).get(j) holds the areas of city j.
		for (int i = 0; i < provinces.size(); i++) {
			ArrayList<String> citiesTmp = new ArrayList<>();
			ArrayList<ArrayList<String>> areaTmp = new ArrayList<>();
			for (int j = 0; j < provinces.get(i).city.size(); j++) {
				citiesTmp.add(provinces.get(i).city.get(j).name);
				ArrayList<String> areaTmp2 = new ArrayList<>();
				// A city with a null or empty area list gets a single "" entry, so the third
				// picker column always has an index 0 to select.
				if (provinces.get(i).city.get(j).area == null || provinces.get(i).city.get(j).area.size() == 0)
					areaTmp2.add("");
				else {
					areaTmp2.addAll(provinces.get(i).city.get(j).area);
				}
				areaTmp.add(areaTmp2);
			}
			cities.add(citiesTmp);
			areas.add(areaTmp);
		}
	}

	/**
	 * Initialised when the activity is constructed, so loadProvinces can call add on its first
	 * use.
	 */
	private List<BeanProvince> provinces = new ArrayList<>();
	private ArrayList<ArrayList<String>> cities = new ArrayList<>();
	private ArrayList<ArrayList<ArrayList<String>>> areas = new ArrayList<>();

	private void showCityPicker() {
		OptionsPickerBuilder pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3, View v) {
				// Joins the three picks with no separator; for example picks 2, 0, 0 give the name
				// of province 2, then city 0 of that province, then area 0 of that city, and a
				// city with no areas contributes "" so only province and city appear.
				String tx = provinces.get(options1).name + cities.get(options1).get(option2)
						+ areas.get(options1).get(option2).get(options3);
				provinceText.setText(tx);
			}
		});
		pvOptions.setTitleText("城市选择");
		pvOptions.setDividerColor(Color.BLACK);
		pvOptions.setTextColorCenter(Color.BLACK);
		pvOptions.setContentTextSize(18);
		OptionsPickerView picker = pvOptions.build();
		picker.setPicker(provinces, cities, areas);
		picker.show();
	}

	public void submitAddress(final String phone, String mode) {
		// Checks the argument, then sends the field this.phone, which onClick filled with the same
		// text just before.
		if (StringUtils.isMobileNumber(phone)) {
			if (mode.equals("0")) {
				// Mode "0" adds; any other mode sends an edit for the current receiverId.
				addAddress(userId, receiverName, this.phone, address, addressExpand, String.valueOf(isDefault));
			} else {
				editAddress(userId, receiverId, receiverName, this.phone, address, addressExpand,
						String.valueOf(isDefault));
			}

		} else {
			// 如果不是手机号格式
			Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
		}
	}

}
