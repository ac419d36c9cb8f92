package com.brabevia.kmeditor.property;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.core.KMEditorGlobal;
import com.brabevia.kmlib.kmimage.view.CropImageView;

public class ImageEditActivity extends Activity {
    CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        cropImageView.setImageBitmap(KMEditorGlobal.g_eleimage);

        // The crop result is stored in g_eleimage as returned, and RESULT_OK is set either way.
        // The image is passed only through g_eleimage, not the result Intent.
        findViewById(R.id.cropOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KMEditorGlobal.g_eleimage = cropImageView.getCroppedImage();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
