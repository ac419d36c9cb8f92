/*
 * Extends the barcode capture screen so that tapping its finish button shows a short toast and
 * returns to the main activity with the value 3.
 */
package com.brabevia.kmeditor.setting;

import android.view.View;
import android.widget.Toast;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;

public class ScanActivity extends CaptureActivity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_zxing_finish) {
			Toast.makeText(ScanActivity.this,"扫描取消！！！",Toast.LENGTH_SHORT).show();
			AppKMEditor.startMainActivity(ScanActivity.this,3);
		}
	}
}
