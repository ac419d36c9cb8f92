/*
 * Shows the activity_kmdata_select layout and nothing more: it sets no listeners and keeps no
 * state of its own.
 */
package com.brabevia.kmeditor.datasrc;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.R;

public class KMDataSelectActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kmdata_select);

    }


}
