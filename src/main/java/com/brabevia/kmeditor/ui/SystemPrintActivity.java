/*
 * Shows the Bluetooth devices bonded to the default adapter in a ListView that replaces whatever
 * the content container held. onCreate stores the current device from kmhelperGlobal in info,
 * builds the list once through loadprint, and wires the back arrow to close the screen. getData is
 * a separate static helper that turns a JSON array of name/address objects into row maps. It marks
 * the entry whose name equals the current device's name, ignoring case.
 */
package com.brabevia.kmeditor.ui;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.dialog.BeanPrinter;
import com.brabevia.kmlib.dialog.KMPrinterAdapter;
import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemPrintActivity extends KMBaseActivity {

	/**
	 * Device taken from kmhelperGlobal once in onCreate; later changes there are not picked up.
	 */
	PrinterDevice info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout ll = (LinearLayout) findViewById(R.id.content2);
		info = kmhelperGlobal.getInstance().getDevice();

		loadprint(ll);

		ImageView goback = (ImageView) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goback();
			}
		});
	}

	void goback() {
		finish();
	}

	// Lists the bonded Bluetooth printers
	void loadprint(LinearLayout ll) {
		List<BeanPrinter> list = null;

		// Any exception while getting the adapter or listing bonded devices shows a toast and
		// returns before the container is cleared, so its earlier views stay.
		try {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			list = BluetoothUtils.ListBondedDevices(mBluetoothAdapter);
		} catch (Exception e) {
			e.printStackTrace();

			KMToast.show(R.string.Failed_to_load_Bluetooth_device);
			return;
		}

		KMPrinterAdapter adapter = new KMPrinterAdapter(this);
		adapter.setData(list);

		ListView listView = new ListView(this);
		listView.setAdapter(adapter);
		// Height 0 removes the dividers between rows.
		listView.setDividerHeight(0);

		// Clearing first makes the new list the container's only child.
		ll.removeAllViews();
		ll.addView(listView);
	}

	/**
	 * Each element must have string "name" and "address" fields, or getString throws JSONException
	 * out of this method. Each row map holds the keys title, address and img.
	 */
	static List<Map<String, Object>> getData(JSONArray datas) throws JSONException {
		List<Map<String, Object>> listinfo = new ArrayList<Map<String, Object>>();

		int length = datas.length();

		for (int i = 0; i < length; i++) {
			JSONObject iobj = datas.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", iobj.getString("name"));
			map.put("address", iobj.getString("address"));

			String nowname = iobj.getString("name").toLowerCase();
			// The current device and its name must be non-null. Matching ignores case, so
			// "Printer-A" and "printer-a" get the teal image.
			String fname = kmhelperGlobal.getInstance().getDevice().getName().toLowerCase();
			if ((nowname).equals(fname))
				map.put("img", R.drawable.pcircle_teal);
			else
				map.put("img", R.drawable.pcircle_white);

			listinfo.add(map);
		}

		return listinfo;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_localprint;
	}
}
