/*
 * Shows one project item and switches between a settings fragment and a preview fragment with two
 * buttons. The three ids from the intent are gathered once into arguments. showFragment gives that
 * bundle to each new fragment and replaces the container contents. The settings fragment is shown
 * first.
 */
package com.brabevia.kmeditor.project;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.brabevia.kmeditor.R;

/**
 * An activity representing one project item: its settings, or its data and print preview.
 */
public class ProjectItemDetailActivity extends ProjectBaseActivity implements View.OnClickListener {

    private Bundle arguments;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_projectitem_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackHome();

        arguments = new Bundle();
        arguments.putString("PROJECTGROUPID", getIntent().getStringExtra("PROJECTGROUPID"));
        arguments.putString("PROJECTID", getIntent().getStringExtra("PROJECTID"));
        arguments.putString("PROJECTITEMID", getIntent().getStringExtra("PROJECTITEMID"));
        findViewById(R.id.btn_setting).setOnClickListener(this);
        findViewById(R.id.btn_preview).setOnClickListener(this);
        // On recreation the fragment manager restores whichever fragment was showing, so nothing
        // is replaced here.
        if (savedInstanceState == null) {
            showFragment(new ProjectItemDetailFragmentSetting());
        }
    }

    private void showFragment(Fragment fragment) {
        // Every fragment shown here gets the one arguments bundle built in onCreate.
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.projectitem_detail_container, fragment)
                .commit();
    }

    @Override
    public void onClick(View v) {
        // Each tap creates a new fragment, even when that kind is already showing.
        if (v.getId() == R.id.btn_setting) {
            showFragment(new ProjectItemDetailFragmentSetting());
        } else if (v.getId() == R.id.btn_preview) {
            showFragment(new ProjectItemDetailFragmentPreview());
        }
    }
}
