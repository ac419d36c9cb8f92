/*
 * Queries the tblHunanData table with one field, one comparison and a value chosen on screen, and
 * lists the matching records. The built statement is kept in a static field, so loadResults at
 * creation repeats the last query run in the process, or lists all rows by code when none was run.
 * Tapping a listed code asks the shared RFID reader to light that tag.
 */
package com.brabevia.kmeditor.rfid;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.rfid.base.InventoryBase;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.database.DatabaseManager;
import app.print.progress.InputDialog;
import app.util.PrefsHelper;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class RfidQuery extends BaseActivity {

	TextView valueText;
	Spinner fieldSpinner;
	Spinner operatorSpinner;
	RecyclerView resultList;
	public DataQueryAdapter adapter;
	public List<DataItem> results;

	//------------------------------------------------
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.goback:
					finish();
					break;

				case R.id.tv_value:
					// The entered text replaces the value shown, and returning true accepts it.
					new InputDialog(RfidQuery.this, "查询值",
							valueText.getText().toString(),
							item -> {
								valueText.setText(item);
								return true;
							})
							.show();
					break;

				case R.id.btn_query:
					// Spinner positions are passed as plain indexes, which runQuery maps to
					// columns and operators.
					int field = fieldSpinner.getSelectedItemPosition();
					int oper = operatorSpinner.getSelectedItemPosition();
					runQuery(field, oper, valueText.getText().toString());
					break;
			}
		}
	};

	//------------------------------------------------
	// 点击条码，直接点亮
	@SuppressLint("HandlerLeak")
	private Handler scanHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(@NonNull Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Message 120 carries a code string as obj; it reaches the reader only while one
				// exists and is running, and any reader error is ignored.
				case 120:
					String s = (String) msg.obj;
					ToastUtil.showText("点灯:" + s);
					InventoryBase reader = RfidInventory.reader;
					if (reader != null && reader.isRunning()) {
						try {
							RfidInventory.reader.inventory(s, 5);   // 点灯
						} catch (Exception ignored) {
						}
					}
					break;
			}
		}
	};

	private static String sqlWhere = "";

	// -----------------------------------------------
	private void runQuery(int field, int oper, String value) {
		// 单引号转义，防止拼接出错误的SQL
		String safeValue = value.replace("'", "''");
		sqlWhere = "select * from tblHunanData where ";
		// Field 0 is code, 1 is text1 and any other position text2; operator 0 is =, 1 <>, 2 <, 3
		// > and anything else a contains match with like. E.g. field 1, operator 4, value ab gives
		// select * from tblHunanData where text1 like '%ab%'.
		switch (field) {
			case 0:
				sqlWhere += "code";
				break;
			case 1:
				sqlWhere += "text1";
				break;
			default:
				sqlWhere += "text2";
				break;
		}

		switch (oper) {
			case 0:
				sqlWhere += " = '" + safeValue + "'";
				break;
			case 1:
				sqlWhere += " <> '" + safeValue + "'";
				break;
			case 2:
				sqlWhere += " < '" + safeValue + "'";
				break;
			case 3:
				sqlWhere += " > '" + safeValue + "'";
				break;
			default:
				sqlWhere += " like '%" + safeValue + "%'";
				break;
		}
		PrefsHelper helper = PrefsHelper.getInstance();
		// The raw, unescaped value is saved and shown again in the value field at the next start.
		helper.putString2("RFID_QUERY_VALUE", value);
		helper.commit();

		loadResults();
		adapter.notifyDataSetChanged();
	}

	private void loadResults() {
		DatabaseManager m = DatabaseManager.getInstance();
		// Without a DatabaseManager instance the results are left unchanged.
		if (m == null) return;
		if (TextUtils.isEmpty(sqlWhere))
			sqlWhere = "select * from tblHunanData order by code";
		Cursor c = m.query(sqlWhere);
		results.clear();
		// results is refilled in place, so the adapter holding it sees the new rows after
		// notifyDataSetChanged.
		while (c.moveToNext()) {
			DataItem item = new DataItem();
			item.bindCursor(c);
			results.add(item);
		}
		c.close();
	}

	//--------------------------------------------------------------
	@Override
	protected int getLayoutId() {
		return R.layout.rfid_query_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		valueText = findViewById(R.id.tv_value);
		fieldSpinner = findViewById(R.id.spin_field);
		operatorSpinner = findViewById(R.id.spin_oper);

		PrefsHelper helper = PrefsHelper.getInstance();
		valueText.setText(helper.getString("RFID_QUERY_VALUE", ""));

		resultList = findViewById(R.id.lstResource);
		results = new ArrayList<>();
		// results is filled before the adapter is created, so the first screen already shows rows.
		loadResults();
		adapter = new DataQueryAdapter(this, results, scanHandler);
		resultList.setAdapter(adapter);

		ViewUtil.setOnClickListener(this, R.id.tv_value, clickListener);
		ViewUtil.setOnClickListener(this, R.id.btn_query, clickListener);
		ViewUtil.setOnClickListener(this, R.id.goback, clickListener);
	}
}
