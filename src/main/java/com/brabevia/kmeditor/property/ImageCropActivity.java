package com.brabevia.kmeditor.property;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.app.AppState;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.edmodo.cropper.CropImageView;

public class ImageCropActivity extends Activity {
    CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        cropImageView.setImageBitmap(AppState.imageData);

        // A successful crop replaces AppState.imageData before RESULT_OK is set. A null
        // crop keeps the activity open with the old image and only shows a toast.
        findViewById(R.id.cropOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bitmap bitmap = cropImageView.getCroppedImage();
                if (bitmap != null) {
                    AppState.imageData = bitmap;
                    setResult(RESULT_OK);
                    finish();
                } else {
                    KMToast.show("裁剪未成功！");
                }
            }
        });
    }
}
