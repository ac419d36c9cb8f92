/*
 * Lets the user pick a Bluetooth LE reader and hands its address back to the calling activity as a
 * result extra under BluetoothDevice.EXTRA_DEVICE. Devices come from the shared SingletonReader's
 * scan callback. That callback is moved onto the UI thread, where the found devices are merged
 * into a list sorted by RSSI and shown through DeviceAdapter. The scanning flag, the start button
 * and a 10-second timer on the handler decide whether a scan is running. When the launching intent
 * asks for it, the first saved history entry is also offered as a one-tap choice.
 */
package com.brabevia.kmeditor.rfid.UHFble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.view.ResourceUtil;

import app.util.Logger;
import app.util.ToastUtil;
import reader.SingletonReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UHFbleDeviceSelectActivity extends AppCompatActivity
{
	/**
	 * Latest RSSI per device address. startScan clears only the device list, so old readings stay
	 * here until a new reading for the same address replaces them.
	 */
	private Map<String, Integer> rssiMap;
	private boolean scanning;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity. It only holds the scan timeout.
	 */
	private Handler handler = new Handler();
	SingletonReader scanner = SingletonReader.getInstance();

	private TextView historyView;
	private Device historyDevice;
	private TextView startView;
	private List<Device> devices;
	private DeviceAdapter adapter;

	/**
	 * The history row only returns a result once initViews has filled it with a loaded entry;
	 * while it is empty, taps do nothing.
	 */
	View.OnClickListener clickListener = (v) -> {
		switch (v.getId()) {
			case R.id.tv_history:
				String text = historyView.getText().toString();
				if (!TextUtils.isEmpty(text)) {
					this.returnHistoryDevice(text);
				}
				break;
			case R.id.tv_start:
				toggleScan();
				break;
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Disconnects the shared reader before the chosen address goes back to the caller.
			scanner.disconnect();

			Device device = devices.get(position);
			String address = device.getAddress();
			// Addresses that are blank after trimming are refused with a toast, and the screen
			// stays open.
			if (!TextUtils.isEmpty(address.trim())) {
				Bundle b = new Bundle();
				b.putString(BluetoothDevice.EXTRA_DEVICE, device.getAddress());

				Intent result = new Intent();
				result.putExtras(b);
				setResult(RESULT_OK, result);
				finish();
			} else {
				ToastUtil.showText("非法蓝牙地址");
			}
		}
	};

	/**
	 * Holds the activity's own list instance, not a copy, so upsertDevice and startScan change
	 * what it shows and only need notifyDataSetChanged.
	 */
	class DeviceAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<Device> devices;

		public DeviceAdapter(Context context, List<Device> deviceList) {
			this.inflater = LayoutInflater.from(context);
			this.devices = deviceList;
		}

		public int getCount() {
			return this.devices.size();
		}

		public Object getItem(int position) {
			return this.devices.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup vg;
			// Reuses the recycled row when the list supplies one and inflates a new row only on
			// the first use.
			if (convertView == null) {
				vg = (ViewGroup) inflater.inflate(R.layout.rfid_device_element, null);
			} else {
				vg = (ViewGroup) convertView;
			}

			final Device device = devices.get(position);
			final TextView tvadd = vg.findViewById(R.id.address);
			final TextView tvname = vg.findViewById(R.id.name);
			final TextView tvpaired = vg.findViewById(R.id.paired);
			final TextView tvRssi = vg.findViewById(R.id.rssi);

			Integer rssi = rssiMap.get(device.getAddress());
			// A missing RSSI or a reading of 0 hides the row's RSSI view.
			if (rssi != null && !(rssi == 0)) {
				tvRssi.setText("Rssi=" + rssi);
				tvRssi.setTextColor(Color.BLACK);
				tvRssi.setVisibility(View.VISIBLE);
			} else {
				tvRssi.setVisibility(View.GONE);
			}

			tvname.setText(device.getName());
			tvname.setTextColor(Color.BLACK);

			tvadd.setText(device.getAddress());
			tvadd.setTextColor(Color.BLACK);

			// Only bonded devices get the red paired label. All other rows hide it.
			if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				Log.i("UHFbleDeviceSelectActivity", "device::" + device.getName());
				tvpaired.setText( "配对");
				tvpaired.setTextColor( Color.RED);
				tvpaired.setVisibility(View.VISIBLE);
			} else {
				tvpaired.setVisibility(View.GONE);
			}
			return vg;
		}
	}

	/**
	 * bondState has no constructor argument and is set directly by the scan callback, so history
	 * devices keep the default 0.
	 */
	static class Device {
		private String address;
		private String name;
		private int bondState;

		public Device(String address, String name) {
			this.address = address;
			this.name = name;
		}

		public String getAddress() {
			return this.address;
		}

		public int getBondState() {
			return bondState;
		}

		public String getName() {
			return this.name;
		}
	}

	// 对于新扫描到的设备
	private void upsertDevice(Device device, int rssi) {
		// Matching is by address alone, so a repeated scan result for the same device never adds a
		// second row.
		boolean exists=false;
		for(Device d:devices) {
			if(d.getAddress().equals(device.getAddress())) {
				exists = true;
				break;
			}
		}
		this.rssiMap.put(device.getAddress(), rssi);
		if(!exists)
			devices.add(device);

		// Sorts by descending RSSI, strongest first. With d1 at -70 and d2 at -40, -40 compared to
		// -70 is positive, so d1 goes after d2. The comparator returns 0 when either reading is
		// missing.
		Collections.sort(devices, (d1, d2) -> {
			String address1 = d1.getAddress();
			String address2 = d2.getAddress();
			Integer rssi1 = rssiMap.get(address1);
			Integer rssi2 = rssiMap.get(address2);

			if (rssi1 != null && rssi2 != null) {
				return rssi2.compareTo(rssi1); // 按rssi降序排序
			}
			return 0;
		});

		// A device already listed only gets a new RSSI and position. The list redraws after every
		// update.
		adapter.notifyDataSetChanged();
	}

	// 切换扫描状态
	private void toggleScan() {
		if (!scanning) {
			startScan();
		} else {
			stopScan();
		}
	}

	// 开始扫描
	private void startScan() {
		// Only the visible list is emptied here. rssiMap keeps the previous scan's readings.
		devices.clear();
		adapter.notifyDataSetChanged();

		Drawable img = ResourceUtil.getDrawable(R.drawable.img_start);
		if(img!=null) {
			img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
			startView.setCompoundDrawables(img, null, null, null);
		}
		startView.setText("搜索");

		// Clears any earlier timeout so only one is pending. After 10000 ms it resets the flag and
		// disconnects the reader but leaves the button as it is.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(() -> {
			scanning = false;
			scanner.disconnect();
		}, 10000);

		scanning = true;

		// The second callback argument is stored as the RSSI. The work runs on the UI thread, so
		// devices, rssiMap and the adapter are only touched there.
		scanner.setScanCallback((bluetoothDevice, i, bs) -> UHFbleDeviceSelectActivity.this.runOnUiThread(() -> {
			Device device = new Device(bluetoothDevice.getAddress(), bluetoothDevice.getName());
			device.bondState = bluetoothDevice.getBondState();
			upsertDevice(device, i);
			Logger.logVerbose("UHFbleDeviceSelectActivity", "扫描：" + device.address);
		}));
	}

	// 停止扫描
	private void stopScan() {
		scanning=false;
		// Cancels the pending timeout so it cannot fire after a manual stop.
		handler.removeCallbacksAndMessages(null);
		scanner.disconnect();

		Drawable img = ResourceUtil.getDrawable(R.drawable.img_stop);
		if(img!=null) {
			img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
			startView.setCompoundDrawables(img, null, null, null);
		}
		startView.setText("停止");
	}

	// 返回选择的历史蓝牙设备
	private void returnHistoryDevice(String address) {
		Bundle b = new Bundle();
		b.putString(BluetoothDevice.EXTRA_DEVICE, historyDevice.getAddress());
		Intent result = new Intent();
		result.putExtras(b);
		setResult(RESULT_OK, result);
		finish();
	}

	private void initViews() {
		// 取消
		findViewById(R.id.iv_close).setOnClickListener(v -> finish());

		// 历史设备
		historyView = findViewById(R.id.tv_history);
		historyView.setOnClickListener(clickListener);

		// 扫描/停止
		startView = findViewById(R.id.tv_start);
		startView.setOnClickListener(clickListener);

		// Only the first stored entry is used. Its element 0 becomes the address and element 1 the
		// name.
		if (getIntent().getBooleanExtra("showHistoryConnectedList", false)) {
			List<String[]> list =  DeviceHistory.load();
			if (list.size() >= 1) {
				String[] pair = list.get(0);
				historyDevice = new Device(pair[0], pair[1]);
				String text = historyDevice.getName() + "/" + historyDevice.getAddress();
				historyView.setText(text);
			}
		}

		// These must exist before toggleScan below, because startScan clears devices and notifies
		// the adapter.
		this.devices = new ArrayList<>();
		this.rssiMap = new HashMap<>();
		adapter = new DeviceAdapter(UHFbleDeviceSelectActivity.this, devices);
		ListView list = findViewById(R.id.list_devices);
		list.setAdapter(adapter);
		list.setOnItemClickListener(itemClickListener);

		// 自动开始扫描
		this.toggleScan();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Must come before super.onCreate and setContentView, because a window feature cannot be
		// requested once content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		setContentView(R.layout.rfid_bledevice_list);

		// Runs before the BLE check, so a scan has already started when the check then finishes
		// the activity.
		initViews();

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			ToastUtil.showText("手机不支持BLE");
			finish();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d("UHFbleDeviceSelectActivity", "scanLeDevice==============>");
		// Stops any scan and resets the button every time the screen loses focus, including when
		// it finishes after a selection.
		this.stopScan();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Disconnects the shared reader again when the screen is no longer visible.
		this.scanner.disconnect();
	}
}
