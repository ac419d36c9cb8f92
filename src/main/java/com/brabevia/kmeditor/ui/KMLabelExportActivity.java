/*
 * Shows the label export layout and nothing else; it extends AppCompatActivity directly, so
 * BaseActivity's window and header setup does not apply.
 */
package com.brabevia.kmeditor.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.R;

public class KMLabelExportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_export);
    }

}
