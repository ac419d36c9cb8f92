package com.brabevia.kmeditor.property;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.app.AppState;
import com.edmodo.cropper.CropImageView;

public class ImageEditActivity extends Activity {
    CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        cropImageView.setImageBitmap(AppState.imageData);

        // The crop result is stored in AppState.imageData as returned, and RESULT_OK is set either way.
        // The image is passed only through AppState.imageData, not the result Intent.
        findViewById(R.id.cropOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppState.imageData = cropImageView.getCroppedImage();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
