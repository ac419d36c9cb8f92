/*
 * Test screen for label printing. It reads the current asset pid from preferences, or "p12345"
 * when none is stored, and builds a PrintHelper with it. It adds one button for each printDataList
 * entry. Tapping a button prints a fixed sample label whose PrintType is that entry's type. Button
 * ids carry the list index offset by 9000, and onClick decodes it.
 */
package com.brabevia.kmeditor.pkgproject;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.BaseActivity;

import app.util.PrefsHelper;
import app.util.ToastUtil;
import app.printer.ui.PrintHelper;
import app.printer.ui.PrintStatus;

public class KMAssetListActivity extends BaseActivity implements
		View.OnClickListener {
	private String assetPid;
	private PrintHelper assetClient;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_kmuser_asset;
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i >= 9000) {
			// The index is the id minus 9000, so button id 9002 prints entry 2; ids below 9000 are
			// ignored.
			String pt = assetClient.printDataList.get(i-9000).type;
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Data><Print><PrintType>"
					+ pt
					+ "</PrintType><Code>123456780</Code><Text>测试数据1ZZZZZZ</Text><Text>蓝鸟测试YYYYY</Text></Print></Data>";
			PrintStatus re = assetClient.printLabel(xml,null,true);
			// A toast appears only for a non-null status other than SUCCESS; a null result shows
			// nothing.
			if(re!=null && re!=PrintStatus.SUCCESS){
				ToastUtil.showText(re.toString() + ":"+assetClient.getErrorMessage());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHeaderTitle("对接包使用");
		assetPid = PrefsHelper.getInstance().getString("CURASSETPID", "p12345");
		assetClient = new PrintHelper(this,assetPid);

		
		LinearLayout btns = (LinearLayout) findViewById(R.id.ll_btns);
		
		// 按钮 id 从 9000 起，对应打印数据的下标
		for(int i=0;i<assetClient.printDataList.size();i++){
			Button button1 = new Button(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			button1.setLayoutParams(params);
			button1.setTextSize(10f);
			// The label is the entry's type, the same value later placed in PrintType.
			button1.setText(assetClient.printDataList.get(i).type);
			btns.addView(button1);
			button1.setId(9000+i);
			button1.setOnClickListener(this);

		}
	}
}
