/*
 * Activity that only shows its image-edit layout; it has no logic of its own.
 */
package com.brabevia.kmeditor.puzzle;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.R;

public class KMImageEditActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kmimage_edit);
    }
}
