/*
 * Hosts ProjectGroupDetailFragment and forwards the PROJECTGROUPID intent extra to it as a
 * fragment argument.
 */
package com.brabevia.kmeditor.project;

import android.os.Bundle;

import com.brabevia.kmeditor.R;

/**
 * An activity representing a single project group detail screen.
 */
public class ProjectGroupDetailActivity extends ProjectBaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_projectgroup_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackHome();

        // Added only on first creation; after recreation the manager restores the fragment
        // together with its arguments.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // If the extra is absent, the fragment receives null under this key.
            arguments.putString("PROJECTGROUPID", getIntent().getStringExtra("PROJECTGROUPID"));
            ProjectGroupDetailFragment fragment = new ProjectGroupDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.projectgroup_detail_container, fragment)
                    .commit();
        }
    }
}
