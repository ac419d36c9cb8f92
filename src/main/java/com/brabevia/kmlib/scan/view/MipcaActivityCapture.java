/*
 * Barcode scan screen. When a camera is present, a DecoratedBarcodeView decodes a single result.
 * handleDecode then returns the text under the "result" key with RESULT_OK and finishes. The
 * cancel view returns RESULT_CANCELED. decodeFrame offers a second route that runs ZXing directly
 * on a Bitmap.
 */
package com.brabevia.kmlib.scan.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * 扫码界面：相机取帧，ZXing解码，结果以Bundle "result"返回调用者（请求码由调用者给出）
 */
public class MipcaActivityCapture extends Activity {
    private DecoratedBarcodeView barcodeView;
    /**
     * Set once in onCreate. When false, no decoding starts and the resume and pause calls are
     * skipped.
     */
    private boolean hasCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mipca_capture);
        barcodeView = findViewById(R.id.barcode_scanner);
        findViewById(R.id.tv_scan_cancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        // decodeSingle delivers a single result, and handleDecode finishes the activity at that
        // point.
        if (hasCamera)
            barcodeView.decodeSingle(result -> handleDecode(result.getText()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera preview runs only between onResume and onPause.
        if (hasCamera)
            barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (hasCamera)
            barcodeView.pause();
    }

    /**
     * 解码一帧图像，成功则返回结果
     */
    public boolean decodeFrame(Bitmap frame) {
        // Copies all pixels as ARGB ints. A 640x480 frame needs 307,200 ints.
        int w = frame.getWidth(), h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            // MultiFormatReader tries each supported format. HybridBinarizer turns the luminance
            // into black and white before decoding.
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
            handleDecode(result.getText());
            return true;
        } catch (Exception e) {
            // Any exception, including the "no barcode found" case, shows a toast and returns
            // false while the activity stays open.
            Toast.makeText(this, "未识别到条码", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * 扫描结果返回
     */
    private void handleDecode(String text) {
        // The bundle holds only the decoded text; the caller reads it under "result".
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("result", text);
        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
