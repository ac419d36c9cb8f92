/*
 * Runs a printer firmware upgrade: the button starts FirmwareUpdater with a listener whose start,
 * progress and result callbacks are posted through a handler to update the progress bar and
 * message text. The log view is attached to Logger so log lines appear on screen.
 */
package com.brabevia.kmeditor.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

import app.crypto.FirmwareUpdater;
import app.util.Logger;

public class PrinterUpgradeActivity extends BaseActivity implements View.OnClickListener {
    ProgressBar progressBar;
    TextView messageView;
    /**
     * Created in onCreate on the main thread, so posts run there; the upgrade is started only from
     * a button click, by which time it is already set.
     */
    Handler handler;

    FirmwareUpdater.UpdateListener upgradeCallback = new FirmwareUpdater.UpdateListener() {
        @Override
        public void onProgress(final int n, final String msg) {
            handler.post(() -> {
                progressBar.setProgress(n);
                messageView.setText(msg);
            });
        }

        @Override
        public void onStart(final int n, final String msg) {
            handler.post(() -> {
                // onStart sets the maximum that later progress values count toward, e.g. max 200
                // and progress 50 fills a quarter.
                progressBar.setMax(n);
                messageView.setText(msg);
            });
        }

        @Override
        public void onResult(int iResult, String msg) {
            handler.post(() -> {
                messageView.setText(msg);
                Logger.logPlain(msg);
            });
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_printer_upgrade;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleText("固件升级");

        Button btnUpgrade = findViewById(R.id.btnUpgrade);
        progressBar = findViewById(R.id.progressBarA);
        TextView tvLog = findViewById(R.id.tvLog);
        messageView = findViewById(R.id.tvMsg);

        // Set up all UI actions
        Logger.attachView("", tvLog);
        btnUpgrade.setOnClickListener(this);

        handler = new Handler();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnUpgrade) {
            FirmwareUpdater.startUpgrade(this, upgradeCallback);
        }
    }
}
