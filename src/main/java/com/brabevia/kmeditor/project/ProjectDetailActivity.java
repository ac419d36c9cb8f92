package com.brabevia.kmeditor.project;

import android.content.Intent;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import android.view.MenuItem;
import android.view.View;

import com.brabevia.kmeditor.R;

/**
 * An activity representing a single project detail screen.
 */
public class ProjectDetailActivity extends ProjectBaseActivity {


    /**
     * Filled from the launching intent in onCreate, on a fresh start and when the activity is
     * recreated with saved state alike.
     */
    String groupid;
    String projectid;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_project_detail;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackHome();
        // Read once here so the fragment arguments, the FAB and the Up handler all use the same
        // ids.
        groupid = getIntent().getStringExtra("PROJECTGROUPID");
        projectid = getIntent().getStringExtra("PROJECTID");

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Both ids are passed on so the item list opens inside the same group and project.
                intent.putExtra("PROJECTGROUPID", groupid);
                intent.putExtra("PROJECTID", projectid);
                intent.setClass(ProjectDetailActivity.this, ProjectItemAlistActivity.class);
                startActivity(intent);
            }
        });


        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString("PROJECTGROUPID", groupid);
            arguments.putString("PROJECTID", projectid);
            ProjectDetailFragment fragment = new ProjectDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.project_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // This ID represents the Home or Up button.
            Intent intent = new Intent(this, ProjectAlistActivity.class);
            // Up passes the group id so the project list reopens on the group this project belongs
            // to.
            intent.putExtra("PROJECTGROUPID", groupid);

            navigateUpTo(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

   View.OnClickListener onClicker = new View.OnClickListener(){

       @Override
       public void onClick(View v) {

       }
   };


}
