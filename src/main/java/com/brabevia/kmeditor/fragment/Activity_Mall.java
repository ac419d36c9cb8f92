/*
 * Hosts the mall screen by adding a single Fragment_Mall to the fl_mall container of its layout.
 */
package com.brabevia.kmeditor.fragment;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.brabevia.kmeditor.R;

/**
 * 商城页:装载 Fragment_Mall
 */
public class Activity_Mall extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall);
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores it, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_mall, new Fragment_Mall())
                    .commit();
        }
    }
}
