/*
 * Shows the print-history detail layout; onCreate only inflates it and attaches no data or
 * listeners.
 */
package com.brabevia.kmeditor.personal;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.R;

public class KMPersonPrintHisDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kmperson_print_his_detail);


    }
}
