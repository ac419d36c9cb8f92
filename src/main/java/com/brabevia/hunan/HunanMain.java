/*
 * Start screen for the Hunan module: a spinner picks the RFID device type, buttons open the print,
 * query and UHF BLE test screens, and a WebView shows a bundled HTML page. The selected device
 * index is kept both in KMConfig.rfidType for the running app and in KMini under
 * "RFID_DEVICE_SELECT". onCreate reads the stored index into the config and the spinner before it
 * starts listening for changes.
 */
package com.brabevia.hunan;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.rfid.UHFble.UHFbleTestActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.view.KMView;

import java.util.List;

public class HunanMain extends AppCompatActivity {

    private Spinner spinner;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hunan_main);

        KMView.setOnclicker(this, R.id.tv_print, onClicker);
        KMView.setOnclicker(this, R.id.tv_test, onClicker);
        KMView.setOnclicker(this, R.id.tv_query, onClicker);



        spinner = (Spinner) findViewById(R.id.spinner);


        List<String> data_list = HunanSup.getDeviceList();
        // Spinner positions are indexes into this device list, and those same indexes are stored
        // as rfidType, so the list order ties each saved number to a device.
        ArrayAdapter<String> arr_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_gallery_item, data_list);
        arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arr_adapter);

        // Defaults to 0, the first list entry, when no value has been saved.
        KMConfig.rfidType = KMini.getInstance().getInt("RFID_DEVICE_SELECT", 0);
        spinner.setSelection(KMConfig.rfidType);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every new selection updates the in-memory type and writes it to storage at once.
                KMConfig.rfidType = position;
                KMini.getInstance().putInt("RFID_DEVICE_SELECT", position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        webView = (WebView) findViewById(R.id.webview);
        webView.loadUrl("file:///android_asset/index.html");

    }

    View.OnClickListener onClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            // Each handled button starts a new activity on top of this one, leaving this screen on
            // the back stack.
            switch (v.getId()) {
                case R.id.goback:
                    finish();
                    break;

                case R.id.tv_print:
                    intent = new Intent(HunanMain.this, HunanPrint.class);
                    startActivity(intent);
                    break;
                case R.id.tv_test:
                    intent = new Intent(HunanMain.this, UHFbleTestActivity.class);
                    startActivity(intent);
                    break;
                case R.id.tv_query:
                    intent = new Intent(HunanMain.this, HunanQuery.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Clog.v("启动");
    }

    @Override
    protected void onStop() {
        Clog.v("停止");
        super.onStop();

    }
}
