/*
 * Shows the RFID menu screen: buttons open the BLE test, print and inventory activities, and a
 * spinner picks the reader type. The chosen position goes into AppConfig.printMode and is saved as
 * RFID_DEVICE_SELECT, then restored on create, so RfidInventory.createReader builds the matching
 * reader.
 */
package com.brabevia.kmeditor.rfid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.rfid.UHFble.UHFbleTestActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.util.Logger;
import app.util.PrefsHelper;

import java.util.List;

public class RfidMain extends AppCompatActivity {

    /**
     * goback finishes and unknown ids return without starting anything, so intent is always set
     * before startActivity.
     */
    View.OnClickListener clickListener = view -> {
        Intent intent;
        switch (view.getId()) {
            case R.id.tv_test: {
                intent = new Intent(this, UHFbleTestActivity.class);
                break;
            }
            case R.id.tv_print: {
                intent = new Intent(this, RfidPrint.class);
                break;
            }
            case R.id.goback: {
                finish();
                return;
            }
            case R.id.tv_query: {
                intent = new Intent(this, RfidInventory.class);
                break;
            }
            default: {
                return;
            }
            }
        startActivity(intent);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rfid_submain_activity);

        ViewUtil.setOnClickListener(this, R.id.tv_print, clickListener);
        ViewUtil.setOnClickListener(this, R.id.tv_test, clickListener);
        ViewUtil.setOnClickListener(this, R.id.tv_query, clickListener);
        ViewUtil.setOnClickListener(this, R.id.goback, clickListener);

        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        List<String> list = BeepPlayer.getLabels();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_white, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               // The position itself becomes the mode, so the order of BeepPlayer.getLabels()
               // lines up with createReader's cases 0, 1 and 2.
               AppConfig.printMode=position;
                PrefsHelper.getInstance().putInt2("RFID_DEVICE_SELECT", position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Restores printMode before setting the spinner; the listener may then fire and write the
        // same value back.
        int selected=PrefsHelper.getInstance().getInt("RFID_DEVICE_SELECT", 0);
        AppConfig.printMode=selected;
        spinner.setSelection(selected);

        WebView webView = (WebView) this.findViewById(R.id.webview);
        // Loads the bundled rfid_index.html from the app's assets folder.
        webView.loadUrl("file:///android_asset/rfid_index.html");

    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logPlain("启动");
    }
    @Override
    protected void onStop() {
        Logger.logPlain("停止");
        super.onStop();
    }
}
