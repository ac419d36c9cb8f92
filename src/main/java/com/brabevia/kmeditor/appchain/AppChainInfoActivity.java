/*
 * Shows the details of the application group whose id is in ProjectSession.groupId by placing a
 * GroupDetailFragment in the detail container. The floating button opens AppInfoAlistActivity and
 * closes this screen. Up navigation goes through navigateUpChain.
 */
package com.brabevia.kmeditor.appchain;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.project.ProjectSession;

public class AppChainInfoActivity extends AppChainBaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_projectgroup_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitle("应用组详情");

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(view -> {
            Intent ii = new Intent();
            ii.setClass(this, AppInfoAlistActivity.class);
            startActivity(ii);
            // Finishing means Back from the opened list does not return to this detail screen.
            finish();
        });

        // After recreation the fragment manager restores the fragment it already holds, so adding
        // another here would stack a second copy.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // The id is read from the shared ProjectSession, not from the intent's PROJECTGROUPID
            // extra, so the caller must set ProjectSession.groupId before starting this screen.
            arguments.putString("PROJECTGROUPID", ProjectSession.groupId);
            GroupDetailFragment fragment = new GroupDetailFragment();
            fragment.setArguments(arguments);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.projectgroup_detail_container, fragment);
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The list finished when it opened this screen, so it is started again rather than
            // looked for in the task.
            navigateUpChain(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
